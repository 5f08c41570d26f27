/*
 * Runs the server side of NPC quest jobs: it listens for entity deaths, server ticks and
 * quest-book use, and answers client payloads to accept, turn in, abandon and list quests.
 * Per-player state lives in QuestProgressManager as ActiveQuest records holding one counter per
 * objective. Kill and enter objectives advance those counters, which are swapped in as new records
 * through withProgress and replace. Collect-item objectives are instead counted live from the
 * inventory. AUTO quests complete as soon as their stored counters reach every amount, and other
 * quests wait for handleTurnIn. Quest definitions come from the NPC registry first, then from the
 * assigned-definition copy that assignQuest stores, and all timers use overworld game time.
 */
package net.syredor.luna_npc.job;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.syredor.luna_npc.LunaNpcChat;
import net.syredor.luna_npc.api.LunaNpcApi;
import net.syredor.luna_npc.api.NpcDefinition;
import net.syredor.luna_npc.api.NpcJobType;
import net.syredor.luna_npc.api.NpcObjectiveType;
import net.syredor.luna_npc.api.NpcQuest;
import net.syredor.luna_npc.api.NpcQuestCompletion;
import net.syredor.luna_npc.api.NpcQuestObjective;
import net.syredor.luna_npc.api.NpcQuestSubType;
import net.syredor.luna_npc.api.NpcRegistry;
import net.syredor.luna_npc.api.NpcTradeStack;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.item.LunaNpcItems;
import net.syredor.luna_npc.network.ActiveQuestsPayload;
import net.syredor.luna_npc.network.QuestAbandonPayload;
import net.syredor.luna_npc.network.QuestAcceptPayload;
import net.syredor.luna_npc.network.QuestBookRequestPayload;
import net.syredor.luna_npc.network.QuestOffersPayload;
import net.syredor.luna_npc.network.QuestTurnInPayload;
import net.syredor.luna_npc.npc.NpcEquipment;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side quest orchestration:
 *  - world event detection (kills, enter objectives);
 *  - completion (auto + manual turn-in), rewards, cancellation;
 *  - quest book grant / quest menu streaming;
 *  - quest assignment.
 */
public final class QuestEvents {

    /**
     * Ticks between sweeps, which is 5 seconds at 20 ticks per second; enter-objective checks and
     * expiry removal share this cadence, so an enter objective or a timeout can take up to 100
     * ticks to register.
     */
    private static final int EXPIRY_SWEEP_INTERVAL_TICKS = 100;
    /**
     * Eight blocks, kept squared so it can be compared directly against distanceToSqr without a
     * square root.
     */
    private static final double INTERACT_RANGE_SQUARED = 8.0 * 8.0;

    private QuestEvents() {
    }

