package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A named attack in the advanced-combat library. USE_ATTACK actions refer to it by name. range is
 * the reach or blast radius in blocks, speedBps the projectile speed in blocks per second and
 * spreadDegrees the projectile inaccuracy.
 */
public record NpcCombatAttack(
        String name,
        NpcCombatAttackKind kind,
        float damage,
        float range,
        float speedBps,
        String projectileItemId,
        boolean homing,
        boolean curve,
        int projectileCount,
        float spreadDegrees,
        List<NpcAttackEffect> effects,
        NpcCombatPlacement placement
) {
    /**
     * Only name is required. The other fallbacks equal the editor's new attack: melee, 5 damage,
     * range 3, 20 blocks per second, an arrow, no homing or curve, one shot, no spread, no effects,
     * placed at the target.
     */
    public static final Codec<NpcCombatAttack> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("name").forGetter(NpcCombatAttack::name),
            NpcCombatAttackKind.CODEC.optionalFieldOf("kind", NpcCombatAttackKind.MELEE).forGetter(NpcCombatAttack::kind),
            Codec.FLOAT.optionalFieldOf("damage", 5.0f).forGetter(NpcCombatAttack::damage),
            Codec.FLOAT.optionalFieldOf("range", 3.0f).forGetter(NpcCombatAttack::range),
            Codec.FLOAT.optionalFieldOf("speed_bps", 20.0f).forGetter(NpcCombatAttack::speedBps),
            Codec.STRING.optionalFieldOf("item", "minecraft:arrow").forGetter(NpcCombatAttack::projectileItemId),
            Codec.BOOL.optionalFieldOf("homing", false).forGetter(NpcCombatAttack::homing),
            Codec.BOOL.optionalFieldOf("curve", false).forGetter(NpcCombatAttack::curve),
            Codec.INT.optionalFieldOf("projectile_count", 1).forGetter(NpcCombatAttack::projectileCount),
            Codec.FLOAT.optionalFieldOf("spread_degrees", 0.0f).forGetter(NpcCombatAttack::spreadDegrees),
            NpcAttackEffect.CODEC.listOf().optionalFieldOf("effects", List.of()).forGetter(NpcCombatAttack::effects),
            NpcCombatPlacement.CODEC.optionalFieldOf("placement", NpcCombatPlacement.atTarget()).forGetter(NpcCombatAttack::placement)
    ).apply(instance, NpcCombatAttack::new));

    /**
     * Encoder and decoder must handle the components in the same order, and each nested type's
     * STREAM_CODEC must stay in step with it.
     */
    public static final StreamCodec<ByteBuf, NpcCombatAttack> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                ByteBufCodecs.STRING_UTF8.encode(buffer, value.name());
                NpcCombatAttackKind.STREAM_CODEC.encode(buffer, value.kind());
                ByteBufCodecs.FLOAT.encode(buffer, value.damage());
                ByteBufCodecs.FLOAT.encode(buffer, value.range());
                ByteBufCodecs.FLOAT.encode(buffer, value.speedBps());
                ByteBufCodecs.STRING_UTF8.encode(buffer, value.projectileItemId());
                ByteBufCodecs.BOOL.encode(buffer, value.homing());
                ByteBufCodecs.BOOL.encode(buffer, value.curve());
                ByteBufCodecs.VAR_INT.encode(buffer, value.projectileCount());
                ByteBufCodecs.FLOAT.encode(buffer, value.spreadDegrees());
                NpcAttackEffect.STREAM_CODEC.apply(ByteBufCodecs.list()).encode(buffer, value.effects());
                NpcCombatPlacement.STREAM_CODEC.encode(buffer, value.placement());
            },
            buffer -> new NpcCombatAttack(
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    NpcCombatAttackKind.STREAM_CODEC.decode(buffer),
                    ByteBufCodecs.FLOAT.decode(buffer),
                    ByteBufCodecs.FLOAT.decode(buffer),
                    ByteBufCodecs.FLOAT.decode(buffer),
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.FLOAT.decode(buffer),
                    NpcAttackEffect.STREAM_CODEC.apply(ByteBufCodecs.list()).decode(buffer),
                    NpcCombatPlacement.STREAM_CODEC.decode(buffer)
            )
    );

    /**
     * List.copyOf throws on a null list or null entry, so the effect loop in isValid needs no null
     * check.
     */
    public NpcCombatAttack {
        effects = List.copyOf(effects);
    }

    /**
     * The name must be non-blank and at most 16 characters, like the editor's name box; uniqueness
     * inside the library is checked by NpcAdvancedCombat. Damage, range, speed and spread must not
     * be negative (NaN fails) and at least one projectile is fired.
     */
    public boolean isValid() {
        if (this.name == null
                || this.name.isBlank()
                || this.name.length() > 16
                || this.kind == null
                || this.projectileItemId == null
                || this.placement == null
                || !this.placement.isValid()
                || !(this.damage >= 0.0f)
                || !(this.range >= 0.0f)
                || !(this.speedBps >= 0.0f)
                || !(this.spreadDegrees >= 0.0f)
                || this.projectileCount < 1) {
            return false;
        }
        for (NpcAttackEffect effect : this.effects) {
            if (!effect.isValid()) {
                return false;
            }
        }
        return true;
    }
}
