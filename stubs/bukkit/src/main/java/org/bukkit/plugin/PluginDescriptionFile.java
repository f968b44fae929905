// Stand-in for the Bukkit/Paper server API the ChronAntiVPN plugin compiles against (only the members it calls).
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/* Built from the parsed plugin.yml map. */
public final class PluginDescriptionFile {
    private final Map<?, ?> map;

    public PluginDescriptionFile(Map<?, ?> map) {
        this.map = map;
    }

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("name", pluginName);
        values.put("version", pluginVersion);
        values.put("main", mainClass);
        this.map = values;
    }

    public String getName() {
        // A missing key gives the text "null" here; Bukkit rejects a plugin.yml lacking name,
        // version or main with InvalidDescriptionException.
        return String.valueOf(map.get("name"));
    }

    public String getVersion() {
        return String.valueOf(map.get("version"));
    }

    public String getMain() {
        return String.valueOf(map.get("main"));
    }

    public String getFullName() {
        return getName() + " v" + getVersion();
    }

    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>();
        if (map.get("author") != null) authors.add(map.get("author").toString());
        if (map.get("authors") instanceof List) {
            for (Object author : (List<?>) map.get("authors")) authors.add(String.valueOf(author));
        }
        return Collections.unmodifiableList(authors);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object commands = map.get("commands");
        return commands instanceof Map ? (Map<String, Map<String, Object>>) commands : Collections.emptyMap();
    }
}
