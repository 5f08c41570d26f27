/*
 * An immutable bundle of an NPC's movement tuning, built from defaults(), read from data with
 * CODEC and sent over the network with STREAM_CODEC. It holds speeds, jump, avoided blocks, hover,
 * flight and water depth preferences, knockback and wander. Each with* method returns a new record
 * with one field replaced, so an instance can be shared freely. The data codec fills any missing
 * key with the same value defaults() uses, so an empty object decodes to the defaults. The
 * constructor checks no ranges: isValid() is the place that enforces them.
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.syredor.luna_npc.npc.NpcValidation;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public record NpcMovementSettings(
        String movementType,
        String pathfindingType,
        float walkSpeed,
        boolean runSpeedEnabled,
        float runSpeed,
        float jumpHeight,
        List<String> avoidedBlocks,
        boolean hoverEnabled,
        int hoverIntervalMs,
        float hoverAmount,
        int flightHeight,
        NpcHeightPreference flightHeightPreference,
        int waterDepth,
        NpcHeightPreference waterDepthPreference,
        float knockback,
        NpcWanderSettings wander) {

    /**
     * Stores an unmodifiable copy of the list, so later changes to the caller's list, or to the
     * ArrayList the stream decoder builds, never reach the record. List.copyOf throws
     * NullPointerException for a null list or a null entry.
     */
    public NpcMovementSettings {
        avoidedBlocks = List.copyOf(avoidedBlocks);
    }

    /**
     * Some keys differ from the component names; for example, movementType is stored under "type".
     * Every fallback equals the matching value in defaults(), so change both together. The group
     * order must match the record's component order because apply passes the results by position
     * to the canonical constructor. RecordCodecBuilder.group takes at most sixteen fields, and
     * this record already uses sixteen.
     */
    public static final Codec<NpcMovementSettings> CODEC = RecordCodecBuilder.create(instance -> instance
            .group(
                    Codec.STRING.optionalFieldOf("type", "ground").forGetter(NpcMovementSettings::movementType),
                    Codec.STRING.optionalFieldOf("pathfinding_type", "vanilla")
                            .forGetter(NpcMovementSettings::pathfindingType),
                    Codec.FLOAT.optionalFieldOf("walk_speed", 4.3f)
                            .forGetter(NpcMovementSettings::walkSpeed),
                    Codec.BOOL.optionalFieldOf("run_speed_enabled", false).forGetter(NpcMovementSettings::runSpeedEnabled),
                    Codec.FLOAT.optionalFieldOf("run_speed", 4.3f)
                            .forGetter(NpcMovementSettings::runSpeed),
                    Codec.FLOAT.optionalFieldOf("jump_height", 1.25f)
                            .forGetter(NpcMovementSettings::jumpHeight),
                    Codec.STRING.listOf().optionalFieldOf("avoided_blocks", List.of())
                            .forGetter(NpcMovementSettings::avoidedBlocks),
                    Codec.BOOL.optionalFieldOf("hover_enabled", false).forGetter(NpcMovementSettings::hoverEnabled),
                    Codec.INT.optionalFieldOf("hover_interval_ms", 2000)
                            .forGetter(NpcMovementSettings::hoverIntervalMs),
                    Codec.FLOAT.optionalFieldOf("hover_amount", 0.5f)
                            .forGetter(NpcMovementSettings::hoverAmount),
                    Codec.INT.optionalFieldOf("flight_height", 5)
                            .forGetter(NpcMovementSettings::flightHeight),
                    NpcHeightPreference.CODEC.optionalFieldOf("flight_height_preference",
                                    NpcHeightPreference.defaults())
                            .forGetter(NpcMovementSettings::flightHeightPreference),
                    Codec.INT.optionalFieldOf("water_depth", 5)
                            .forGetter(NpcMovementSettings::waterDepth),
                    NpcHeightPreference.CODEC.optionalFieldOf("water_depth_preference",
                                    NpcHeightPreference.defaults())
                            .forGetter(NpcMovementSettings::waterDepthPreference),
                    Codec.FLOAT.optionalFieldOf("knockback", 1.0f).forGetter(NpcMovementSettings::knockback),
                    NpcWanderSettings.CODEC.optionalFieldOf("wander", NpcWanderSettings.defaults())
                            .forGetter(NpcMovementSettings::wander))
            .apply(instance, NpcMovementSettings::new));

    /**
     * The binary form carries no field names or tags. Fields are matched purely by position, so
     * encode and decode must list them in the same order.
     */
    public static final StreamCodec<ByteBuf, NpcMovementSettings> STREAM_CODEC =
            StreamCodec.of(NpcMovementSettings::encode, NpcMovementSettings::decode);

    /**
     * Strings are written as length-prefixed UTF-8 and floats take four bytes. The int fields use
     * VAR_INT, so a small value such as the default flight height 5 costs one byte.
     */
    private static void encode(ByteBuf buffer, NpcMovementSettings settings) {
        ByteBufCodecs.STRING_UTF8.encode(buffer, settings.movementType);
        ByteBufCodecs.STRING_UTF8.encode(buffer, settings.pathfindingType);
        ByteBufCodecs.FLOAT.encode(buffer, settings.walkSpeed);
        ByteBufCodecs.BOOL.encode(buffer, settings.runSpeedEnabled);
        ByteBufCodecs.FLOAT.encode(buffer, settings.runSpeed);
        ByteBufCodecs.FLOAT.encode(buffer, settings.jumpHeight);
        // Writes the entry count, then each id. It works on an ArrayList copy to match the
        // ArrayList factory the decoder uses.
        ByteBufCodecs.collection(ArrayList::new, ByteBufCodecs.STRING_UTF8)
                .encode(buffer, new ArrayList<>(settings.avoidedBlocks));
        ByteBufCodecs.BOOL.encode(buffer, settings.hoverEnabled);
        ByteBufCodecs.VAR_INT.encode(buffer, settings.hoverIntervalMs);
        ByteBufCodecs.FLOAT.encode(buffer, settings.hoverAmount);
        ByteBufCodecs.VAR_INT.encode(buffer, settings.flightHeight);
        NpcHeightPreference.STREAM_CODEC.encode(buffer, settings.flightHeightPreference);
        ByteBufCodecs.VAR_INT.encode(buffer, settings.waterDepth);
        NpcHeightPreference.STREAM_CODEC.encode(buffer, settings.waterDepthPreference);
        ByteBufCodecs.FLOAT.encode(buffer, settings.knockback);
        NpcWanderSettings.STREAM_CODEC.encode(buffer, settings.wander);
    }

    /**
     * Java evaluates constructor arguments left to right, so each read consumes the buffer in the
     * same order encode wrote it. A buffer written with a different layout yields misaligned
     * values or can throw.
     */
    private static NpcMovementSettings decode(ByteBuf buffer) {
        return new NpcMovementSettings(
                ByteBufCodecs.STRING_UTF8.decode(buffer),
                ByteBufCodecs.STRING_UTF8.decode(buffer),
                ByteBufCodecs.FLOAT.decode(buffer),
                ByteBufCodecs.BOOL.decode(buffer),
                ByteBufCodecs.FLOAT.decode(buffer),
                ByteBufCodecs.FLOAT.decode(buffer),
                ByteBufCodecs.collection(ArrayList::new, ByteBufCodecs.STRING_UTF8).decode(buffer),
                ByteBufCodecs.BOOL.decode(buffer),
                ByteBufCodecs.VAR_INT.decode(buffer),
                ByteBufCodecs.FLOAT.decode(buffer),
                ByteBufCodecs.VAR_INT.decode(buffer),
                NpcHeightPreference.STREAM_CODEC.decode(buffer),
                ByteBufCodecs.VAR_INT.decode(buffer),
                NpcHeightPreference.STREAM_CODEC.decode(buffer),
                ByteBufCodecs.FLOAT.decode(buffer),
                NpcWanderSettings.STREAM_CODEC.decode(buffer));
    }

    /**
     * Must stay equal to the CODEC fallbacks, or an empty data object would decode to something
     * other than defaults(). Because running is off here, effectiveRunSpeed() returns the 4.3 walk
     * speed.
     */
    public static NpcMovementSettings defaults() {
        return new NpcMovementSettings(
                "ground",
                "vanilla",
                4.3f,
                false,
                4.3f,
                1.25f,
                List.of(),
                false,
                2000,
                0.5f,
                5,
                NpcHeightPreference.defaults(),
                5,
                NpcHeightPreference.defaults(),
                1.0f,
                NpcWanderSettings.defaults());
    }

    /**
     * Each with* method rebuilds the record through the canonical constructor with one argument
     * swapped. The list is copied again and the original instance stays unchanged.
     */
    public NpcMovementSettings withWalkSpeed(float walkSpeed) {
        return new NpcMovementSettings(movementType, pathfindingType, walkSpeed, runSpeedEnabled, runSpeed, jumpHeight,
                avoidedBlocks, hoverEnabled, hoverIntervalMs, hoverAmount, flightHeight, flightHeightPreference,
                waterDepth, waterDepthPreference, knockback, wander);
    }

    /**
     * Unlike withRunSpeedEnabled, setting a run speed also switches running on. For example,
     * defaults().withRunSpeed(6f).effectiveRunSpeed() gives 6 instead of 4.3.
     */
    public NpcMovementSettings withRunSpeed(float runSpeed) {
        return new NpcMovementSettings(movementType, pathfindingType, walkSpeed, true, runSpeed, jumpHeight,
                avoidedBlocks, hoverEnabled, hoverIntervalMs, hoverAmount, flightHeight, flightHeightPreference,
                waterDepth, waterDepthPreference, knockback, wander);
    }

    public NpcMovementSettings withMovementType(String movementType) {
        return new NpcMovementSettings(movementType, pathfindingType, walkSpeed, runSpeedEnabled, runSpeed, jumpHeight,
                avoidedBlocks, hoverEnabled, hoverIntervalMs, hoverAmount, flightHeight, flightHeightPreference,
                waterDepth, waterDepthPreference, knockback, wander);
    }

    public NpcMovementSettings withPathfinding(String pathfindingType) {
        return new NpcMovementSettings(movementType, pathfindingType, walkSpeed, runSpeedEnabled, runSpeed, jumpHeight,
                avoidedBlocks, hoverEnabled, hoverIntervalMs, hoverAmount, flightHeight, flightHeightPreference,
                waterDepth, waterDepthPreference, knockback, wander);
    }

    public NpcMovementSettings withKnockback(float knockback) {
        return new NpcMovementSettings(movementType, pathfindingType, walkSpeed, runSpeedEnabled, runSpeed, jumpHeight,
                avoidedBlocks, hoverEnabled, hoverIntervalMs, hoverAmount, flightHeight, flightHeightPreference,
                waterDepth, waterDepthPreference, knockback, wander);
    }

    public NpcMovementSettings withJumpHeight(float jumpHeight) {
        return new NpcMovementSettings(movementType, pathfindingType, walkSpeed, runSpeedEnabled, runSpeed, jumpHeight,
                avoidedBlocks, hoverEnabled, hoverIntervalMs, hoverAmount, flightHeight, flightHeightPreference,
                waterDepth, waterDepthPreference, knockback, wander);
    }

    /**
     * Changes only the flag and keeps the stored runSpeed, so turning the flag back on restores
     * the earlier run speed.
     */
    public NpcMovementSettings withRunSpeedEnabled(boolean runSpeedEnabled) {
        return new NpcMovementSettings(movementType, pathfindingType, walkSpeed, runSpeedEnabled, runSpeed, jumpHeight,
                avoidedBlocks, hoverEnabled, hoverIntervalMs, hoverAmount, flightHeight, flightHeightPreference,
                waterDepth, waterDepthPreference, knockback, wander);
    }

    /**
     * The list is copied into an ArrayList here and then into an unmodifiable list by the
     * constructor. A null list or a null entry throws NullPointerException.
     */
    public NpcMovementSettings withAvoidedBlocks(List<String> avoidedBlocks) {
        return new NpcMovementSettings(movementType, pathfindingType, walkSpeed, runSpeedEnabled, runSpeed, jumpHeight,
                new ArrayList<>(avoidedBlocks), hoverEnabled, hoverIntervalMs, hoverAmount, flightHeight,
                flightHeightPreference, waterDepth, waterDepthPreference, knockback, wander);
    }

    /**
     * Only the flag changes; the hover interval and amount keep their values.
     */
    public NpcMovementSettings withHover(boolean hoverEnabled) {
        return new NpcMovementSettings(movementType, pathfindingType, walkSpeed, runSpeedEnabled, runSpeed, jumpHeight,
                avoidedBlocks, hoverEnabled, hoverIntervalMs, hoverAmount, flightHeight, flightHeightPreference,
                waterDepth, waterDepthPreference, knockback, wander);
    }

    public NpcMovementSettings withHoverInterval(int hoverIntervalMs) {
        return new NpcMovementSettings(movementType, pathfindingType, walkSpeed, runSpeedEnabled, runSpeed, jumpHeight,
                avoidedBlocks, hoverEnabled, hoverIntervalMs, hoverAmount, flightHeight, flightHeightPreference,
                waterDepth, waterDepthPreference, knockback, wander);
    }

    public NpcMovementSettings withHoverAmount(float hoverAmount) {
        return new NpcMovementSettings(movementType, pathfindingType, walkSpeed, runSpeedEnabled, runSpeed, jumpHeight,
                avoidedBlocks, hoverEnabled, hoverIntervalMs, hoverAmount, flightHeight, flightHeightPreference,
                waterDepth, waterDepthPreference, knockback, wander);
    }

    public NpcMovementSettings withFlightHeight(int flightHeight) {
        return new NpcMovementSettings(movementType, pathfindingType, walkSpeed, runSpeedEnabled, runSpeed, jumpHeight,
                avoidedBlocks, hoverEnabled, hoverIntervalMs, hoverAmount, flightHeight, flightHeightPreference,
                waterDepth, waterDepthPreference, knockback, wander);
    }

    public NpcMovementSettings withFlightHeightPreference(NpcHeightPreference flightHeightPreference) {
        return new NpcMovementSettings(movementType, pathfindingType, walkSpeed, runSpeedEnabled, runSpeed, jumpHeight,
                avoidedBlocks, hoverEnabled, hoverIntervalMs, hoverAmount, flightHeight, flightHeightPreference,
                waterDepth, waterDepthPreference, knockback, wander);
    }

    public NpcMovementSettings withWaterDepth(int waterDepth) {
        return new NpcMovementSettings(movementType, pathfindingType, walkSpeed, runSpeedEnabled, runSpeed, jumpHeight,
                avoidedBlocks, hoverEnabled, hoverIntervalMs, hoverAmount, flightHeight, flightHeightPreference,
                waterDepth, waterDepthPreference, knockback, wander);
    }

    public NpcMovementSettings withWaterDepthPreference(NpcHeightPreference waterDepthPreference) {
        return new NpcMovementSettings(movementType, pathfindingType, walkSpeed, runSpeedEnabled, runSpeed, jumpHeight,
                avoidedBlocks, hoverEnabled, hoverIntervalMs, hoverAmount, flightHeight, flightHeightPreference,
                waterDepth, waterDepthPreference, knockback, wander);
    }

    public NpcMovementSettings withWander(NpcWanderSettings wander) {
        return new NpcMovementSettings(movementType, pathfindingType, walkSpeed, runSpeedEnabled, runSpeed, jumpHeight,
                avoidedBlocks, hoverEnabled, hoverIntervalMs, hoverAmount, flightHeight, flightHeightPreference,
                waterDepth, waterDepthPreference, knockback, wander);
    }

    /**
     * Returns runSpeed only while runSpeedEnabled is true, and otherwise walkSpeed. A disabled run
     * speed therefore has no effect even when it differs from walkSpeed.
     */
    public float effectiveRunSpeed() {
        return runSpeedEnabled ? runSpeed : walkSpeed;
    }

    /**
     * Scales linearly by a fixed factor. For example, the default 4.3 becomes 4.3 × 0.023164235 ≈
     * 0.0996, 0 stays 0, and negative input stays negative.
     */
    public static float speedAttributeFromBlocksPerSecond(float blocksPerSecond) {
        return blocksPerSecond * 0.023164235f;
    }

    /**
     * All bounds are inclusive. For example, flightHeight 64 passes and 65 fails, hoverIntervalMs
     * may run from 100 to 10000, and knockback may go down to -2. The type, pathfinding and speed
     * checks are delegated to NpcValidation, and the nested preferences and wander use their own
     * isValid().
     */
    public boolean isValid() {
        if (!NpcValidation.MOVEMENT_TYPES.contains(movementType) ||
                !NpcValidation.isValidPathfindingType(pathfindingType) ||
                !NpcValidation.isValidMoveSpeed(walkSpeed) ||
                !NpcValidation.isValidMoveSpeed(runSpeed) ||
                jumpHeight < 0.0f || jumpHeight > 20.0f ||
                avoidedBlocks.size() > 18 ||
                hoverIntervalMs < 100 || hoverIntervalMs > 10000 ||
                hoverAmount < 0.0f || hoverAmount > 5.0f ||
                flightHeight < 0 || flightHeight > 64 ||
                waterDepth < 0 || waterDepth > 64 ||
                knockback < -2.0f || knockback > 10.0f ||
                !flightHeightPreference.isValid() ||
                !waterDepthPreference.isValid() ||
                !wander.isValid()) {
            return false;
        }
        // Runs only after the size check has passed, so at most 18 ids are parsed. Any id that
        // Identifier.tryParse rejects by returning null makes the whole settings invalid.
        for (String blockId : avoidedBlocks) {
            if (Identifier.tryParse(blockId) == null) {
                return false;
            }
        }
        // Reached only when every range check passes and every avoided-block id parses. An empty
        // list passes.
        return true;
    }
}
