package mc.chronantivpn.hu;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import stubs.web.WebServer;

/**
 * A run folder for the stand-in server or proxy: the built plugin jar in plugins/, the stand-in's stub.yml,
 * and the plugin's own files written from the jar's defaults with the values a test sets.
 */
public final class RunDir {

    /**
     * Shared by every test class in the JVM and started once.
     */
    private static WebServer web;

    public final Path dir;

    private RunDir(Path dir) {
        this.dir = dir;
    }

    /** A new run folder with the plugin jar in plugins/ and the given stub.yml text (may be empty). */
    public static RunDir create(String stubYml) {
        try {
            Path dir = Files.createTempDirectory("chronantivpn-run");
            Files.createDirectories(dir.resolve("plugins"));
            // The plugin.jar system property must name the built jar.
            Files.copy(Path.of(System.getProperty("plugin.jar")), dir.resolve("plugins/ChronAntiVPN.jar"));
            Files.writeString(dir.resolve("stub.yml"), stubYml);
            return new RunDir(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The run's antivpn.yml: loopback players let through, then the given dotted keys and values. */
    public RunDir config(Object... keysAndValues) {
        // Neither prefix matches the 127.x addresses the tests join from. The test's keys come
        // later, so they can override this one.
        Object[] all = new Object[keysAndValues.length + 2];
        all[0] = "Address-check.Local-IP-address";
        all[1] = java.util.List.of("192.168.", "10.");
        System.arraycopy(keysAndValues, 0, all, 2, keysAndValues.length);
        return file("antivpn.yml", all);
    }

    /** Writes plugins/ChronAntiVPN/&lt;name&gt; as the jar's default with the given dotted keys set. */
    @SuppressWarnings("unchecked")
    public RunDir file(String name, Object... keysAndValues) {
        try (ZipFile jar = new ZipFile(System.getProperty("plugin.jar"))) {
            ZipEntry entry = jar.getEntry(name);
            Map<String, Object> root;
            try (InputStream in = jar.getInputStream(entry)) {
                // Every call starts again from the jar's default, so keys set by an earlier call
                // for the same file are lost. A reload test has to pass the full set again.
                root = new Yaml().load(in);
            }
            for (int i = 0; i < keysAndValues.length; i += 2) {
                // Keys split on '.', so a single key cannot contain a dot. For example,
                // "Address-limiter.Check" sets root[Address-limiter][Check].
                String[] path = ((String) keysAndValues[i]).split("\\.");
                Map<String, Object> section = root;
                for (int p = 0; p < path.length - 1; p++) {
                    // Missing sections are created; the cast fails if a section name already holds
                    // a plain value.
                    section = (Map<String, Object>) section.computeIfAbsent(path[p], k -> new LinkedHashMap<>());
                }
                section.put(path[path.length - 1], keysAndValues[i + 1]);
            }
            DumperOptions options = new DumperOptions();
            options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            Path target = pluginFolder().resolve(name);
            Files.createDirectories(target.getParent());
            // The file is rewritten from the parsed map, so the default file's comments are not
            // kept.
            Files.writeString(target, new Yaml(options).dump(root));
            return this;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes a file of the plugin's folder as it is. */
    public RunDir write(String name, String text) {
        try {
            Path target = pluginFolder().resolve(name);
            Files.createDirectories(target.getParent());
            // Replaces the whole file with the given text.
            Files.writeString(target, text);
            return this;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String read(String name) {
        try {
            return Files.readString(pluginFolder().resolve(name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Path pluginFolder() {
        return dir.resolve("plugins/ChronAntiVPN");
    }

    /** Fails unless the output holds each text. */
    public static void has(String output, String... texts) {
        for (String text : texts) {
            // Matches substrings, not the whole output.
            org.junit.jupiter.api.Assertions.assertTrue(output.contains(text), text + " not in:\n" + output);
        }
    }

    /** The web stand-in, started once for the test JVM. */
    public static synchronized WebServer web() {
        if (web == null) {
            web = WebServer.start();
            // No test stops the web server, so the hook stops it when the JVM ends.
            Runtime.getRuntime().addShutdownHook(new Thread(web::stop));
        }
        return web;
    }
}
