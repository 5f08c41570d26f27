// Stand-in for the host's BuiltInRegistries: written from luna_npc's calls, not the real class.
package net.minecraft.core.registries;

import java.util.List;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.material.Fluid;

/**
 * The game's registries. The stand-in also keeps here the data-driven registries a real host
 * loads from data packs (damage types, enchantments, biomes, structures): they start with the
 * few entries the stand-in itself needs, and anyone may register more.
 */
public final class BuiltInRegistries {
    public static final DefaultedRegistry<Item> ITEM = new DefaultedMappedRegistry<>("air", Registries.ITEM);
    public static final DefaultedRegistry<Block> BLOCK = new DefaultedMappedRegistry<>("air", Registries.BLOCK);
    public static final DefaultedRegistry<Fluid> FLUID = new DefaultedMappedRegistry<>("empty", Registries.FLUID);
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = new DefaultedMappedRegistry<>("pig", Registries.ENTITY_TYPE);
    public static final Registry<MobEffect> MOB_EFFECT = new MappedRegistry<>(Registries.MOB_EFFECT);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = new MappedRegistry<>(Registries.PARTICLE_TYPE);
    public static final Registry<SoundEvent> SOUND_EVENT = new MappedRegistry<>(Registries.SOUND_EVENT);
    public static final Registry<MenuType<?>> MENU = new MappedRegistry<>(Registries.MENU);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new MappedRegistry<>(Registries.CREATIVE_MODE_TAB);
    public static final Registry<TicketType> TICKET_TYPE = new MappedRegistry<>(Registries.TICKET_TYPE);

    /** Stand-in only: the data-driven registries (see the class comment). */
    public static final Registry<DamageType> DAMAGE_TYPE = new MappedRegistry<>(Registries.DAMAGE_TYPE);
    public static final Registry<Enchantment> ENCHANTMENT = new MappedRegistry<>(Registries.ENCHANTMENT);
    public static final Registry<Biome> BIOME = new MappedRegistry<>(Registries.BIOME);
    public static final Registry<Structure> STRUCTURE = new MappedRegistry<>(Registries.STRUCTURE);

    /** Stand-in only: every registry above, as one RegistryAccess. */
    public static final RegistryAccess ACCESS = RegistryAccess.of(List.of(ITEM, BLOCK, FLUID, ENTITY_TYPE, MOB_EFFECT,
            PARTICLE_TYPE, SOUND_EVENT, MENU, CREATIVE_MODE_TAB, TICKET_TYPE, DAMAGE_TYPE, ENCHANTMENT, BIOME, STRUCTURE));

    static {
        for (String path : List.of("generic", "mob_attack", "mob_projectile", "player_attack", "fall", "explosion",
                "arrow", "magic", "in_fire", "lava", "drown")) {
            Registry.register(DAMAGE_TYPE, Identifier.withDefaultNamespace(path), new DamageType(path));
        }
    }

    /**
     * Stand-in only: loads the classes whose constants register themselves, so the registries are
     * full before anyone lists them (MinecraftServer's constructor calls it). A class the stand-in
     * lacks is skipped.
     */
    public static void bootstrap() {
        for (String name : List.of("net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.entity.EntityType", "net.minecraft.world.effect.MobEffects",
                "net.minecraft.core.particles.ParticleTypes", "net.minecraft.sounds.SoundEvents",
                "net.minecraft.world.item.enchantment.Enchantments")) {
            try {
                Class.forName(name, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                // not part of this stand-in
            }
        }
    }

    private BuiltInRegistries() {
    }
}
