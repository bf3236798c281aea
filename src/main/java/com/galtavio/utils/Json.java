/*
 * Reads JSON leniently: text that fails to parse gives an empty object, and getStr returns "" for
 * a missing key.
 */
package com.galtavio.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Json {

    private JSONObject object;

    public Json(String text) {
        try {
            object = new JSONObject(text);
        } catch (JSONException e) {
            object = new JSONObject();
        }
    }

    public String getStr(String key) {
        return object.optString(key);
    }
}
