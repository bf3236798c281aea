package com.galtavio.push;

public class IMConstants {
    // one-second ticks of the send-queue timer that a message waits for the server's answer
    public static final int CMD_TIME_OUT_COUNT = 10;
}
