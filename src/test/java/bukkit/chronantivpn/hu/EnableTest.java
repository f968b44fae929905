/*
 * Starts a StubServer on fresh run directories to check the plugin's lifecycle. The first test
 * expects the startup message, the six files created under the plugin folder and the shutdown
 * message after stop. The second sets Locale to hu_HU and deletes the Localhost key from
 * antivpn.yml. It then expects Hungarian help text, a warning naming the missing key and the key
 * written back to the file.
 */
package bukkit.chronantivpn.hu;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import mc.chronantivpn.hu.RunDir;

import org.junit.jupiter.api.Test;

import stubs.bukkit.StubServer;

/** B1: the server enables the plugin, which writes its files, and disables it on stop. */
class EnableTest {

    @Test
    void enablesWritesItsFilesAndShutsDown() {
        RunDir run = RunDir.create("");
        StubServer server = StubServer.start(run.dir.toFile());
        assertTrue(server.output().contains("ChronAntiVPN has started successfully!"), server.output());
        for (String file : new String[] {"antivpn.yml", "customkick.yml", "locale/en_US.yml", "data/user.yml", "data/uuid.yml", "data/protection.yml"}) {
            assertTrue(Files.isRegularFile(run.pluginFolder().resolve(file)), file);
        }
        server.run("stop");
        assertTrue(server.isStopped());
        assertTrue(server.output().contains("ChronAntiVPN has shutdown successfully!"));
    }

    @Test
    void hungarianLocaleAndAMissingKeyWrittenBackWithAWarning() {
        RunDir run = RunDir.create("").file("antivpn.yml", "Locale", "hu_HU");
        // Removing the line with its newline leaves the key absent rather than empty, which is the
        // case that must produce the warning and the write-back.
        run.write("antivpn.yml", run.read("antivpn.yml").replace("Localhost: false\n", ""));
        StubServer server = StubServer.start(run.dir.toFile());
        String help = server.run("chronantivpn");
        // The server is stopped before the assertions, so they read its full output and the file
        // as it was left after shutdown.
        server.stop();
        assertTrue(help.contains("Az összes fájl újratöltése!"), help);
        assertTrue(server.output().contains("The section 'Localhost' not found"), server.output());
        assertTrue(run.read("antivpn.yml").contains("Localhost: false"));
    }
}
