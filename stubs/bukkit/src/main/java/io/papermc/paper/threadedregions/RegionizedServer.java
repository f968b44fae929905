// Stand-in for the Bukkit/Paper server API the ChronAntiVPN plugin compiles against (only the members it calls).
package io.papermc.paper.threadedregions;

/* Folia's marker class: plugins detect Folia by loading it (visible only in the folia flavour of the stand-in). */
public final class RegionizedServer {
}
