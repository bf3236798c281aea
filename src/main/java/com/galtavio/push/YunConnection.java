/*
 * Keeps one MQTT callback connection for the chat client and reports its status through the
 * listeners passed to connect, which first checks the token, user id and network. Outgoing
 * messages are published to a per-session topic. Each is tracked in sendQueueMap under a fresh
 * UUID until a reply with that id arrives or a one-second timer times it out. A connectivity
 * receiver, registered after a successful connect, reconnects with the stored credentials once the
 * network comes back after a loss. Timer start and stop go through IMHandler, so they run on the
 * handler's thread.
 */
package com.galtavio.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;
import com.galtavio.message.IMMessage;
import com.galtavio.utils.IMStringUtil;
import com.galtavio.utils.Json;
import com.galtavio.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;

public class YunConnection {
    private String TAG = YunConnection.class.getSimpleName();
    private MQTT mqtt = null;
    private String clientId = "";
    private Context context = null;
    private String token = "";
    private String uid = "";
    public CallbackConnection connection;
    private IMClient.OnMessageReceiveListener messageReceiveListener = null;
    private IMClient.onConnectionStatusChanged connectionStatusChanged = null;
    private NetWorkBroadCastReceiver mConnectivityChanged;
    private boolean connected = false;
    /**
     * Set true only when the receiver sees no active network, so a reconnect follows a real loss;
     * cleared on each successful connect.
     */
    private boolean allowReconnect = false;
    private int reconnectingTimes = 0;
    /**
     * The Timer thread iterates this map while publish and the MQTT callbacks add and remove
     * entries, hence the concurrent map.
     */
    private Map<String, SendQueue> sendQueueMap = new ConcurrentHashMap<String, SendQueue>();
    private Timer sendQueueTimer;
    private TimerTask sendQueueTask;
    private IMHandler imHandler;

    public YunConnection(Context context) {
        this.context = context;
        // A no-argument Handler binds to the looper of the constructing thread, so this object
        // must be built on a thread with a looper.
        imHandler = new IMHandler();

    }

