// Stand-in for the host's Item: written from luna_npc's calls, not the real class.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ItemLike;

/** A kind of item: its id, stack size and default components. */
public class Item implements ItemLike {
    private final ResourceKey<Item> id;
    private final int maxStackSize;
    private final Map<DataComponentType<?>, Object> components;

    public Item(Properties properties) {
        this.id = properties.id;
        this.maxStackSize = properties.maxStackSize;
        this.components = Map.copyOf(properties.components);
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** The registered id: the one given to the properties, else the registry's. */
    public Identifier getId() {
        // This stub accepts an item with no id and falls back to the registry, while the game's
        // Item constructor throws when the id is not set.
        return id != null ? id.identifier() : BuiltInRegistries.ITEM.getKey(this);
    }

    public Map<DataComponentType<?>, Object> defaultComponents() {
        return components;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public String getDescriptionId() {
        Identifier key = getId();
        return key == null ? "item.unregistered" : "item." + key.getNamespace() + "." + key.getPath();
    }

    public Component getName() {
        Object name = components.get(net.minecraft.core.component.DataComponents.ITEM_NAME);
        return name instanceof Component c ? c : Component.translatable(getDescriptionId());
    }

    /** Ticks this item can be used for at most; 0 for items that are not held in use. */
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        // Always 0 in this stub, while the game's item reads its consumable component for a use
        // time.
        return 0;
    }

    public AttackAnimation getAttackAnimation() {
        return AttackAnimation.SWING;
    }

    @SuppressWarnings("unchecked")
    public Holder.Reference<Item> builtInRegistryHolder() {
        return (Holder.Reference<Item>) BuiltInRegistries.ITEM.wrapAsHolder(this);
    }

    @Override
    public String toString() {
        Identifier key = getId();
        return key == null ? "unregistered_item" : key.toString();
    }

    public static class Properties {
        private ResourceKey<Item> id;
        private int maxStackSize = 64;
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

        public Properties() {
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int size) {
            // Kept as a field here, while the game stores it as the max stack size component among
            // the default components.
            this.maxStackSize = size;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }
    }
}
