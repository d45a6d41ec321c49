package com.welriria.smartbox.data.util;

import com.welriria.smartbox.util.Constants;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.Arrays;

/**
 * Picks the listening port from a fixed candidate list.
 */
public class NetworkingUtil {

    // A port counts as free only if both a TCP and a UDP socket can bind to it
    private static boolean isPortAvailable(int port) {
        try (ServerSocket ss = new ServerSocket(port)) {
            // The UDP socket is opened while the TCP socket is still bound, so both must be free
            // together.
            DatagramSocket ds = new DatagramSocket(port);
            ds.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the first free port in the order Constants.PORTS gives them, or null when every one
     * is taken.
     */
    public static Integer getAvailablePort() {
        return Arrays.stream(Constants.PORTS).boxed()
                .filter(NetworkingUtil::isPortAvailable)
                .findFirst()
                .orElse(null);
    }
}
