// Stand-in for the host's ThrowableItemProjectile: written from luna_npc's calls, not the real class.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A thrown projectile that looks like an item stack. */
public abstract class ThrowableItemProjectile extends Projectile {
    /**
     * Held in a plain field in this stub, while the game keeps the stack in synced entity data.
     */
    private ItemStack item;

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    protected abstract Item getDefaultItem();

    public ItemStack getItem() {
        return item != null ? item : new ItemStack(getDefaultItem());
    }

    public void setItem(ItemStack stack) {
        this.item = stack.copy();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (item != null && !item.isEmpty()) output.store("Item", ItemStack.CODEC, item);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        item = input.read("Item", ItemStack.CODEC).orElse(null);
    }
}
