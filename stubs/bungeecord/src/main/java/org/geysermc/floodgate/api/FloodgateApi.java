// Stand-in for the Floodgate plugin API on the proxy (only what the ChronAntiVPN plugin calls); same as the Bukkit stand-in's.
package org.geysermc.floodgate.api;

import java.util.UUID;

public interface FloodgateApi {
    static FloodgateApi getInstance() {
        return InstanceHolder.api;
    }

    String getPlayerPrefix();

    boolean isFloodgatePlayer(UUID uuid);

    final class InstanceHolder {
        static FloodgateApi api;

        private InstanceHolder() {
        }

        /**
         * This set replaces the instance unchecked, unlike Floodgate's, which requires a key.
         */
        public static void set(FloodgateApi api) {
            InstanceHolder.api = api;
        }
    }
}
