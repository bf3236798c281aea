/*
 * Bundles one pending send: the target session, the message text, the callback to report its
 * result to, and an int counter.
 */
package com.galtavio.push;

import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;

public class SendQueue {

    private IMSession imSession;
    private String message;
    private IMClient.SendCallback sendCallback;
    /**
     * Starts at 0 and changes only through setCount; nothing in this class bounds it.
     */
    private int count;

    public IMSession getImSession() {
        return imSession;
    }

    public void setImSession(IMSession imSession) {
        this.imSession = imSession;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public IMClient.SendCallback getSendCallback() {
        return sendCallback;
    }

    public void setSendCallback(IMClient.SendCallback sendCallback) {
        this.sendCallback = sendCallback;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
