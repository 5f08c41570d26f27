// Stand-in for the host's Mob: written from luna_npc's calls, not the real class.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A living entity that can hold a target. */
public abstract class Mob extends LivingEntity {
    private LivingEntity target;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }
}
