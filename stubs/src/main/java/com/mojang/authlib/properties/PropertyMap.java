// Stand-in for authlib's PropertyMap: written from luna_npc's calls, not the real class.
package com.mojang.authlib.properties;

import com.google.common.collect.ForwardingMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

/** An immutable name -> properties multimap. */
public final class PropertyMap extends ForwardingMultimap<String, Property> {
    private final ImmutableMultimap<String, Property> properties;

    public PropertyMap(Multimap<String, Property> properties) {
        this.properties = ImmutableMultimap.copyOf(properties);
    }

    @Override
    protected Multimap<String, Property> delegate() {
        return properties;
    }
}
