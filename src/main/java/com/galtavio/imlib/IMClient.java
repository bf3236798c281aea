/*
 * Holds a token and user id and passes every connect, send, session-update and disconnect call to
 * its own YunConnection. The static init must run before any instance is built. The constructor
 * hands the stored context to YunConnection, which needs it for network checks and for the
 * connectivity receiver.
 */
package com.galtavio.imlib;

import android.content.Context;

import com.galtavio.push.YunConnection;

public class IMClient {

    /**
     * Shared by all instances and left null until init is called.
     */
    private static Context _context = null;

    public static void init(Context context) {
        _context = context;
    }

    private String token;
    private String userId;
    private YunConnection yunConnection;

    public IMClient(String token, String userId) {
        this.token = token;
        this.userId = userId;

        // A null context at this point makes every later connect report no network.
        yunConnection = new YunConnection(_context);

    }
    /**
     * New values take effect only on the next connect, which reads the fields at call time.
     */
    public void setToken(String token){
        this.token=token;
    }
    public void setUserId(String userId){
        this.userId=userId;
    }
    public void connect(onConnectionStatusChanged connectionStatusChanged, OnMessageReceiveListener messageReceiveListener) {
        yunConnection.connect(this.token
                , this.userId
                , connectionStatusChanged
                , messageReceiveListener);
    }

    public void sendMessage(IMSession imSession, String message, SendCallback sendCallback) {
        yunConnection.sendMessage(imSession, message, sendCallback);
    }

    public void updateSession(IMSession imSession, String message, SendCallback sendCallback) {
        yunConnection.updateSession(imSession, message, sendCallback);
    }

    public void disConnect() {
        yunConnection.disConnect();
    }

    public interface onConnectionStatusChanged {

        void onChanged(int statusCode, int returnCode);
    }

    public interface OnMessageReceiveListener {

        void onMessage(String body, IMSession imSession, String senderMts, String content);
    }

    public abstract static class SendCallback {

        public abstract void onReturnCode(int returnCode, IMSession imSession, String content);
    }
}
