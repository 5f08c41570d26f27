/*
 * Keeps each player's last-seen skin in world saved data, keyed by UUID, so player NPCs can show
 * that skin while the player is offline. remember() copies the name, texture value and signature
 * from a live profile and marks the data dirty only when the stored entry differs. profileOf()
 * rebuilds a resolved profile from that entry, or falls back to a name-only profile. get() returns
 * the store from the server's data storage, creating an empty one on first use.
 */
package net.syredor.luna_npc.permission;

import com.google.common.collect.ImmutableMultimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Remembers each player's resolved skin (name + texture property) keyed by UUID,
 * so a player NPC can render the skin even when the player is not online.
 */
public final class PlayerSkinStore extends SavedData {
    private static final String TEXTURES = "textures";

    private record Skin(String name, String textures, String signature) {
        /**
         * Missing textures or signature fields decode as empty strings, so an empty string means
         * "absent" throughout this class.
         */
        static final Codec<Skin> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("name").forGetter(Skin::name),
                Codec.STRING.optionalFieldOf("textures", "").forGetter(Skin::textures),
                Codec.STRING.optionalFieldOf("signature", "").forGetter(Skin::signature)
        ).apply(instance, Skin::new));
    }

    /**
     * The whole store is saved as one "players" map keyed by UUID strings; a save without that key
     * loads as an empty store.
     */
    private static final Codec<PlayerSkinStore> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, Skin.CODEC).optionalFieldOf("players", Map.of())
                    .forGetter(store -> store.skins)
    ).apply(instance, PlayerSkinStore::new));

    private static final SavedDataType<PlayerSkinStore> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("luna_npc", "player_skins"),
            PlayerSkinStore::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    private final Map<UUID, Skin> skins = new HashMap<>();

    private PlayerSkinStore() {
    }

    /**
     * Copying into the field's HashMap keeps the store mutable even when the codec supplies its
     * immutable Map.of() default.
     */
    private PlayerSkinStore(Map<UUID, Skin> stored) {
        skins.putAll(stored);
    }

    public static PlayerSkinStore get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    /** Records a player's profile if it has not been seen unchanged before. */
    public void remember(GameProfile profile) {
        // Only the first textures property is kept; a missing property or null signature becomes
        // an empty string, so equality checks compare like values.
        Property texture = profile.properties().get(TEXTURES).stream().findFirst().orElse(null);
        Skin incoming = new Skin(profile.name(),
                texture == null ? "" : texture.value(),
                texture == null || texture.signature() == null ? "" : texture.signature());
        Skin current = skins.get(profile.id());
        // Record equality compares all three fields, so a name change alone also rewrites and
        // dirties the entry, while an unchanged profile triggers no save.
        if (!incoming.equals(current)) {
            skins.put(profile.id(), incoming);
            setDirty();
        }
    }

    /**
     * Builds a profile from the stored skin when one is known, otherwise a
     * name-only profile (which will not render a custom skin).
     */
    public ResolvableProfile profileOf(UUID id, String fallbackName) {
        Skin skin = skins.get(id);
        // An entry with empty textures still uses its stored name in preference to fallbackName.
        if (skin == null || skin.textures().isEmpty()) {
            return ResolvableProfile.createResolved(new GameProfile(id, skin != null ? skin.name() : fallbackName));
        }
        // An empty signature means the texture was stored unsigned, so the two-argument Property
        // constructor is used.
        Property texture = skin.signature().isEmpty()
                ? new Property(TEXTURES, skin.textures())
                : new Property(TEXTURES, skin.textures(), skin.signature());
        GameProfile profile = new GameProfile(id, skin.name(),
                new PropertyMap(ImmutableMultimap.of(TEXTURES, texture)));
        return ResolvableProfile.createResolved(profile);
    }
}
