/*
 * Stand-in for the JSON library the client was built with: a thin layer over the served
 * org.json:json package (see README, "Stand-ins").
 */
package org.json.smile;

/**
 * A JSON text that cannot be parsed.
 */
public class JSONException extends Exception
{
    public JSONException(String message)
    {
        super(message);
    }
}
