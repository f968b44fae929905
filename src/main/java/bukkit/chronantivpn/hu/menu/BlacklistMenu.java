/*
 * Builds the chest GUIs for the blacklist: pages of player-head items, 45 per page, with a
 * navigation row below, and a 9-slot window for confirming an unblacklist. Opening a page records
 * the username at each absolute list index in the static usernames map. It also adds the viewer to
 * LockMenu.open, and unban() adds the viewer to LockMenu.unban; LockMenu's click handler uses
 * these lists to route clicks. The static checkVersion flag picks which material names are used,
 * and every constructor overwrites it.
 */
package bukkit.chronantivpn.hu.menu;

import bukkit.chronantivpn.hu.fetcher.SkinFetcher;
import bukkit.chronantivpn.hu.utils.RandomUtils;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import mc.chronantivpn.hu.blacklist.Blacklist;
import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ColorUtils;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class BlacklistMenu {

    private final RandomUtils randomUtils;
    /**
     * Copied into a list so that entries can be read by index for paging.
     */
    private final LinkedList<Blacklist> blacklisted;
    private final LinkedHashMap<String, String> skins;

    /**
     * Six rows. The last row of 9 is the navigation row, which leaves 45 heads per page.
     */
    private static final int MENU_SIZE = 54;
    /**
     * Static and overwritten by each constructor, so the static helpers use the value from the
     * most recently built menu.
     */
    private static boolean checkVersion;

    BlacklistMenu(RandomUtils randomUtils,
                  LinkedHashSet<Blacklist> blacklisted,
                  LinkedHashMap<String, String> skins,
                  boolean versionChecker) {
        this.randomUtils = randomUtils;
        this.blacklisted = new LinkedList<>(blacklisted);
        this.skins = skins;
        checkVersion = versionChecker;
    }

    // Used by LockMenu
    BlacklistMenu(LinkedHashSet<Blacklist> blacklisted,
                  LinkedHashMap<String, String> skins,
                  boolean versionChecker) {
        this.randomUtils = null;
        this.blacklisted = new LinkedList<>(blacklisted);
        this.skins = skins;
        checkVersion = versionChecker;
    }

    /**
     * Both lists are empty. This suits unban(), which reads only the static usernames map.
     */
    BlacklistMenu(boolean versionChecker) {
        this.randomUtils = null;
        this.blacklisted = new LinkedList<>();
        this.skins = new LinkedHashMap<>();
        checkVersion = versionChecker;
    }

    /**
     * The key is the absolute position in the blacklist order (page × 45 + position on the page).
     * open() fills it, and unban() and LockMenu read it. Entries are only added or overwritten
     * here.
     */
    static final HashMap<Integer, String> usernames = new HashMap<>();

    /**
     * slot is the absolute index from usernames. The confirm item sits at slot 2 and the back item
     * at slot 6. The confirm item's name contains the username because LockMenu matches it by its
     * exact display name.
     */
    void unban(Player user, int slot) {
        final String username = usernames.get(slot);
        final Inventory menu = Bukkit.createInventory(user, 9, CacheConf.UNBLACKLIST_MENU_NAME.replace("%username%", username));
        menu.setItem(2, getColorGlass("STAINED_GLASS_PANE", CacheConf.UNBLACKLIST_MENU_UNBLACKLIST_ITEM_NAME.replace("%username%", username), 1, 13));
        menu.setItem(6, getColorGlass("STAINED_GLASS_PANE", CacheConf.UNBLACKLIST_MENU_BACK_ITEM_NAME, 1, 14));
        user.openInventory(menu);
        if (!LockMenu.unban.contains(user)) LockMenu.unban.add(user);
    }

    /**
     * When checkVersion is false, the material name is prefixed, e.g. "STAINED_GLASS_PANE" becomes
     * "LEGACY_STAINED_GLASS_PANE". Material.valueOf throws IllegalArgumentException if the name is
     * not known.
     */
    private static ItemStack getColorGlass(String material, String itemName, int number, int shortNumber) {
        return createItem(Material.valueOf(checkVersion ? material : ("LEGACY_" + material)), itemName, true, number, shortNumber);
    }

    /**
     * Page numbers start at 0, and the title shows select + 1. With 100 entries, totalSelect =
     * ceil(100/45) = 3, and page 2 shows indices 90 to 99. An empty list gives 0 pages, so every
     * select fails and false is returned.
     */
    boolean open(Player user, int select, boolean checkError) {
        final int totalSelect = (int) Math.ceil(blacklisted.size() / (double) (MENU_SIZE - 9));
        if (select >= 0 && select < totalSelect) {
            final Inventory menu = Bukkit.createInventory(user, MENU_SIZE, CacheConf.BLACKLIST_MENU_NAME.replace("%window%", String.valueOf(select + 1)));
            final int startIndex = select * (MENU_SIZE - 9);
            final int endIndex = Math.min(startIndex + (MENU_SIZE - 9), blacklisted.size());
            for (int i = startIndex; i < endIndex; i++) {
                final Blacklist blacklist = blacklisted.get(i);
                final String username = blacklist.getUsername();
                final String uuid = blacklist.getUuid();
                String addresses = blacklist.getAddresses();
                // An empty address string is shown as the unknown text.
                addresses = addresses.isEmpty() ? CacheConf.UNKNOWN : addresses;
                final String reason = blacklist.getReason();
                usernames.put(i, username);
                // If a username has no entry in the skins map, the default skin is used.
                final ItemStack skull = getHead(skins.getOrDefault(username, SkinFetcher.defaultSkin()), username);
                final ItemMeta meta = skull.getItemMeta();
                meta.setDisplayName(CacheConf.BLACKLIST_MENU_SKULLITEM_NAME.replace("%username%", username));
                final List<String> lore = new ArrayList<>();
                for (String line : CacheConf.BLACKLIST_MENU_SKULLITEM_LORE) {
                    final String lines = ColorUtils.getTranslateAlternateColorCodes(line
                            .replace("%username%", username)
                            .replace("%uuid%", uuid)
                            .replace("%addresses%", addresses)
                            .replace("%reason%", reason));
                    lore.add(lines);
                }
                meta.setLore(lore);
                skull.setItemMeta(meta);
                // The inventory is new, so addItem places the heads in slots 0 to 44 in order,
                // before the navigation row is set.
                menu.addItem(skull);
            }
            // Slot 45 holds the previous arrow on any page after the first, and slot 53 holds the
            // next arrow when a later page exists. Otherwise both get glass.
            if (select > 0) menu.setItem(MENU_SIZE - 9, createItem(Material.ARROW, CacheConf.BLACKLIST_MENU_PREVIOUS, false, 0, 0));
            else menu.setItem(MENU_SIZE - 9, getBlackGlass());
            if (select < totalSelect - 1) menu.setItem(MENU_SIZE - 1, createItem(Material.ARROW, CacheConf.BLACKLIST_MENU_NEXT, false, 0, 0));
            else menu.setItem(MENU_SIZE - 1, getBlackGlass());
            // Fills the empty slots 46 to 52 with glass.
            for (int i = (MENU_SIZE - 8); i < MENU_SIZE - 1; i++) {
                if (menu.getItem(i) == null) {
                    menu.setItem(i, getBlackGlass());
                }
            }
            user.openInventory(menu);
            if (!LockMenu.open.contains(user)) LockMenu.open.add(user);
            return true;
        }
        // A true checkError needs a menu built with the RandomUtils constructor, because the other
        // two constructors leave randomUtils null.
        if (checkError) randomUtils.sendUser(user, CacheConf.THE_WINDOW_NOT_FOUND, false);
        return false;
    }

    private ItemStack getBlackGlass() {
        return getColorGlass("STAINED_GLASS_PANE", "§r", 1, 15);
    }

    /**
     * A static cache keyed by username with no eviction, so the first skin built for a name is
     * reused even if the skin value changes later.
     */
    private static HashMap<String, ItemStack> heads = new HashMap<>();

    /**
     * Puts a GameProfile with a random UUID and the "textures" property into the meta's private
     * "profile" field by reflection. If that fails, a warning is logged and a plain head is still
     * cached and returned.
     */
    private static ItemStack getHead(String skin, String username) {
        if (heads.containsKey(username))
            return heads.get(username);

        final ItemStack item = getHead();
        final SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwner(username);
        final GameProfile profile = new GameProfile(UUID.randomUUID(), username);
        profile.getProperties().put("textures", new Property("textures", skin, null));
        try {
            final Field field = meta.getClass().getDeclaredField("profile");
            field.setAccessible(true);
            field.set(meta, profile);
        } catch (Exception ex) {
            ConsoleUtils.sendWarn("&cError! &eFailed to set skin: &5" + username);
        }
        item.setItemMeta(meta);
        heads.put(username, item);
        return item;
    }

    /**
     * When checkVersion is true, the head is "SKULL_ITEM" with damage value 3. Otherwise it is
     * "PLAYER_HEAD".
     */
    private static ItemStack getHead() {
        return checkVersion
                ? new ItemStack(Material.valueOf("SKULL_ITEM"), 1, (short) 3)
                : new ItemStack(Material.valueOf("PLAYER_HEAD"), 1);
    }

    /**
     * With checkShort, the amount and damage value are used; without it, a plain stack of one is
     * made. If the meta is null, the name is left unset.
     */
    private static ItemStack createItem(Material material, String name, boolean checkShort, int number, int shortNumber) {
        final ItemStack item;
        if (checkShort) item = new ItemStack(material, number, (short) shortNumber);
        else item = new ItemStack(material);
        final ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            item.setItemMeta(meta);
        }
        return item;
    }
}
