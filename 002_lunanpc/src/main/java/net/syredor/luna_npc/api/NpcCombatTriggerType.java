/*
 * An enum of combat trigger kinds, each carrying a lowercase id. That id is the constant's name in
 * data files through StringRepresentable, while the network form sends the constant's position as
 * one byte.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

public enum NpcCombatTriggerType implements StringRepresentable {
    ALWAYS("always"),
    INTERVAL("interval"),
    ON_COMBAT_START("on_combat_start"),
    ON_HP_CROSSES("on_hp_crosses"),
    ON_TOOK_DAMAGE("on_took_damage"),
    ON_DEALT_DAMAGE("on_dealt_damage"),
    ON_KILLED_TARGET("on_killed_target"),
    ON_ADD_DIED("on_add_died"),
    ON_ALL_ADDS_DEAD("on_all_adds_dead"),
    ON_TARGET_ACQUIRED("on_target_acquired"),
    ON_TARGET_LOST("on_target_lost"),
    ON_TIMER_ELAPSED("on_timer_elapsed"),
    ON_INTERRUPTED("on_interrupted"),
    ON_TARGET_ACTION("on_target_action"),
    ON_STATUS_APPLIED("on_status_applied"),
    ON_SURROUNDED("on_surrounded"),
    ON_DAMAGE_BURST("on_damage_burst"),
    ON_ENRAGE_TIMER("on_enrage_timer");

    /**
     * Data files are decoded by the serialized id, so renaming an id breaks files that use the old
     * name.
     */
    public static final Codec<NpcCombatTriggerType> CODEC = StringRepresentable.fromEnum(NpcCombatTriggerType::values);
    /**
     * The byte is the ordinal, so both ends must have the same constant order, and inserting or
     * reordering constants shifts the meaning of later values. A byte outside 0 to 17, including
     * any negative byte, makes the values() lookup throw ArrayIndexOutOfBoundsException.
     */
    public static final StreamCodec<ByteBuf, NpcCombatTriggerType> STREAM_CODEC = ByteBufCodecs.BYTE.map(value -> values()[value], type -> (byte)type.ordinal());

    private final String id;

    NpcCombatTriggerType(String id) {
        this.id = id;
    }

    public String getSerializedName() {
        return this.id;
    }
}
