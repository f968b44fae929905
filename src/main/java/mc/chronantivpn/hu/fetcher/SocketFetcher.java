package mc.chronantivpn.hu.fetcher;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.CustomMap;
import mc.chronantivpn.hu.utils.PlatformUtils;
import mc.chronantivpn.hu.utils.ShutdownUtils;

/**
 * Caches, per address, whether any configured port accepted a TCP connection. Negative results are
 * cached too, so repeat calls reuse them while CustomMap holds the entry.
 */
public class SocketFetcher {
    private final PlatformUtils PlatformUtils;
    private final CustomMap<String, Boolean> cacheSocket;

    public SocketFetcher(final PlatformUtils PlatformUtils) {
        this.PlatformUtils = PlatformUtils;
        if (PlatformUtils == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("SocketFetcher class failed to load!");
        }
        this.cacheSocket = new CustomMap<>();
    }

    public boolean checkSocket(final String address, final Consumer<Boolean> consumer, final boolean checkSynchronously) {
        if (address == null) {
            return false;
        }
        // The return value only says whether the task was scheduled. The result goes to the
        // consumer through callback.
        return this.PlatformUtils.runTaskAsynchronously(() -> this.PlatformUtils.callback(consumer, this.checkSocket(address), checkSynchronously));
    }

    public boolean checkSocket(final String address) {
        final Boolean cached = this.cacheSocket.get(address);
        if (cached != null) {
            return cached;
        }
        final boolean open = this.checkPorts(address);
        this.cacheSocket.store(address, open);
        return open;
    }

    // True as soon as any configured port accepts a connection.
    private boolean checkPorts(final String address) {
        // Ports are tried in order. Each closed port can cost the full timeout, so the worst case
        // is the number of ports times the timeout.
        for (final int port : CacheConf.SOCKETS) {
            if (this.checkSocket(address, port)) {
                return true;
            }
        }
        return false;
    }

    public boolean checkSocket(final String address, final int port) {
        try {
            try (final Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, port), this.getMilliseconds(CacheConf.SET_SOCKET_TIMEOUT));
            }
            return true;
        } catch (final IOException ex) {
            return false;
        }
    }

    private int getMilliseconds(final int seconds) {
        return seconds * 1000;
    }
}
