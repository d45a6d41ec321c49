/*
 * Checks that the port lookup hands out ports in the order Constants.PORTS lists them, and returns
 * null once every listed port is bound.
 */
package com.welriria.smartbox.data.util;

import com.welriria.smartbox.util.Constants;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class NetworkingUtilTest {

    @Test
    void takesTheFirstFreePortInOrderAndNoneWhenAllAreTaken() throws IOException {
        List<ServerSocket> taken = new ArrayList<>();
        try {
            int previous = -1;
            for (Integer port = NetworkingUtil.getAvailablePort(); port != null; port = NetworkingUtil.getAvailablePort()) {
                // indexOf gives -1 for a port missing from the list, and -1 > -1 fails, so each
                // port must be listed and come later than the one before.
                int index = Arrays.stream(Constants.PORTS).boxed().toList().indexOf(port);
                assertTrue(index > previous);
                previous = index;
                // Keeping the socket open holds the port, so the next lookup must move on; finally
                // closes them all even after a failed assertion.
                taken.add(new ServerSocket(port));
            }
        } finally {
            for (ServerSocket socket : taken) {
                socket.close();
            }
        }
    }
}
