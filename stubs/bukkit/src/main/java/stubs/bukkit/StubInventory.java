// Stand-in for a Minecraft server: a chest-like inventory and the view a player has of it (top inventory + title).
package stubs.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class StubInventory implements Inventory, InventoryView {
    private final ItemStack[] items;
    private final String title;
    final List<StubPlayer> viewers = new ArrayList<>();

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
        return left;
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
