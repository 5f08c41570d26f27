/*
 * Server-side networking for the NPC editor: it registers every custom payload codec and routes
 * incoming client packets to handlers. Most handlers first check the sender's stick permission
 * through PermissionService, then validate the input, change the shared NPC registry or the
 * alliance, zone or grant managers, and finally report back by chat and the permission log.
 * Changes that every client must see, such as alliances, zones and permission grants, are sent as
 * full snapshots to all online players. On join, each client receives alliances, zones, structure
 * ids and its own permissions, so its screens start in sync with the server.
 */
package net.syredor.luna_npc.network;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.syredor.luna_npc.LunaNpcChat;
import net.syredor.luna_npc.alliance.NpcAllianceManager;
import net.syredor.luna_npc.api.LunaNpcApi;
import net.syredor.luna_npc.api.LunaStick;
import net.syredor.luna_npc.api.NpcAlliance;
import net.syredor.luna_npc.api.NpcBossBarSettings;
import net.syredor.luna_npc.api.NpcCombatSettings;
import net.syredor.luna_npc.api.NpcDefinition;
import net.syredor.luna_npc.api.NpcDropSettings;
import net.syredor.luna_npc.api.NpcEquipmentSettings;
import net.syredor.luna_npc.api.NpcJobSettings;
import net.syredor.luna_npc.api.NpcModelSettings;
import net.syredor.luna_npc.api.NpcMovementSettings;
import net.syredor.luna_npc.api.NpcRegistry;
import net.syredor.luna_npc.api.NpcSpawnSettings;
import net.syredor.luna_npc.api.NpcTraitsSettings;
import net.syredor.luna_npc.api.PermissionLogAction;
import net.syredor.luna_npc.api.PermissionLogEntry;
import net.syredor.luna_npc.entity.LunaNpcEntities;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.job.DialogEvents;
import net.syredor.luna_npc.job.QuestEvents;
import net.syredor.luna_npc.npc.NpcEquipment;
import net.syredor.luna_npc.npc.NpcSoundSettings;
import net.syredor.luna_npc.npc.NpcValidation;
import net.syredor.luna_npc.permission.PermissionLogManager;
import net.syredor.luna_npc.permission.PermissionService;
import net.syredor.luna_npc.permission.StickPermissionManager;
import net.syredor.luna_npc.zone.ZoneManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;

/** Registers payloads and server receivers, and pushes join snapshots. */
public final class LunaNpcNetworking {
    /**
     * Squared reach in blocks, compared against distanceToSqr to avoid a square root; 32 × 32 =
     * 1024. Spawn and removal both use it. A player at (10.5, 64.5, 40.5) targeting block (10, 64,
     * 10), whose centre is (10.5, 64.5, 10.5), is 30 blocks away, which gives 900 ≤ 1024, so the
     * action is allowed.
     */
    private static final double MAX_SPAWN_DISTANCE_SQUARED = 32.0 * 32.0;
    /**
     * Maximum number of log entries requested per page. The client moves through the log by
     * sending a new offset, and the reply echoes that offset together with the category total.
     */
    private static final int PERMISSION_LOG_PAGE = 100;

    private LunaNpcNetworking() {}

