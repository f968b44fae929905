package mc.chronantivpn.hu.createconf;

import java.util.ArrayList;
import java.util.List;

public class DataConverter {

    /**
     * Converts a YAML value to a text list.
     *
     * @param value a list or a single text
     * @return a new mutable list, or null if the value is neither
     */
    public static List<String> getConverter(Object value) {
        if (value instanceof List) {
            List<String> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(String.valueOf(element));
            }
            return list;
        } else if (value instanceof String) {
            List<String> list = new ArrayList<>();
            list.add((String) value);
            return list;
        }
        return null;
    }
}
