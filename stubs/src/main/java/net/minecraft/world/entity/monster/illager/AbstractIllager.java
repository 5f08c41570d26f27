// Stand-in for the host's AbstractIllager: written from luna_npc's calls, not the real class.
package net.minecraft.world.entity.monster.illager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class AbstractIllager extends Mob {
    protected AbstractIllager(EntityType<? extends AbstractIllager> type, Level level) {
        super(type, level);
    }

    public enum IllagerArmPose {
        NEUTRAL
    }
}
