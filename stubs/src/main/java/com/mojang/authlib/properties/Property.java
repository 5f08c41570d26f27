// Stand-in for authlib's Property: written from luna_npc's calls, not the real class.
package com.mojang.authlib.properties;

/** signature is null when the property is unsigned. */
public record Property(String name, String value, String signature) {
    public Property(String name, String value) {
        this(name, value, null);
    }
}
