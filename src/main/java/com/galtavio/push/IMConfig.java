/*
 * Holds the broker address, which the im.mqtt.host system property can override, and a token
 * endpoint.
 */
package com.galtavio.push;

public class IMConfig {
    public static final String Mqtt_HOST_PORT = System.getProperty("im.mqtt.host", "tcp://203.0.113.10:1883");
    public static final String Token_Get = "http://console.chat-vendor.example/oauth/token";
}
