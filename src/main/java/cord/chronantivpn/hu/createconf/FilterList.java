/*
 * Narrows a raw configuration list to one element type. Matching elements are kept in order, and
 * each other element is dropped with a console warning naming the section, the element and the
 * file. The method is package-private, so only classes in this package can call it.
 */
package cord.chronantivpn.hu.createconf;

import java.util.ArrayList;
import java.util.List;

import mc.chronantivpn.hu.utils.ConsoleUtils;

import net.md_5.bungee.config.Configuration;

public class FilterList {

    static <T> List<T> filterList(String filePath, Configuration conf, String sectionName, List<?> value, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Object element : value) {
            if (type.isInstance(element)) {
                list.add(type.cast(element));
            } else {
                ConsoleUtils.sendWarn("ChronAntiVPN", "&cThe section &5'" + sectionName + "' &celement &5'" + element + "' &cnot instance: &5" + filePath);
            }
        }
        return list;
    }
}
