// Stand-in for the Bukkit/Paper server API the ChronAntiVPN plugin compiles against (only the members it calls).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final HumanEntity whoClicked;
    private final int slot;
    private boolean cancel;

    public InventoryClickEvent(InventoryView view, HumanEntity whoClicked, int slot) {
        this.view = view;
        this.whoClicked = whoClicked;
        this.slot = slot;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    public Inventory getInventory() {
        return view.getTopInventory();
    }

    public ItemStack getCurrentItem() {
        // A slot past the top inventory gives null here, while Bukkit returns the item from the
        // player's own inventory.
        return slot >= 0 && slot < view.getTopInventory().getSize() ? view.getTopInventory().getItem(slot) : null;
    }

    public int getSlot() {
        return slot;
    }

    /** The stand-in clicks only the open (top) inventory, whose raw slots are its slots. */
    public int getRawSlot() {
        return slot;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}
