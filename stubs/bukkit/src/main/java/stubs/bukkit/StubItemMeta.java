// Stand-in for a Minecraft server (CraftBukkit's item meta): display name, lore and skull owner/profile of an item.
package stubs.bukkit;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.inventory.meta.SkullMeta;

public class StubItemMeta implements SkullMeta {
    private String displayName;
    private List<String> lore;
    private String owner;
    /* Named as in CraftMetaSkull: plugins set the skin through this field by reflection. */
    private GameProfile profile;

    public boolean isEmpty() {
        return displayName == null && lore == null && owner == null && profile == null;
    }

    public GameProfile getProfile() {
        return profile;
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public boolean setOwner(String owner) {
        // Any name is accepted and profile is left untouched; CraftBukkit returns false for names
        // over 16 characters and otherwise builds the profile from the name.
        this.owner = owner;
        return true;
    }

    @Override
    public StubItemMeta clone() {
        try {
            return (StubItemMeta) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

    @Override
    public String toString() {
        return "meta{name=" + displayName + ", lore=" + lore + (owner == null ? "" : ", owner=" + owner) + "}";
    }
}
