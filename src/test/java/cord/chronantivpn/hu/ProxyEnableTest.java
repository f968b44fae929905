/*
 * Starts a stub proxy on a fresh run folder and checks the enable banner, the update notice, the
 * default files and that all three aliases answer with the help text. It then sends one bStats
 * payload right away and checks its fields. Finally it stops the proxy with "end" and asserts the
 * shutdown message and that no exception was printed.
 */
package cord.chronantivpn.hu;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;

import mc.chronantivpn.hu.RunDir;

import org.junit.jupiter.api.Test;

import stubs.bungeecord.StubProxy;

/** C1: the proxy enables the plugin (files, banner, command aliases) and disables it on end; C10: update check and bStats. */
class ProxyEnableTest {

    @Test
    void enablesAnswersItsAliasesSendsMetricsAndShutsDown() throws Exception {
        RunDir.web();
        RunDir run = RunDir.create("");
        StubProxy proxy = StubProxy.start(run.dir.toFile());
        assertTrue(proxy.output().contains("ChronAntiVPN has started successfully!"), proxy.output());
        assertTrue(proxy.output().contains("ChronAntiVPN new version found!"));
        for (String file : new String[] {"antivpn.yml", "customkick.yml", "locale/en_US.yml", "data/user.yml", "data/uuid.yml", "data/protection.yml"}) {
            assertTrue(Files.isRegularFile(run.pluginFolder().resolve(file)), file);
        }
        for (String alias : new String[] {"chronantivpn", "cantivpn", "antivpn"}) {
            assertTrue(proxy.run(alias).contains("/chronantivpn reload - Reloads all files!"), alias);
        }
        // The first bStats send waits minutes by design: run the scheduled task's work now
        String config = Files.readString(run.dir.resolve("plugins/bStats/config.yml"));
        // Pulls the 36-character serverUuid from the bStats config, quoted or not, so the payload
        // can be matched against it.
        String uuid = config.replaceAll("(?s).*serverUuid: '?([0-9a-f-]{36}).*", "$1");
        // The class is loaded through the plugin's own class loader; a default instance is enough
        // to call the private send method.
        Class<?> base = Class.forName("mc.chronantivpn.hu.bstats.MetricsBase", true,
                proxy.proxy().getPluginManager().getPlugin("ChronAntiVPN").getClass().getClassLoader());
        Method send = base.getDeclaredMethod("sendMetricsData", String.class);
        send.setAccessible(true);
        send.invoke(base.getDeclaredConstructor().newInstance(), uuid);
        // The web stub logs each request it receives. This takes the first bStats one, or the text
        // "null" if there is none, so each assert fails and shows what was missing.
        String payload = String.valueOf(RunDir.web().received().stream().filter(r -> r.startsWith("[web] bstats bungeecord: ")).findFirst().orElse(null));
        for (String value : new String[] {"\"serverUUID\":\"" + uuid + "\"", "\"onlineMode\":1", "\"bungeecordName\":\"BungeeCord\"", "\"managedServers\":1", "\"pluginVersion\":\"4.5\""}) {
            assertTrue(payload.contains(value), value + " in " + payload);
        }
        proxy.run("end");
        assertTrue(proxy.output().contains("ChronAntiVPN has shutdown successfully!"));
        // Any "Exception" anywhere in the console output fails the test, including errors raised
        // during shutdown.
        assertFalse(proxy.output().contains("Exception"), proxy.output());
    }
}