    /** Wires server lifecycle events. */
    public static void register() {
        // The two checks are independent, so an NPC killed by a player first gives kill credit and
        // then cancels that NPC's quests; a kill can advance or complete a quest before onNpcDeath
        // removes the rest.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // getEntity is the entity responsible for the damage (for example the shooter of an
            // arrow), so ranged player kills also count.
            Entity attacker = source.getEntity();
            if (attacker instanceof ServerPlayer killer) {
                onKill(killer, entity, source);
            }
            if (entity instanceof NpcEntity npc) {
                onNpcDeath(npc);
            }
        });
        // Registered for every tick, but sweepPlayers returns at once except on ticks divisible by
        // EXPIRY_SWEEP_INTERVAL_TICKS.
        ServerTickEvents.END_SERVER_TICK.register(QuestEvents::sweepPlayers);
        // Right-clicking a quest book pops the active-quest menu.
        UseItemCallback.EVENT.register((player, level, hand) -> {
            // PASS for any other item leaves normal item use untouched.
            if (!player.getItemInHand(hand).is(LunaNpcItems.QUEST_BOOK)) {
                return InteractionResult.PASS;
            }
            // Only a ServerPlayer can be sent the payload; when the player is not one, SUCCESS is
            // still returned but nothing is sent.
            if (player instanceof ServerPlayer serverPlayer) {
                sendActiveQuests(serverPlayer);
            }
            return InteractionResult.SUCCESS;
        });
    }

    // ------------------------------------------------------------------
    // Menu streaming / acceptance
    // ------------------------------------------------------------------

    /**
     * Sends the player's quest offers for {@code npc}, plus per-quest
     * progress/status for quests they already hold with this NPC.
     */
    public static void openQuestOffers(ServerPlayer player, NpcEntity npc) {
        // Without a server, nothing is sent and the client menu is not refreshed.
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        QuestProgressManager progress = QuestProgressManager.get(server);
        // Overworld game time is the one clock for due ticks everywhere in this class, whatever
        // dimension the player is in.
        long now = server.overworld().getGameTime();

        List<NpcQuest> offered = new ArrayList<>();
        List<QuestOffersPayload.QuestStatusView> statuses = new ArrayList<>();
        // availableQuests is empty for an NPC that is not an active quest giver, so an empty
        // offers payload is still sent.
        for (NpcQuest quest : availableQuests(npc)) {
            QuestProgressManager.ActiveQuest active = progress.active(player.getUUID(), quest.questId());
            // A quest already in progress stays listed even if its prerequisites no longer hold;
            // offered and statuses stay index-aligned because both are appended together.
            if (active == null &&
                    !progress.hasAllCompleted(player.getUUID(), quest.prerequisiteQuestIds())) {
                // Locked behind prerequisites and not in progress: keep it hidden.
                continue;
            }
            offered.add(quest);
            statuses.add(statusFor(player, quest, active, now));
        }
        // The entity network id is what the client echoes back in accept and turn-in payloads,
        // where resolveNpc looks it up again.
        ServerPlayNetworking.send(player, new QuestOffersPayload(npc.getId(), offered, statuses));
    }

    /** Accept payload: validates the NPC interaction and assigns the quest. */
    public static void handleAccept(QuestAcceptPayload payload, ServerPlayNetworking.Context context) {
        ServerPlayer player = context.player();
        // resolveNpc re-checks job, interaction block and range, so stale or out-of-range requests
        // are dropped silently.
        NpcEntity npc = resolveNpc(player, payload.npcEntityId());
        if (npc == null) {
            return;
        }
        // Only an id offered by this NPC right now is accepted; an id from another pool or another
        // NPC yields null.
        NpcQuest quest = offeredQuest(npc, payload.questId());
        if (quest == null) {
            return;
        }
        MinecraftServer server = context.server();
        QuestProgressManager progress = QuestProgressManager.get(server);
        // Same gate as the offers filter: a duplicate accept or a quest locked behind
        // prerequisites is ignored without a message.
        if (progress.active(player.getUUID(), quest.questId()) != null ||
                !progress.hasAllCompleted(player.getUUID(), quest.prerequisiteQuestIds())) {
            return;
        }
        // The record is tagged with the NPC's lunaId, which later drives cancellation in
        // onNpcDeath and the lookup in resolveQuest.
        assignQuest(server, player, npc.lunaId(), quest);
        // Refresh the menu so the offer now shows its in-progress status.
        openQuestOffers(player, npc);
    }

    /**
     * Assigns {@code quest} to {@code player} from {@code lunaId}: registers it
     * (so the quest still resolves with no NPC present), grants the quest
     * book, and starts an active progress record (respecting the time limit
     * measured from the current game time).
     */
    public static void assignQuest(MinecraftServer server, ServerPlayer player, long lunaId, NpcQuest quest) {
        // A quest with a blank id is never stored, gets no book and starts no progress.
        if (quest.questId().isBlank()) {
            return;
        }
        QuestProgressManager progress = QuestProgressManager.get(server);
        // The definition copy is stored and the book is offered before the duplicate check, so a
        // re-assign still refreshes the stored definition and restores a lost book.
        progress.putAssignedDef(quest);
        giveQuestBook(player);
        if (progress.active(player.getUUID(), quest.questId()) != null) {
            return; // re-assigning is a no-op; keep existing progress
        }
        long now = server.overworld().getGameTime();
        // Example: timeLimitSeconds 90 at game time 1000 gives 1000 + 90 × 20 = 2800. A limit of
        // zero or less stores 0, which the dueTick > 0 checks elsewhere read as untimed.
        long dueTick = quest.timeLimitSeconds() > 0 ? now + quest.timeLimitSeconds() * 20L : 0L;
        // One zero per objective keeps indices aligned with quest.objectives(); storedProgress
        // still reads missing indices as 0.
        List<Integer> zeros = new ArrayList<>(quest.objectives().size());
        for (int i = 0; i < quest.objectives().size(); i++) {
            zeros.add(0);
        }
        progress.accept(player.getUUID(),
                new QuestProgressManager.ActiveQuest(lunaId, quest.questId(), zeros, dueTick, now));
        LunaNpcChat.send(player, Component.translatable("message.luna_npc.quests.accepted",
                LunaNpcChat.highlight(quest.name())));
    }

    /** Manual turn-in: re-validates collect objectives, consumes items, rewards. */
    public static void handleTurnIn(QuestTurnInPayload payload, ServerPlayNetworking.Context context) {
        ServerPlayer player = context.player();
        // The NPC must be present and in range for a turn-in, unlike abandoning.
        NpcEntity npc = resolveNpc(player, payload.npcEntityId());
        if (npc == null) {
            return;
        }
        NpcQuest quest = offeredQuest(npc, payload.questId());
        if (quest == null) {
            return;
        }
        MinecraftServer server = context.server();
        QuestProgressManager progress = QuestProgressManager.get(server);
        QuestProgressManager.ActiveQuest active = progress.active(player.getUUID(), quest.questId());
        // Expiry is checked again here because the sweep runs only every 100 ticks; a quest past
        // due but not yet swept cannot be turned in.
        if (active == null || active.isExpired(server.overworld().getGameTime()) ||
                !isReady(quest, active, player)) {
            return;
        }
        // Items are taken before rewards are paid, and the reward delivery can then use the freed
        // slots.
        consumeCollectItems(player.getInventory(), quest);
        completeQuest(player, progress, quest, npc.lunaId());
        // The refreshed menu drops or updates the completed quest's status.
        openQuestOffers(player, npc);
    }

    /** Pays out a completed quest. */
    public static void grantReward(ServerPlayer player, NpcQuest quest) {
        // rollXp returns a value in the inclusive range from xpMin to xpMax, or a clamped xpMin
        // when the range is empty.
        int xp = rollXp(player.getRandom(), quest.xpMin(), quest.xpMax());
        if (xp > 0) {
            player.giveExperiencePoints(xp);
        }
        for (NpcTradeStack reward : quest.itemRewards()) {
            // An item id that does not resolve gives an empty stack and that reward is skipped;
            // the configured count then replaces whatever count resolve produced.
            ItemStack stack = NpcEquipment.resolve(reward.itemId(), reward.enchants(), player.level().registryAccess());
            if (stack.isEmpty()) {
                continue;
            }
            stack.setCount(reward.count());
            RewardDelivery.give(player, stack);
        }
    }

    /**
     * Shared by automatic and manual completion: pay first, then drop the active record, then mark
     * it completed so quests listing it as a prerequisite unlock.
     */
    private static void completeQuest(ServerPlayer player, QuestProgressManager progress, NpcQuest quest, long lunaId) {
        grantReward(player, quest);
        progress.remove(player.getUUID(), quest.questId());
        progress.markCompleted(player.getUUID(), quest.questId());
        playCompleteSound(player, lunaId);
        LunaNpcChat.send(player, Component.translatable("message.luna_npc.quests.completed",
                LunaNpcChat.highlight(quest.name())));
    }

    /** Plays the NPC's configured quest-complete sound, or the default chime. */
    private static void playCompleteSound(ServerPlayer player, long lunaId) {
        // soundId keeps its initial value when there is no server or no definition for the lunaId,
        // and SoundEvents.UI_TOAST_CHALLENGE_COMPLETE is passed as the fallback.
        MinecraftServer server = player.level().getServer();
        String soundId = "";
        if (server != null) {
            NpcDefinition definition = LunaNpcApi.npcs(server).byLunaId(lunaId).orElse(null);
            if (definition != null) {
                soundId = definition.jobs().questCompleteSound();
            }
        }
        SoundEvent sound = NpcEntity.soundOrDefault(soundId, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE);
        // A null player argument makes playSound reach everyone nearby, including this player.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                sound, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    // ------------------------------------------------------------------
    // NPC death / quest cancellation
    // ------------------------------------------------------------------

    private static void onNpcDeath(NpcEntity npc) {
        // Only online players are scanned, so offline players keep quests from this NPC after it
        // dies.
        MinecraftServer server = npc.level().getServer();
        if (server == null) {
            return;
        }
        long lunaId = npc.lunaId();
        QuestProgressManager progress = QuestProgressManager.get(server);
        NpcRegistry registry = LunaNpcApi.npcs(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            for (QuestProgressManager.ActiveQuest active : progress.quests(player.getUUID())) {
                if (active.lunaId() != lunaId) {
                    continue;
                }
                // The definition is looked up through resolveQuest, so the stored copy still
                // supplies cancelOnNpcDeath if the registry no longer knows the quest.
                NpcQuest quest = resolveQuest(registry, progress, lunaId, active.questId());
                // Quests whose definition cannot be resolved, or that don't cancel on NPC death,
                // keep their progress.
                if (quest != null && quest.cancelOnNpcDeath()) {
                    progress.remove(player.getUUID(), active.questId());
                    LunaNpcChat.send(player, Component.translatable("message.luna_npc.quests.cancelled",
                            LunaNpcChat.highlight(quest.name())));
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Abandon / quest book
    // ------------------------------------------------------------------

    /** Quest book request: sends the player's active quests. */
    public static void handleBookRequest(QuestBookRequestPayload payload, ServerPlayNetworking.Context context) {
        sendActiveQuests(context.player());
    }

    /** Abandon a quest from the quest book UI. */
    public static void handleAbandon(QuestAbandonPayload payload, ServerPlayNetworking.Context context) {
        ServerPlayer player = context.player();
        MinecraftServer server = context.server();
        QuestProgressManager progress = QuestProgressManager.get(server);
        // No NPC or range check applies; a quest is abandoned by its id alone, and an id the
        // player does not hold is ignored.
        QuestProgressManager.ActiveQuest active = progress.active(player.getUUID(), payload.questId());
        if (active == null) {
            return;
        }
        // The definition is looked up only for the display name; if it cannot be resolved, the raw
        // quest id is shown instead.
        NpcQuest quest = resolveQuest(LunaNpcApi.npcs(server), progress, active.lunaId(), payload.questId());
        progress.remove(player.getUUID(), payload.questId());
        LunaNpcChat.send(player, Component.translatable("message.luna_npc.quests.abandoned",
                LunaNpcChat.highlight(quest != null ? quest.name() : payload.questId())));
        sendActiveQuests(player);
    }

    /** Sends the player's active-quest list to their quest book UI. */
    public static void sendActiveQuests(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        QuestProgressManager progress = QuestProgressManager.get(server);
        NpcRegistry registry = LunaNpcApi.npcs(server);
        long now = server.overworld().getGameTime();
        List<ActiveQuestsPayload.ActiveQuestView> views = new ArrayList<>();
        for (QuestProgressManager.ActiveQuest active : progress.quests(player.getUUID())) {
            // Expired quests stay stored until the next sweep, so they are hidden here rather than
            // shown with a zero countdown.
            if (active.isExpired(now)) {
                continue; // removed by the periodic sweep
            }
            // Quests with no resolvable definition are left out of the list but not removed.
            NpcQuest quest = resolveQuest(registry, progress, active.lunaId(), active.questId());
            if (quest == null) {
                continue;
            }
            // A blank title falls back to the quest's name.
            String title = quest.title().isBlank() ? quest.name() : quest.title();
            boolean timed = active.dueTick() > 0L;
            // Example: dueTick 2800 at now 1000 gives 1800 / 20 = 90 seconds. Integer division
            // truncates, so 19 ticks left shows 0, and a past due time is clamped to 0.
            int secondsLeft = timed ? (int) Math.max(0L, (active.dueTick() - now) / 20L) : 0;
            views.add(new ActiveQuestsPayload.ActiveQuestView(active.questId(), title,
                    quest.description(), quest.objectives(),
                    displayProgress(quest, active, player), timed, secondsLeft));
        }
        // An empty list is still sent, so the book UI opens with no quests.
        ServerPlayNetworking.send(player, new ActiveQuestsPayload(views));
    }

    /**
     * Gives the player a quest book if they have none. When it doesn't fit in
     * the inventory, it is dropped in front of them with a puff of particles.
     */
    private static void giveQuestBook(ServerPlayer player) {
        // At most one book is handed out, however many quests the player holds.
        if (playerHasQuestBook(player)) {
            return;
        }
        ItemStack book = new ItemStack(LunaNpcItems.QUEST_BOOK);
        // Inventory.add shrinks the given stack by what it stored, so a non-empty book afterwards
        // means it did not fit.
        player.getInventory().add(book);
        if (!book.isEmpty()) {
            // Inventory full: toss the book out just ahead of the player's eyes.
            Vec3 look = player.getLookAngle();
            ServerLevel level = player.level();
            ItemEntity drop = new ItemEntity(
                    level, player.getX() + look.x, player.getEyeY() - 0.2, player.getZ() + look.z, book);
            // The push is 0.3 times the horizontal look direction plus a small upward lift.
            drop.setDeltaMovement(look.x * 0.3, 0.1, look.z * 0.3);
            // A 20-tick pickup delay (one second) lets the throw play out before the book can be
            // collected.
            drop.setPickUpDelay(20);
            level.addFreshEntity(drop);
            // Twelve particles spread 0.4, 0.5 and 0.4 around the player's body, with zero speed.
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    player.getX(), player.getY() + 1.0, player.getZ(),
                    12, 0.4, 0.5, 0.4, 0.0);
            LunaNpcChat.send(player, Component.translatable("message.luna_npc.quests.book_dropped"));
        }
    }

    /**
     * Gives a quest book to a player who has active quests but no book.
     * Does nothing when the player has no active quests.
     */
    public static void ensureQuestBook(MinecraftServer server, ServerPlayer player) {
        // Only players holding at least one active quest get a book; an expired but unswept quest
        // still counts.
        if (!QuestProgressManager.get(server).quests(player.getUUID()).isEmpty()) {
            giveQuestBook(player);
        }
    }

    private static boolean playerHasQuestBook(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        // Every container slot is scanned, so a book anywhere in the inventory counts.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (inventory.getItem(i).is(LunaNpcItems.QUEST_BOOK)) {
                return true;
            }
        }
        return false;
    }

    /** Resolves a quest definition: NPC pools first, then the assigned-def index. */
    public static NpcQuest resolveQuest(NpcRegistry registry, QuestProgressManager progress, long lunaId, String questId) {
        // Live NPC pools come first, so an edited definition wins over the stored copy; with
        // duplicate ids across sub-types, the first match in iteration order is used.
        NpcDefinition def = registry.byLunaId(lunaId).orElse(null);
        if (def != null) {
            for (NpcQuestSubType sub : def.jobs().questSubTypes()) {
                for (NpcQuest quest : sub.quests()) {
                    if (quest.questId().equals(questId)) {
                        return quest;
                    }
                }
            }
        }
        // May return null; every caller skips or falls back on null.
        return progress.assignedDef(questId);
    }

    /** Formats a remaining-seconds countdown. */
    public static String formatDuration(long totalSeconds) {
        // Example: 3725 gives 1h 2m 5s, 65 gives 1m 5s and 0 gives 0s; zero minutes are still
        // printed once hours are present (3605 gives 1h 0m 5s).
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return hours + "h " + minutes + "m " + seconds + "s";
        }
        if (minutes > 0) {
            return minutes + "m " + seconds + "s";
        }
        return seconds + "s";
    }

    // ------------------------------------------------------------------
    // Kill tracking
    // ------------------------------------------------------------------

    private static void onKill(ServerPlayer killer, LivingEntity victim, DamageSource source) {
        MinecraftServer server = killer.level().getServer();
        if (server == null) {
            return;
        }
        QuestProgressManager progress = QuestProgressManager.get(server);
        List<QuestProgressManager.ActiveQuest> actives = progress.quests(killer.getUUID());
        // Returning early skips the registry and weapon lookups for players without quests.
        if (actives.isEmpty()) {
            return;
        }
        NpcRegistry registry = LunaNpcApi.npcs(server);
        // Registry key string that objective target ids are compared against exactly.
        String victimTypeId = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).toString();
        boolean victimIsPlayer = victim instanceof ServerPlayer;
        String weaponId = killWeaponId(killer, source);
        long now = server.overworld().getGameTime();

        // Each active quest is offered the same kill, so one kill can advance several quests.
        for (QuestProgressManager.ActiveQuest active : actives) {
            if (active.isExpired(now)) {
                continue;
            }
            NpcQuest quest = resolveQuest(registry, progress, active.lunaId(), active.questId());
            if (quest == null) {
                continue;
            }
            applyKill(killer, progress, active, quest, victimTypeId, victimIsPlayer, weaponId);
        }
    }

    private static void applyKill(ServerPlayer killer, QuestProgressManager progress,
                                  QuestProgressManager.ActiveQuest active, NpcQuest quest,
                                  String victimTypeId, boolean victimIsPlayer, String weaponId) {
        List<NpcQuestObjective> objectives = quest.objectives();
        List<Integer> updated = new ArrayList<>(objectives.size());
        boolean changed = false;
        // Every matching objective in the quest gets +1, so two objectives that match the same
        // kill both advance from that one kill.
        for (int i = 0; i < objectives.size(); i++) {
            NpcQuestObjective objective = objectives.get(i);
            int value = storedProgress(active, i);
            // Counters stop at the objective amount because they only increase while below it.
            if (value < objective.amount() && killMatches(objective, victimTypeId, victimIsPlayer, weaponId)) {
                value++;
                changed = true;
            }
            updated.add(value);
        }
        // With no matching objective, nothing is written and no completion check runs.
        if (!changed) {
            return;
        }
        // The record is replaced rather than mutated; the replacement is stored only when the
        // quest does not complete.
        QuestProgressManager.ActiveQuest replacement = active.withProgress(updated);
        // Completion reads only stored counters here, and manual quests keep their full counters
        // until a turn-in.
        if (quest.completion() == NpcQuestCompletion.AUTO && objectivesComplete(quest, replacement)) {
            completeQuest(killer, progress, quest, active.lunaId());
        } else {
            progress.replace(killer.getUUID(), replacement);
        }
    }

    private static boolean killMatches(NpcQuestObjective objective, String victimTypeId,
                                       boolean victimIsPlayer, String weaponId) {
        return switch (objective.type()) {
            // Mob kills need an exact entity-type id match plus the weapon rule.
            case KILL_MOB -> objective.targetId().equals(victimTypeId)
                    && weaponMatches(objective.requiredWeaponId(), weaponId);
            // Any player victim counts, with no target id check.
            case KILL_PLAYERS -> victimIsPlayer && weaponMatches(objective.requiredWeaponId(), weaponId);
            default -> false;
        };
    }

    // ------------------------------------------------------------------
    // Enter-objective sweep
    // ------------------------------------------------------------------

    private static void sweepPlayers(MinecraftServer server) {
        if (server.overworld().getGameTime() % EXPIRY_SWEEP_INTERVAL_TICKS != 0) {
            return;
        }
        // Reached only on sweep ticks, so now is always a multiple of 100 here.
        long now = server.overworld().getGameTime();
        QuestProgressManager progress = QuestProgressManager.get(server);
        NpcRegistry registry = LunaNpcApi.npcs(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Enter checks run first but skip quests already past due; removeExpired then drops
            // those and returns them for the failure message.
            checkEnterObjectives(player, progress, registry, now);
            for (QuestProgressManager.ActiveQuest expired : progress.removeExpired(player.getUUID(), now)) {
                NpcQuest quest = resolveQuest(registry, progress, expired.lunaId(), expired.questId());
                // An expired quest whose definition cannot be resolved is removed with no message.
                if (quest != null) {
                    LunaNpcChat.send(player, Component.translatable("message.luna_npc.quests.failed",
                            LunaNpcChat.highlight(quest.name())));
                }
            }
        }
    }

    private static void checkEnterObjectives(ServerPlayer player, QuestProgressManager progress,
                                             NpcRegistry registry, long now) {
        // Without a ServerLevel there is no biome or structure data to test, so the player is
        // skipped.
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        for (QuestProgressManager.ActiveQuest active : progress.quests(player.getUUID())) {
            if (active.isExpired(now)) {
                continue;
            }
            NpcQuest quest = resolveQuest(registry, progress, active.lunaId(), active.questId());
            if (quest != null) {
                applyEnter(player, level, progress, active, quest);
            }
        }
    }

    private static void applyEnter(ServerPlayer player, ServerLevel level, QuestProgressManager progress,
                                   QuestProgressManager.ActiveQuest active, NpcQuest quest) {
        List<NpcQuestObjective> objectives = quest.objectives();
        List<Integer> updated = new ArrayList<>(objectives.size());
        boolean changed = false;
        for (int i = 0; i < objectives.size(); i++) {
            NpcQuestObjective objective = objectives.get(i);
            int value = storedProgress(active, i);
            // Enter objectives store only 0 or 1: the first sweep that finds the player inside the
            // target sets 1, and later sweeps leave it there.
            if (objective.type().isEnterObjective() && value < 1 && inEnterTarget(player, level, objective)) {
                value = 1;
                changed = true;
            }
            updated.add(value);
        }
        if (!changed) {
            return;
        }
        QuestProgressManager.ActiveQuest replacement = active.withProgress(updated);
        if (quest.completion() == NpcQuestCompletion.AUTO && objectivesComplete(quest, replacement)) {
            completeQuest(player, progress, quest, active.lunaId());
        } else {
            progress.replace(player.getUUID(), replacement);
        }
    }

    private static boolean inEnterTarget(ServerPlayer player, ServerLevel level, NpcQuestObjective objective) {
        var targetId = objective.targetId();
        return switch (objective.type()) {
            case ENTER_BIOME -> {
                // tryParse yields null for a malformed id, so that objective can never match.
                Identifier id = Identifier.tryParse(targetId);
                yield id != null && level.getBiome(player.blockPosition()).is(id);
            }
            case ENTER_STRUCTURE -> {
                Identifier id = Identifier.tryParse(targetId);
                // isValid is true only when the player's block is inside a piece of a structure
                // whose holder matches the id.
                yield id != null && level.structureManager()
                        .getStructureWithPieceAt(player.blockPosition(), holder -> holder.is(id))
                        .isValid();
            }
            // The dimension is compared as its full id string, so the target must include the
            // namespace.
            case ENTER_DIMENSION -> level.dimension().identifier().toString().equals(targetId);
            default -> false;
        };
    }

    // ------------------------------------------------------------------
    // Shared helpers
    // ------------------------------------------------------------------

    /** Builds the per-quest status snapshot streamed in the offers payload (0 available, 1 in progress, 2 ready). */
    private static QuestOffersPayload.QuestStatusView statusFor(ServerPlayer player, NpcQuest quest,
                                                                QuestProgressManager.ActiveQuest active, long now) {
        // Status 0 (available) carries no progress and no countdown.
        if (active == null) {
            return new QuestOffersPayload.QuestStatusView(quest.questId(),
                    (byte) 0, List.of(), 0);
        }
        List<Integer> progress = displayProgress(quest, active, player);
        // Readiness is computed live, so dropping collected items turns status 2 back into 1.
        byte status = isReady(quest, active, player)
                ? (byte) 2 : (byte) 1;
        // Same countdown as sendActiveQuests: whole seconds left, clamped at 0, and 0 for untimed
        // quests.
        int secondsLeft = active.dueTick() > 0
                ? (int) Math.max(0L, (active.dueTick() - now) / 20L) : 0;
        return new QuestOffersPayload.QuestStatusView(quest.questId(), status, progress, secondsLeft);
    }

    /** Live progress to display: collect objectives read the current inventory. */
    private static List<Integer> displayProgress(NpcQuest quest, QuestProgressManager.ActiveQuest active,
                                                 ServerPlayer player) {
        List<NpcQuestObjective> objectives = quest.objectives();
        List<Integer> progress = new ArrayList<>(objectives.size());
        for (int i = 0; i < objectives.size(); i++) {
            NpcQuestObjective objective = objectives.get(i);
            // Example: holding 70 of an item for a 64-amount collect objective shows 64, because
            // every value is capped at its amount.
            int value = objective.type() == NpcObjectiveType.COLLECT_ITEMS
                    ? countItem(player.getInventory(), objective.targetId())
                    : storedProgress(active, i);
            progress.add(Math.min(value, objective.amount()));
        }
        return progress;
    }

    /** Whether every objective would currently pass (collect items read the inventory). */
    private static boolean isReady(NpcQuest quest, QuestProgressManager.ActiveQuest active, ServerPlayer player) {
        List<NpcQuestObjective> objectives = quest.objectives();
        for (int i = 0; i < objectives.size(); i++) {
            NpcQuestObjective objective = objectives.get(i);
            // Unlike objectivesComplete, this counts the inventory, so it is the check manual
            // turn-ins use.
            int value = objective.type() == NpcObjectiveType.COLLECT_ITEMS
                    ? countItem(player.getInventory(), objective.targetId())
                    : storedProgress(active, i);
            if (value < objective.amount()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads stored counters only, never the inventory; used for automatic completion after kill
     * and enter updates.
     */
    private static boolean objectivesComplete(NpcQuest quest, QuestProgressManager.ActiveQuest active) {
        List<NpcQuestObjective> objectives = quest.objectives();
        for (int i = 0; i < objectives.size(); i++) {
            if (storedProgress(active, i) < objectives.get(i).amount()) {
                return false;
            }
        }
        return true;
    }

    /** Removes collect-item objectives' amounts from the inventory on turn-in. */
    private static void consumeCollectItems(Inventory inventory, NpcQuest quest) {
        // Each collect objective removes its own amount, so two objectives naming the same item
        // take both amounts.
        for (NpcQuestObjective objective : quest.objectives()) {
            if (objective.type() == NpcObjectiveType.COLLECT_ITEMS) {
                removeItems(inventory, objective.targetId(), objective.amount());
            }
        }
    }

    private static NpcEntity resolveNpc(ServerPlayer player, int npcEntityId) {
        // Looks up the network id in the player's current level only, so an NPC in another
        // dimension is not found.
        if (!(player.level() instanceof ServerLevel level)
                || !(level.getEntity(npcEntityId) instanceof NpcEntity npc)) {
            return null;
        }
        // The NPC must still run the quest job, allow this player, and be within 8 blocks; any
        // failure drops the request.
        if (!npc.jobActive() || npc.jobSettings().jobType() != NpcJobType.QUESTS
                || npc.isInteractionBlockedFor(player) || player.distanceToSqr(npc) > INTERACT_RANGE_SQUARED) {
            return null;
        }
        return npc;
    }

    /**
     * Returns the first quest with the id among the NPC's current offers, or null.
     */
    private static NpcQuest offeredQuest(NpcEntity npc, String questId) {
        for (NpcQuest quest : availableQuests(npc)) {
            if (quest.questId().equals(questId)) {
                return quest;
            }
        }
        return null;
    }

    /** Quests this NPC can currently offer: the rolled pool, or all pools. */
    private static List<NpcQuest> availableQuests(NpcEntity npc) {
        if (!npc.jobActive() || npc.jobSettings().jobType() != NpcJobType.QUESTS) {
            return List.of();
        }
        List<NpcQuestSubType> subTypes = npc.jobSettings().questSubTypes();
        // With offerAllQuests set, every sub-type pool is offered, concatenated in list order.
        if (npc.jobSettings().offerAllQuests()) {
            List<NpcQuest> all = new ArrayList<>();
            for (NpcQuestSubType sub : subTypes) {
                all.addAll(sub.quests());
            }
            return all;
        }
        int rolled = npc.rolledJobSubType();
        // A rolled index outside the sub-type list offers nothing.
        if (rolled < 0 || rolled >= subTypes.size()) {
            return List.of();
        }
        return subTypes.get(rolled).quests();
    }

    private static int storedProgress(QuestProgressManager.ActiveQuest active, int index) {
        // Indices beyond the stored list read as 0, so a progress list shorter than the objectives
        // does not throw.
        return index < active.progress().size() ? active.progress().get(index) : 0;
    }

    private static int rollXp(RandomSource random, int xpMin, int xpMax) {
        // Example: xpMin 5 and xpMax 10 give 5 + nextInt(6), which is 5 to 10 inclusive; when
        // xpMax is at or below xpMin, xpMin is returned clamped at 0, so -3 gives 0.
        if (xpMax <= xpMin) {
            return Math.max(0, xpMin);
        }
        return xpMin + random.nextInt(xpMax - xpMin + 1);
    }

    private static String killWeaponId(ServerPlayer killer, DamageSource source) {
        // When the damage source carries no weapon item, or an empty one, the killer's main-hand
        // item is used.
        ItemStack weapon = source.getWeaponItem();
        if (weapon == null || weapon.isEmpty()) {
            weapon = killer.getMainHandItem();
        }
        return BuiltInRegistries.ITEM.getKey(weapon.getItem()).toString();
    }

    private static boolean weaponMatches(String requiredWeaponId, String weaponId) {
        // A null or blank required weapon accepts any weapon, including an empty hand.
        return requiredWeaponId == null || requiredWeaponId.isBlank() || requiredWeaponId.equals(weaponId);
    }

    private static int countItem(Inventory inventory, String itemId) {
        // An id that does not resolve counts as 0 items, so such a collect objective never becomes
        // ready.
        Item item = itemOf(itemId);
        if (item == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && stack.is(item)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    private static void removeItems(Inventory inventory, String itemId, int amount) {
        Item item = itemOf(itemId);
        if (item == null) {
            return;
        }
        int remaining = amount;
        // Slots are drained in index order and the loop stops once the amount is met; with too few
        // items, everything available is removed.
        for (int i = 0; i < inventory.getContainerSize() && remaining > 0; i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && stack.is(item)) {
                int take = Math.min(remaining, stack.getCount());
                inventory.removeItem(i, take);
                remaining -= take;
            }
        }
    }

    private static Item itemOf(String itemId) {
        ItemStack stack = NpcEquipment.resolve(itemId);
        // An unresolvable id maps to null, which countItem and removeItems treat as no matching
        // items.
        return stack.isEmpty() ? null : stack.getItem();
    }
}
