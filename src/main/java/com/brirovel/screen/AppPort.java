/*
 * Fixed port numbers for the app's app-info, handshake, audio and Thrift servers and its
 * notification client.
 */
package com.brirovel.screen;

public class AppPort {

    public static final int SERVER_PORT_APP_INFO = 9091;
    public static final int SERVER_PORT_SHAKE_HAND = 9092;
    public static final int SERVER_PORT_AUDIO = 9095;
    public static final int CLIENT_PORT_NOTIFICATION = 12393;
    public static final int SERVER_PORT_THRIFT = 19098;
}
