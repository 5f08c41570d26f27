package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/**
 * How a library attack delivers its damage: a melee hit in reach, an area blast at each placement
 * point, an instant beam, an aimed projectile volley, or one straight shot per placement point.
 */
public enum NpcCombatAttackKind implements StringRepresentable {
    MELEE("melee"),
    AOE("aoe"),
    BEAM("beam"),
    PROJECTILE("projectile"),
    PATTERN("pattern");

    /**
     * Saved attacks use these ids, and the GUI builds gui.luna_npc.combat.kind.&lt;id&gt; from them.
     */
    public static final Codec<NpcCombatAttackKind> CODEC = StringRepresentable.fromEnum(NpcCombatAttackKind::values);
    /**
     * The wire form is the ordinal byte, so new kinds go at the end. A byte outside 0 to 4 throws
     * on decode.
     */
    public static final StreamCodec<ByteBuf, NpcCombatAttackKind> STREAM_CODEC =
            ByteBufCodecs.BYTE.map(b -> values()[b], kind -> (byte) kind.ordinal());

    private final String id;

    NpcCombatAttackKind(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
