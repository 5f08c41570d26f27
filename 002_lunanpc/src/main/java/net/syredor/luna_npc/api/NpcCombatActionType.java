/*
 * Lists the kinds of action a combat action set can run, each with a lower-case serialized name
 * for keyed data and a single-byte ordinal for streams.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/** Action a combat action set can execute. */
public enum NpcCombatActionType implements StringRepresentable {
    USE_ATTACK("use_attack"),
    EXPLOSION("explosion"),
    TELEGRAPH("telegraph"),
    SUMMON("summon"),
    TELEPORT("teleport"),
    MOVE_TO("move_to"),
    HEAL("heal"),
    BUFF_SELF("buff_self"),
    APPLY_STATUS("apply_status"),
    CLEANSE("cleanse"),
    SHIELD("shield"),
    INVULN("invuln"),
    GUARD("guard"),
    UNTARGETABLE("untargetable"),
    SWITCH_NAV_MODE("switch_nav_mode"),
    KNOCKBACK("knockback"),
    PULL("pull"),
    SWITCH_AGGRO("switch_aggro"),
    SET_FLAG("set_flag"),
    CLEAR_FLAG("clear_flag"),
    INC_COUNTER("inc_counter"),
    START_TIMER("start_timer"),
    ENRAGE("enrage"),
    BOSS_BAR("boss_bar"),
    PARTICLE("particle"),
    SOUND("sound"),
    PLACE_HAZARD("place_hazard"),
    TAUNT("taunt"),
    RUN_COMMAND("run_command"),
    CUSTOM_EVENT("custom_event"),
    WAIT("wait"),
    END_COMBAT("end_combat");

    /**
     * Keyed data stores the serialized name, so renaming an id string breaks existing data, while
     * reordering constants does not.
     */
    public static final Codec<NpcCombatActionType> CODEC = StringRepresentable.fromEnum(NpcCombatActionType::values);
    /**
     * The stream form is the ordinal cast to a byte. Appending constants keeps the existing byte
     * values, but reordering or inserting shifts them. Ordinals above 127 would wrap to negative
     * bytes, so this codec holds at most 128 constants.
     */
    public static final StreamCodec<ByteBuf, NpcCombatActionType> STREAM_CODEC =
            ByteBufCodecs.BYTE.map(b -> NpcCombatActionType.values()[b], type -> (byte) type.ordinal());

    private final String id;

    NpcCombatActionType(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return this.id;
    }
}
