// Stand-in for the host's Player: written from luna_npc's calls, not the real class.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A player: a profile, an inventory whose selected slot is the main hand, experience. */
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private int totalExperience;
    private Component lastOverlayMessage;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            inventory.setItem(inventory.getSelectedSlot(), stack == null ? ItemStack.EMPTY : stack);
        } else {
            super.setItemSlot(slot, stack);
        }
    }

    public abstract boolean isCreative();

    @Override
    public abstract boolean isSpectator();

    /** Drops the stack at the player's feet; returns the dropped entity or null. */
    public ItemEntity drop(ItemStack stack, boolean randomly) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        level().addFreshEntity(item);
        return item;
    }

    public void giveExperiencePoints(int amount) {
        totalExperience = Math.max(0, totalExperience + amount);
    }

    /** Shows a message above the hotbar; the stand-in keeps the last one. */
    public void sendOverlayMessage(Component message) {
        lastOverlayMessage = message;
    }

    public Component lastOverlayMessage() {
        return lastOverlayMessage;
    }
}
