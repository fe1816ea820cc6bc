/*
 * Stand-in for the JSON library the client was built with: a thin layer over the served
 * org.json:json package (see README, "Stand-ins").
 */
package org.json.smile;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array, read as a deep, mutable List.
 */
public class JSONArray
{
    private final org.json.JSONArray json;

    JSONArray(org.json.JSONArray json)
    {
        this.json = json;
    }

    public List getList()
    {
        List list = new ArrayList(json.length());
        for (int i = 0; i < json.length(); i++)
            list.add(JSONObject.plain(json.opt(i)));
        return list;
    }

    public String toString()
    {
        return json.toString();
    }
}
