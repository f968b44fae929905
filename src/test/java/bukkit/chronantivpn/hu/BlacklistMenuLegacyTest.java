/*
 * Runs the blacklist menu on a server reporting version 1.12.2. With an empty blacklist the
 * command answers with an error instead of opening a window. After one entry is added, the window
 * uses the legacy head and glass-pane items with their data values, and clicking the head and then
 * the confirm slot removes the entry.
 */
package bukkit.chronantivpn.hu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mc.chronantivpn.hu.RunDir;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

import stubs.bukkit.StubServer;

/** B4 on a 1.12.2 server: an empty blacklist is answered, then the menu opens with the legacy items. */
class BlacklistMenuLegacyTest {

    @Test
    void emptyBlacklistThenLegacyMenu() {
        RunDir.web();
        StubServer server = StubServer.start(RunDir.create("version: 1.12.2").config().dir.toFile());
        server.run("@perm Admin chronantivpn.blacklist.menu");
        server.run("@join Admin 127.0.0.5");
        server.run("@as Admin blacklistmenu");
        assertTrue(server.player("Admin").messages().contains("§cError! §cUsers are not on the blacklist!"));

        // This adds one entry, so the first window holds a single head, in slot 0.
        server.run("blacklist add Steve griefing");
        server.run("@as Admin blacklistmenu");
        assertEquals("Blacklist Menu - Window 1", server.player("Admin").openInventory().getTitle());
        Inventory menu = server.player("Admin").openInventory().getTopInventory();
        assertEquals(Material.SKULL_ITEM, menu.getItem(0).getType());
        assertEquals(3, menu.getItem(0).getDurability());
        assertEquals(Material.STAINED_GLASS_PANE, menu.getItem(53).getType());
        assertEquals(15, menu.getItem(53).getDurability());
        // The remove node is granted only now; the clicks below need it to reach the confirm
        // window.
        server.run("@perm Admin chronantivpn.blacklist.remove");
        // Slot 0 opens the confirm window for that head, and slot 2 in it confirms the removal.
        server.run("@click Admin 0");
        server.run("@click Admin 2");
        assertTrue(server.run("blacklist check Steve").contains("Steve is not on the blacklist!"));
    }
}
