// Stand-in for the host's AbstractArrow: written from luna_npc's calls, not the real class.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** An arrow: stops where it hits a block; keeps the stack it stands for. */
public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    private ItemStack pickupItemStack = new ItemStack(Items.ARROW);

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public void setPickupItemStack(ItemStack stack) {
        this.pickupItemStack = stack;
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        setDeltaMovement(Vec3.ZERO);
    }

    public enum Pickup {
        DISALLOWED
    }
}
