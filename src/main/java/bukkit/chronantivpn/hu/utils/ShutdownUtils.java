/*
 * Stops the server at most once, however many threads or failing constructors call shutdown(); the
 * compare-and-set lets only the first caller through.
 */
package bukkit.chronantivpn.hu.utils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;

public class ShutdownUtils {

    private static final AtomicBoolean SHUTDOWN = new AtomicBoolean();

    public static void shutdown() {
        if (SHUTDOWN.compareAndSet(false, true)) {
            Bukkit.shutdown();
        }
    }
}