    public class NetWorkBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            try {
                // A connected network triggers reConnect only after a loss has been seen; a
                // disconnected state arms allowReconnect. Exceptions, for example from
                // reconnecting, are printed and swallowed.
                if (networkInfo != null && networkInfo.isConnected()) {
                    LogUtil.getInstance().log(TAG, "networkInfo=" + networkInfo.getTypeName(), null);
                    if (allowReconnect) {
                        reConnect();
                    }
                } else {
                    allowReconnect = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The first call generates and keeps a UUID-based id and adds the prefix 0; later calls reuse
     * it with the prefix 1. Example: the first call returns "01" plus the uuid, and each later
     * call returns "11" plus the same uuid.
     */
    private String getClientId() {
        String pre = "";
        if (IMStringUtil.isEmpty(clientId)) {
            pre = "0";
            clientId = 1 + UUID.randomUUID().toString();
        } else {
            pre = "1";
        }

        return pre + clientId;
    }

    /**
     * Stores the credentials and listeners so reConnect can repeat the call. The MQTT object is
     * built once with host and clean session and lives until disConnect clears it; on reuse only
     * the client id is refreshed. Each call makes a new callback connection and reports (0, 0)
     * before connecting. Exceptions are only printed, so a failure here reports no status.
     */
    private void mQttConnect(String token, String uid, IMClient.onConnectionStatusChanged connectionStatusChanged, IMClient.OnMessageReceiveListener messageReceiveListener) {
        try {
            this.token = token;
            this.uid = uid;
            this.connectionStatusChanged = connectionStatusChanged;
            this.messageReceiveListener = messageReceiveListener;
            if (mqtt == null) {
                mqtt = new MQTT();
                mqtt.setHost(IMConfig.Mqtt_HOST_PORT);
                mqtt.setClientId(getClientId());
                mqtt.setCleanSession(true);
            } else {
                mqtt.setClientId(getClientId());
            }
            mqtt.setUserName(uid);
            mqtt.setPassword(token);

            connection = mqtt.callbackConnection();

            connection.listener(connectListener);
            connectionStatusChanged.onChanged(0, 0);
            connection.connect(connectCallBack);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success, clears allowReconnect and registers the connectivity receiver once, which
     * enables automatic reconnects after a later network loss. On failure, reports (100, 0) and
     * then a second status from throwableDeal.
     */
    final Callback<Void> connectCallBack = new Callback<Void>() {

        @Override
        public void onSuccess(Void value) {
            allowReconnect = false;
            registerNetWorkReceiver();
            connected = true;
            reconnectingTimes = 0;
            LogUtil.getInstance().log(TAG, "connection connected", null);

        }

        @Override
        public void onFailure(Throwable throwable) {
            connected = false;
            reconnectingTimes = 1;
            connectionStatusChanged.onChanged(100, 0);
            throwableDeal(throwable);
            LogUtil.getInstance().log(TAG, "connection onFailure", throwable);
        }
    };

    final Callback<Void> disConnectCallBack = new Callback<Void>() {

        @Override
        public void onSuccess(Void value) {
            LogUtil.getInstance().log(TAG, "disConnect:连接断开", null);
        }

        @Override
        public void onFailure(Throwable throwable) {
        }
    };

    final Listener connectListener = new Listener() {

        @Override
        public void onConnected() {
            LogUtil.getInstance().log(TAG, "connected", null);
        }

        @Override
        public void onDisconnected() {
            // Reports (100, 0) whenever the client library signals that the link dropped.
            connectionStatusChanged.onChanged(100, 0);
            LogUtil.getInstance().log(TAG, "disconnected 连接已断开", null);
        }

        @Override
        public void onPublish(UTF8Buffer topic, Buffer body, Runnable ack) {
            String b = body.utf8().toString();
            Json json = new Json(b);
            String returnCode = json.getStr("returnCode");
            if (b.contains("y2wMessageId")) {
                String messageId = json.getStr("y2wMessageId");
                SendQueue send = sendQueueMap.get(messageId);
                if (send != null) {
                    removeQueue(messageId);

                    // The raw reply body goes first and the original outgoing text third; the send
                    // callback is not called on this path.
                    messageReceiveListener.onMessage(b, send.getImSession(), send.getMessage(), "");
                }
            } else if (!IMStringUtil.isEmpty(returnCode) && Integer.parseInt(returnCode) == 10) {
                disConnect();
                connectionStatusChanged.onChanged(100, 10);
            } else {
                messageReceiveListener.onMessage(b, new IMSession(), "", "");
            }

            LogUtil.getInstance().log(TAG, "Buffer " + b, null);
            // Acknowledges the delivery to the broker only after handling.
            ack.run();

        }

        @Override
        public void onFailure(Throwable throwable) {
            LogUtil.getInstance().log(TAG, "onFailure", throwable);
        }
    };

    /**
     * Maps the broker's refusal text to a return code: not authorized gives (100, 5), bad user
     * name or password gives (100, 4), anything else gives (100, 100). A null throwable reports
     * nothing, and String.valueOf covers a null message.
     */
    private void throwableDeal(Throwable throwable) {
        if (throwable != null) {
            if (String.valueOf(throwable.getMessage()).contains("CONNECTION_REFUSED_NOT_AUTHORIZED")) {
                connectionStatusChanged.onChanged(100, 5);
            } else if (String.valueOf(throwable.getMessage()).contains("CONNECTION_REFUSED_BAD_USERNAME_OR_PASSWORD")) {
                connectionStatusChanged.onChanged(100, 4);
            } else {
                connectionStatusChanged.onChanged(100, 100);
            }
        }
    }

    /**
     * Registers at most one receiver, and none without a context, in which case no automatic
     * reconnect happens.
     */
    private void registerNetWorkReceiver() {
        if (mConnectivityChanged == null) {
            mConnectivityChanged = new NetWorkBroadCastReceiver();
            if (context != null) {
                context.registerReceiver(mConnectivityChanged, new IntentFilter(
                        ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
    }

    /**
     * Clears the field even without a context, so the next successful connect registers a fresh
     * receiver.
     */
    private void unregisterNetWorkReceiver() {
        if (context != null && mConnectivityChanged != null) {
            context.unregisterReceiver(mConnectivityChanged);
        }
        mConnectivityChanged = null;
    }


    /**
     * Checks run in order and stop at the first failure: empty token gives (100, 5), empty uid
     * (100, 4), no active network (3, 0); only then is mQttConnect called. Synchronized with
     * reConnect, so a network-triggered reconnect and a caller's connect never build connections
     * at the same time.
     */
    public synchronized void connect(String token, String uid, IMClient.onConnectionStatusChanged connectionStatusChanged, IMClient.OnMessageReceiveListener messageReceiveListener) {
        if (IMStringUtil.isEmpty(token)) {
            connectionStatusChanged.onChanged(100, 5);
        } else if (IMStringUtil.isEmpty(uid)) {
            connectionStatusChanged.onChanged(100, 4);
        } else if (!isNetWorkAble()) {
            connectionStatusChanged.onChanged(3, 0);
        } else {
            mQttConnect(token, uid, connectionStatusChanged, messageReceiveListener);
        }
    }

    /**
     * Repeats connect with the token, uid and listeners that the last mQttConnect stored.
     */
    public synchronized void reConnect() {
        connect(token, uid, connectionStatusChanged, messageReceiveListener);
    }

    public void sendMessage(IMSession imSession, String message, IMClient.SendCallback sendCallback) {
        publish(imSession, message, sendCallback, CmdType.sendMessage.toString());
    }


    public void updateSession(IMSession imSession, String message, IMClient.SendCallback sendCallback) {
        publish(imSession, message, sendCallback, CmdType.updateSession.toString());
    }

    /**
     * Checks the session in order and, without publishing, returns a code through sendCallback:
     * null session gives 23, empty id 24, empty mts 25, and no connection (for example after
     * disConnect) 21. Otherwise the message is wrapped with a new UUID, queued, and published to
     * y2w/session/ plus the session id, at most once and without the retain flag.
     */
    private void publish(final IMSession imSession, final String message, final IMClient.SendCallback sendCallback, String type) {
        if (imSession == null) {
            sendCallback.onReturnCode(23, imSession, message);
        } else if (IMStringUtil.isEmpty(imSession.getId())) {
            sendCallback.onReturnCode(24, imSession, message);

        } else if (IMStringUtil.isEmpty(imSession.getMts())) {
            sendCallback.onReturnCode(25, imSession, message);
        } else if (connection == null) {
            sendCallback.onReturnCode(21, imSession, message);
        } else {

            String messageId = UUID.randomUUID().toString();
            String msg = null;
            if (CmdType.sendMessage.toString().equals(type)) {
                msg = IMMessage.buildMessage(messageId, imSession.getMts(), message);
            } else if (CmdType.updateSession.toString().equals(type)) {
                msg = IMMessage.buildUpdateSession(messageId, imSession.getMts(), message);
            }
            // Queued before publishing, so a quick reply for this id still finds its entry.
            addQueue(messageId, imSession, message, sendCallback);

            final Callback<Void> callback = new Callback<Void>() {

                // Success reports 20 but leaves the entry queued. Only a matching reply in
                // onPublish or the timeout in sendListDeal removes it, and the timeout reports 21.
                @Override
                public void onSuccess(Void value) {
                    LogUtil.getInstance().log(TAG, "publish onSuccess", null);
                    sendCallback.onReturnCode(20, imSession, message);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    LogUtil.getInstance().log(TAG, "publish onFailure", throwable);
                    sendCallback.onReturnCode(21, imSession, message);
                }
            };
            connection.publish("y2w/session/" + imSession.getId()
                    , msg.getBytes()
                    , QoS.AT_MOST_ONCE
                    , false
                    , callback);
        }
    }

    enum CmdType {
        sendMessage
        , updateSession
    }

    /**
     * Each entry starts at count 0, which sendListDeal raises once per tick. An entry already
     * under the same id is replaced. Posting code 1 instead of calling sendQueueTimerOpen directly
     * keeps timer start and stop on the handler thread.
     */
    private void addQueue(String id, IMSession imSession, String message, IMClient.SendCallback sendCallback) {
        SendQueue sendQueue = new SendQueue();
        sendQueue.setImSession(imSession);
        sendQueue.setMessage(message);
        sendQueue.setSendCallback(sendCallback);
        sendQueue.setCount(0);
        if (sendQueueMap.containsKey(id)) {
            sendQueueMap.remove(id);
            sendQueueMap.put(id, sendQueue);
        } else {
            sendQueueMap.put(id, sendQueue);
        }

        // 1 = open the send-queue timer
        imHandlerSend(1);
    }

    private void removeQueue(String id) {
        sendQueueMap.remove(id);
    }

    /**
     * Clearing mqtt makes the next connect build a fresh client. Unregistering the receiver stops
     * network-triggered reconnects, and clearing connection makes later sends fail with 21. Queued
     * sends are left to time out.
     */
    public void disConnect() {
        mqtt = null;
        unregisterNetWorkReceiver();
        if (connection != null) {
            connection.disconnect(disConnectCallBack);
            connection = null;
        }

    }

    /**
     * Runs requests on the looper captured at construction, so timer open, timer close and
     * reconnect requests are handled one at a time.
     */
    public class IMHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                // open the send-queue timer
                case 1:
                    sendQueueTimerOpen();
                    break;
                // close the send-queue timer
                case 2:
                    sendQueueTimerClose();
                    break;
                // reconnect
                case 3:
                    reConnect();
                    break;
            }
        }
    }

        /**
         * Creates a daemon timer only if none is running, so the code-1 post from each send shares
         * one timer. The first tick runs at once, then one runs every 1000 ms. Exceptions are
         * ignored.
         */
        private void sendQueueTimerOpen() {
            try {
                if (sendQueueTimer == null) {
                    sendQueueTimer = new Timer(true);
                    sendQueueTask = new TimerTask() {
                        @Override
                        public void run() {
                            sendListDeal();
                        }
                    };
                    sendQueueTimer.schedule(sendQueueTask, 0L, 1000L);
                }
            } catch (Exception ex) {
            }
        }

        /**
         * Cancelling the timer and nulling both fields lets the next send start a new timer.
         */
        private void sendQueueTimerClose() {
            try {
                if (sendQueueTimer != null) {
                    sendQueueTimer.cancel();
                    sendQueueTimer = null;
                    sendQueueTask = null;
                }
            } catch (Exception ex) {
            }
        }

        /**
         * Runs on the Timer thread. Each tick raises every entry's count by one. An entry whose
         * count already equals IMConstants.CMD_TIME_OUT_COUNT is reported with 21 and removed
         * after the loop. Example: with a constant of 3, an entry reaches counts 1, 2 and 3 on
         * three ticks and times out on the fourth, three to four seconds after it was queued. When
         * the map is empty, the timer asks the handler to close it.
         */
        private void sendListDeal() {
            List<String> keyList;
            SendQueue sq;
            try {
                if (sendQueueMap.size() > 0) {
                    keyList = new ArrayList<String>();
                    for (Map.Entry<String, SendQueue> entry : sendQueueMap.entrySet()) {
                        sq = entry.getValue();
                        if (sq.getCount() == IMConstants.CMD_TIME_OUT_COUNT) {
                            keyList.add(entry.getKey());
                            sq.getSendCallback().onReturnCode(21, sq.getImSession(), sq.getMessage());
                        } else {
                            sq.setCount(sq.getCount() + 1);
                        }
                    }
                    for (String key : keyList) {
                        sendQueueMap.remove(key);
                    }
                } else {
                    imHandlerSend(2);
                }
            } catch (Exception ex) {
            }
        }

        /**
         * Does nothing without a handler; sendEmptyMessage queues the code for handleMessage.
         */
        private void imHandlerSend(int code) {
            if (imHandler != null) {
                imHandler.sendEmptyMessage(code);
            }
        }

        /**
         * Returns false without a context, so connect answers (3, 0) when IMClient.init was never
         * called. Otherwise returns true only when an active network exists and is connected.
         */
        public boolean isNetWorkAble() {
            if (context == null) {
                return false;
            }
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            }
            return false;
        }
    }
