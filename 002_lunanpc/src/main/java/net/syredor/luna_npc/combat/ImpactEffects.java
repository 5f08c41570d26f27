package net.syredor.luna_npc.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.syredor.luna_npc.api.NpcImpactSettings;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Runs an {@link NpcImpactSettings}: plays the sound at the impact position, carves a crater of
 *  air into terrain within the configured radius, and (if a particle is configured) keeps emitting it
 *  rhythmically around the impact point for the configured duration. */
public final class ImpactEffects {
    private ImpactEffects() {
    }

    /** Registers the server-tick driver for the particle showers and clears them when the server
     *  stops. */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(ImpactEffects::tickShowers);
        // The shower list is static and outlives a server, so it is emptied here to keep a stopped
        // server's levels out of the next one started in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> activeShowers.clear());
    }

    /** Smallest fraction of the impact radius the crater reaches in any direction; each block draws
     *  its own limit between this and the full radius, leaving a slightly ragged shell rather than a
     *  perfect sphere. */
    private static final float CRATER_SOLID_FRACTION = 0.75f;

    /** How often (in ticks) a rhythmic particle pulse goes out. */
    private static final int PARTICLE_PULSE_INTERVAL_TICKS = 2;

    /**
     * endTick is an absolute server tick count, compared against MinecraftServer.getTickCount().
     */
    private record ParticleShower(ServerLevel level, Vec3 center, int radius, SimpleParticleType particle, int endTick) {
    }

    /**
     * One list serves every level. Entries leave only when tickShowers finds them expired or bound
     * to another server.
     */
    private static final List<ParticleShower> activeShowers = new ArrayList<>();

    /** Plays the impact sound, then carves a crater and (optionally) seeds a particle shower, per
     *  {@code impact}'s individual switches. */
    public static void trigger(ServerLevel level, Vec3 center, NpcImpactSettings impact, String soundId) {
        playSoundAt(level, center, soundId);
        if (impact.destroyBlocks()) {
            carveCrater(level, center, impact.radius());
        }
        if (impact.hasParticles()) {
            // Duration rounds up to whole ticks: 1.5 s gives 30 ticks and 0.01 s gives 1. An
            // unresolvable particle id adds no shower.
            resolveParticle(impact.particleId()).ifPresent(particle ->
                    activeShowers.add(new ParticleShower(level, center, impact.radius(), particle,
                            level.getServer().getTickCount() + Mth.ceil(impact.particleSeconds() * 20f))));
        }
    }

    /** Plays {@code soundId} (a Minecraft sound event identifier, registry defaults or an added one)
     *  at {@code pos}, or nothing if the id is blank or doesn't resolve to a registered sound event. */
    public static void playSoundAt(ServerLevel level, Vec3 pos, String soundId) {
        if (soundId == null || soundId.isBlank()) {
            return;
        }
        Identifier id = Identifier.tryParse(soundId);
        if (id == null) {
            return;
        }
        BuiltInRegistries.SOUND_EVENT.getOptional(id).ifPresent(sound ->
                level.playSound(null, pos.x, pos.y, pos.z, sound, SoundSource.NEUTRAL, 1f, 1f));
    }

    /** Empties out a roughly spherical pocket of terrain around {@code center} whose edge varies per
     *  block (see {@link #CRATER_SOLID_FRACTION}). Blocks are removed without an item drop, and
     *  fluids and unbreakable blocks are left untouched. */
    private static void carveCrater(ServerLevel level, Vec3 center, int radius) {
        RandomSource random = level.getRandom();
        BlockPos centerPos = BlockPos.containing(center);
        // Scans a cube of side 2r+1 (radius 3 gives 343 positions). betweenClosed reuses one
        // mutable position, so pos must not be stored. With radius 0 the limit is 0, so the block
        // is kept unless the impact sits exactly on its centre.
        for (BlockPos pos : BlockPos.betweenClosed(centerPos.offset(-radius, -radius, -radius), centerPos.offset(radius, radius, radius))) {
            // Distance runs from the exact impact point to each block's centre, not from the
            // block-aligned centerPos.
            double dist = Math.sqrt(pos.distToCenterSqr(center.x, center.y, center.z));
            // Each block picks its own "fullness" target between CRATER_SOLID_FRACTION and 1.0 so the
            // boundary isn't a single clean sphere but a slightly different radius per direction.
            float solidRadius = radius * (CRATER_SOLID_FRACTION + random.nextFloat() * (1f - CRATER_SOLID_FRACTION));
            if (dist > solidRadius) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || !state.getFluidState().isEmpty()) {
                continue;
            }
            // getDestroySpeed < 0 means unbreakable (bedrock, barriers, ...); never touch those.
            if (state.getDestroySpeed(level, pos) < 0f) {
                continue;
            }
            level.removeBlock(pos, false);
        }
    }

    /** Fans the rhythmic particle pulses out to every still-active shower and drops any that have
     *  run their full duration. Called from the server tick event. */
    private static void tickShowers(MinecraftServer server) {
        // Expiry is also checked only on pulse ticks, so a shower may run one tick past endTick.
        if (activeShowers.isEmpty() || server.getTickCount() % PARTICLE_PULSE_INTERVAL_TICKS != 0) {
            return;
        }
        int now = server.getTickCount();
        var it = activeShowers.iterator();
        while (it.hasNext()) {
            ParticleShower shower = it.next();
            // A level whose server is not the ticking one belongs to an earlier server instance,
            // so it is dropped rather than sent particles.
            if (now >= shower.endTick() || shower.level().getServer() != server) {
                it.remove();
                continue;
            }
            // Radius 4 gives spread 1.8 and 10 particles per pulse. Radius 0 gives spread 0.5 and
            // 2 particles.
            double spread = Math.max(0.5, shower.radius() * 0.45);
            int count = 2 + shower.radius() * 2;
            shower.level().sendParticles(shower.particle(), shower.center().x, shower.center().y, shower.center().z,
                    count, spread, spread, spread, 0.0);
        }
    }

    /**
     * Only SimpleParticleType passes, since the shower sends particles without extra options.
     * Types such as dust or block particles resolve to empty.
     */
    private static Optional<SimpleParticleType> resolveParticle(String particleId) {
        Identifier id = Identifier.tryParse(particleId);
        if (id == null) {
            return Optional.empty();
        }
        return BuiltInRegistries.PARTICLE_TYPE.getOptional(id)
                .filter(type -> type instanceof SimpleParticleType)
                .map(type -> (SimpleParticleType) type);
    }
}
