/*
 * Stand-in for the JSON library the client was built with: a thin layer over the served
 * org.json:json package (see README, "Stand-ins").
 */
package org.json.smile;

/**
 * Parsing entry point of the JSON-RPC connectors.
 */
public class Utility
{
    public static JSONObject parseJson(String text) throws JSONException
    {
        return new JSONObject(text);
    }
}
