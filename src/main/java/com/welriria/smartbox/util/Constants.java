package com.welriria.smartbox.util;

public class Constants {
    /**
     * Local ports tried in this order for the WebSocket server.
     */
    public static final int[] PORTS = {19600, 19601, 19602};

    /**
     * These values are read once, when the class loads.
     */
    public static final String OS_NAME = System.getProperty("os.name");
    public static final String OS_VERSION = System.getProperty("os.version");
    public static final String OS_ARCH = System.getProperty("os.arch");
}
