/*
 * Stops the BungeeCord proxy at most once, however many callers ask; only the first successful
 * compare-and-set reaches ProxyServer.stop().
 */
package cord.chronantivpn.hu.utils;

import java.util.concurrent.atomic.AtomicBoolean;

import net.md_5.bungee.api.ProxyServer;

public class ShutdownUtils {
    private static final AtomicBoolean SHUTDOWN = new AtomicBoolean();

    public static void shutdown() {
        if (SHUTDOWN.compareAndSet(false, true)) {
            ProxyServer.getInstance().stop();
        }
    }
}
