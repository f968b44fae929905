// Stand-in for Mojang authlib (only what the ChronAntiVPN plugin calls).
package com.mojang.authlib.properties;

import java.util.HashMap;

/* A multimap in authlib; one value per name is enough here. */
public class PropertyMap extends HashMap<String, Property> {
}