    /** Register all payload codecs and receivers. */
    public static void register() {
        // Each payload type is registered for the direction it travels: serverbound for client
        // requests, clientbound for snapshots and replies. A type must be registered here before a
        // receiver is attached to it or before it is sent.
        PayloadTypeRegistry.serverboundPlay().register(CreateNpcPayload.TYPE, CreateNpcPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RequestNpcListPayload.TYPE, RequestNpcListPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SpawnNpcPayload.TYPE, SpawnNpcPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(UpdateNpcPayload.TYPE, UpdateNpcPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ToggleFavoritePayload.TYPE, ToggleFavoritePayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(UpdateAlliancesPayload.TYPE, UpdateAlliancesPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(UpdateZonesPayload.TYPE, UpdateZonesPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RemoveNpcPayload.TYPE, RemoveNpcPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NpcListPayload.TYPE, NpcListPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AlliancesPayload.TYPE, AlliancesPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ZonesPayload.TYPE, ZonesPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StructuresPayload.TYPE, StructuresPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(TradeStockPayload.TYPE, TradeStockPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(QuestOffersPayload.TYPE, QuestOffersPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(QuestAcceptPayload.TYPE, QuestAcceptPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(QuestTurnInPayload.TYPE, QuestTurnInPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(QuestBookRequestPayload.TYPE, QuestBookRequestPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(QuestAbandonPayload.TYPE, QuestAbandonPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ActiveQuestsPayload.TYPE, ActiveQuestsPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(DialogOpenPayload.TYPE, DialogOpenPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(DialogClosePayload.TYPE, DialogClosePayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(DialogChoicePayload.TYPE, DialogChoicePayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RequestPermissionsPayload.TYPE, RequestPermissionsPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(UpdatePermissionsPayload.TYPE, UpdatePermissionsPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RequestPermissionLogPayload.TYPE, RequestPermissionLogPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PlayerPermissionsPayload.TYPE, PlayerPermissionsPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PermissionsStatePayload.TYPE, PermissionsStatePayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PermissionLogPayload.TYPE, PermissionLogPayload.STREAM_CODEC);
        ServerPlayNetworking.registerGlobalReceiver(CreateNpcPayload.TYPE, LunaNpcNetworking::handleCreateNpc);
        // The quest and dialog packets go straight to the job event classes; the rest of the
        // receivers are handlers in this class.
        ServerPlayNetworking.registerGlobalReceiver(QuestAcceptPayload.TYPE, QuestEvents::handleAccept);
        ServerPlayNetworking.registerGlobalReceiver(QuestTurnInPayload.TYPE, QuestEvents::handleTurnIn);
        ServerPlayNetworking.registerGlobalReceiver(QuestBookRequestPayload.TYPE, QuestEvents::handleBookRequest);
        ServerPlayNetworking.registerGlobalReceiver(QuestAbandonPayload.TYPE, QuestEvents::handleAbandon);
        ServerPlayNetworking.registerGlobalReceiver(DialogChoicePayload.TYPE, DialogEvents::handleChoice);
        ServerPlayNetworking.registerGlobalReceiver(RequestNpcListPayload.TYPE, LunaNpcNetworking::handleRequestNpcList);
        ServerPlayNetworking.registerGlobalReceiver(SpawnNpcPayload.TYPE, LunaNpcNetworking::handleSpawnNpc);
        ServerPlayNetworking.registerGlobalReceiver(UpdateNpcPayload.TYPE, LunaNpcNetworking::handleUpdateNpc);
        ServerPlayNetworking.registerGlobalReceiver(ToggleFavoritePayload.TYPE, LunaNpcNetworking::handleToggleFavorite);
        ServerPlayNetworking.registerGlobalReceiver(UpdateAlliancesPayload.TYPE, LunaNpcNetworking::handleUpdateAlliances);
        ServerPlayNetworking.registerGlobalReceiver(UpdateZonesPayload.TYPE, LunaNpcNetworking::handleUpdateZones);
        ServerPlayNetworking.registerGlobalReceiver(RemoveNpcPayload.TYPE, LunaNpcNetworking::handleRemoveNpc);
        ServerPlayNetworking.registerGlobalReceiver(RequestPermissionsPayload.TYPE, LunaNpcNetworking::handleRequestPermissions);
        ServerPlayNetworking.registerGlobalReceiver(UpdatePermissionsPayload.TYPE, LunaNpcNetworking::handleUpdatePermissions);
        ServerPlayNetworking.registerGlobalReceiver(RequestPermissionLogPayload.TYPE, LunaNpcNetworking::handleRequestPermissionLog);
        // The join hook sends four snapshots in a fixed order: alliances, zones, sorted structure
        // ids, then this player's admin flag and allowed sticks.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            sender.sendPacket(new AlliancesPayload(NpcAllianceManager.get(server).all()));
            sender.sendPacket(new ZonesPayload(ZoneManager.get(server).all()));
            sender.sendPacket(new StructuresPayload(structureIds(server)));
            sendPlayerPermissions(server, handler.player);
        });
    }

    /** All structure identifiers, sorted; sent to every joining client. */
    private static List<String> structureIds(MinecraftServer server) {
        // Throws if the structure registry is missing. Keys are turned into strings and sorted
        // alphabetically, so every client gets the same stable order.
        return server.registryAccess().lookupOrThrow(Registries.STRUCTURE).listElements()
                .map(ref -> ref.key().identifier().toString()).sorted().toList();
    }

    /**
     * Applies a client's whole alliance list. It needs the EDIT_ALLIANCES stick; without it the
     * sender gets a denial and nothing changes.
     */
    private static void handleUpdateAlliances(UpdateAlliancesPayload payload, ServerPlayNetworking.Context context) {
        MinecraftServer server = context.server();
        ServerPlayer actor = context.player();
        if (!PermissionService.canUse(server, actor, LunaStick.EDIT_ALLIANCES)) {
            PermissionService.denied(actor);
            return;
        }
        NpcAllianceManager.get(server).applyAll(payload.alliances());
        // The snapshot is read back from the manager after applyAll, not copied from the payload,
        // so clients receive whatever the manager actually holds.
        AlliancesPayload snapshot = new AlliancesPayload(NpcAllianceManager.get(server).all());
        // Sent to every online player, not only the editor, because alliance data was pushed to
        // all clients on join.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ServerPlayNetworking.send(player, snapshot);
        }
        // Alliance edits have no single NPC, so the log entry uses an empty name and 0 for the
        // numeric field.
        PermissionService.log(server, actor, PermissionLogAction.ALLIANCES_EDITED, "", 0);
    }

    /**
     * Handles zones the same way as alliances, but it is gated by the ZONE_WAND stick and logged
     * as ZONES_EDITED.
     */
    private static void handleUpdateZones(UpdateZonesPayload payload, ServerPlayNetworking.Context context) {
        MinecraftServer server = context.server();
        ServerPlayer actor = context.player();
        if (!PermissionService.canUse(server, actor, LunaStick.ZONE_WAND)) {
            PermissionService.denied(actor);
            return;
        }
        ZoneManager.get(server).applyAll(payload.zones());
        ZonesPayload snapshot = new ZonesPayload(ZoneManager.get(server).all());
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ServerPlayNetworking.send(player, snapshot);
        }
        PermissionService.log(server, actor, PermissionLogAction.ZONES_EDITED, "", 0);
    }

    /**
     * The order is permission, then validation, then the category cap, then creation. Every
     * rejection returns before registry.create, so a refused payload never leaves a partial
     * definition in the registry.
     */
    private static void handleCreateNpc(CreateNpcPayload payload, ServerPlayNetworking.Context context) {
        if (!PermissionService.canUse(context.server(), context.player(), LunaStick.CREATE_NPC)) {
            PermissionService.denied(context.player());
            return;
        }
        NpcRegistry registry = LunaNpcApi.npcs(context.server());
        if (isInvalid(payload.name(), payload.health(), payload.sounds(), payload.model(), payload.tagColor(), payload.category(), payload.equipment(), payload.dropSettings(), payload.movement(), payload.bossBar(), payload.traits(), payload.combat(), payload.spawn(), payload.jobs())) {
            LunaNpcChat.send(context.player(), Component.translatable("message.luna_npc.npc_rejected"));
            return;
        }
        if (isCategoryLimitReached(registry, payload.category())) {
            LunaNpcChat.send(context.player(), Component.translatable("message.luna_npc.category_limit"));
            return;
        }
        // The name goes to create; every other field is copied by applySettings afterwards, and
        // the registry assigns the lunaId shown in the confirmation.
        NpcDefinition npc = registry.create(payload.name());
        applySettings(npc, payload);
        LunaNpcChat.send(context.player(), Component.translatable("message.luna_npc.npc_created", LunaNpcChat.highlight(npc.name()), LunaNpcChat.highlight(npc.lunaId())));
        PermissionService.log(context.server(), context.player(), PermissionLogAction.NPC_CREATED, npc.name(), npc.lunaId());
    }

    private static boolean isCategoryLimitReached(NpcRegistry registry, String category) {
        // True only for a non-empty category that does not exist yet while 25 or more categories
        // already exist. With 25 categories, a new "guards" is refused, while an existing one or
        // an empty string always passes.
        return !category.isEmpty() && !registry.categories().contains(category) && registry.categories().size() >= 25;
    }

    /**
     * Creation and update share this check. It is one short-circuit OR, so the first failing rule
     * rejects the whole payload and the checks after it are skipped. Besides range checks, it
     * makes sure that referenced drop items and avoided blocks are known.
     */
    private static boolean isInvalid(String name,
                                     int health,
                                     NpcSoundSettings sounds,
                                     NpcModelSettings model,
                                     String tagColor,
                                     String category,
                                     NpcEquipmentSettings equipment,
                                     NpcDropSettings dropSettings,
                                     NpcMovementSettings movement,
                                     NpcBossBarSettings bossBar,
                                     NpcTraitsSettings traits,
                                     NpcCombatSettings combat,
                                     net.syredor.luna_npc.api.NpcSpawnSettings spawn,
                                     net.syredor.luna_npc.api.NpcJobSettings jobs) {
        return !NpcValidation.isValidName(name)
                || !NpcValidation.isValidHealth(health)
                || !NpcValidation.isValidAmbientInterval(sounds.ambientIntervalSeconds())
                || !model.isValid()
                || !NpcValidation.isValidTagColor(tagColor)
                || !NpcValidation.isValidCategory(category)
                || !NpcEquipment.isValid(equipment)
                || !dropSettings.isValid()
                || !NpcEquipment.areDropItemsKnown(dropSettings)
                || !movement.isValid()
                || !NpcEquipment.areBlocksKnown(movement.avoidedBlocks())
                || !bossBar.isValid()
                || !traits.isValid()
                || !combat.isValid()
                || !spawn.isValid()
                || !jobs.isValid();
    }

    /**
     * Unpacks a creation payload into the long overload. The name is not passed, because create
     * already set it.
     */
    private static void applySettings(NpcDefinition npc, CreateNpcPayload payload) {
        applySettings(npc, payload.nameTagShown(), payload.health(), payload.sounds(), payload.model(), payload.tagColor(), payload.category(), payload.equipment(), payload.dropSettings(), payload.movement(), payload.bossBar(), payload.traits(), payload.combat(), payload.allianceIds(), payload.spawn(), payload.jobs());
    }

    private static void applySettings(NpcDefinition npc,
                                      boolean nameTagShown,
                                      int health,
                                      NpcSoundSettings sounds,
                                      NpcModelSettings model,
                                      String tagColor,
                                      String category,
                                      NpcEquipmentSettings equipment,
                                      NpcDropSettings dropSettings,
                                      NpcMovementSettings movement,
                                      NpcBossBarSettings bossBar,
                                      NpcTraitsSettings traits,
                                      NpcCombatSettings combat,
                                      java.util.List<String> allianceIds,
                                      net.syredor.luna_npc.api.NpcSpawnSettings spawn,
                                      net.syredor.luna_npc.api.NpcJobSettings jobs) {
        // Each field of the definition is overwritten, so an update fully replaces the old
        // settings instead of merging with them.
        npc.setNameTagShown(nameTagShown);
        npc.setTagColor(tagColor);
        npc.setCategory(category);
        npc.setHealth(health);
        // Only the hurt and death sounds fall back to the player sounds when null or blank. The
        // ambient, aggro, combat and impact ids are stored exactly as received.
        npc.setHurtSoundId(orDefault(sounds.hurtSoundId(), "minecraft:entity.player.hurt"));
        npc.setDieSoundId(orDefault(sounds.dieSoundId(), "minecraft:entity.player.death"));
        npc.setAmbientSoundId(sounds.ambientSoundId());
        npc.setAggroSoundId(sounds.aggroSoundId());
        npc.setCombatCloseSoundId(sounds.combatCloseSoundId());
        npc.setCombatFarSoundId(sounds.combatFarSoundId());
        npc.setCloseImpactSoundId(sounds.closeImpactSoundId());
        npc.setFarImpactSoundId(sounds.farImpactSoundId());
        npc.setAmbientIntervalSeconds(sounds.ambientIntervalSeconds());
        npc.setModelSettings(model);
        npc.setEquipment(equipment);
        npc.setDropSettings(dropSettings);
        npc.setMovement(movement);
        npc.setBossBar(bossBar);
        npc.setTraits(traits);
        npc.setCombat(combat);
        npc.setAllianceIds(allianceIds);
        npc.setSpawn(spawn);
        npc.setJobs(jobs);
    }

    /**
     * The forSpawn flag decides the stick being checked: SPAWN_NPC when the list feeds the spawn
     * screen, EDIT_NPC otherwise.
     */
    private static void handleRequestNpcList(RequestNpcListPayload payload, ServerPlayNetworking.Context context) {
        LunaStick stick = payload.forSpawn() ? LunaStick.SPAWN_NPC : LunaStick.EDIT_NPC;
        if (!PermissionService.canUse(context.server(), context.player(), stick)) {
            PermissionService.denied(context.player());
            return;
        }
        NpcRegistry registry = LunaNpcApi.npcs(context.server());
        UUID playerId = context.player().getUUID();
        // Each summary carries this player's own favourite flag, because favourites are looked up
        // per UUID and lunaId.
        java.util.List<NpcSummary> npcs = registry.all().stream()
                .map(npc -> NpcSummary.of(npc, registry.isFavorite(playerId, npc.lunaId())))
                .toList();
        // forSpawn and clickedPos are echoed back, so the client can tell which screen the list is
        // for and where the click happened.
        ServerPlayNetworking.send(context.player(), new NpcListPayload(payload.forSpawn(), payload.clickedPos(), npcs));
    }

    private static void handleSpawnNpc(SpawnNpcPayload payload, ServerPlayNetworking.Context context) {
        ServerPlayer player = context.player();
        if (!PermissionService.canUse(context.server(), player, LunaStick.SPAWN_NPC)) {
            PermissionService.denied(player);
            return;
        }
        // The NPC is looked up by lunaId. An unknown id gets a "missing" message instead of a
        // spawn.
        NpcDefinition npc = LunaNpcApi.npcs(context.server()).byLunaId(payload.lunaId()).orElse(null);
        if (npc == null) {
            LunaNpcChat.send(player, Component.translatable("message.luna_npc.npc_missing"));
            return;
        }
        BlockPos pos = payload.pos();
        // The distance is measured to the centre of the target block. Anything farther than 32
        // blocks is dropped without a message.
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > MAX_SPAWN_DISTANCE_SQUARED) {
            return;
        }
        ServerLevel level = player.level();
        // The entity stands centred on top of the clicked block (y + 1.0) and faces the player,
        // because its yaw is the player's yaw plus 180°. The block above the target is passed as
        // well.
        NpcEntity entity = NpcEntity.spawn(level, npc, EntitySpawnReason.MOB_SUMMONED, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, player.getYRot() + 180.0F, pos.above());
        // If NpcEntity.spawn returns null, the handler stops with no chat message and no log
        // entry.
        if (entity == null) {
            return;
        }
        LunaNpcChat.send(player, Component.translatable("message.luna_npc.npc_spawned", LunaNpcChat.highlight(npc.name()), LunaNpcChat.highlight(npc.lunaId())));
        PermissionService.log(context.server(), player, PermissionLogAction.NPC_SPAWNED, npc.name(), npc.lunaId());
    }

    /**
     * Editing follows the same permission, validation and category-cap steps as creation, then it
     * looks up the existing definition and updates live entities.
     */
    private static void handleUpdateNpc(UpdateNpcPayload payload, ServerPlayNetworking.Context context) {
        ServerPlayer player = context.player();
        if (!PermissionService.canUse(context.server(), player, LunaStick.EDIT_NPC)) {
            PermissionService.denied(player);
            return;
        }
        NpcRegistry registry = LunaNpcApi.npcs(context.server());
        if (isInvalid(payload.name(), payload.health(), payload.sounds(), payload.model(), payload.tagColor(), payload.category(), payload.equipment(), payload.dropSettings(), payload.movement(), payload.bossBar(), payload.traits(), payload.combat(), payload.spawn(), payload.jobs())) {
            LunaNpcChat.send(player, Component.translatable("message.luna_npc.npc_rejected"));
            return;
        }
        // Editing into the same category never trips the 25-category cap, only a brand-new category does.
        if (isCategoryLimitReached(registry, payload.category())) {
            LunaNpcChat.send(player, Component.translatable("message.luna_npc.category_limit"));
            return;
        }
        // The lookup comes after validation, so a malformed payload for an unknown id is answered
        // with "rejected", not "missing".
        NpcDefinition npc = registry.byLunaId(payload.lunaId()).orElse(null);
        if (npc == null) {
            LunaNpcChat.send(player, Component.translatable("message.luna_npc.npc_missing"));
            return;
        }
        // The name is set here because the shared applySettings overload has no name parameter.
        npc.setName(payload.name());
        applySettings(npc, payload.nameTagShown(), payload.health(), payload.sounds(), payload.model(), payload.tagColor(), payload.category(), payload.equipment(), payload.dropSettings(), payload.movement(), payload.bossBar(), payload.traits(), payload.combat(), payload.allianceIds(), payload.spawn(), payload.jobs());
        // Every loaded level is scanned for NPC entities that carry this lunaId, so spawned copies
        // in any dimension pick up the edited definition at once.
        for (ServerLevel level : context.server().getAllLevels()) {
            for (NpcEntity entity : level.getEntities(LunaNpcEntities.NPC, entity -> entity.lunaId() == npc.lunaId())) {
                entity.applyDefinition(npc);
            }
        }
        LunaNpcChat.send(player, Component.translatable("message.luna_npc.npc_updated", LunaNpcChat.highlight(npc.name()), LunaNpcChat.highlight(npc.lunaId())));
        PermissionService.log(context.server(), player, PermissionLogAction.NPC_EDITED, npc.name(), npc.lunaId());
    }

    /**
     * Removes one spawned NPC entity by its network entity id, after a permission check and a
     * reach check.
     */
    private static void handleRemoveNpc(RemoveNpcPayload payload, ServerPlayNetworking.Context context) {
        ServerPlayer player = context.player();
        if (!PermissionService.canUse(context.server(), player, LunaStick.REMOVE_NPC)) {
            PermissionService.denied(player);
            return;
        }
        // The pattern both checks the type and binds the player's level; if the player is not in a
        // ServerLevel, nothing happens.
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        // The entity is searched for only in the player's current level. It must be an NpcEntity
        // within 32 blocks; otherwise the request is ignored without a message.
        if (!(level.getEntity(payload.entityId()) instanceof NpcEntity npc) || player.distanceToSqr(npc) > MAX_SPAWN_DISTANCE_SQUARED) {
            return;
        }
        // The name and lunaId are read before wipe, so the confirmation and the log entry can
        // still show them afterwards.
        String name = npc.getName().getString();
        long removedLunaId = npc.lunaId();
        npc.wipe();
        LunaNpcChat.send(player, Component.translatable("message.luna_npc.npc_removed", LunaNpcChat.highlight(name), LunaNpcChat.highlight(removedLunaId)));
        PermissionService.log(context.server(), player, PermissionLogAction.NPC_REMOVED, name, removedLunaId);
    }

    /**
     * Sets or clears a favourite for the sender's UUID and the given lunaId. No stick check runs
     * and no reply is sent.
     */
    private static void handleToggleFavorite(ToggleFavoritePayload payload, ServerPlayNetworking.Context context) {
        LunaNpcApi.npcs(context.server()).setFavorite(context.player().getUUID(), payload.lunaId(), payload.favorite());
    }

    /** Admin request: send the grant table plus the known-player list. */
    private static void handleRequestPermissions(RequestPermissionsPayload payload,
                                                 ServerPlayNetworking.Context context) {
        MinecraftServer server = context.server();
        ServerPlayer player = context.player();
        // Non-admins get a chat denial. The update and log handlers below return silently instead.
        if (!PermissionService.isAdmin(server, player)) {
            LunaNpcChat.send(player, Component.translatable("message.luna_npc.manage_denied"));
            return;
        }
        ServerPlayNetworking.send(player, buildPermissionsState(server));
    }

    /**
     * Admin toggled one grant: apply it server-side (ignoring unknown alliances and targets that are
     * neither a UUID nor an online player's name), log and broadcast it if it changed anything, then
     * send the refreshed state back to the admin.
     */
    private static void handleUpdatePermissions(UpdatePermissionsPayload payload,
                                                ServerPlayNetworking.Context context) {
        MinecraftServer server = context.server();
        ServerPlayer player = context.player();
        if (!PermissionService.isAdmin(server, player)) {
            return;
        }
        // Grants are stored per stick, both for single player UUIDs and for whole alliances.
        StickPermissionManager grants = StickPermissionManager.get(server);
        LunaStick stick = payload.stick();
        boolean changed;
        String targetName;
        // The alliance flag decides how the target string is read: as an alliance id or as a
        // player token.
        if (payload.alliance()) {
            String allianceId = payload.target();
            // An alliance id that the manager does not know is ignored, with no reply.
            if (!NpcAllianceManager.get(server).exists(allianceId)) {
                return;
            }
            // Grant and revoke return whether the set actually changed, so granting an existing
            // grant or revoking a missing one leaves changed false.
            changed = payload.grant() ? grants.grantAlliance(stick, allianceId)
                    : grants.revokeAlliance(stick, allianceId);
            NpcAlliance alliance = NpcAllianceManager.get(server).byId(allianceId);
            // The log shows the alliance's display name when byId finds it, and falls back to the
            // raw id if not.
            targetName = alliance == null ? allianceId : alliance.name();
        } else {
            UUID uuid = resolvePlayer(server, payload.target());
            if (uuid == null) {
                // Neither a UUID nor the name of an online player.
                LunaNpcChat.send(player, Component.translatable("message.luna_npc.player_not_found"));
                return;
            }
            changed = payload.grant() ? grants.grantPlayer(stick, uuid) : grants.revokePlayer(stick, uuid);
            // For an offline player given by UUID, the logged name is the UUID string.
            targetName = playerName(server, uuid);
        }
        // Only a real change is logged and broadcast. Here the log's numeric field carries the
        // stick's ordinal rather than an NPC lunaId.
        if (changed) {
            PermissionService.log(server, player,
                    payload.grant() ? PermissionLogAction.PERMISSION_GRANTED : PermissionLogAction.PERMISSION_REVOKED,
                    targetName, stick.ordinal());
            // Every online player is told again what they may do, since a grant can change the
            // permissions of players other than the target.
            broadcastPlayerPermissions(server);
        }
        // The refreshed state is sent back to the admin even when nothing changed, so the screen
        // always matches the server.
        ServerPlayNetworking.send(player, buildPermissionsState(server));
    }

    /** Send one page of the permission log for the requested category, with that category's total. */
    private static void handleRequestPermissionLog(RequestPermissionLogPayload payload,
                                                   ServerPlayNetworking.Context context) {
        MinecraftServer server = context.server();
        ServerPlayer player = context.player();
        if (!PermissionService.isAdmin(server, player)) {
            return;
        }
        // The category string is passed unchanged to both window and size, so the page and the
        // total are counted over the same filtered log.
        String category = payload.category();
        PermissionLogManager log = PermissionLogManager.get(server);
        // Asks for a window of at most PERMISSION_LOG_PAGE entries, starting at the client's
        // offset.
        List<PermissionLogEntry> window = log.window(payload.offset(), PERMISSION_LOG_PAGE, category);
        ServerPlayNetworking.send(player, new PermissionLogPayload(
                payload.offset(), log.size(category), category, window));
    }

    /** The grant table + known-player list, as sent to an admin's client. */
    private static PermissionsStatePayload buildPermissionsState(MinecraftServer server) {
        // Creates one DTO for each LunaStick value, in declaration order. Sticks without any grant
        // still appear, with empty lists.
        StickPermissionManager grants = StickPermissionManager.get(server);
        List<PermissionGrantDto> stickGrants = new java.util.ArrayList<>();
        for (LunaStick stick : LunaStick.values()) {
            stickGrants.add(new PermissionGrantDto(stick,
                    new java.util.ArrayList<>(grants.grantedPlayers(stick)),
                    new java.util.ArrayList<>(grants.grantedAlliances(stick))));
        }
        // Known players are just the players currently online, each as a UUID and profile name.
        // Offline grantees appear only by UUID in the grant lists.
        List<KnownPlayer> known = new java.util.ArrayList<>();
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            known.add(new KnownPlayer(online.getUUID(), online.getGameProfile().name()));
        }
        // The first flag is true when the server does not use authentication.
        return new PermissionsStatePayload(!server.usesAuthentication(), stickGrants, known);
    }

    /**
     * Push updated {@link PlayerPermissionsPayload}s to every online player, since grants change who
     * may do what.
     */
    private static void broadcastPlayerPermissions(MinecraftServer server) {
        // Sends to each online player in turn, using the same message that a joining player
        // receives.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sendPlayerPermissions(server, player);
        }
    }

    /** Send this player their admin flag and the sticks they may use. */
    private static void sendPlayerPermissions(MinecraftServer server, ServerPlayer player) {
        // The admin flag and the allowed sticks are both worked out by PermissionService when the
        // message is sent; the stick collection is copied into a new ArrayList for the payload.
        ServerPlayNetworking.send(player, new PlayerPermissionsPayload(
                PermissionService.isAdmin(server, player),
                new java.util.ArrayList<>(PermissionService.allowedSticks(server, player))));
    }

    /** Resolve an admin-screen target token: a player UUID string, or an online player's name. */
    private static UUID resolvePlayer(MinecraftServer server, String target) {
        // UUID.fromString throws IllegalArgumentException for any string that is not a valid UUID.
        // That exception switches the lookup to an online player's name.
        try {
            return UUID.fromString(target);
        } catch (IllegalArgumentException notAUuid) {
            ServerPlayer online = server.getPlayerList().getPlayerByName(target);
            // A name that matches no online player gives null, which the caller reports as "player
            // not found". Offline players can only be targeted by UUID.
            return online == null ? null : online.getUUID();
        }
    }

    /** Display name of the online player, or the raw UUID string when offline. */
    private static String playerName(MinecraftServer server, UUID uuid) {
        // Online players are looked up by UUID to get their profile name. If they are offline, the
        // UUID string is returned.
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        return online == null ? uuid.toString() : online.getGameProfile().name();
    }

    private static String orDefault(String soundId, String defaultSoundId) {
        // Null and blank values, including strings of only whitespace, give the default. For
        // example, "  " becomes the default id, while "minecraft:block.anvil.land" is kept as it
        // is.
        return soundId == null || soundId.isBlank() ? defaultSoundId : soundId;
    }
}
