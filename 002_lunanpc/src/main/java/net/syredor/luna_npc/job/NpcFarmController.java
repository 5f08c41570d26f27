package net.syredor.luna_npc.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.syredor.luna_npc.api.NpcFarmSubType;
import net.syredor.luna_npc.api.NpcJobType;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.pathfinding.PathWorldView;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.PumpkinBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Farming autonomy for an {@link NpcJobType#FARMING} NPC.
 *
 * <h3>State machine</h3>
 * <ul>
 *   <li>{@code IDLE} scans for a harvestable crop; if the buffer should go to
 *       storage (full, or it has sat too long with no crop in sight) it goes to
 *       {@code WALK_TO_CHEST}, otherwise when a crop is found it paths to it
 *       ({@code WALK_TO_CROP}).</li>
 *   <li>{@code WALK_TO_CROP} walks until within harvest reach, or runs out of
 *       time (blacklist + retry).</li>
 *   <li>{@code HARVESTING} is a timed sequence on the spot: wait, break, wait,
 *       replant, wait, then back to idle.</li>
 *   <li>{@code WALK_TO_CHEST} paths to storage; {@code DEPOSIT} opens the lid,
 *       dumps the buffer, holds for a random 2–6 s, closes the lid and releases
 *       the chest.</li>
 * </ul>
 *
 * <p>While farming it also repairs the field it walks on — farmland under the
 * footprint that turned to Dirt snaps back (and a lost growing crop on it is put
 * back), while the memory of each cell decays after a grace period.</p>
 *
 * <p>"Ticks since last produce" counts while this NPC's buffer is non-empty and
 * resets whenever the buffer is empty or a harvest completes.</p>
 */
public final class NpcFarmController {
	/**
	 * Key for the buffer in saved NPC data; renaming it leaves buffers stored under the old key
	 * unread.
	 */
	private static final String BUFFER_KEY = "luna_farm_buffer";
	/**
	 * Slot count only. The sub-type's capacity() is a separate limit on the total item count,
	 * checked in bufferFull().
	 */
	private static final int BUFFER_SIZE = 27;

	/** Ticks to wait (idle) before re-scanning for a crop. */
	private static final int SCAN_INTERVAL = 40;
	/** Vanilla tick rate, for converting the seconds-based settings. */
	private static final int TICKS_PER_SECOND = 20;
	/**
	 * Block-visit budget for one {@link #scanForCrop} or {@link #acquireChest}.
	 * The scan walks a vertical band around every ring cell, so this bounds the
	 * single-tick cost.
	 */
	private static final int SCAN_BLOCK_BUDGET = 20_000;
	/** Max fall height handed to the path view when looking for a chest approach. */
	private static final int MAX_FALL = 3;
	/** Floor on the crop-scan radius so a disabled Wander can't neuter farming. */
	private static final int MIN_FARM_RADIUS = 16;
	/**
	 * Vertical scan band around the anchor (±VERTICAL_SCAN). Crops don't have to be
	 * at home's exact Y — a plot dug down into a trench, or raised on a berm — so the
	 * scan walks a short column instead of the single home layer. Kept narrow to hold
	 * the {@link #SCAN_BLOCK_BUDGET}-bounded cost.
	 */
	private static final int VERTICAL_SCAN = 3;
	/** Ticks to walk before declaring a crop/chest unreachable. */
	private static final int WALK_TIMEOUT_TICKS = 200;
	/**
	 * Compared with the squared distance to the crop's bottom centre, so the NPC must be within 1
	 * block, counting any height difference.
	 */
	private static final double HARVEST_REACH_SQ = 1.0;     // ~1.0 block
	/**
	 * 2.5 squared, measured to the chest's centre rather than to the approach spot it walked to.
	 */
	private static final double DEPOSIT_REACH_SQ = 6.25;    // 2.5 blocks
	/**
	 * At this size a blacklist is cleared whole rather than trimmed.
	 */
	private static final int MAX_BLACKLIST = 64;

	/** Horizontal radius of the trample-repair footprint around the feet column. */
	private static final int REPAIR_FOOTPRINT_RADIUS = 1;
	/** Ticks a remembered footprint cell is kept after it was last seen (~5 s). */
	private static final int TENDED_MEMORY_TICKS = 100;
	/** Hard cap on rebuild-memory cells. */
	private static final int MAX_TENDED_CELLS = 256;

	/** Harvest sequence phase durations (ticks). */
	private static final int BREAK_DELAY_TICKS = 10;      // wait before breaking
	private static final int REPLANT_DELAY_TICKS = 20;      // wait before replanting
	/** Wait after replanting before the NPC looks for the next crop. */
	private static final int NEXT_CROP_DELAY_TICKS = 10;
	/**
	 * Minimum ticks before the NPC re-targets the <em>same</em> crop it just
	 * harvested (~10 s), so it doesn't camp on one plot.
	 */
	private static final int HARVEST_COOLDOWN_TICKS = 200;

	private enum State {IDLE, WALK_TO_CROP, HARVESTING, WALK_TO_CHEST, DEPOSIT}

	/**
	 * Ordered harvest sequence. Each phase first spends its wait, then takes the
	 * action it is named for: break the crop, replant it, move on to the next one.
	 */
	private enum HarvestPhase {BREAK, REPLANT, NEXT}

	private final NpcEntity entity;
	private final SimpleContainer buffer = new SimpleContainer(BUFFER_SIZE);
	private final Set<Long> unreachableChests = new HashSet<>();
	private final Set<Long> unreachableCrops = new HashSet<>();
	/**
	 * Packed-pos → ticks remaining for each crop we recently harvested. The scan
	 * skips any position here, so the NPC doesn't loop back to the same plot
	 * right after replanting it. Decremented in {@link #tickCooldowns}, entries
	 * that hit zero are removed.
	 */
	private final Map<Long, Integer> harvestCooldowns = new HashMap<>();
	/**
	 * Trample-repair memory: packed-pos → snapshot of what <em>should</em> be there.
	 * Refreshed every tick for the farmland under the footprint (feet column +
	 * neighbours), then decays (TTL) once the NPC no longer stands near it.
	 */
	private final Map<Long, TendedCell> tendedCells = new HashMap<>();
	private State state = State.IDLE;
	private HarvestPhase harvestPhase;
	/**
	 * Counted down before each HarvestPhase action fires; set through jittered().
	 */
	private int phaseTicks;
	/** The harvested crop's plant-state for the current HARVESTING cycle — what REPLANT re-places. */
	private BlockState pendingReplant;

	private int scanCooldown;
	private int walkTimeout;
	/** Ticks since this NPC's buffer last held anything — drives the idle deposit. */
	private int ticksSinceProduce;

	private BlockPos targetCrop;
	private GlobalPos claimedChest;
	private BlockPos chestApproach;

	// Randomized deposit animation: brief pause, lid-open, a human-random "working
	// at the box" hold, then close and a short post-close dwell before walking off.
	private static final int DEPOSIT_PRE_OPEN_TICKS = 10;
	private static final int DEPOSIT_HOLD_MIN_TICKS = 40;  // 2 s
	private static final int DEPOSIT_HOLD_MAX_TICKS = 120; // 6 s
	private static final int DEPOSIT_POST_CLOSE_MIN_TICKS = 6;
	private static final int DEPOSIT_POST_CLOSE_MAX_TICKS = 12;
	/**
	 * Each phase starts only after depositTimer has counted down to zero.
	 */
	private int depositPhase; // 0 = open-lid + deposit, 1 = close-lid, 2 = done
	private int depositTimer;
	/**
	 * Keeps open and close paired, so a lid is never opened twice and a close only follows an
	 * open.
	 */
	private boolean lidOpen;

	public NpcFarmController(NpcEntity entity) {
		this.entity = entity;
	}

	public boolean isWorking() {
		return state != State.IDLE;
	}

	public void tick() {
		// Runs on the server only, because harvesting, chest claims and block repair all change
		// the world.
		if (!(entity.level() instanceof ServerLevel level)) {
			return;
		}
		if (!canFarm()) {
			// Off duty / in combat / chore mid-move: drop the interaction and reset
			// the time-since-produce clock.
			if (state != State.IDLE || claimedChest != null) {
				reset(level);
			}
			return;
		}

		// Any tick with an empty buffer resets the clock, so it measures how long the current load
		// has been carried.
		ticksSinceProduce = buffer.isEmpty() ? 0 : ticksSinceProduce + 1;
		tickCooldowns();
		// Field repair runs on every farming tick, whatever the state.
		repairTrampledField(level);

		switch (state) {
			case IDLE -> tickIdle(level);
			case WALK_TO_CROP -> tickWalkToCrop(level);
			case HARVESTING -> tickHarvesting(level);
			case WALK_TO_CHEST -> tickWalkToChest(level);
			case DEPOSIT -> tickDeposit(level);
		}
	}

	private boolean canFarm() {
		return entity.jobActive()
				&& entity.jobSettings().jobType() == NpcJobType.FARMING
				&& !entity.combatController().isFighting()
				&& !entity.combatController().isFleeing()
				// A chore is mid-move: don't let harvest pathing cancel it.
				&& !(entity.navigation().isNavigating() && entity.navigation().isScripted())
				// No active sub-type rolled/configured ⇒ this NPC does no farming at all.
				&& activeSubType() != null;
	}

	private void reset(ServerLevel level) {
		// Safety net: if the NPC abandons the harvest cycle mid-flight, make sure
		// the crop still gets replanted.
		if (pendingReplant != null && targetCrop != null && level.getBlockState(targetCrop).isAir()) {
			// The crop is only put back into air, so whatever now occupies the spot is never
			// overwritten.
			level.setBlockAndUpdate(targetCrop, pendingReplant);
		}
		pendingReplant = null;
		releaseChest(level);
		targetCrop = null;
		ticksSinceProduce = 0;
		state = State.IDLE;
		// After an interruption the next crop scan waits a full SCAN_INTERVAL.
		scanCooldown = SCAN_INTERVAL;
	}

	// ---- idle ----

	private void tickIdle(ServerLevel level) {
		if (scanCooldown > 0) {
			scanCooldown--;
			return;
		}
		BlockPos crop = scanForCrop(level);
		// Deposit when the buffer is full, or when it holds something, there is no
		// crop to harvest and it has gone long enough without more produce.
		boolean depositDue = bufferFull()
				|| (crop == null && !buffer.isEmpty() && ticksSinceProduce >= idleDepositTicks());
		// If no chest can be claimed, the NPC goes on harvesting. Drops that no longer fit are
		// popped into the world by destroyAndBank.
		if (depositDue && acquireChest(level)) {
			state = State.WALK_TO_CHEST;
			return;
		}
		if (crop != null) {
			targetCrop = crop;
			walkTimeout = WALK_TIMEOUT_TICKS;
			state = State.WALK_TO_CROP;
			// The walk is checked for arrival, stalling or timeout in tickWalkToCrop.
			entity.navigation().moveTo(Vec3.atBottomCenterOf(crop), false, false);
			return;
		}
		// When there is no crop and no deposit, the NPC waits 40 ticks (2 s) before the next scan.
		scanCooldown = SCAN_INTERVAL;
	}

	// ---- walk to crop ----

	private void tickWalkToCrop(ServerLevel level) {
		BlockPos crop = targetCrop;
		if (crop == null || !isHarvestable(level, crop)) {
			// A target that went stale is blacklisted too. The blacklist is cleared after every
			// completed harvest.
			failCrop(crop);
			return;
		}
		// Standing inside the crop's own block also counts as arrival, whatever the distance.
		boolean reached = entity.blockPosition().equals(crop)
				|| entity.position().distanceToSqr(Vec3.atBottomCenterOf(crop)) <= HARVEST_REACH_SQ;
		if (reached) {
			entity.navigation().stop();
			faceCrop(crop);
			state = State.HARVESTING;
			harvestPhase = HarvestPhase.BREAK;
			// For example, 10 becomes a random 8–12 ticks.
			phaseTicks = jittered(BREAK_DELAY_TICKS);
			return;
		}
		// Gives up when navigation stops or after 200 ticks (10 s). The blacklist keeps the next
		// scan from picking the same crop.
		if (!entity.navigation().isNavigating() || --walkTimeout <= 0) {
			blacklist(unreachableCrops, crop);
			entity.navigation().stop();
			failCrop(crop);
		}
	}

	// ---- harvest animation ----

	private void tickHarvesting(ServerLevel level) {
		BlockPos crop = targetCrop;
		if (crop == null) {
			state = State.IDLE;
			scanCooldown = 0;
			return;
		}
		faceCrop(crop);
		// Each phase spends its wait before taking the action that ends it.
		if (--phaseTicks > 0) {
			return;
		}
		// phaseTicks was decremented before the test, so a value of 10 fires here on its 10th
		// tick.
		switch (harvestPhase) {
			case BREAK -> {
				// Revalidate right before breaking; abort cleanly if it changed.
				if (!isHarvestable(level, crop)) {
					targetCrop = null;
					state = State.IDLE;
					scanCooldown = 0;
					return;
				}
				// This also sets pendingReplant and the harvest cooldown that the next phases rely
				// on.
				destroyAndBank(level, crop);
				harvestPhase = HarvestPhase.REPLANT;
				phaseTicks = jittered(REPLANT_DELAY_TICKS);
			}
			case REPLANT -> {
				// The replant only goes into air. Anything placed there during the wait is kept.
				if (pendingReplant != null && level.getBlockState(crop).isAir()) {
					level.setBlockAndUpdate(crop, pendingReplant);
				}
				pendingReplant = null;
				harvestPhase = HarvestPhase.NEXT;
				phaseTicks = jittered(NEXT_CROP_DELAY_TICKS);
			}
			case NEXT -> {
				ticksSinceProduce = 0;
				// After a successful harvest, crops that were unreachable before get another
				// chance.
				unreachableCrops.clear();
				// The crop just replanted stays on its harvest cooldown (set by
				// destroyAndBank), so the next scan in IDLE won't pick it again.
				targetCrop = null;
				state = State.IDLE;
				scanCooldown = 0;
			}
		}
	}

	/** Each animation beat jitters a little so it looks human, not metronomic. */
	private int jittered(int baseTicks) {
		// span = base/4, so the result lies in [base − span, base + span]. For 20 that gives
		// 15–25, and any base under 4 is returned unchanged.
		int span = baseTicks / 4;
		return baseTicks - span + entity.getRandom().nextInt(2 * span + 1);
	}

	/** Advance harvest cooldowns and drop entries that have elapsed. */
	private void tickCooldowns() {
		Iterator<Map.Entry<Long, Integer>> it = harvestCooldowns.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, Integer> entry = it.next();
			int remaining = entry.getValue() - 1;
			// Entries are removed at zero, so containsKey() alone marks a position as cooling
			// down.
			if (remaining <= 0) {
				it.remove();
			} else {
				entry.setValue(remaining);
			}
		}
	}

	private void faceCrop(BlockPos crop) {
		double dx = crop.getX() + 0.5D - entity.getX();
		double dz = crop.getZ() + 0.5D - entity.getZ();
		// Turns the atan2 angle into Minecraft yaw, where 0 faces +Z. A crop straight at +Z gives
		// atan2(1, 0) = 90°, minus 90 = 0.
		float yaw = (float) (Mth.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
		entity.setYRot(yaw);
		entity.setYBodyRot(yaw);
		entity.setYHeadRot(yaw);
	}

	private void failCrop(BlockPos crop) {
		if (crop != null) {
			blacklist(unreachableCrops, crop);
		}
		targetCrop = null;
		state = State.IDLE;
		scanCooldown = SCAN_INTERVAL;
	}

	// ---- chest deposit ----

	private void tickWalkToChest(ServerLevel level) {
		// The chest is checked again every tick, since it can be broken, blocked or filled up
		// while the NPC walks.
		if (claimedChest == null || chestApproach == null || !isDepositable(level, claimedChest.pos())) {
			releaseChest(level);
			state = State.IDLE;
			scanCooldown = SCAN_INTERVAL;
			return;
		}
		// Arrival is judged by distance to the chest, so the NPC need not stand exactly on the
		// approach block.
		if (entity.position().distanceToSqr(Vec3.atCenterOf(claimedChest.pos())) <= DEPOSIT_REACH_SQ) {
			state = State.DEPOSIT;
			depositPhase = 0;
			depositTimer = DEPOSIT_PRE_OPEN_TICKS;
			entity.navigation().stop();
			return;
		}
		// A chest that can't be reached is blacklisted only until the next finished deposit clears
		// the list.
		if (!entity.navigation().isNavigating() || --walkTimeout <= 0) {
			blacklist(unreachableChests, claimedChest.pos());
			entity.navigation().stop();
			releaseChest(level);
			state = State.IDLE;
			scanCooldown = SCAN_INTERVAL;
		}
	}

	/**
	 * Open-lid → item transfer ({@link HopperBlockEntity#addItem addItem}) →
	 * random 2–6 s "working at the box" hold → close-lid → short dwell → walk off.
	 * The deposit happens as the lid first opens and is always bracketed by the
	 * open/close animations.
	 */
	private void tickDeposit(ServerLevel level) {
		if (claimedChest == null) {
			finishDeposit(level);
			return;
		}
		// The chest can be removed or blocked mid-animation; abort the deposit
		// rather than slot items into an inaccessible chest.
		if (!(level.getBlockEntity(claimedChest.pos()) instanceof ChestBlockEntity chest)
				|| ChestBlock.isChestBlockedAt(level, claimedChest.pos())) {
			// Releasing through finishDeposit also closes a lid that was left open.
			finishDeposit(level);
			return;
		}
		// Stay put for the whole animation.
		entity.navigation().stop();
		// The first countdown is the 10-tick pause before the lid opens.
		if (depositTimer > 0) {
			depositTimer--;
			return;
		}
		switch (depositPhase) {
			case 0 -> {
				openLid(level);
				depositInto(chest);
				depositPhase = 1;
				// The hold is inclusive at both ends: 40–120 ticks (2–6 s).
				depositTimer = randomTicks(DEPOSIT_HOLD_MIN_TICKS, DEPOSIT_HOLD_MAX_TICKS);
			}
			case 1 -> {
				closeLid(level);
				depositPhase = 2;
				depositTimer = randomTicks(DEPOSIT_POST_CLOSE_MIN_TICKS, DEPOSIT_POST_CLOSE_MAX_TICKS);
			}
			default -> finishDeposit(level);
		}
	}

	/**
	 * Dump the whole buffer into {@code chest} via the vanilla container-transfer
	 * helper — merges into existing stacks first, then fills empty slots. Anything
	 * that can't fit stays in the buffer.
	 */
	private void depositInto(ChestBlockEntity chest) {
		for (int slot = 0; slot < buffer.getContainerSize(); slot++) {
			ItemStack stack = buffer.getItem(slot);
			if (!stack.isEmpty()) {
				// With a null source and a null side, addItem may use any chest slot. It returns
				// what didn't fit, and that goes back into the same buffer slot.
				buffer.setItem(slot, HopperBlockEntity.addItem(null, chest, stack, null));
			}
		}
	}

	/** Animation done — release the chest and get back to farming. */
	private void finishDeposit(ServerLevel level) {
		releaseChest(level);
		// A fresh start for chests that were unreachable, once a deposit has been made.
		unreachableChests.clear(); // cleared after each deposit
		state = State.IDLE;
		scanCooldown = 0;
	}

	private int randomTicks(int min, int max) {
		// Inclusive range: nextInt(max − min + 1) can return max − min.
		return min + entity.getRandom().nextInt(max - min + 1);
	}

	private void openLid(ServerLevel level) {
		if (!lidOpen && claimedChest != null) {
			setChestLid(level, claimedChest.pos(), true);
			lidOpen = true;
		}
	}

	private void closeLid(ServerLevel level) {
		if (lidOpen && claimedChest != null) {
			setChestLid(level, claimedChest.pos(), false);
			lidOpen = false;
		}
	}

	/**
	 * Drive the chest's open/close lid animation, mirroring vanilla: a block event
	 * plays the lid motion on clients, and the matching sound is played so it's
	 * audible.
	 */
	private static void setChestLid(ServerLevel level, BlockPos pos, boolean open) {
		BlockState state = level.getBlockState(pos);
		if (!(state.getBlock() instanceof ChestBlock)) {
			return;
		}
		// Block event 1 with 1 or 0 is the vanilla chest's viewer count, which drives the lid
		// animation on clients.
		level.blockEvent(pos, state.getBlock(), 1, open ? 1 : 0);
		// Pitch is a random 0.9–1.0, as with the vanilla chest sound.
		level.playSound(null, pos,
				open ? SoundEvents.CHEST_OPEN : SoundEvents.CHEST_CLOSE,
				SoundSource.BLOCKS,
				0.5F, level.getRandom().nextFloat() * 0.1F + 0.9F);
	}

	// ---- internals ----

	/**
	 * Mine {@code pos}, bank its loot and record a
	 * {@link #HARVEST_COOLDOWN_TICKS cooldown} on the position so the next
	 * {@link #scanForCrop} skips it. If the block can be replanted, one seed is
	 * taken out of its drops — or, failing that, out of the buffer — for the
	 * replant. Drops that don't fit into the buffer are popped into the world.
	 */
	private void destroyAndBank(ServerLevel level, BlockPos pos) {
		BlockState cropState = level.getBlockState(pos);
		// The loot is rolled before the block is destroyed, because afterwards the crop's state is
		// gone. The null tool means a bare-handed harvest.
		List<ItemStack> drops = Block.getDrops(cropState, level, pos, null);
		// false: the block drops nothing itself, so loot is counted only once, through the drops
		// list above.
		level.destroyBlock(pos, false, entity);
		// The block is removed outright if it didn't turn to air, so the REPLANT phase finds air.
		if (!level.getBlockState(pos).isAir()) {
			level.removeBlock(pos, false);
		}
		// The cooldown is set before the replant, so the new plant isn't retargeted for 200 ticks.
		harvestCooldowns.put(pos.asLong(), HARVEST_COOLDOWN_TICKS);
		// Stem fruits get null and use no seed. Crops and wart keep their replant state even if no
		// seed is found in the drops or the buffer.
		pendingReplant = replantState(cropState.getBlock());
		// Pull the seed-for-replant out of loot if it has one; otherwise fall back to
		// the buffer (seeds the NPC already owns).
		if (pendingReplant != null && !consumeSeed(drops, cropState.getBlock())) {
			// The seed is taken before the drops are banked, so the seed used for the replant is
			// never stored.
			consumeSeedFromBuffer(cropState.getBlock());
		}
		for (ItemStack drop : drops) {
			if (drop.isEmpty()) {
				continue;
			}
			// addItem merges into matching stacks first and returns what is left over.
			ItemStack leftover = buffer.addItem(drop);
			if (!leftover.isEmpty()) {
				// No buffer room: drop the remainder on the ground as a safety net.
				Block.popResource(level, pos, leftover);
			}
		}
	}

	/** Crops, the Nether Wart, and the stem fruits. */
	public static boolean isFarmableBlock(Block block) {
		return block instanceof CropBlock || block instanceof NetherWartBlock || isStemFruit(block);
	}

	private static boolean isStemFruit(Block block) {
		// Pumpkins are matched by class and melons by exact block.
		return block instanceof PumpkinBlock || block == Blocks.MELON;
	}

	/**
	 * "Ready to harvest" per block family: crops at max age
	 * ({@link CropBlock#isMaxAge}), nether wart at age 3 or more, and any
	 * pumpkin/melon block — its presence means it has ripened.
	 */
	private static boolean isMatureFarmable(BlockState state) {
		Block block = state.getBlock();
		if (block instanceof CropBlock crop) {
			return crop.isMaxAge(state);
		}
		if (block instanceof NetherWartBlock) {
			// 3 is the top age of nether wart.
			return state.getValue(NetherWartBlock.AGE) >= 3;
		}
		// A pumpkin or melon block is always ripe, since only grown fruit exists as a block.
		return isStemFruit(block);
	}

	/**
	 * What to plant back after harvesting this block: age 0 for a
	 * {@link CropBlock}, the default state for a {@link NetherWartBlock}; stem
	 * fruits return {@code null} since the stem regrows the fruit on its own.
	 */
	private static BlockState replantState(Block block) {
		if (block instanceof CropBlock crop) {
			return crop.getStateForAge(0);
		}
		if (block instanceof NetherWartBlock wart) {
			return wart.defaultBlockState();
		}
		return null;
	}

	/** Extract one seed of {@code crop} from a drop list, shrinking its stack. */
	private static boolean consumeSeed(List<ItemStack> drops, Block crop) {
		for (ItemStack drop : drops) {
			if (isSeedOf(drop, crop)) {
				// This shrinks the stack inside the drops list itself, so the banking loop sees
				// the reduced count.
				drop.shrink(1);
				return true;
			}
		}
		return false;
	}

	/** Take one seed of {@code crop} out of the buffer, for replanting. */
	private void consumeSeedFromBuffer(Block crop) {
		for (int slot = 0; slot < buffer.getContainerSize(); slot++) {
			ItemStack stack = buffer.getItem(slot);
			if (isSeedOf(stack, crop)) {
				// An emptied slot is reset to ItemStack.EMPTY.
				stack.shrink(1);
				if (stack.isEmpty()) {
					buffer.setItem(slot, ItemStack.EMPTY);
				}
				return;
			}
		}
	}

	private static boolean isSeedOf(ItemStack stack, Block crop) {
		// A "seed" is any BlockItem that places this very block, such as the item that plants
		// carrots.
		return !stack.isEmpty()
				&& stack.getItem() instanceof BlockItem item
				&& item.getBlock() == crop;
	}

	/**
	 * Nearest harvestable crop within {@link #cropRadius()} of the anchor. Scanned
	 * in expanding rings around the anchor's column so the first hit is the closest one
	 * even though the scan walks a vertical band. Capped by {@link #SCAN_BLOCK_BUDGET}.
	 */
	private BlockPos scanForCrop(ServerLevel level) {
		BlockPos anchor = BlockPos.containing(entity.homeAnchor());
		int radius = cropRadius();
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		// Each ring cell costs 7 reads (dy −3..3). Rings 0–26 take 53² × 7 = 19,663 reads, so the
		// scan never gets past ring 27, whatever the radius.
		int budget = SCAN_BLOCK_BUDGET;
		// Ring = max axial distance from the anchor column; iterate rings outward so the
		// closest crop is found first and we can bail as soon as one is harvestable.
		for (int ring = 0; ring <= radius; ring++) {
			for (int dx = -ring; dx <= ring; dx++) {
				for (int dz = -ring; dz <= ring; dz++) {
					// The full square is looped over, but interior cells cost no budget. Only the
					// edge of the current ring is read.
					if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
						continue; // interior of a smaller ring — already scanned
					}
					// "Closest" is the ring (Chebyshev) distance. Inside a ring, ties go to lower
					// dx, then dz, then dy.
					for (int dy = -VERTICAL_SCAN; dy <= VERTICAL_SCAN; dy++) {
						// Spend one block-read per cell; abandon the scan once the budget
						// is gone.
						if (--budget < 0) {
							// An exhausted budget reads as "no crop", just like an empty area.
							return null;
						}
						cursor.set(anchor.getX() + dx, anchor.getY() + dy, anchor.getZ() + dz);
						// Positions blacklisted as unreachable are skipped before any block read.
						if (!unreachableCrops.contains(cursor.asLong()) && isHarvestable(level, cursor)) {
							return cursor.immutable();
						}
					}
				}
			}
		}
		return null;
	}

	private boolean isHarvestable(ServerLevel level, BlockPos pos) {
		// Skip anything still on its post-harvest cooldown so the NPC doesn't
		// bounce in place on one plot.
		if (harvestCooldowns.containsKey(pos.asLong())) {
			return false;
		}
		BlockState cropState = level.getBlockState(pos);
		if (!isMatureFarmable(cropState)) {
			return false;
		}
		List<String> whitelist = activeSubType().cropBlockIds();
		// An empty whitelist allows every mature farmable block.
		if (whitelist.isEmpty()) {
			return true;
		}
		Identifier id = BuiltInRegistries.BLOCK.getKey(cropState.getBlock());
		// Matches the full registry id string, for example "minecraft:wheat".
		return whitelist.contains(id.toString());
	}

	/**
	 * Find an unclaimed, depositable chest within {@link #chestRadius()} that has a
	 * standable spot beside it. Scans a vertical band around the anchor in expanding
	 * rings, capped by {@link #SCAN_BLOCK_BUDGET}.
	 */
	private boolean acquireChest(ServerLevel level) {
		BlockPos anchor = BlockPos.containing(entity.homeAnchor());
		int radius = chestRadius();
		// The claims are shared across the server, so two NPCs never head for the same chest.
		FarmChestClaims claims = FarmChestClaims.get(level.getServer());
		PathWorldView world = new PathWorldView(level,
				entity.movementSettings().avoidedBlocks(), MAX_FALL);
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		int budget = SCAN_BLOCK_BUDGET;
		for (int ring = 0; ring <= radius; ring++) {
			for (int dx = -ring; dx <= ring; dx++) {
				for (int dz = -ring; dz <= ring; dz++) {
					// Same ring order and 7-read cost as scanForCrop, so the chest search also
					// stops within ring 27.
					if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
						continue;
					}
					for (int dy = -VERTICAL_SCAN; dy <= VERTICAL_SCAN; dy++) {
						if (--budget < 0) {
							return false;
						}
						cursor.set(anchor.getX() + dx, anchor.getY() + dy, anchor.getZ() + dz);
						if (tryClaimChestAt(level, claims, world, cursor)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * If {@code cursor} is a claimable, depositable chest with an approach spot,
	 * claim it and start walking to it. Returns whether a chest was taken.
	 */
	private boolean tryClaimChestAt(ServerLevel level, FarmChestClaims claims, PathWorldView world,
			BlockPos.MutableBlockPos cursor) {
		// Cheap checks come first. The claim registry and path view are only consulted for a
		// depositable chest.
		if (unreachableChests.contains(cursor.asLong()) || !isDepositable(level, cursor)) {
			return false;
		}
		BlockPos chestPos = cursor.immutable();
		GlobalPos globalChest = GlobalPos.of(level.dimension(), chestPos);
		if (!claims.isClaimable(globalChest, entity.getUUID())) {
			return false;
		}
		// No claim is taken unless an approach block exists, so no claim is held on a chest the
		// NPC can't reach.
		BlockPos approach = findApproach(world, chestPos);
		if (approach == null) {
			return false;
		}
		// From here on, every path out of the deposit flow must go through releaseChest.
		claims.claim(globalChest, entity.getUUID());
		claimedChest = globalChest;
		chestApproach = approach;
		walkTimeout = WALK_TIMEOUT_TICKS;
		entity.navigation().moveTo(Vec3.atBottomCenterOf(approach), false, false);
		return true;
	}

	/**
	 * A chest qualifies when it is not blocked and would accept at least one buffer
	 * item: an empty slot, or a same-item stack with room. So a wheat NPC skips a
	 * chest full of beetroots, but it happily tops up a partial stack of wheat even
	 * if other junk shares the chest.
	 */
	private boolean isDepositable(ServerLevel level, BlockPos pos) {
		// Only single chest block entities count. Other containers are never used.
		if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity chest)) {
			return false;
		}
		if (ChestBlock.isChestBlockedAt(level, pos)) {
			return false;
		}
		return hasRoom(chest);
	}

	private boolean hasRoom(ChestBlockEntity chest) {
		for (int slot = 0; slot < chest.getContainerSize(); slot++) {
			ItemStack inChest = chest.getItem(slot);
			if (inChest.isEmpty()) {
				// Any empty slot is enough, even before the buffer is checked.
				return true; // an empty slot absorbs anything we later put there
			}
			// A partially-filled stack accepts a matching item while it still has space.
			for (int mine = 0; mine < buffer.getContainerSize(); mine++) {
				ItemStack stack = buffer.getItem(mine);
				// Item and components must both match for a stack to merge.
				if (!stack.isEmpty() && inChest.getCount() < inChest.getMaxStackSize()
						&& ItemStack.isSameItemSameComponents(inChest, stack)) {
					return true;
				}
			}
		}
		return false;
	}

	/** A standable block beside {@code chest} to navigate to. */
	private BlockPos findApproach(PathWorldView world, BlockPos chest) {
		// The first standable spot wins. Sides are tried in a fixed direction order, each from one
		// block up to one block down.
		for (Direction dir : Direction.Plane.HORIZONTAL) {
			BlockPos side = chest.relative(dir);
			// Try one block up, level, then one block down.
			for (int dy = 1; dy >= -1; dy--) {
				if (world.isStandable(side.getX(), side.getY() + dy, side.getZ())) {
					return new BlockPos(side.getX(), side.getY() + dy, side.getZ());
				}
			}
		}
		return null;
	}

	private void releaseChest(ServerLevel level) {
		closeLid(level);
		// The lid is closed first, while claimedChest still points at the chest.
		if (claimedChest != null) {
			FarmChestClaims.get(level.getServer()).release(claimedChest, entity.getUUID());
			claimedChest = null;
			chestApproach = null;
		}
	}

	/**
	 * The NPC's rolled farm sub-type ({@code rolledJobSubType}). {@code null} means
	 * this NPC does no farming — no sub-type row is configured for its index.
	 * {@link #canFarm()} uses that to idle the NPC entirely.
	 */
	private NpcFarmSubType activeSubType() {
		List<NpcFarmSubType> subTypes = entity.jobSettings().farmSubTypes();
		int index = entity.rolledJobSubType();
		// An out-of-range or negative index means no sub-type. Every helper that calls
		// activeSubType() without a null check runs only after canFarm() has passed.
		return (index >= 0 && index < subTypes.size()) ? subTypes.get(index) : null;
	}

	/**
	 * The effective crop-scan radius: the sub-type's radius, but <em>never more than
	 * the NPC's wander radius</em> — they work within the area they roam — with a small
	 * floor so a disabled Wander (0) can't neuter farming entirely, and a cap of 64.
	 */
	private int cropRadius() {
		// With Wander at 0 and a sub-type radius of 40, the result is min(40, 16) = 16. With
		// Wander at 100 and a radius of 80, the 64 cap applies.
		int wander = Math.max(MIN_FARM_RADIUS, entity.movementSettings().wander().radius());
		return Math.min(64, Math.min(activeSubType().radius(), wander));
	}

	private int chestRadius() {
		// Capped at 32, though the scan budget already stops near ring 27.
		return Math.min(32, activeSubType().chestRadius());
	}

	private boolean bufferFull() {
		// Counts items, not stacks. With a capacity of 64, 40 wheat plus 24 seeds is full.
		return !buffer.isEmpty() && totalPieces() >= capacity();
	}

	private int totalPieces() {
		int total = 0;
		for (int slot = 0; slot < buffer.getContainerSize(); slot++) {
			total += buffer.getItem(slot).getCount();
		}
		return total;
	}

	private int capacity() {
		return activeSubType().capacity();
	}

	private int idleDepositTicks() {
		// Seconds to ticks: 30 s gives 600.
		return activeSubType().idleDepositSeconds() * TICKS_PER_SECOND;
	}

	// ---- trample repair ----

	/**
	 * Refresh the memory of the farmland under the NPC, then walk all remembered
	 * cells: a cell that had to be rebuilt, or whose TTL ran out, is forgotten.
	 */
	private void repairTrampledField(ServerLevel level) {
		// Cells underfoot are refreshed before the decay loop, so they never expire while the NPC
		// stands on them.
		recordTendedCells(level);
		Iterator<Map.Entry<Long, TendedCell>> it = tendedCells.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, TendedCell> entry = it.next();
			TendedCell cell = entry.getValue();
			BlockPos farmland = BlockPos.of(entry.getKey());
			boolean rebuilt = rebuildIfLost(level, farmland, cell);
			// A cell is restored at most once per record. After a rebuild it has to be seen again
			// before it is repaired again.
			if (rebuilt || --cell.ttl <= 0) {
				it.remove();
			}
		}
	}

	/**
	 * Snapshot the farmland one block below the feet column and its neighbours
	 * (within {@link #REPAIR_FOOTPRINT_RADIUS}), together with any crop sitting
	 * on it.
	 */
	private void recordTendedCells(ServerLevel level) {
		BlockPos feet = entity.blockPosition();
		for (int dx = -REPAIR_FOOTPRINT_RADIUS; dx <= REPAIR_FOOTPRINT_RADIUS; dx++) {
			for (int dz = -REPAIR_FOOTPRINT_RADIUS; dz <= REPAIR_FOOTPRINT_RADIUS; dz++) {
				// The 3×3 cells one block below the feet, so up to 9 records per tick.
				BlockPos farmland = new BlockPos(feet.getX() + dx, feet.getY() - 1, feet.getZ() + dz);
				BlockState farmlandState = level.getBlockState(farmland);
				if (!(farmlandState.getBlock() instanceof FarmlandBlock)) {
					continue;
				}
				BlockState above = level.getBlockState(farmland.above());
				// Only CropBlock plants are remembered for replanting. Nether wart and stems are
				// not.
				remember(farmland, farmlandState, above.getBlock() instanceof CropBlock ? above : null);
			}
		}
	}

	private void remember(BlockPos farmland, BlockState farmlandState, BlockState cropState) {
		TendedCell cell = tendedCells.get(farmland.asLong());
		if (cell == null) {
			// When full, the whole memory is dropped rather than trimmed.
			if (tendedCells.size() >= MAX_TENDED_CELLS) {
				tendedCells.clear();
			}
			tendedCells.put(farmland.asLong(), new TendedCell(farmlandState, cropState, TENDED_MEMORY_TICKS));
		} else {
			cell.farmlandState = farmlandState;
			cell.cropState = cropState;
			cell.ttl = TENDED_MEMORY_TICKS;
		}
	}

	/**
	 * Restore a trampled cell — farmland that turned to Dirt gets its remembered
	 * state back, and a remembered crop that wasn't yet mature is put back in its
	 * remembered state if its spot went bare. Returns whether it acted.
	 */
	private boolean rebuildIfLost(ServerLevel level, BlockPos farmland, TendedCell cell) {
		boolean rebuilt = false;
		// Only a turn into plain Dirt counts as trampling. Any other replacement is left alone.
		if (level.getBlockState(farmland).is(Blocks.DIRT)) {
			level.setBlockAndUpdate(farmland, cell.farmlandState);
			rebuilt = true;
		}
		// A remembered crop at max age is not put back, because a bare spot there is taken to be a
		// harvest.
		if (cell.cropState != null && cell.cropState.getBlock() instanceof CropBlock crop
				&& !crop.isMaxAge(cell.cropState) && level.getBlockState(farmland.above()).isAir()
				&& cell.cropState.canSurvive(level, farmland.above())) {
			level.setBlockAndUpdate(farmland.above(), cell.cropState);
			rebuilt = true;
		}
		return rebuilt;
	}

	/** What a farmland cell should look like when whole. */
	private static final class TendedCell {
		private BlockState farmlandState;
		private BlockState cropState;
		private int ttl;

		private TendedCell(BlockState farmlandState, BlockState cropState, int ttl) {
			this.farmlandState = farmlandState;
			this.cropState = cropState;
			this.ttl = ttl;
		}
	}

	private static void blacklist(Set<Long> set, BlockPos pos) {
		if (set.size() >= MAX_BLACKLIST) {
			// Cleared whole once it holds 64 entries.
			set.clear();
		}
		set.add(pos.asLong());
	}

	/** Drop any chest claim this NPC holds. */
	public void releaseClaims(ServerLevel level) {
		closeLid(level);
		// Releases every claim this NPC holds in the shared registry, not only claimedChest.
		FarmChestClaims.get(level.getServer()).releaseAll(entity.getUUID());
		claimedChest = null;
		chestApproach = null;
	}

	/** Snapshot of what the NPC is currently carrying. */
	public List<ItemStack> bufferSnapshot() {
		List<ItemStack> items = new ArrayList<>();
		for (int slot = 0; slot < buffer.getContainerSize(); slot++) {
			ItemStack stack = buffer.getItem(slot);
			if (!stack.isEmpty()) {
				items.add(stack.copy());
			}
		}
		// The stacks are copies and the list is unmodifiable, so callers can't change the buffer
		// through it.
		return List.copyOf(items);
	}

	public void saveBuffer(ValueOutput output) {
		List<ItemStack> items = new ArrayList<>();
		for (int slot = 0; slot < buffer.getContainerSize(); slot++) {
			ItemStack stack = buffer.getItem(slot);
			if (!stack.isEmpty()) {
				items.add(stack);
			}
		}
		// Only non-empty stacks are stored. Slot positions are not kept.
		output.store(BUFFER_KEY, ItemStack.CODEC.listOf(), items);
	}

	public void loadBuffer(ValueInput input) {
		buffer.clearContent();
		// Saved stacks are re-added with addItem, so partial stacks may merge into fewer slots.
		input.read(BUFFER_KEY, ItemStack.CODEC.listOf()).ifPresent(items -> items.forEach(buffer::addItem));
	}
}
