/*
 * Stand-in for the vendor's IM server, which can't be had here: a small MQTT server on a port of
 * this machine that logs users in, answers what YunConnection publishes and delivers it to the
 * other users. Start it alone with: IMServer PORT UID:TOKEN...
 */
package com.galtavio.stub;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.codec.CONNACK;
import org.fusesource.mqtt.codec.CONNECT;
import org.fusesource.mqtt.codec.DISCONNECT;
import org.fusesource.mqtt.codec.MQTTFrame;
import org.fusesource.mqtt.codec.PINGREQ;
import org.fusesource.mqtt.codec.PINGRESP;
import org.fusesource.mqtt.codec.PUBLISH;
import org.json.JSONException;
import org.json.JSONObject;

public class IMServer implements Runnable, Closeable {

    private static final String SESSION_TOPIC = "y2w/session/";

    private final ServerSocket serverSocket;
    private final Map<String, String> tokens = new HashMap<String, String>();
    /** each logged-in user's latest connection */
    private final Map<String, Connection> online = new ConcurrentHashMap<String, Connection>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

    public IMServer(int port, String... users) throws IOException {
        for (String user : users) {
            String[] uidToken = user.split(":", 2);
            tokens.put(uidToken[0], uidToken[1]);
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        IMServer server = new IMServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("IM server stand-in on tcp://127.0.0.1:" + args[0] + " for " + server.tokens.keySet());
        server.run();
    }

    public boolean isOnline(String uid) {
        return online.containsKey(uid);
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                sockets.add(socket);
                new Thread(new Connection(socket), "im-server " + socket.getPort()).start();
            }
        } catch (IOException closed) {
        }
    }

    /** Stops the server; its port can be bound again when this returns. */
    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Socket socket : sockets) {
            socket.close();
        }
        // a thread waiting in accept lets go of the port only when it wakes
        for (int tries = 0; ; tries++) {
            try {
                new ServerSocket(serverSocket.getLocalPort(), 50, InetAddress.getLoopbackAddress()).close();
                return;
            } catch (BindException held) {
                if (tries == 5000) {
                    throw held;
                }
                LockSupport.parkNanos(1000000);
            }
        }
    }

    /** Reads one frame, or null at the end of the stream. */
    public static MQTTFrame read(DataInputStream in) throws IOException {
        int header = in.read();
        if (header < 0) {
            return null;
        }
        int length = 0;
        for (int shift = 0, digit = 0x80; (digit & 0x80) != 0; shift += 7) {
            digit = in.readUnsignedByte();
            length |= (digit & 0x7F) << shift;
        }
        byte[] body = new byte[length];
        in.readFully(body);
        return new MQTTFrame(new Buffer(body)).header((byte) header);
    }

    public static void write(OutputStream out, MQTTFrame frame) throws IOException {
        synchronized (out) {
            out.write(frame.header());
            int length = 0;
            for (Buffer buffer : frame.buffers) {
                length += buffer.length;
            }
            do {
                int digit = length & 0x7F;
                length >>>= 7;
                out.write(length > 0 ? digit | 0x80 : digit);
            } while (length > 0);
            for (Buffer buffer : frame.buffers) {
                buffer.writeTo(out);
            }
            out.flush();
        }
    }

    private class Connection implements Runnable {
        private final Socket socket;
        private OutputStream out;
        private String uid;
        private String device;

        Connection(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                MQTTFrame frame;
                while ((frame = read(in)) != null && frame.messageType() != DISCONNECT.TYPE) {
                    // Only CONNECT, PUBLISH and PINGREQ are handled. SUBSCRIBE and any other frame
                    // are read and dropped with no reply. An MQTT broker, by contrast, must answer
                    // SUBSCRIBE with SUBACK and a QoS 1 PUBLISH with PUBACK.
                    switch (frame.messageType()) {
                        case CONNECT.TYPE:
                            if (!login(new CONNECT().decode(frame))) {
                                return;
                            }
                            break;
                        case PUBLISH.TYPE:
                            publish(new PUBLISH().decode(frame));
                            break;
                        case PINGREQ.TYPE:
                            write(out, new PINGRESP().encode());
                            break;
                    }
                }
            } catch (IOException | JSONException ended) {
            } finally {
                if (uid != null) {
                    online.remove(uid, this);
                }
                sockets.remove(socket);
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        private boolean login(CONNECT connect) throws IOException, JSONException {
            String name = String.valueOf(connect.userName());
            String token = tokens.get(name);
            CONNACK.Code code = token == null ? CONNACK.Code.CONNECTION_REFUSED_BAD_USERNAME_OR_PASSWORD
                    : token.equals(String.valueOf(connect.password())) ? CONNACK.Code.CONNECTION_ACCEPTED
                    : CONNACK.Code.CONNECTION_REFUSED_NOT_AUTHORIZED;
            write(out, new CONNACK().code(code).encode());
            if (code != CONNACK.Code.CONNECTION_ACCEPTED) {
                return false;
            }
            uid = name;
            // the client id is a 0 or 1 and the device's own id: the same device only reconnects
            device = String.valueOf(connect.clientId()).substring(1);
            Connection earlier = online.put(uid, this);
            if (earlier != null && !earlier.device.equals(device)) {
                earlier.push(new JSONObject().put("returnCode", "10"));
            }
            return true;
        }

        private void publish(PUBLISH publish) throws JSONException {
            String topic = publish.topicName().toString();
            if (uid == null || !topic.startsWith(SESSION_TOPIC)) {
                return;
            }
            // the others get the command and the message without its id, the sender an answer with it
            JSONObject message = new JSONObject(publish.payload().utf8().toString());
            String sessionId = topic.substring(SESSION_TOPIC.length());
            Object messageId = message.remove("y2wMessageId");
            message.put("from", uid).put("sessionId", sessionId);
            for (Connection other : online.values()) {
                if (!other.uid.equals(uid)) {
                    other.push(message);
                }
            }
            push(new JSONObject().put("y2wMessageId", messageId).put("sessionId", sessionId));
        }

        /** Pushes a body; a closing connection is left to its own thread. */
        private void push(JSONObject body) {
            PUBLISH publish = new PUBLISH().qos(QoS.AT_MOST_ONCE).topicName(Buffer.utf8("y2w/user/" + uid));
            try {
                write(out, publish.payload(Buffer.utf8(body.toString())).encode());
            } catch (IOException closing) {
            }
        }
    }
}
