/*
 * Stand-in for the JSON library the client was built with: a thin layer over the served
 * org.json:json package (see README, "Stand-ins").
 */
package org.json.smile;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A JSON object. get of an absent key gives null; whole numbers are Integer where they fit, else
 * Long; nested objects and arrays come back as JSONObject and JSONArray.
 */
public class JSONObject
{
    private final org.json.JSONObject json;

    JSONObject(org.json.JSONObject json)
    {
        this.json = json;
    }

    public JSONObject(String text) throws JSONException
    {
        try
        {
            json = new org.json.JSONObject(text);
        }
        catch (org.json.JSONException e)
        {
            throw new JSONException(e.getMessage());
        }
    }

    /**
     * Deep copy of a Map with its nested Maps, Collections and arrays; null values are left out.
     */
    public JSONObject(Map map)
    {
        json = new org.json.JSONObject(map);
    }

    public Object get(String key)
    {
        return value(json.opt(key));
    }

    /**
     * The object as a deep, mutable Map of Maps, Lists and plain values.
     */
    public Map getMap()
    {
        Map map = new HashMap();
        for (Iterator it = json.keys(); it.hasNext(); )
        {
            String key = (String) it.next();
            map.put(key, plain(json.opt(key)));
        }
        return map;
    }

    public String toString()
    {
        return json.toString();
    }

    static Object value(Object v)
    {
        if (v instanceof org.json.JSONObject)
            return new JSONObject((org.json.JSONObject) v);
        if (v instanceof org.json.JSONArray)
            return new JSONArray((org.json.JSONArray) v);
        if (v == org.json.JSONObject.NULL)
            return null;
        if (v instanceof Number)
            return number((Number) v);
        return v;
    }

    static Object plain(Object v)
    {
        v = value(v);
        if (v instanceof JSONObject)
            return ((JSONObject) v).getMap();
        if (v instanceof JSONArray)
            return ((JSONArray) v).getList();
        return v;
    }

    private static Number number(Number n)
    {
        if (n instanceof BigDecimal || n instanceof Float)
            return n.doubleValue();
        if (n instanceof Double)
            return n;
        if (n instanceof BigInteger && ((BigInteger) n).bitLength() > 63)
            return n.doubleValue();
        long l = n.longValue();
        if (l == (int) l)
            return (int) l;
        return l;
    }
}
