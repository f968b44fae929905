/*
 * True when any entry equals subCommand ignoring case; an empty list or a null subCommand gives
 * false.
 */
package mc.chronantivpn.hu.tab;

import java.util.List;

public class CheckSubCommands {

    public static boolean checkSubCommands(String subCommand, List<String> subCommands) {
        for (String command : subCommands) {
            if (command.equalsIgnoreCase(subCommand)) {
                return true;
            }
        }
        return false;
    }
}
