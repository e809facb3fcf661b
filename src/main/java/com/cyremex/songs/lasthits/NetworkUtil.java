package com.cyremex.songs.lasthits;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtil {
	/** True when a network interface other than loopback is up. */
	static boolean isAvailable() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (ni.isUp() && !ni.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
		}
		return false;
	}
}
