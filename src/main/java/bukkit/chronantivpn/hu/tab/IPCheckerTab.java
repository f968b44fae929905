/*
 * Supplies tab completion for the IP checker command. Only for the first argument, and only when
 * the sender has the chronantivpn.checker permission, it suggests IP addresses of online players
 * merged with addresses from stored userdata; every other case gets an empty list.
 */
package bukkit.chronantivpn.hu.tab;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class IPCheckerTab implements TabCompleter {

    private final RandomUtils randomUtils;
    private final CreateUserdata createUserdata;

    public IPCheckerTab(final Main main) {
        if (main == null || (randomUtils = main.getRandomUtils()) == null ||
                (createUserdata = main.getCreateUserdata()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("IPCheckerTab class failed to load!");
        }
    }

    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command, final String alias, final String[] split) {
        // Only the first argument is completed, so typing a second word gives length 2 and no
        // suggestions.
        if (split.length == 1 && randomUtils.hasPermission(sender, "chronantivpn.checker")) {
            final Set<String> addresses = new HashSet<>();
            randomUtils.getOnlineUsers().forEach(online -> {
                final InetAddress address = online.getAddress().getAddress();
                if (address != null) {
                    addresses.add(address.getHostAddress());
                }
            });
            // Each stored element is a collection, and addAll flattens it into the deduplicating
            // set.
            createUserdata.getAddresses().forEach(address -> addresses.addAll(address));

            return new ArrayList<>(addresses);
        }
        return new ArrayList<>();
    }
}
