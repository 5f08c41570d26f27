/*
 * Holds whether an impact breaks blocks, over what radius, and which particle to show for how many
 * seconds, with copy helpers. isValid bounds the numbers and checks the particle id against the
 * built-in particle registry through isKnownParticleOrEmpty. hasParticles tells callers whether
 * there is a particle to show at all. The Codec and StreamCodec carry the same four fields, and
 * the Codec defaults equal defaults().
 */
package net.syredor.luna_npc.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

// Impact effects: optional block destruction within a radius and an optional particle.
public record NpcImpactSettings(
   boolean destroyBlocks,
   int radius,
   String particleId,
   float particleSeconds
) {
   public static NpcImpactSettings defaults() {
      // No block destruction, radius 4, no particle and 2 seconds. This record is valid, and
      // hasParticles() returns false because the id is empty.
      return new NpcImpactSettings(false, 4, "", 2.0F);
   }

   public NpcImpactSettings withDestroyBlocks(boolean destroyBlocks) {
      return new NpcImpactSettings(destroyBlocks, this.radius, this.particleId, this.particleSeconds);
   }

   public NpcImpactSettings withRadius(int radius) {
      return new NpcImpactSettings(this.destroyBlocks, radius, this.particleId, this.particleSeconds);
   }

   public NpcImpactSettings withParticle(String particleId) {
      return new NpcImpactSettings(this.destroyBlocks, this.radius, particleId, this.particleSeconds);
   }

   public NpcImpactSettings withParticleSeconds(float particleSeconds) {
      return new NpcImpactSettings(this.destroyBlocks, this.radius, this.particleId, particleSeconds);
   }

   public boolean hasParticles() {
      // Needs both an id and a positive duration, so a valid record with duration 0 returns false.
      return !this.particleId.isEmpty() && this.particleSeconds > 0.0F;
   }

   // Required: radius 1..32, duration 0..10 s, and a particle that is either empty or a
   // registered simple particle type.
   public boolean isValid() {
      // Example: radius 4 for 2.5 seconds with an empty particle passes, while radius 0 or 10.5
      // seconds fails.
      return this.radius >= 1 && this.radius <= 32
         && this.particleSeconds >= 0.0F && this.particleSeconds <= 10.0F
         && isKnownParticleOrEmpty(this.particleId);
   }

   // A particle id must parse to an identifier and resolve to a registered *simple*
   // (option-free) particle type.
   public static boolean isKnownParticleOrEmpty(String particleId) {
      // The empty string means no particle and is accepted without a registry lookup.
      if (particleId.isEmpty()) return true;
      // tryParse returns null instead of throwing on a malformed id, so a bad string fails here
      // rather than raising an exception.
      Identifier parsed = Identifier.tryParse(particleId);
      if (parsed == null) return false;
      // An unregistered id gives an empty Optional, so the method returns false.
      return BuiltInRegistries.PARTICLE_TYPE
         .getOptional(parsed)
         .filter(type -> type instanceof SimpleParticleType)
         .isPresent();
   }

   public static final Codec<NpcImpactSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
      Codec.BOOL.optionalFieldOf("destroy_blocks", false).forGetter(NpcImpactSettings::destroyBlocks),
      Codec.INT.optionalFieldOf("radius", 4).forGetter(NpcImpactSettings::radius),
      Codec.STRING.optionalFieldOf("particle", "").forGetter(NpcImpactSettings::particleId),
      Codec.FLOAT.optionalFieldOf("particle_seconds", 2.0F).forGetter(NpcImpactSettings::particleSeconds)
   ).apply(instance, NpcImpactSettings::new));

   /**
    * Wire order is the flag, a var-int radius, a UTF-8 particle id, then the seconds as a float.
    */
   public static final StreamCodec<ByteBuf, NpcImpactSettings> STREAM_CODEC = StreamCodec.composite(
      ByteBufCodecs.BOOL,
      NpcImpactSettings::destroyBlocks,
      ByteBufCodecs.VAR_INT,
      NpcImpactSettings::radius,
      ByteBufCodecs.STRING_UTF8,
      NpcImpactSettings::particleId,
      ByteBufCodecs.FLOAT,
      NpcImpactSettings::particleSeconds,
      NpcImpactSettings::new
   );
}
