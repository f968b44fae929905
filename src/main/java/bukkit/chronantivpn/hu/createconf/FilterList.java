/*
 * Narrows a raw YAML list to one element type. Elements of that type are kept in order, and each
 * other element is dropped with a console warning that names the section, the value and the file.
 */
package bukkit.chronantivpn.hu.createconf;

import java.util.ArrayList;
import java.util.List;

import mc.chronantivpn.hu.utils.ConsoleUtils;

import org.bukkit.configuration.file.FileConfiguration;

public class FilterList {

    public static <T> List<T> filterList(String filePath, FileConfiguration conf, String sectionName, List<?> value, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Object element : value) {
            if (type.isInstance(element)) {
                list.add(type.cast(element));
            } else {
                // For example, with type String a numeric entry such as 5 is left out and named in
                // this warning.
                ConsoleUtils.sendWarn("ChronAntiVPN", "&cThe section &5'" + sectionName + "' &cvalue &8(&5" + element + "&8) " +
                    "&cnot instance: &5" + filePath);
            }
        }
        return list;
    }
}
