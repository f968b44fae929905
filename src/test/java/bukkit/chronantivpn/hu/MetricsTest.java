/*
 * Starts a server and reads the bStats config written under plugins/bStats, taking its server
 * UUID. Rather than waiting for the scheduled send, it calls MetricsBase.sendMetricsData directly
 * by reflection through the plugin's class loader. The first recorded bStats request must carry
 * that UUID and values from the running server: one player, online mode, the Paper name and
 * version, the plugin version and a core count.
 */
package bukkit.chronantivpn.hu;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import mc.chronantivpn.hu.RunDir;

import org.junit.jupiter.api.Test;

import stubs.bukkit.StubServer;

/** B15: bStats' shared config is written, and the payload of the scheduled send reaches the bStats stand-in. */
class MetricsTest {

    @Test
    void writesTheConfigAndSendsThisServersValues() throws Exception {
        RunDir.web();
        RunDir run = RunDir.create("").config();
        StubServer server = StubServer.start(run.dir.toFile());
        String config = java.nio.file.Files.readString(run.dir.resolve("plugins/bStats/config.yml"));
        // The regex keeps only the 36-character UUID after serverUuid:, quoted or not. Without a
        // match, replaceAll returns the whole config and the length check fails.
        String uuid = config.replaceAll("(?s).*serverUuid: '?([0-9a-f-]{36}).*", "$1");
        assertTrue(config.contains("enabled: true") && uuid.length() == 36, config);
        server.run("@join Alex 127.0.5.40");
        // The first send waits minutes by design: run the scheduled task's work now
        Class<?> base = Class.forName("mc.chronantivpn.hu.bstats.MetricsBase", true, server.getPluginManager().getPlugin("ChronAntiVPN").getClass().getClassLoader());
        Method send = base.getDeclaredMethod("sendMetricsData", String.class);
        send.setAccessible(true);
        // sendMetricsData is private, hence setAccessible; it runs on a fresh MetricsBase built
        // with the no-argument constructor.
        send.invoke(base.getDeclaredConstructor().newInstance(), uuid);
        // String.valueOf turns a missing request into "null", so each contains assertion fails and
        // prints the payload.
        String payload = String.valueOf(RunDir.web().received().stream().filter(r -> r.startsWith("[web] bstats bukkit: ")).findFirst().orElse(null));
        for (String value : new String[] {"\"serverUUID\":\"" + uuid + "\"", "\"playerAmount\":1", "\"onlineMode\":1", "\"bukkitName\":\"Paper\"",
                "\"bukkitVersion\":\"git-Paper-100 (MC: 1.21.4)\"", "\"pluginVersion\":\"4.5\"", "\"coreCount\":"}) {
            assertTrue(payload.contains(value), value + " in " + payload);
        }
        server.stop();
    }
}
