/*
 * Turns an idle NPC to random headings: each tick() either counts down a hold, or picks a yaw up
 * to 120 degrees either side of the current one and eases toward it over several ticks, setting
 * rotation, body and head yaw alike. reset() ends any turn, so the next tick starts a fresh one.
 */
package net.syredor.luna_npc.pathfinding;

import net.syredor.luna_npc.entity.NpcEntity;
import net.minecraft.util.Mth;

public class IdleLookController {
    // Idle turns are eased over a few ticks, then held for a random time.
    private static final float DEGREES_PER_TICK = 16.0f;
    private static final int MIN_TURN_TICKS = 4;
    private static final int MAX_TURN_TICKS = 9;
    private static final float MAX_TURN_DEGREES = 120.0f;
    private static final int MIN_HOLD_TICKS = 40;
    private static final int MAX_HOLD_TICKS = 170;

    private final NpcEntity entity;
    private float startYaw;
    private float targetYaw;
    private int turnTicks;
    private int turnDuration;
    private int holdTicks;
    private boolean turning;

    public IdleLookController(NpcEntity entity) {
        this.entity = entity;
    }

    public void reset() {
        turning = false;
        holdTicks = 0;
    }

    public void tick() {
        if (!turning) {
            if (holdTicks > 0) {
                holdTicks--;
                return;
            }
            startYaw = Mth.wrapDegrees(entity.getYRot());
            float offset = (entity.getRandom().nextFloat() * 2.0f - 1.0f) * MAX_TURN_DEGREES;
            targetYaw = Mth.wrapDegrees(startYaw + offset);
            // Duration grows at 16 degrees per tick, so an 80-degree offset takes 5 ticks, while a
            // 10-degree offset rounds to 1 and is clamped up to 4.
            turnDuration = Mth.clamp(Math.round(Math.abs(offset) / DEGREES_PER_TICK), MIN_TURN_TICKS, MAX_TURN_TICKS);
            turnTicks = 0;
            turning = true;
        }

        turnTicks++;
        float progress = Math.min(1.0f, (float) turnTicks / turnDuration);
        // Smoothstep easing makes the turn start and end slowly.
        float eased = progress * progress * (3.0f - 2.0f * progress);
        float yaw = Mth.rotLerp(eased, startYaw, targetYaw);
        entity.setYRot(yaw);
        entity.setYBodyRot(yaw);
        entity.setYHeadRot(yaw);
        if (turnTicks >= turnDuration) {
            turning = false;
            // The nextInt bound is 131, so the hold lasts 40 to 170 ticks inclusive.
            holdTicks = MIN_HOLD_TICKS + entity.getRandom().nextInt(MAX_HOLD_TICKS - MIN_HOLD_TICKS + 1);
        }
    }
}
