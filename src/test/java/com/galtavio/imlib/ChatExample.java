/*
 * Connects to a live server with the chat.token and chat.uid properties, sends each entry of the
 * comma-separated chat.messages into the session from chat.session and chat.mts, sends chat.update
 * as a session update if it is set, then runs for chat.seconds seconds, printing each status,
 * message and return code, before disconnecting.
 */
package com.galtavio.imlib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An app's part, run by hand on Robolectric: the README shows how. */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {

    @Test
    public void chat() throws InterruptedException {
        IMClient.init(RuntimeEnvironment.getApplication());
        IMClient client = new IMClient(System.getProperty("chat.token"), System.getProperty("chat.uid"));
        client.connect(new IMClient.onConnectionStatusChanged() {
            @Override
            public void onChanged(int statusCode, int returnCode) {
                System.out.println("status " + statusCode + ", " + returnCode);
            }
        }, new IMClient.OnMessageReceiveListener() {
            @Override
            public void onMessage(String body, IMSession imSession, String senderMts, String content) {
                System.out.println("message " + body + ", session " + imSession.getId() + ", text " + senderMts);
            }
        });
        IMClient.SendCallback printer = new IMClient.SendCallback() {
            @Override
            public void onReturnCode(int returnCode, IMSession imSession, String content) {
                System.out.println("return code " + returnCode + " for " + content);
            }
        };
        IMSession session = new IMSession();
        session.setId(System.getProperty("chat.session"));
        session.setMts(System.getProperty("chat.mts"));
        // With chat.messages unset, the default "" splits into one empty entry, which the check
        // below skips, so nothing is sent; "hi,,yo" sends hi and yo.
        for (String message : System.getProperty("chat.messages", "").split(",")) {
            if (!message.isEmpty()) {
                client.sendMessage(session, message, printer);
            }
        }
        if (System.getProperty("chat.update") != null) {
            client.updateSession(session, System.getProperty("chat.update"), printer);
        }
        // Without chat.seconds this waits 10 s: now plus 1000 ms × 10.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("chat.seconds", 10);
        while (System.currentTimeMillis() < end) {
            // Robolectric runs tasks posted to the main looper only when it is idled here, so
            // anything the client posts there would otherwise wait; the sleep paces the loop.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        client.disConnect();
    }
}
