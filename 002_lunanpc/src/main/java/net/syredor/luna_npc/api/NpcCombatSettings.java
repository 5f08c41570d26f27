/*
 * An immutable record holding an NPC's combat configuration, with two serializers. The Codec reads
 * data files in which every key is optional and falls back to a default. The StreamCodec sends
 * every field over the network in a fixed order. Changes go through the with* methods, each of
 * which returns a new copy with one component replaced, so callers must keep the returned value.
 * meleeWeapon and rangedWeapon start from defaults(), and isValid combines range checks, the
 * nested settings' own checks and an allowlist of enchant-like effects.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.syredor.luna_npc.npc.NpcValidation;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record NpcCombatSettings(
        NpcAttackSettings melee,
        NpcAttackSettings ranged,
        NpcProjectileSettings projectile,
        float distancePreference,
        float aggroRange,
        boolean requireLineOfSight,
        int giveUpSeconds,
        boolean friendlyFire,
        boolean difficultyScaling,
        NpcRangeSwitch rangeSwitch,
        NpcCombatMode combatMode,
        NpcAdvancedCombat advanced
) {
    /**
     * Keys are snake_case and each missing key decodes to the value given here. These values match
     * defaults(), so an empty object decodes to the same settings that defaults() returns. A
     * default changed in one place must also be changed in the other, or data files and code-built
     * NPCs will differ.
     */
    public static final Codec<NpcCombatSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            NpcAttackSettings.CODEC.optionalFieldOf("melee", NpcAttackSettings.defaultMelee()).forGetter(NpcCombatSettings::melee),
            NpcAttackSettings.CODEC.optionalFieldOf("ranged", NpcAttackSettings.defaultRanged()).forGetter(NpcCombatSettings::ranged),
            NpcProjectileSettings.CODEC.optionalFieldOf("projectile", NpcProjectileSettings.defaults()).forGetter(NpcCombatSettings::projectile),
            Codec.FLOAT.optionalFieldOf("distance_preference", 10.0F).forGetter(NpcCombatSettings::distancePreference),
            Codec.FLOAT.optionalFieldOf("aggro_range", 25.0F).forGetter(NpcCombatSettings::aggroRange),
            Codec.BOOL.optionalFieldOf("require_line_of_sight", true).forGetter(NpcCombatSettings::requireLineOfSight),
            Codec.INT.optionalFieldOf("give_up_seconds", 0).forGetter(NpcCombatSettings::giveUpSeconds),
            Codec.BOOL.optionalFieldOf("friendly_fire", false).forGetter(NpcCombatSettings::friendlyFire),
            Codec.BOOL.optionalFieldOf("difficulty_scaling", false).forGetter(NpcCombatSettings::difficultyScaling),
            NpcRangeSwitch.CODEC.optionalFieldOf("range_switch", NpcRangeSwitch.defaults()).forGetter(NpcCombatSettings::rangeSwitch),
            NpcCombatMode.CODEC.optionalFieldOf("combat_mode", NpcCombatMode.SIMPLE).forGetter(NpcCombatSettings::combatMode),
            NpcAdvancedCombat.CODEC.optionalFieldOf("advanced", NpcAdvancedCombat.defaults()).forGetter(NpcCombatSettings::advanced)
    ).apply(instance, NpcCombatSettings::new));

    /**
     * The wire format has no keys, so the encoder and the decoder must handle the fields in
     * exactly the same order. If a field is added, removed or moved on only one side, every field
     * after it is read from the wrong bytes.
     */
    public static final StreamCodec<ByteBuf, NpcCombatSettings> STREAM_CODEC = StreamCodec.of(
            (buffer, combat) -> {
                NpcAttackSettings.STREAM_CODEC.encode(buffer, combat.melee());
                NpcAttackSettings.STREAM_CODEC.encode(buffer, combat.ranged());
                NpcProjectileSettings.STREAM_CODEC.encode(buffer, combat.projectile());
                ByteBufCodecs.FLOAT.encode(buffer, combat.distancePreference());
                ByteBufCodecs.FLOAT.encode(buffer, combat.aggroRange());
                ByteBufCodecs.BOOL.encode(buffer, combat.requireLineOfSight());
                // VAR_INT writes small non-negative values in few bytes: the default of 0 takes
                // one byte, while a negative value would take five.
                ByteBufCodecs.VAR_INT.encode(buffer, combat.giveUpSeconds());
                ByteBufCodecs.BOOL.encode(buffer, combat.friendlyFire());
                ByteBufCodecs.BOOL.encode(buffer, combat.difficultyScaling());
                NpcRangeSwitch.STREAM_CODEC.encode(buffer, combat.rangeSwitch());
                NpcCombatMode.STREAM_CODEC.encode(buffer, combat.combatMode());
                NpcAdvancedCombat.STREAM_CODEC.encode(buffer, combat.advanced());
            },
            buffer -> new NpcCombatSettings(
                    NpcAttackSettings.STREAM_CODEC.decode(buffer),
                    NpcAttackSettings.STREAM_CODEC.decode(buffer),
                    NpcProjectileSettings.STREAM_CODEC.decode(buffer),
                    ByteBufCodecs.FLOAT.decode(buffer),
                    ByteBufCodecs.FLOAT.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.VAR_INT.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    ByteBufCodecs.BOOL.decode(buffer),
                    NpcRangeSwitch.STREAM_CODEC.decode(buffer),
                    NpcCombatMode.STREAM_CODEC.decode(buffer),
                    NpcAdvancedCombat.STREAM_CODEC.decode(buffer)
            )
    );

    /**
     * The defaults are a distance preference of 10, an aggro range of 25, line of sight required,
     * a give-up time of 0, friendly fire and difficulty scaling off, and SIMPLE mode. Each nested
     * settings object comes from its own default factory.
     */
    public static NpcCombatSettings defaults() {
        return new NpcCombatSettings(NpcAttackSettings.defaultMelee(), NpcAttackSettings.defaultRanged(), NpcProjectileSettings.defaults(), 10.0F, 25.0F, true, 0, false, false, NpcRangeSwitch.defaults(), NpcCombatMode.SIMPLE, NpcAdvancedCombat.defaults());
    }

    /**
     * Each with* method copies the other eleven components unchanged and leaves this instance
     * untouched. No value is checked here, so out-of-range input is only caught later by isValid.
     */
    public NpcCombatSettings withMelee(NpcAttackSettings melee) {
        return new NpcCombatSettings(melee, this.ranged, this.projectile, this.distancePreference, this.aggroRange, this.requireLineOfSight, this.giveUpSeconds, this.friendlyFire, this.difficultyScaling, this.rangeSwitch, this.combatMode, this.advanced);
    }

    public NpcCombatSettings withRanged(NpcAttackSettings ranged) {
        return new NpcCombatSettings(this.melee, ranged, this.projectile, this.distancePreference, this.aggroRange, this.requireLineOfSight, this.giveUpSeconds, this.friendlyFire, this.difficultyScaling, this.rangeSwitch, this.combatMode, this.advanced);
    }

    public NpcCombatSettings withProjectile(NpcProjectileSettings projectile) {
        return new NpcCombatSettings(this.melee, this.ranged, projectile, this.distancePreference, this.aggroRange, this.requireLineOfSight, this.giveUpSeconds, this.friendlyFire, this.difficultyScaling, this.rangeSwitch, this.combatMode, this.advanced);
    }

    public NpcCombatSettings withAggroRange(float aggroRange) {
        return new NpcCombatSettings(this.melee, this.ranged, this.projectile, this.distancePreference, aggroRange, this.requireLineOfSight, this.giveUpSeconds, this.friendlyFire, this.difficultyScaling, this.rangeSwitch, this.combatMode, this.advanced);
    }

    public NpcCombatSettings withDistancePreference(float distancePreference) {
        return new NpcCombatSettings(this.melee, this.ranged, this.projectile, distancePreference, this.aggroRange, this.requireLineOfSight, this.giveUpSeconds, this.friendlyFire, this.difficultyScaling, this.rangeSwitch, this.combatMode, this.advanced);
    }

    public NpcCombatSettings withGiveUpSeconds(int giveUpSeconds) {
        return new NpcCombatSettings(this.melee, this.ranged, this.projectile, this.distancePreference, this.aggroRange, this.requireLineOfSight, giveUpSeconds, this.friendlyFire, this.difficultyScaling, this.rangeSwitch, this.combatMode, this.advanced);
    }

    public NpcCombatSettings withRequireLineOfSight(boolean requireLineOfSight) {
        return new NpcCombatSettings(this.melee, this.ranged, this.projectile, this.distancePreference, this.aggroRange, requireLineOfSight, this.giveUpSeconds, this.friendlyFire, this.difficultyScaling, this.rangeSwitch, this.combatMode, this.advanced);
    }

    public NpcCombatSettings withFriendlyFire(boolean friendlyFire) {
        return new NpcCombatSettings(this.melee, this.ranged, this.projectile, this.distancePreference, this.aggroRange, this.requireLineOfSight, this.giveUpSeconds, friendlyFire, this.difficultyScaling, this.rangeSwitch, this.combatMode, this.advanced);
    }

    public NpcCombatSettings withDifficultyScaling(boolean difficultyScaling) {
        return new NpcCombatSettings(this.melee, this.ranged, this.projectile, this.distancePreference, this.aggroRange, this.requireLineOfSight, this.giveUpSeconds, this.friendlyFire, difficultyScaling, this.rangeSwitch, this.combatMode, this.advanced);
    }

    public NpcCombatSettings withRangeSwitch(NpcRangeSwitch rangeSwitch) {
        return new NpcCombatSettings(this.melee, this.ranged, this.projectile, this.distancePreference, this.aggroRange, this.requireLineOfSight, this.giveUpSeconds, this.friendlyFire, this.difficultyScaling, rangeSwitch, this.combatMode, this.advanced);
    }

    public NpcCombatSettings withCombatMode(NpcCombatMode combatMode) {
        return new NpcCombatSettings(this.melee, this.ranged, this.projectile, this.distancePreference, this.aggroRange, this.requireLineOfSight, this.giveUpSeconds, this.friendlyFire, this.difficultyScaling, this.rangeSwitch, combatMode, this.advanced);
    }

    public NpcCombatSettings withAdvanced(NpcAdvancedCombat advanced) {
        return new NpcCombatSettings(this.melee, this.ranged, this.projectile, this.distancePreference, this.aggroRange, this.requireLineOfSight, this.giveUpSeconds, this.friendlyFire, this.difficultyScaling, this.rangeSwitch, this.combatMode, advanced);
    }

    /**
     * Only the melee attack is replaced; the ranged attack stays at defaultRanged() and the
     * projectile stays at its defaults.
     */
    public static NpcCombatSettings meleeWeapon(float damage) {
        return defaults().withMelee(NpcAttackSettings.melee(damage, 3.0F));
    }

    /**
     * The projectile is taken from the same base, so it keeps every default projectile setting
     * except its item id. The melee attack stays at defaultMelee().
     */
    public static NpcCombatSettings rangedWeapon(String projectileItemId, float damage) {
        NpcCombatSettings base = defaults();
        return base.withRanged(NpcAttackSettings.ranged(damage, 16.0F)).withProjectile(base.projectile().withItem(projectileItemId));
    }

    /**
     * The checks short-circuit from left to right. distancePreference and aggroRange must each lie
     * in 0 to 50 inclusive, and giveUpSeconds must lie in 0 to 1000. For example, an aggro range
     * of 50.0 passes but 50.5 fails. Enchant-like effects are checked against separate allowlists
     * for the melee and ranged attacks.
     */
    public boolean isValid() {
        return this.melee.isValid() && this.ranged.isValid() && this.projectile.isValid() && hasOnlyAllowedEnchants(this.melee, NpcValidation.MELEE_ENCHANTS) && hasOnlyAllowedEnchants(this.ranged, NpcValidation.RANGED_ENCHANTS) && this.distancePreference >= 0.0F && this.distancePreference <= 50.0F && this.aggroRange >= 0.0F && this.aggroRange <= 50.0F && this.giveUpSeconds >= 0 && this.giveUpSeconds <= 1000 && this.rangeSwitch.isValid() && this.combatMode != null && this.advanced.isValid();
    }

    /**
     * Returns false at the first enchant-like effect whose id is not in the allowed list, matched
     * by exact string equality through List.contains. Effects that are not enchant-like are
     * skipped, and an attack with no effects passes.
     */
    private static boolean hasOnlyAllowedEnchants(NpcAttackSettings attack, List<String> allowed) {
        for (var effect : attack.effects()) {
            if (effect.isEnchantLike() && !allowed.contains(effect.effectId())) {
                return false;
            }
        }
        return true;
    }
}
