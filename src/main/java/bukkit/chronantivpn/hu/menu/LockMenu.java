/*
 * Routes clicks in the windows that BlacklistMenu opens, using shared static state. The open and
 * unban lists record which window a player has open, slots holds the chosen absolute index, and
 * userSelects holds the current page. Arrow clicks rebuild a page. A head click by a player with
 * the remove permission opens the confirm window. Confirming removes the entry from SQL or from
 * the userdata configuration through a callback, then page 0 is reopened. Closing any inventory
 * removes the player from both lists.
 */
package bukkit.chronantivpn.hu.menu;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.fetcher.SkinFetcher;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import mc.chronantivpn.hu.blacklist.Blacklist;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.database.SQLDatabase;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class LockMenu implements Listener {

    private static final Main main;
    private static final RandomUtils randomUtils;
    private static final CreateUserdata createUserdata;
    private static final SQLDatabase sqlDatabase;

    private static final boolean checkVersion;

    /**
     * These are lists, not sets, so BlacklistMenu checks contains before adding to avoid
     * duplicates.
     */
    static final List<Player> open = new ArrayList<>();
    static final List<Player> unban = new ArrayList<>();
    static final HashMap<Player, Integer> slots;
    static final Map<Player, Integer> userSelects;

    static {
        // A failure here throws from the static initializer. Java surfaces that as an
        // ExceptionInInitializerError the first time the class is used.
        if ((main = Main.getInstance()) == null
                || (randomUtils = LockMenu.main.getRandomUtils()) == null
                || (createUserdata = LockMenu.main.getCreateUserdata()) == null
                || (sqlDatabase = LockMenu.main.getSQLDatabase()) == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("LockMenu class failed to load!");
        }
        // Computed once from the server version and passed to every BlacklistMenu built here.
        checkVersion = MenuSelector.isValidVersion(LockMenu.main.getServerVersion());
        slots = new HashMap<>();
        userSelects = new HashMap<>();
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // Runs for every close, including those caused by closeInventory() before a new menu is
        // opened. BlacklistMenu then adds the player back to the right list.
        final Player user = (Player) event.getPlayer();
        if (open.contains(user)) open.remove(user);
        if (unban.contains(user)) unban.remove(user);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        final Player user = (Player) event.getWhoClicked();
        final Inventory inv = event.getInventory();
        // After a head click, the second block below also runs in the same event, because unban()
        // has just added the player. It only acts if the clicked head's name equals a
        // confirm-window name.
        if (open.contains(user)) {
            event.setCancelled(true);
            final ItemStack clicked = event.getCurrentItem();
            if (clicked == null || !clicked.hasItemMeta()) return;
            final String itemName = clicked.getItemMeta().getDisplayName();
            // A player with no stored page counts as being on page 0.
            final int currentSelect = userSelects.getOrDefault(user, 0);
            int slot = event.getRawSlot();
            if (itemName.equals(CacheConf.BLACKLIST_MENU_PREVIOUS)) {
                // The next arrow only appears when a later page exists. The previous arrow is
                // guarded here so the page never goes below 0.
                if (currentSelect > 0) {
                    userSelects.put(user, currentSelect - 1);
                    open(user, inv, currentSelect - 1, false);
                }
                return;
            } else if (itemName.equals(CacheConf.BLACKLIST_MENU_NEXT)) {
                userSelects.put(user, currentSelect + 1);
                open(user, inv, currentSelect + 1, false);
                return;
            }
            // Raw slots 45 and above are the navigation row and the player's own inventory below
            // the chest.
            if (slot >= 45) return;
            if (randomUtils.hasPermission(user, "chronantivpn.blacklist.remove")) {
                // The close must come before unban(). Otherwise the close event would remove the
                // player from the unban list that unban() just filled.
                user.closeInventory();
                // Turns a page position into the key stored by open(). For example, page 2, slot
                // 10 gives 10 + 2 × 45 = 100.
                slot += currentSelect * 45;
                new BlacklistMenu(checkVersion).unban(user, slot);
                slots.put(user, slot);
            } else {
                randomUtils.sendUser(user, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", "chronantivpn.blacklist.remove"), false);
            }
        }
        if (unban.contains(user)) {
            event.setCancelled(true);
            final ItemStack clicked = event.getCurrentItem();
            if (clicked == null || !clicked.hasItemMeta()) return;
            final String itemName = clicked.getItemMeta().getDisplayName();
            final Integer slot = slots.get(user);
            if (slot != null) {
                final String username = BlacklistMenu.usernames.get(slot);
                if (username != null) {
                    if (itemName.equals(CacheConf.UNBLACKLIST_MENU_UNBLACKLIST_ITEM_NAME.replace("%username%", username))) {
                        // The callback's boolean picks the success or failure message. Either way,
                        // page 0 is reopened and the page counter is reset.
                        userdataClear(createUserdata.getUserdata(), username, blacklist -> {
                            if (blacklist) {
                                randomUtils.sendUser(user, CacheConf.MENU_UNBLACKLIST_SUCCESSFULLY.replace("%username%", username), false);
                            } else {
                                randomUtils.sendUser(user, CacheConf.MENU_UNBLACKLIST_UNSUCCESSFULLY.replace("%username%", username), false);
                            }
                            open(user, inv, 0, true);
                        }, true);
                    } else if (itemName.equals(CacheConf.UNBLACKLIST_MENU_BACK_ITEM_NAME)) {
                        open(user, inv, 0, true);
                    }
                } else {
                    randomUtils.sendUser(user, CacheConf.THE_USERNAME_CANNOT_BE_NULL, false);
                    open(user, inv, 0, true);
                }
            } else {
                randomUtils.sendUser(user, CacheConf.THE_SLOT_CANNOT_BE_NULL, false);
                open(user, inv, 0, true);
            }
        }
    }

    /**
     * The store is chosen the same way as in the listeners: SQL when checkDisconnection() is
     * false, otherwise userdata. conf is used only by the userdata path.
     */
    private static boolean userdataClear(FileConfiguration conf, String username, Consumer<Boolean> consumer, boolean checkSynchronously) {
        return !sqlDatabase.checkDisconnection()
                ? sqlDatabase.removeBlacklist(username, consumer, checkSynchronously)
                : createUserdata.userdataClear(conf, username, consumer, checkSynchronously);
    }

    /**
     * The menu is built inside the blacklist and skin callbacks. The reset to page 0 happens right
     * after the fetch is started, not after the menu opens.
     */
    private static void open(Player user, Inventory inv, int select, boolean reset) {
        getBlacklists(blacklisted -> SkinFetcher.getBlacklistSkins(blacklisted, skins -> {
            user.closeInventory();
            if (!new BlacklistMenu(blacklisted, skins, checkVersion).open(user, select, false)) return;
        }, true), true);
        if (reset) resetUserSelect(user);
    }

    private static void resetUserSelect(Player user) {
        userSelects.put(user, 0);
    }

    /**
     * Chooses the SQL store or the userdata store by the same checkDisconnection() rule used for
     * removal.
     */
    private static boolean getBlacklists(Consumer<LinkedHashSet<Blacklist>> consumer, boolean checkSynchronously) {
        return !sqlDatabase.checkDisconnection()
                ? sqlDatabase.getBlacklists(consumer, checkSynchronously)
                : createUserdata.getBlacklists(consumer, checkSynchronously);
    }
}
