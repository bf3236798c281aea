/*
 * Turns a message id, an mts and a message into the JSON text the client sends; the two public
 * methods differ only in the cmd value, sendMessage or updateSession, and both go through build.
 */
package com.galtavio.message;

import org.json.JSONException;
import org.json.JSONObject;

public class IMMessage {

    public static String buildMessage(String messageId, String mts, String message) {
        return build("sendMessage", messageId, mts, message);
    }

    public static String buildUpdateSession(String messageId, String mts, String message) {
        return build("updateSession", messageId, mts, message);
    }

    private static String build(String cmd, String messageId, String mts, String message) {
        try {
            return new JSONObject()
                    .put("cmd", cmd)
                    .put("y2wMessageId", messageId)
                    .put("mts", mts)
                    .put("message", message)
                    .toString();
        } catch (JSONException e) {
            // Put's checked JSONException is rethrown unchecked, so callers need no try block.
            throw new IllegalArgumentException(e);
        }
    }
}
