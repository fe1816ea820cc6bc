/*
 * Pins down how the org.json.smile classes parse, expose and re-encode JSON. Absent keys read as
 * null, and small numbers come back as Integer while large ones come back as Long. A JSON null
 * stays a present key, and nested objects and arrays are exposed as a Map and List that a caller
 * can change. Malformed text must raise JSONException.
 */
package org.json.smile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JSONObjectTest
{
    @Test
    public void rulesTheConnectorsRelyOn() throws Exception
    {
        JSONObject json = Utility.parseJson(
            "{\"id\":7,\"time\":1765540000000,\"params\":{\"list\":[{\"n\":1}],\"x\":null}}");
        assertNull(json.get("absent"));
        assertEquals(Integer.valueOf(7), json.get("id"));
        // 1765540000000 exceeds the int range, so it is expected as a Long, while 7 stays an
        // Integer.
        assertEquals(Long.valueOf(1765540000000L), json.get("time"));

        Map params = ((JSONObject) json.get("params")).getMap();
        assertTrue(params.containsKey("x"));
        assertNull(params.get("x"));
        Map inner = (Map) ((List) params.get("list")).get(0);
        assertEquals(Integer.valueOf(1), inner.get("n"));
        inner.put("m", "added");
        ((List) params.get("list")).remove(0);
        // The removal is seen on a second get, so getMap and the list hand out the stored objects
        // themselves.
        assertTrue(((List) params.get("list")).isEmpty());

        Map m = new HashMap();
        m.put("params", params);
        m.put("id", -5);
        // The Map holding the changed params is encoded and parsed again, so the removed list
        // element must stay gone.
        JSONObject back = new JSONObject(new JSONObject(m).toString());
        assertEquals(Integer.valueOf(-5), back.get("id"));
        assertEquals(0, ((JSONArray) ((JSONObject) back.get("params")).get("list")).getList().size());
    }

    @Test(expected = JSONException.class)
    public void badTextIsRejected() throws Exception
    {
        new JSONObject("{not json");
    }
}
