// Stand-in for a Minecraft server: a chest-like inventory and the view a player has of it (top inventory + title).
package stubs.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class StubInventory implements Inventory, InventoryView {
    private final ItemStack[] items;
    private final String title;
    final List<StubPlayer> viewers = new ArrayList<>();
    private boolean changed;

    StubInventory(int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item;
        changed();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            int free = 0;
            while (free < items.length && items[free] != null) free++;
            if (free < items.length) items[free] = add[i];
            else left.put(i, add[i]);
        }
        changed();
        return left;
    }

    /** A change while the inventory is open reaches its viewers once, at the next tick, as the client's window update. */
    private void changed() {
        if (viewers.isEmpty() || changed) return;
        changed = true;
        viewers.get(0).server.scheduler().runOnMain(null, task -> {
            changed = false;
            viewers.forEach(StubPlayer::showInventory);
        });
    }

    /** The filled slots as a client shows them: slot, material (:damage), display name, lore. */
    List<String> slots() {
        List<String> lines = new ArrayList<>();
        for (int slot = 0; slot < items.length; slot++) {
            ItemStack item = items[slot];
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            lines.add(slot + ": " + item.getType() + (item.getDurability() == 0 ? "" : ":" + item.getDurability())
                    + (meta == null || meta.getDisplayName() == null ? "" : " '" + meta.getDisplayName() + "'")
                    + (meta == null || meta.getLore() == null ? "" : " " + meta.getLore()));
        }
        return lines;
    }

    @Override
    public Inventory getTopInventory() {
        return this;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
