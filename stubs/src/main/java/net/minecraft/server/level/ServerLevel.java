// Stand-in for the host's ServerLevel: written from luna_npc's calls, not the real class.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/** A level run by a server. Particles sent are kept (sentParticles); block events go to nobody. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final List<ParticleOptions> sentParticles = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof ServerPlayer player && !player.isRemoved()) {
                out.add(player);
            }
        }
        return out;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** Every chunk counts as loaded. */
    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    /** Keeps the particle (one entry a call) and returns how many players would see it; nothing is drawn. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        sentParticles.add(particle);
        return players().size();
    }

    /** Stand-in only: the particles sent in this level, one entry per sendParticles call. */
    public List<ParticleOptions> sentParticles() {
        return sentParticles;
    }

    public void blockEvent(BlockPos pos, Block block, int type, int data) {
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().identifier() + "]";
    }
}
