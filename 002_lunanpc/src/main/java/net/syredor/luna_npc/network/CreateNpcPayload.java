/*
 * Bundles the full set of settings needed to create an NPC into one payload and serializes it by
 * hand. writeCreateNpcPayload encodes the sixteen components one after another, and
 * readCreateNpcPayload decodes them in the same order straight into the constructor. Nested
 * settings delegate to the STREAM_CODEC of their own type, while plain values use the vanilla
 * UTF-8, boolean and VarInt codecs. There is no field tag or length marker, so the byte layout is
 * defined purely by call order.
 */
package net.syredor.luna_npc.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.syredor.luna_npc.api.NpcBossBarSettings;
import net.syredor.luna_npc.api.NpcCombatSettings;
import net.syredor.luna_npc.api.NpcDropSettings;
import net.syredor.luna_npc.api.NpcEquipmentSettings;
import net.syredor.luna_npc.api.NpcJobSettings;
import net.syredor.luna_npc.api.NpcModelSettings;
import net.syredor.luna_npc.api.NpcMovementSettings;
import net.syredor.luna_npc.api.NpcSpawnSettings;
import net.syredor.luna_npc.api.NpcTraitsSettings;
import net.syredor.luna_npc.npc.NpcSoundSettings;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record CreateNpcPayload(
        String name,
        boolean nameTagShown,
        int health,
        NpcSoundSettings sounds,
        NpcModelSettings model,
        String tagColor,
        String category,
        NpcEquipmentSettings equipment,
        NpcDropSettings dropSettings,
        NpcMovementSettings movement,
        NpcBossBarSettings bossBar,
        NpcTraitsSettings traits,
        NpcCombatSettings combat,
        List<String> allianceIds,
        NpcSpawnSettings spawn,
        NpcJobSettings jobs) implements CustomPacketPayload {

    public static final Type<CreateNpcPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("luna_npc", "create_npc"));

    /**
     * Alliance ids travel as a VarInt count followed by one UTF-8 string each; an empty list costs
     * one byte.
     */
    private static final StreamCodec<ByteBuf, List<String>> ALLIANCES = ByteBufCodecs.collection(ArrayList::new, ByteBufCodecs.STRING_UTF8);

    /**
     * Built with StreamCodec.of over the two helper methods rather than composite, so the field
     * order lives in those methods and must be kept identical in both.
     */
    public static final StreamCodec<ByteBuf, CreateNpcPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> writeCreateNpcPayload(buffer, payload), buffer -> readCreateNpcPayload(buffer)
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Relies on Java evaluating constructor arguments left to right, so each decode call consumes
     * the next bytes in the order the writer produced them; reordering an argument here without
     * the matching change in the writer misreads every later field.
     */
    private static CreateNpcPayload readCreateNpcPayload(ByteBuf buffer) {
        return new CreateNpcPayload(
                ByteBufCodecs.STRING_UTF8.decode(buffer),
                ByteBufCodecs.BOOL.decode(buffer),
                ByteBufCodecs.VAR_INT.decode(buffer),
                NpcSoundSettings.STREAM_CODEC.decode(buffer),
                NpcModelSettings.STREAM_CODEC.decode(buffer),
                ByteBufCodecs.STRING_UTF8.decode(buffer),
                ByteBufCodecs.STRING_UTF8.decode(buffer),
                NpcEquipmentSettings.STREAM_CODEC.decode(buffer),
                NpcDropSettings.STREAM_CODEC.decode(buffer),
                NpcMovementSettings.STREAM_CODEC.decode(buffer),
                NpcBossBarSettings.STREAM_CODEC.decode(buffer),
                NpcTraitsSettings.STREAM_CODEC.decode(buffer),
                NpcCombatSettings.STREAM_CODEC.decode(buffer),
                ALLIANCES.decode(buffer),
                NpcSpawnSettings.STREAM_CODEC.decode(buffer),
                NpcJobSettings.STREAM_CODEC.decode(buffer)
        );
    }

    /**
     * Writes in record declaration order; adding a component means inserting the matching encode
     * here and the matching decode in readCreateNpcPayload at the same position.
     */
    private static void writeCreateNpcPayload(ByteBuf buffer, CreateNpcPayload payload) {
        ByteBufCodecs.STRING_UTF8.encode(buffer, payload.name());
        ByteBufCodecs.BOOL.encode(buffer, payload.nameTagShown());
        // VarInt keeps a typical health value short: 20 takes one byte and 300 takes two, while a
        // negative health would take five.
        ByteBufCodecs.VAR_INT.encode(buffer, payload.health());
        NpcSoundSettings.STREAM_CODEC.encode(buffer, payload.sounds());
        NpcModelSettings.STREAM_CODEC.encode(buffer, payload.model());
        ByteBufCodecs.STRING_UTF8.encode(buffer, payload.tagColor());
        ByteBufCodecs.STRING_UTF8.encode(buffer, payload.category());
        NpcEquipmentSettings.STREAM_CODEC.encode(buffer, payload.equipment());
        NpcDropSettings.STREAM_CODEC.encode(buffer, payload.dropSettings());
        NpcMovementSettings.STREAM_CODEC.encode(buffer, payload.movement());
        NpcBossBarSettings.STREAM_CODEC.encode(buffer, payload.bossBar());
        NpcTraitsSettings.STREAM_CODEC.encode(buffer, payload.traits());
        NpcCombatSettings.STREAM_CODEC.encode(buffer, payload.combat());
        ALLIANCES.encode(buffer, payload.allianceIds());
        NpcSpawnSettings.STREAM_CODEC.encode(buffer, payload.spawn());
        NpcJobSettings.STREAM_CODEC.encode(buffer, payload.jobs());
    }
}
