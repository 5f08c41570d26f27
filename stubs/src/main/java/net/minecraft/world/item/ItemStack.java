// Stand-in for the host's ItemStack: written from luna_npc's calls, not the real class.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;

/**
 * A count of one item with its own components (starting from the item's defaults) and
 * enchantment levels. The codec writes the item id and count.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /**
     * Writes only the id and count, turns an empty stack into air, and decodes an unknown id to
     * EMPTY, while the game's codec also carries components and rejects empty stacks.
     */
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("id").forGetter(ItemStack::idString),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount)
    ).apply(instance, ItemStack::fromId));

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;
    /**
     * Kept apart from the components here, while in the game a stack's enchantments live in its
     * enchantments component.
     */
    private final Map<Holder<Enchantment>, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = this.item == null ? new LinkedHashMap<>() : new LinkedHashMap<>(this.item.defaultComponents());
    }

    private static ItemStack fromId(String id, int count) {
        Identifier key = Identifier.tryParse(id);
        if (key == null || count <= 0) return EMPTY;
        return BuiltInRegistries.ITEM.getOptional(key).map(found -> new ItemStack(found, count)).orElse(EMPTY);
    }

    private String idString() {
        return isEmpty() ? "minecraft:air" : String.valueOf(item.getId());
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /** Takes up to {@code amount} off this stack into a new one. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public int getMaxStackSize() {
        return isEmpty() ? 64 : item.getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        return copyWithCount(count);
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty() || newCount <= 0) return EMPTY;
        ItemStack out = new ItemStack(item, newCount);
        out.components.clear();
        out.components.putAll(components);
        out.enchantments.putAll(enchantments);
        return out;
    }

    // ---- components ----

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    public Component getHoverName() {
        // Looks only at the item name component, while the game first shows a custom name
        // component set on the stack.
        Object custom = components.get(DataComponents.ITEM_NAME);
        return custom instanceof Component c ? c : getItem().getName();
    }

    // ---- enchantments ----

    public void enchant(Holder<Enchantment> enchantment, int level) {
        if (this == EMPTY) return;
        enchantments.put(enchantment, level);
    }

    /** Level of the enchantment on this stack (matched by registry key when both have one), or 0. */
    public int getEnchantmentLevel(Holder<Enchantment> enchantment) {
        for (Map.Entry<Holder<Enchantment>, Integer> entry : enchantments.entrySet()) {
            Holder<Enchantment> held = entry.getKey();
            if (held == enchantment || held.value() == enchantment.value()
                    || (held.unwrapKey().isPresent() && held.unwrapKey().equals(enchantment.unwrapKey()))) {
                return entry.getValue();
            }
        }
        return 0;
    }

    // ---- use ----

    public int getUseDuration(LivingEntity user) {
        if (isEmpty()) return 0;
        if (has(DataComponents.KINETIC_WEAPON)) return 72000;
        return item.getUseDuration(this, user);
    }

    public AttackAnimation getAttackAnimation() {
        return has(DataComponents.KINETIC_WEAPON) ? AttackAnimation.STAB : getItem().getAttackAnimation();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.item == b.item && Objects.equals(a.components, b.components) && Objects.equals(a.enchantments, b.enchantments);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
