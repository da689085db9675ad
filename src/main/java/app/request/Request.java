/*
 * Holds one protocol message as a RequestType plus a JSONObject body and converts it to and from
 * its one-line JSON form. parse reads a received line, and toString writes the same shape back.
 * The typed getters throw JSONException for missing or mistyped keys, while the opt methods return
 * defaults. put swallows JSON errors, so code that builds outgoing requests needs no try block.
 */
package app.request;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import protocol.RequestType;

/**
 * One message of the wire protocol: a type and a JSON body, written as one line
 * {"type":"NAME","body":{...}}.
 */
public final class Request {
    public RequestType type;
    public JSONObject body;

    public Request(RequestType type) {
        this(type, new JSONObject());
    }

    public Request(RequestType type, JSONObject body) {
        this.type = type;
        this.body = body;
    }

    /**
     * Reads a received line. An unknown type throws IllegalArgumentException.
     */
    public static Request parse(String line) throws JSONException {
        JSONObject obj = new JSONObject(line);
        JSONObject body = obj.optJSONObject("body");
        // A message without a body gets an empty one, so getters throw JSONException and opt
        // methods return defaults instead of failing on null.
        return new Request(RequestType.valueOf(obj.getString("type")), body != null ? body : new JSONObject());
    }

    public void put(String key, Object value) {
        try {
            body.put(key, value);
        } catch (JSONException e) {
            // When a value is rejected, for example a non-finite number, the key is left unset and
            // only a stack trace is printed.
            e.printStackTrace();
        }
    }

    public int getInt(String key) throws JSONException {
        return body.getInt(key);
    }

    public String getString(String key) throws JSONException {
        return body.getString(key);
    }

    public boolean getBoolean(String key) throws JSONException {
        return body.getBoolean(key);
    }

    /**
     * A JSON null gives null; a missing key throws.
     */
    public Object getObject(String key) throws JSONException {
        Object value = body.get(key);
        return value == JSONObject.NULL ? null : value;
    }

    public String optString(String key) {
        return body.optString(key);
    }

    public String optString(String key, String fallback) {
        return body.optString(key, fallback);
    }

    public boolean optBoolean(String key) {
        return body.optBoolean(key);
    }

    public JSONArray optJSONArray(String key) {
        return body.optJSONArray(key);
    }

    /**
     * Logs the request as it is handled.
     */
    public void validate() {
        Log.d("Request", toString());
    }

    @Override
    public String toString() {
        // type.name() matches what parse passes to RequestType.valueOf, so
        // parse(request.toString()) gives back the same type and body.
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", type.name());
            obj.put("body", body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }
}
