// Stand-in for the Bukkit/Paper server API the ChronAntiVPN plugin compiles against (only the members it calls).
package org.bukkit;

/* 1.8-1.12 names (STAINED_GLASS_PANE, SKULL_ITEM) and 1.13+ names (PLAYER_HEAD, LEGACY_*) side by side. */
public enum Material {
    AIR,
    ARROW,
    PLAYER_HEAD,
    SKULL_ITEM,
    STAINED_GLASS_PANE,
    LEGACY_STAINED_GLASS_PANE
}
