/*
 * Starts bStats reporting from the bStats config file shared by all plugins. It creates the file
 * if needed, fills in the enabled flag and a server UUID when either is missing, and returns
 * quietly when the file cannot be created or read.
 */
package cord.chronantivpn.hu.metrics;

import cord.chronantivpn.hu.createconf.CreateConf;
import cord.chronantivpn.hu.utils.ShutdownUtils;

import java.util.UUID;

import mc.chronantivpn.hu.bstats.MetricsBase;

import net.md_5.bungee.config.Configuration;

public class Metrics {

    public Metrics(CreateConf createConf) {
        if (createConf == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("Metrics class failed to load!");
        }

        // bStats' config is shared by every plugin: plugins/bStats/config.yml
        String filePath = "../bStats/config.yml";
        Configuration conf;
        // The assignment inside the condition runs only if createConf succeeded, so conf is never
        // read unset.
        if (!createConf.createConf(null, filePath, false) || (conf = createConf.getConf(filePath)) == null) {
            return;
        }

        // Existing values are kept; only a missing key gets a default (enabled true, or a new
        // random UUID), and the file is saved only then.
        if (!conf.contains("enabled") || !conf.contains("serverUuid")) {
            conf.set("enabled", conf.getBoolean("enabled", true));
            conf.set("serverUuid", conf.getString("serverUuid", UUID.randomUUID().toString()));
            createConf.saveConf(filePath, conf);
        }
        new MetricsBase().startScheduler(conf.getBoolean("enabled", true), conf.getString("serverUuid"));
    }
}
