/*
 * Starts bStats reporting from the bStats config file shared by all plugins. It creates the file
 * if needed, fills in the enabled flag and a server UUID when either is missing, and returns
 * quietly when the file cannot be created or read.
 */
package bukkit.chronantivpn.hu.metrics;

import bukkit.chronantivpn.hu.createconf.CreateConf;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import java.util.UUID;

import mc.chronantivpn.hu.bstats.MetricsBase;

import org.bukkit.configuration.file.FileConfiguration;

public class Metrics {

    public Metrics(CreateConf createConf) {
        if (createConf == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("Metrics class failed to load!");
        }

        // bStats' config is shared by every plugin: plugins/bStats/config.yml
        String filePath = "/../bStats/config.yml";
        if (!createConf.createConf(null, filePath, false)) return;
        FileConfiguration conf = createConf.getConf(filePath);
        if (conf == null) return;

        // Existing values are kept; only a missing key gets a default (enabled true, or a new
        // random UUID), and the file is saved only in that case.
        if (!conf.isSet("enabled") || !conf.isSet("serverUuid")) {
            conf.set("enabled", conf.getBoolean("enabled", true));
            conf.set("serverUuid", conf.getString("serverUuid", UUID.randomUUID().toString()));
            createConf.saveConf(filePath, conf);
        }
        new MetricsBase().startScheduler(conf.getBoolean("enabled", true), conf.getString("serverUuid"));
    }
}
