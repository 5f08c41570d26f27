// Stand-in for the host's Mannequin: written from luna_npc's calls, not the real class.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

/** A player-shaped living entity without a player behind it. */
public class Mannequin extends LivingEntity {
    private static final EntityDimensions STANDING = EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F);

    public Mannequin(EntityType<? extends Mannequin> type, Level level) {
        super(type, level);
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        return STANDING;
    }
}
