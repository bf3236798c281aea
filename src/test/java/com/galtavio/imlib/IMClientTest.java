/*
 * Runs the client end to end against IMServer, a stub MQTT server on one free local port. Each
 * test starts a server that knows alice and bob with fresh tokens. It creates Users whose
 * callbacks fill blocking queues, and asserts on what arrives, waiting up to ten seconds for each
 * item. The port is chosen once and set as im.mqtt.host before any client exists. tearDown
 * disconnects every User and closes the server, so the next test can bind the port again.
 */
package com.galtavio.imlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.galtavio.push.IMConstants;
import com.galtavio.stub.IMServer;
import com.galtavio.utils.Json;

import java.io.IOException;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.fusesource.mqtt.codec.CONNACK;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IMClientTest {

    private static int port;
    private Context context;
    private ConnectivityManager connectivity;
    private IMServer server;
    /** new tokens for each test, so that no connection left from an earlier test logs in again */
    private final String token = "t" + System.nanoTime();
    private final List<User> users = new ArrayList<User>();

    @BeforeClass
    public static void pointAtThisMachine() throws IOException {
        // Port 0 makes the system pick a free port; the probe socket is closed at once so each
        // test's IMServer can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("im.mqtt.host", "tcp://127.0.0.1:" + port);
    }

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        IMClient.init(context);
        // Each user is given as uid:token, and the token's first letter comes from the uid: alice
        // gets "a" + token, which is how online() derives it.
        server = new IMServer(port, "alice:a" + token, "bob:b" + token);
        // run loops in accept until the server is closed, so it needs its own thread.
        new Thread(server).start();
    }

    @After
    public void tearDown() throws IOException {
        for (User user : users) {
            user.client.disConnect();
        }
        server.close();
    }

    /** An app's user and what it is told. */
    private class User extends IMClient.SendCallback
            implements IMClient.onConnectionStatusChanged, IMClient.OnMessageReceiveListener {
        final IMClient client;
        /**
         * Each entry is "statusCode,returnCode", such as "100,5", so tests compare plain strings.
         */
        final BlockingQueue<String> statuses = new LinkedBlockingQueue<String>();
        /**
         * Entries are {body, session, senderMts, content} in onMessage's order; returnCodes below
         * holds {returnCode, session, content}.
         */
        final BlockingQueue<Object[]> messages = new LinkedBlockingQueue<Object[]>();
        final BlockingQueue<Object[]> returnCodes = new LinkedBlockingQueue<Object[]>();

        User(String uid, String token) {
            client = new IMClient(token, uid);
            // The User is listed before connecting, so tearDown reaches it even if the test fails
            // partway.
            users.add(this);
            client.connect(this, this);
        }

        @Override
        public void onChanged(int statusCode, int returnCode) {
            statuses.add(statusCode + "," + returnCode);
        }

        @Override
        public void onMessage(String body, IMSession imSession, String senderMts, String content) {
            messages.add(new Object[]{body, imSession, senderMts, content});
        }

        @Override
        public void onReturnCode(int returnCode, IMSession imSession, String content) {
            returnCodes.add(new Object[]{returnCode, imSession, content});
        }
    }

    private User online(String uid) throws InterruptedException {
        User user = new User(uid, uid.charAt(0) + token);
        awaitOnline(uid, true);
        return user;
    }

    private void awaitOnline(String uid, boolean online) throws InterruptedException {
        // Checks up to 100 times, 50 ms apart (about 5 s), then asserts, so a timeout fails with a
        // message naming the uid.
        for (int i = 0; i < 100 && server.isOnline(uid) != online; i++) {
            Thread.sleep(50);
        }
        assertEquals(uid + " online", online, server.isOnline(uid));
    }

    private static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        T item = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing came", item);
        return item;
    }

    private static IMSession session(String id, String mts) {
        IMSession session = new IMSession();
        session.setId(id);
        session.setMts(mts);
        return session;
    }

    /** The sender is answered for its message, and the receiver gets it with the command. */
    private void assertDelivered(User sender, User receiver, IMSession session, String text, String cmd)
            throws InterruptedException {
        // IMSession does not override equals, so this needs return code 20, the very session
        // object that was sent, and the text.
        assertArrayEquals(new Object[]{20, session, text}, next(sender.returnCodes));
        // The sender also gets the server's answer as a message. Only indices 1 to 3 are checked:
        // the session, the text in the senderMts slot, and an empty content.
        Object[] answer = next(sender.messages);
        assertArrayEquals(new Object[]{session, text, ""}, Arrays.copyOfRange(answer, 1, 4));

        // The receiver's first message body is the pushed JSON; its sessionId is added by IMServer
        // from the topic.
        Json pushed = new Json((String) next(receiver.messages)[0]);
        assertEquals(cmd, pushed.getStr("cmd"));
        assertEquals(text, pushed.getStr("message"));
        assertEquals(session.getId(), pushed.getStr("sessionId"));
    }

    private void setNetwork(NetworkInfo networkInfo) {
        // This line only changes what ConnectivityManager reports; the broadcast and the idle
        // after it let receivers on the main looper react before this method returns.
        shadowOf(connectivity).setActiveNetworkInfo(networkInfo);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectIsRefusedWithoutTokenUserOrNetwork() throws InterruptedException {
        // Refusals come before any "0,0": an empty token gives "100,5" and a null uid gives
        // "100,4" as the first status.
        assertEquals("100,5", next(new User("alice", "").statuses));
        assertEquals("100,4", next(new User(null, "a" + token).statuses));

        // This uid is unknown to the server, so "0,0" and "100,0" come first, then "100,4". A
        // wrong token below ends in "100,5". These are the same numbers as the CONNACK codes
        // IMServer sends: 4 for a bad user name or password, 5 for not authorized.
        User unknown = new User("carol", "c" + token);
        assertEquals("0,0", next(unknown.statuses));
        assertEquals("100,0", next(unknown.statuses));
        assertEquals("100,4", next(unknown.statuses));
        User wrongToken = new User("alice", "b" + token);
        assertEquals("0,0", next(wrongToken.statuses));
        assertEquals("100,0", next(wrongToken.statuses));
        assertEquals("100,5", next(wrongToken.statuses));
        // The refused client, given the right token, can connect again.
        wrongToken.client.setToken("a" + token);
        wrongToken.client.connect(wrongToken, wrongToken);
        awaitOnline("alice", true);

        // Without a broadcast this only changes what the manager reports; a new client then gets
        // "3,0" as its first status.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("3,0", next(new User("alice", "a" + token).statuses));
    }

    @Test
    public void messagesAndSessionUpdatesReachTheOtherUser() throws InterruptedException {
        User alice = online("alice");
        User bob = online("bob");
        IMSession session = session("s1", "m1");
        alice.client.sendMessage(session, "hello", alice);
        assertDelivered(alice, bob, session, "hello", "sendMessage");
        alice.client.updateSession(session, "renamed", alice);
        assertDelivered(alice, bob, session, "renamed", "updateSession");
    }

    @Test
    public void aSessionWithoutIdOrMtsIsRefused() throws InterruptedException {
        User alice = new User("alice", "a" + token);
        alice.client.sendMessage(null, "x", alice);
        alice.client.sendMessage(session("", "m1"), "x", alice);
        alice.client.updateSession(session("s1", null), "x", alice);
        // No login is awaited. Codes come in send order: 23 for a null session, 24 for an empty
        // id, 25 for a null mts. Each int is boxed to match the stored Integer.
        for (int code : new int[]{23, 24, 25}) {
            assertEquals(code, next(alice.returnCodes)[0]);
        }
    }

    @Test
    public void aLoginOnAnotherDeviceLogsTheFirstOut() throws InterruptedException {
        User first = online("alice");
        User second = new User("alice", "a" + token);
        // Skips the first user's earlier statuses until "100,10". That status follows IMServer's
        // push of returnCode 10 to a uid's earlier connection when the uid logs in from another
        // device.
        while (!"100,10".equals(next(first.statuses))) {
        }
        assertEquals("0,0", next(second.statuses));
        assertTrue(second.statuses.isEmpty());
    }

    @Test
    public void theClientLogsInAgainWhenTheNetworkComesBack() throws InterruptedException {
        User alice = online("alice");
        User bob = online("bob");
        IMSession session = session("s1", "m1");
        bob.client.sendMessage(session, "before", bob);
        assertDelivered(bob, alice, session, "before", "sendMessage");
        // Takes alice's "0,0" from her first login, so the one below can only come from logging in
        // again.
        assertEquals("0,0", next(alice.statuses));

        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Dropping and then restoring the active network, each announced by a broadcast, must
        // bring exactly one more "0,0".
        setNetwork(null);
        setNetwork(network);
        assertEquals("0,0", next(alice.statuses));

        bob.client.sendMessage(session, "after", bob);
        assertDelivered(bob, alice, session, "after", "sendMessage");
        assertTrue(alice.statuses.isEmpty());
    }

    @Test
    public void afterDisConnectNoMessageArrives() throws InterruptedException {
        User alice = online("alice");
        User bob = online("bob");
        alice.client.disConnect();
        // Waits until the server has dropped alice, so bob's message cannot reach her old
        // connection.
        awaitOnline("alice", false);
        IMSession session = session("s1", "m1");
        bob.client.sendMessage(session, "anyone?", bob);
        assertEquals(20, next(bob.returnCodes)[0]);
        next(bob.messages);
        // Checked right after bob's answer, which IMServer sends only after pushing to every other
        // online user.
        assertTrue(alice.messages.isEmpty());
        alice.client.sendMessage(session, "offline", alice);
        assertEquals(21, next(alice.returnCodes)[0]);
    }

    @Test
    public void aMessageThatIsNeverAnsweredIsReportedFailed() throws Exception {
        server.close();
        // IMServer.close returned only once the port could be bound, so this bare socket can take
        // it.
        final ServerSocket silent = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = silent.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    IMServer.read(in);
                    // Reads the CONNECT and replies with a CONNACK left at its default code.
                    IMServer.write(socket.getOutputStream(), new CONNACK().encode());
                    // the first message, sent back, holds its own id: its answer; the next gets none
                    IMServer.write(socket.getOutputStream(), IMServer.read(in));
                    while (IMServer.read(in) != null) {
                    }
                } catch (IOException closed) {
                }
            }
        }).start();
        User alice = new User("alice", "a" + token);
        IMSession session = session("s1", "m1");
        alice.client.sendMessage(session, "answered", alice);
        alice.client.sendMessage(session, "unanswered", alice);

        List<String> reported = new ArrayList<String>();
        // CMD_TIME_OUT_COUNT + 3 seconds (13000 ms with the value 10) leaves room past the timeout
        // for its report to arrive.
        long end = System.currentTimeMillis() + (IMConstants.CMD_TIME_OUT_COUNT + 3) * 1000L;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper every 100 ms lets anything the client posted there run.
            shadowOf(Looper.getMainLooper()).idle();
            Object[] returned = alice.returnCodes.poll(100, TimeUnit.MILLISECONDS);
            if (returned != null) {
                assertSame(session, returned[1]);
                reported.add(returned[0] + " " + returned[2]);
            }
        }
        silent.close();
        // Each send first reports 20; only the unanswered one later reports 21, listed in order of
        // arrival.
        assertEquals("[20 answered, 20 unanswered, 21 unanswered]", reported.toString());
        // The echoed frame, which carries the first message's own id, reached alice as a message
        // with "answered" in the senderMts slot.
        assertEquals("answered", next(alice.messages)[2]);
    }
}
