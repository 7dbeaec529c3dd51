// Stand-in for outside code that can't be had here.
package com.evbevex.fisheye.logging;

import org.apache.log4j.Logger;

/**
 * The host's logs.
 */
public final class Logs {
    public static final Logger APP_LOG = Logger.getLogger("fisheye.app");

    private Logs() {
    }
}
