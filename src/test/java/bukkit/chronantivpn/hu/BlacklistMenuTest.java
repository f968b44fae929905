/*
 * Seeds data/user.yml with 50 users before the server starts, and sets a default skin string in
 * the config. The tests then drive /blacklistmenu and /blacklist menu through the stub. They check
 * heads with lore and skins, the 54-slot windows and paging between them, the unblacklist confirm
 * window, the cancel slot, locked filler items and permission refusals. Both tests share the
 * server, so the first one's removal of jeb_ can be seen by the second.
 */
package bukkit.chronantivpn.hu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;

import mc.chronantivpn.hu.RunDir;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.bukkit.StubItemMeta;
import stubs.bukkit.StubServer;

/** B4: /blacklistmenu and /blacklist menu over 50 blacklisted users: heads with skins, windows, the unblacklist window. */
class BlacklistMenuTest {

    static RunDir run;
    static StubServer server;

    @BeforeAll
    static void start() {
        RunDir.web();
        StringBuilder users = new StringBuilder();
        for (int i = 0; i < 50; i++) {
            String name = i == 0 ? "Notch" : i == 1 ? "jeb_" : "User" + i;
            users.append(name + ":\n  Username: " + name + "\n  Uuid: [00000000-0000-0000-0000-0000000001" + (10 + i)
                    + "]\n  Address: ['127.0.9." + i + "']\n  Reason: reason " + i + "\n");
        }
        run = RunDir.create("").config("Blacklist-menu.Default-skin", "default-skin").write("data/user.yml", users.toString());
        server = StubServer.start(run.dir.toFile());
    }

    static Inventory menu(String name, String title) {
        assertEquals(title, server.player(name).openInventory().getTitle());
        return server.player(name).openInventory().getTopInventory();
    }

    /**
     * Reads the raw "textures" property value from the stub head's profile.
     */
    static String skin(ItemStack head) {
        return ((StubItemMeta) head.getItemMeta()).getProfile().getProperties().get("textures").getValue();
    }

    @Test
    void opensClickHeadAndUnblacklists() {
        server.run("@perm Admin chronantivpn.blacklist.menu");
        server.run("@perm Admin chronantivpn.blacklist.remove");
        server.run("@join Admin 127.0.0.5");
        server.run("@as Admin blacklistmenu");
        Inventory menu = menu("Admin", "Blacklist Menu - Window 1");
        assertEquals(54, menu.getSize());
        ItemStack notch = menu.getItem(0);
        assertEquals(Material.PLAYER_HEAD, notch.getType());
        assertEquals("§3§lNotch", notch.getItemMeta().getDisplayName());
        String lore = String.join("\n", notch.getItemMeta().getLore());
        assertTrue(lore.contains("00000000-0000-0000-0000-000000000110") && lore.contains("127.0.9.0") && lore.contains("reason 0"), lore);
        // Notch's head carries a base64 texture value that decodes to text containing the expected
        // texture id. The head in slot 2 carries the configured Default-skin string unchanged.
        assertTrue(new String(Base64.getDecoder().decode(skin(notch))).contains("da6d9fe6667266a516d4aa370a4402be2838e44fca32a4781b95a9c1fe7883d3"));
        assertEquals("default-skin", skin(menu.getItem(2)));
        // Window 1 has a next arrow at 53, and a dark pane at 45 because there is no earlier
        // window.
        assertEquals(Material.ARROW, menu.getItem(53).getType());
        assertEquals(Material.LEGACY_STAINED_GLASS_PANE, menu.getItem(45).getType());
        assertEquals(15, menu.getItem(45).getDurability());

        server.run("@click Admin 1");
        menu("Admin", "Unbalcklist - jeb_");
        // Slot 2 in the confirm window removes the user, tells the admin, rewrites the file and
        // reopens window 1.
        server.run("@click Admin 2");
        assertTrue(server.player("Admin").messages().contains("§8[§4AntiVPN§8] §ejeb_ §fremoved from the blacklist successfully!"));
        assertFalse(run.read("data/user.yml").contains("jeb_"));
        menu("Admin", "Blacklist Menu - Window 1");
    }

    @Test
    void windowsBackItemLockedClicksAndRefusals() {
        server.run("@perm Mod chronantivpn.blacklist.menu");
        server.run("@perm Mod chronantivpn.blacklist.help");
        server.run("@join Mod 127.0.0.6");
        server.run("@as Mod blacklist menu");
        // Slot 46 is filler. The stub output must not report the item as taken, so clicks on it
        // are cancelled.
        String out = server.run("@click Mod 46");
        assertFalse(out.contains("took"), out);
        server.run("@click Mod 53");
        // 50 users need a second window. It swaps the layout, with a back arrow at 45 and a pane
        // at 53.
        Inventory second = menu("Mod", "Blacklist Menu - Window 2");
        assertEquals(Material.ARROW, second.getItem(45).getType());
        assertEquals(Material.LEGACY_STAINED_GLASS_PANE, second.getItem(53).getType());
        server.run("@click Mod 45");
        menu("Mod", "Blacklist Menu - Window 1");
        server.run("@click Mod 53");
        server.run("@click Mod 0");
        // Clicking a head without the remove node is refused, and the message names that node.
        assertTrue(server.player("Mod").messages().toString().contains("access to this command! §8(§5chronantivpn.blacklist.remove"));

        server.run("@perm Mod chronantivpn.blacklist.remove");
        // substring(4) drops the four colour characters "§3§l" in front of the username.
        String head = menu("Mod", "Blacklist Menu - Window 2").getItem(0).getItemMeta().getDisplayName().substring(4);
        server.run("@click Mod 0");
        menu("Mod", "Unbalcklist - " + head);
        // Slot 6 in the confirm window cancels. It returns to window 1 and leaves the user in the
        // file.
        server.run("@click Mod 6");
        menu("Mod", "Blacklist Menu - Window 1");
        assertTrue(run.read("data/user.yml").contains(head + ":"));
        server.run("@close Mod");
        assertNull(server.player("Mod").openInventory());

        // Nobody has no menu node, so the refusal message names chronantivpn.blacklist.menu.
        server.run("@join Nobody 127.0.0.7");
        server.run("@as Nobody blacklistmenu");
        assertTrue(server.player("Nobody").messages().toString().contains("§5chronantivpn.blacklist.menu"));
        assertTrue(server.run("blacklistmenu").contains("You cannot send commands from the console!"));
        assertTrue(server.run("blacklist menu").contains("You cannot send commands from the console!"));
    }
}
