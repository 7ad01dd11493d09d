/*
 * Stops at the first match. Being up says nothing about whether a remote host can be reached, and
 * a SocketException while listing is printed and read as false.
 */
package com.elrerex.donwilliamsbestsongs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtils {

    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isNetworkAvailable() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
