// Stand-in for the host's ResolvableProfile: written from luna_npc's calls, not the real class.
package net.minecraft.world.item.component;

import java.util.UUID;

import com.google.common.collect.ImmutableMultimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** A player profile as held by an item or a payload; sent with its id, name and skin texture. */
public final class ResolvableProfile {
    private static final String TEXTURES = "textures";

    public static final StreamCodec<ByteBuf, ResolvableProfile> STREAM_CODEC = StreamCodec.of(
            (ByteBuf buf, ResolvableProfile value) -> {
                GameProfile profile = value.profile;
                buf.writeLong(profile.id().getMostSignificantBits());
                buf.writeLong(profile.id().getLeastSignificantBits());
                ByteBufCodecs.STRING_UTF8.encode(buf, profile.name());
                // Sends only the first textures property, while the game's codec sends the
                // profile's whole property map.
                Property texture = profile.properties().get(TEXTURES).stream().findFirst().orElse(null);
                buf.writeBoolean(texture != null);
                if (texture != null) {
                    ByteBufCodecs.STRING_UTF8.encode(buf, texture.value());
                    buf.writeBoolean(texture.signature() != null);
                    if (texture.signature() != null) ByteBufCodecs.STRING_UTF8.encode(buf, texture.signature());
                }
            },
            (ByteBuf buf) -> {
                UUID id = new UUID(buf.readLong(), buf.readLong());
                String name = ByteBufCodecs.STRING_UTF8.decode(buf);
                if (!buf.readBoolean()) return createResolved(new GameProfile(id, name));
                String value = ByteBufCodecs.STRING_UTF8.decode(buf);
                Property texture = buf.readBoolean()
                        ? new Property(TEXTURES, value, ByteBufCodecs.STRING_UTF8.decode(buf))
                        : new Property(TEXTURES, value);
                return createResolved(new GameProfile(id, name, new PropertyMap(ImmutableMultimap.of(TEXTURES, texture))));
            });

    private final GameProfile profile;

    private ResolvableProfile(GameProfile profile) {
        this.profile = profile;
    }

    public static ResolvableProfile createResolved(GameProfile profile) {
        return new ResolvableProfile(profile);
    }

    public GameProfile partialProfile() {
        return profile;
    }
}
