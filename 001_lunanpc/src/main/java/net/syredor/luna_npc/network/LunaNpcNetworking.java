/*
 * Receives the GUI's server-bound requests, checks the caller's stick permission through
 * PermissionService, validates the payload, and only then changes NPCs, skins, alliances, zones,
 * routes or permission grants. Successful changes are written to the audit log. Clients are kept
 * in sync in three ways: direct replies, broadcasts after zone, route and permission changes, and
 * a per-tick check of the alliance manager's change counter. The static sentAllianceChanges field
 * carries that counter between ticks and is reset to -1 when a server starts. register() must run
 * once during mod initialisation; it declares every payload type before binding receivers and
 * lifecycle hooks.
 */
package net.syredor.luna_npc.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.syredor.luna_npc.LunaNpcChat;
import net.syredor.luna_npc.alliance.NpcAllianceManager;
import net.syredor.luna_npc.api.LunaNpcApi;
import net.syredor.luna_npc.api.LunaStick;
import net.syredor.luna_npc.api.NpcBossBarSettings;
import net.syredor.luna_npc.api.NpcCombatSettings;
import net.syredor.luna_npc.api.NpcDefinition;
import net.syredor.luna_npc.api.NpcDropSettings;
import net.syredor.luna_npc.api.NpcEquipmentSettings;
import net.syredor.luna_npc.api.NpcJobSettings;
import net.syredor.luna_npc.api.NpcModelSettings;
import net.syredor.luna_npc.api.NpcMovementSettings;
import net.syredor.luna_npc.api.NpcRegistry;
import net.syredor.luna_npc.api.NpcSkin;
import net.syredor.luna_npc.api.NpcSkinArms;
import net.syredor.luna_npc.api.NpcSkinFailure;
import net.syredor.luna_npc.api.NpcSpawnSettings;
import net.syredor.luna_npc.api.NpcTraitsSettings;
import net.syredor.luna_npc.api.NpcWarning;
import net.syredor.luna_npc.api.PermissionLogAction;
import net.syredor.luna_npc.api.PermissionLogEntry;
import net.syredor.luna_npc.api.SkinRegistry;
import net.syredor.luna_npc.entity.LunaNpcEntities;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.job.DialogEvents;
import net.syredor.luna_npc.job.QuestEvents;
import net.syredor.luna_npc.npc.NpcEquipment;
import net.syredor.luna_npc.npc.NpcManager;
import net.syredor.luna_npc.npc.NpcSoundSettings;
import net.syredor.luna_npc.npc.NpcValidation;
import net.syredor.luna_npc.npc.NpcWarningNotifier;
import net.syredor.luna_npc.permission.PermissionLogManager;
import net.syredor.luna_npc.permission.PermissionService;
import net.syredor.luna_npc.permission.PlayerSkinStore;
import net.syredor.luna_npc.permission.StickPermissionManager;
import net.syredor.luna_npc.route.RouteManager;
import net.syredor.luna_npc.skin.SkinManager;
import net.syredor.luna_npc.zone.ZoneManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.component.ResolvableProfile;

/**
 * Server side of the mod's networking: registers every payload the client and server exchange,
 * performs the stick permission checks, and only then mutates the NPC registry.
 */
public final class LunaNpcNetworking {

    /** Last alliance change count broadcast to the players. */
    private static int sentAllianceChanges = -1;

    /** How far the spawn or remove target may be from the caller. */
    private static final double MAX_SPAWN_DISTANCE_SQUARED = 32.0 * 32.0;

    /** Page size for the audit log sync. */
    private static final int PERMISSION_LOG_PAGE = 100;

    /**
     * Only static members are used, so no instances are created.
     */
    private LunaNpcNetworking() {
    }

    /**
     * Declares each payload type with its codec and direction, then binds the handlers. The quest
     * and dialog handlers belong to QuestEvents and DialogEvents. A tick hook and a join hook are
     * also registered here. Fabric rejects a receiver whose payload type was never registered, so
     * the registry calls have to come before the registerGlobalReceiver calls.
     */
    public static void register() {
        // Server-bound types are the ones clients may send; each needs a matching receiver below.
        PayloadTypeRegistry.serverboundPlay().register(CreateNpcPayload.TYPE, CreateNpcPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RequestNpcListPayload.TYPE, RequestNpcListPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SpawnNpcPayload.TYPE, SpawnNpcPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(UpdateNpcPayload.TYPE, UpdateNpcPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ToggleFavoritePayload.TYPE, ToggleFavoritePayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(UpdateAlliancesPayload.TYPE, UpdateAlliancesPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(UpdateZonesPayload.TYPE, UpdateZonesPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(UpdateRoutesPayload.TYPE, UpdateRoutesPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(BodyguardActionPayload.TYPE, BodyguardActionPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RemoveNpcPayload.TYPE, RemoveNpcPayload.STREAM_CODEC);

        // Client-bound types are the replies and snapshots the server pushes to players.
        PayloadTypeRegistry.clientboundPlay().register(NpcListPayload.TYPE, NpcListPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AlliancesPayload.TYPE, AlliancesPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ZonesPayload.TYPE, ZonesPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RoutesPayload.TYPE, RoutesPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(BodyguardMenuPayload.TYPE, BodyguardMenuPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StructuresPayload.TYPE, StructuresPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(TradeStockPayload.TYPE, TradeStockPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(QuestOffersPayload.TYPE, QuestOffersPayload.STREAM_CODEC);
        // Directions are mixed from here on, and each line's direction follows the registry it
        // calls (serverboundPlay or clientboundPlay), not its place in the list.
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
        PayloadTypeRegistry.serverboundPlay().register(DownloadSkinPayload.TYPE, DownloadSkinPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(EditSkinPayload.TYPE, EditSkinPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SkinPayload.TYPE, SkinPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SkinRemovedPayload.TYPE, SkinRemovedPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SkinResultPayload.TYPE, SkinResultPayload.STREAM_CODEC);

        // Server bound payload handlers.
        ServerPlayNetworking.registerGlobalReceiver(CreateNpcPayload.TYPE, LunaNpcNetworking::handleCreateNpc);
        // These quest and dialog payloads go straight to other classes, with no stick permission
        // check in this file.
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
        ServerPlayNetworking.registerGlobalReceiver(UpdateRoutesPayload.TYPE, LunaNpcNetworking::handleUpdateRoutes);
        ServerPlayNetworking.registerGlobalReceiver(RemoveNpcPayload.TYPE, LunaNpcNetworking::handleRemoveNpc);
        ServerPlayNetworking.registerGlobalReceiver(RequestPermissionsPayload.TYPE, LunaNpcNetworking::handleRequestPermissions);
        ServerPlayNetworking.registerGlobalReceiver(UpdatePermissionsPayload.TYPE, LunaNpcNetworking::handleUpdatePermissions);
        ServerPlayNetworking.registerGlobalReceiver(RequestPermissionLogPayload.TYPE, LunaNpcNetworking::handleRequestPermissionLog);
        ServerPlayNetworking.registerGlobalReceiver(DownloadSkinPayload.TYPE, LunaNpcNetworking::handleDownloadSkin);
        ServerPlayNetworking.registerGlobalReceiver(EditSkinPayload.TYPE, LunaNpcNetworking::handleEditSkin);

        // Alliances are server wide state, so open GUIs follow changes live - the heartbeat
        // below rebroadcasts once the manager's change counter moves.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> sentAllianceChanges = -1);
        // Runs at the end of every server tick and compares the alliance manager's change counter
        // with the last broadcast value. For example, if the counter stood at 3 when last sent and
        // later reads 4, the next tick sends one AlliancesPayload to every online player and
        // stores 4. Later ticks that still read 4 send nothing. Because the field starts at -1,
        // the first tick after start broadcasts unless the counter itself reads -1.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            NpcAllianceManager manager = NpcAllianceManager.get(server);
            if (manager.changeCount() != sentAllianceChanges) {
                sentAllianceChanges = manager.changeCount();
                // One payload is built and reused for all recipients, so every player gets the
                // same snapshot.
                AlliancesPayload payload = new AlliancesPayload(manager.all());
                for (ServerPlayer online : server.getPlayerList().getPlayers()) {
                    ServerPlayNetworking.send(online, payload);
                }
            }
        });

        // Joining clients get snapshots of alliances, zones, routes, skins, structures
        // and their own stick permissions.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // The join sequence sends alliances, zones, routes, skins, structure ids and the
            // player's own permissions, in that order, and then records the player's game profile.
            sender.sendPacket(new AlliancesPayload(NpcAllianceManager.get(server).all()));
            sender.sendPacket(new ZonesPayload(ZoneManager.get(server).all()));
            sender.sendPacket(new RoutesPayload(RouteManager.get(server).all()));
            // Every skin the server holds.
            SkinManager.get(server).sendAll(handler.player);
            // The server's structure ids.
            sender.sendPacket(new StructuresPayload(structureIds(server)));
            // The player's own stick permissions, then their profile for later head textures.
            sendPlayerPermissions(server, handler.player);
            // The profile is stored after the permission packet is sent. It is later used by
            // handleRequestPermissionLog to build head profiles for log entries.
            PlayerSkinStore.get(server).remember(handler.player.getGameProfile());
        });
    }

    /** Every structure id in the server's registry, sorted. */
    private static List<String> structureIds(MinecraftServer server) {
        // Reads the structure registry from the server's registry access; lookupOrThrow throws if
        // that registry is absent. Each entry key becomes its identifier string, and the ids are
        // sorted in natural string order into an unmodifiable list.
        return server.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .listElements().map(ref -> ref.key().identifier().toString()).sorted().toList();
    }

    /**
     * Needs the EDIT_ALLIANCES stick. No broadcast is sent from here; clients see the change only
     * if applyAll moves the manager's change counter, which the tick hook then notices. The log
     * entry has an empty target and a value of 0.
     */
    private static void handleUpdateAlliances(UpdateAlliancesPayload payload, ServerPlayNetworking.Context context) {
        MinecraftServer server = context.server();
        ServerPlayer player = context.player();
        if (!PermissionService.canUse(server, player, LunaStick.EDIT_ALLIANCES)) {
            PermissionService.denied(player);
            return;
        }
        NpcAllianceManager.get(server).applyAll(payload.alliances());
        PermissionService.log(server, player, PermissionLogAction.ALLIANCES_EDITED, "", 0L);
    }

    /**
     * Needs the ZONE_WAND stick. Unlike alliances, zones are broadcast right away, to the sender
     * as well as every other online player.
     */
    private static void handleUpdateZones(UpdateZonesPayload payload, ServerPlayNetworking.Context context) {
        MinecraftServer server = context.server();
        ServerPlayer player = context.player();
        if (!PermissionService.canUse(server, player, LunaStick.ZONE_WAND)) {
            PermissionService.denied(player);
            return;
        }
        // Applying before building the broadcast ensures the snapshot reflects the state after
        // this update.
        ZoneManager.get(server).applyAll(payload.zones());
        // Every online client gets the fresh snapshot.
        ZonesPayload broadcast = new ZonesPayload(ZoneManager.get(server).all());
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            ServerPlayNetworking.send(online, broadcast);
        }
        // Logged only after the broadcast, with an empty target and value 0, the same as alliances
        // and routes.
        PermissionService.log(server, player, PermissionLogAction.ZONES_EDITED, "", 0L);
    }

    /**
     * Needs the ROUTE_CREATOR stick and follows the same apply, broadcast and log steps as
     * handleUpdateZones.
     */
    private static void handleUpdateRoutes(UpdateRoutesPayload payload, ServerPlayNetworking.Context context) {
        MinecraftServer server = context.server();
        ServerPlayer player = context.player();
        if (!PermissionService.canUse(server, player, LunaStick.ROUTE_CREATOR)) {
            PermissionService.denied(player);
            return;
        }
        // The manager is held in a local so the applied routes and the broadcast snapshot come
        // from the same instance.
        RouteManager routes = RouteManager.get(server);
        routes.applyAll(payload.routes());
        // Like zones, every online client gets the fresh snapshot.
        RoutesPayload broadcast = new RoutesPayload(routes.all());
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            ServerPlayNetworking.send(online, broadcast);
        }
        PermissionService.log(server, player, PermissionLogAction.ROUTES_EDITED, "", 0L);
    }

    /** Skins may be managed by anyone who may create or edit NPCs. */
    private static boolean mayManageSkins(ServerPlayNetworking.Context context) {
        // Either stick is enough. EDIT_NPC is checked only when CREATE_NPC is refused, because the
        // || short-circuits.
        return PermissionService.canUse(context.server(), context.player(), LunaStick.CREATE_NPC)
                || PermissionService.canUse(context.server(), context.player(), LunaStick.EDIT_NPC);
    }

    /**
     * After the skin permission check, starts a skin download and answers the caller with a
     * SkinResultPayload once the result arrives. A download that never delivers a result sends no
     * reply.
     */
    private static void handleDownloadSkin(DownloadSkinPayload payload, ServerPlayNetworking.Context context) {
        if (!mayManageSkins(context)) {
            PermissionService.denied(context.player());
            return;
        }
        ServerPlayer player = context.player();
        MinecraftServer server = context.server();
        // The client encodes arms as a number: 1 maps to classic, 2 to slim, and any other value,
        // including 0, maps to null, which is passed to download unchanged.
        NpcSkinArms arms = switch (payload.arms()) {
            case 1 -> NpcSkinArms.CLASSIC;
            case 2 -> NpcSkinArms.SLIM;
            default -> null;
        };
        // The reply is sent from the completion callback, not from this handler, so the handler
        // returns before the skin exists. The player and server are captured for use in that
        // callback.
        LunaNpcApi.skins(server).download(payload.input(), null, arms).thenAccept(result -> {
            // Only a successful download is audited, with the skin's name as the target.
            if (result.succeeded()) {
                PermissionService.log(server, player, PermissionLogAction.SKIN_DOWNLOADED,
                        result.skin().name(), 0L);
            }
            // Exactly one of the two strings is non-empty. On success it carries the new skin id
            // and an empty key; on failure it carries an empty id and the failure's translation
            // key.
            ServerPlayNetworking.send(player, new SkinResultPayload(
                    result.succeeded() ? result.skin().id() : "",
                    result.succeeded() ? "" : result.failure().translationKey()));
        });
    }

    /**
     * After the skin permission check, either deletes the skin or renames it and sets its arms,
     * then reports the outcome. A delete request sends no SkinResultPayload back.
     */
    private static void handleEditSkin(EditSkinPayload payload, ServerPlayNetworking.Context context) {
        if (!mayManageSkins(context)) {
            PermissionService.denied(context.player());
            return;
        }
        SkinRegistry skins = LunaNpcApi.skins(context.server());
        // The current name is read before any change so the delete log can still name the skin; an
        // unknown id gives an empty name.
        String skinName = skins.byId(payload.id()).map(NpcSkin::name).orElse("");
        // Deletion is logged only when delete returns true, and both outcomes return without
        // sending a reply.
        if (payload.delete()) {
            if (skins.delete(payload.id())) {
                PermissionService.log(context.server(), context.player(), PermissionLogAction.SKIN_DELETED,
                        skinName, 0L);
            }
            return;
        }
        // The rename's failure, or - when the rename succeeded - the arms change's failure.
        Optional<NpcSkinFailure> problem = skins.rename(payload.id(), payload.name())
                .or(() -> skins.setArms(payload.id(), payload.arms()));
        // Because setArms runs only when rename returns no failure, a failed rename leaves the
        // arms as they were. The log records the requested name from the payload, not the previous
        // one.
        if (problem.isEmpty()) {
            PermissionService.log(context.server(), context.player(), PermissionLogAction.SKIN_EDITED,
                    payload.name(), 0L);
        }
        // The reply follows the same convention as a download: the skin id on success, or the
        // failure key with an empty id.
        ServerPlayNetworking.send(context.player(), new SkinResultPayload(
                problem.isEmpty() ? payload.id() : "",
                problem.map(NpcSkinFailure::translationKey).orElse("")));
    }

    /**
     * Checks run in a fixed order: permission, field validation, category limit, then edit access.
     * Only after all of them pass is the NPC created, given its settings inside
     * NpcManager.editInGame, checked for warnings, announced in chat and logged. A rejected
     * payload never reaches registry.create, so no empty NPC is left behind.
     */
    private static void handleCreateNpc(CreateNpcPayload payload, ServerPlayNetworking.Context context) {
        if (!PermissionService.canUse(context.server(), context.player(), LunaStick.CREATE_NPC)) {
            PermissionService.denied(context.player());
            return;
        }
        // Server side validation - the client cannot be trusted.
        NpcRegistry registry = LunaNpcApi.npcs(context.server());
        // Any field failing isInvalid rejects the whole payload with a single generic message; the
        // failing field is not reported.
        if (isInvalid(payload.name(), payload.health(), payload.sounds(), payload.model(),
                payload.tagColor(), payload.category(), payload.equipment(), payload.dropSettings(),
                payload.movement(), payload.bossBar(), payload.traits(), payload.combat(), payload.spawn(),
                payload.jobs())) {
            LunaNpcChat.send(context.player(), Component.translatable("message.luna_npc.npc_rejected"));
            return;
        }
        // Runs after field validation, so a malformed category is reported as rejected, not as
        // over the limit.
        if (isCategoryLimitReached(registry, payload.category())) {
            LunaNpcChat.send(context.player(), Component.translatable("message.luna_npc.category_limit"));
            return;
        }
        // Only edit access levels the GUI itself can set are accepted.
        if (!payload.editAccess().guiCanEdit()) {
            LunaNpcChat.send(context.player(), Component.translatable("message.luna_npc.npc_rejected"));
            return;
        }
        // The name and edit access are set by create, while applySettings writes everything else.
        // The boolean returned by editInGame is not checked here, unlike in handleUpdateNpc.
        NpcDefinition npc = registry.create(payload.name(), payload.editAccess());
        NpcManager.editInGame(npc, () -> applySettings(npc, payload));
        // Passing an empty set as the earlier warnings means every warning the new NPC has is
        // reported as new.
        NpcWarningNotifier.notifyNew(context.server(), npc, Set.of());
        LunaNpcChat.send(context.player(), Component.translatable("message.luna_npc.npc_created",
                LunaNpcChat.highlight(npc.name()), LunaNpcChat.highlight(npc.lunaId())));
        // The NPC's lunaId is stored as the log entry's numeric value.
        PermissionService.log(context.server(), context.player(), PermissionLogAction.NPC_CREATED,
                npc.name(), npc.lunaId());
    }

    /** A brand new category is rejected once the 25 category limit is reached - existing ones still save. */
    private static boolean isCategoryLimitReached(NpcRegistry registry, String category) {
        // Only a non-empty category that is not yet in use counts. With 25 categories, a new
        // "guards" is refused while an existing "guards" or an empty category is accepted. With 24
        // categories, a new one is still allowed and brings the total to 25.
        return !category.isEmpty()
                && !registry.categories().contains(category)
                && registry.categories().size() >= 25;
    }

    /**
     * Returns true as soon as any check fails; the || chain stops at the first failure. Drop
     * settings must be valid and their items known, and the movement settings must be valid and
     * every avoided block known. Create and update share these checks so both paths accept the
     * same payloads.
     */
    private static boolean isInvalid(String name, int health, NpcSoundSettings sounds,
                                     NpcModelSettings model, String tagColor, String category,
                                     NpcEquipmentSettings equipment, NpcDropSettings dropSettings,
                                     NpcMovementSettings movement, NpcBossBarSettings bossBar,
                                     NpcTraitsSettings traits, NpcCombatSettings combat,
                                     NpcSpawnSettings spawn, NpcJobSettings jobs) {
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
     * Unpacks a create payload into the shared applySettings. The name and edit access are absent
     * here because registry.create already set them.
     */
    private static void applySettings(NpcDefinition npc, CreateNpcPayload payload) {
        applySettings(npc, payload.nameTagShown(), payload.health(), payload.sounds(), payload.model(),
                payload.tagColor(), payload.category(), payload.equipment(), payload.dropSettings(),
                payload.movement(), payload.bossBar(), payload.traits(), payload.combat(),
                payload.allianceIds(), payload.spawn(), payload.jobs());
    }

    /** Writes every editable setting; blank hurt and death sounds fall back to the player sounds. */
    private static void applySettings(NpcDefinition npc, boolean nameTagShown, int health,
                                      NpcSoundSettings sounds, NpcModelSettings model, String tagColor,
                                      String category, NpcEquipmentSettings equipment,
                                      NpcDropSettings dropSettings, NpcMovementSettings movement,
                                      NpcBossBarSettings bossBar, NpcTraitsSettings traits,
                                      NpcCombatSettings combat, List<String> allianceIds,
                                      NpcSpawnSettings spawn, NpcJobSettings jobs) {
        // Sets every field the GUI edits from the given values. The update path calls this inside
        // editInGame after setting the name, so one setter list serves both create and update.
        npc.setNameTagShown(nameTagShown);
        npc.setTagColor(tagColor);
        npc.setCategory(category);
        npc.setHealth(health);
        // A null or blank id falls back to the player sound. For example, "" or "   " becomes
        // "minecraft:entity.player.hurt", while any other sound id is stored as given without this
        // fallback.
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

    private static void handleRequestNpcList(RequestNpcListPayload payload, ServerPlayNetworking.Context context) {
        // The same list serves two GUIs, so the required stick depends on the purpose: SPAWN_NPC
        // when spawning, EDIT_NPC otherwise.
        LunaStick requiredStick = payload.forSpawn() ? LunaStick.SPAWN_NPC : LunaStick.EDIT_NPC;
        if (!PermissionService.canUse(context.server(), context.player(), requiredStick)) {
            PermissionService.denied(context.player());
            return;
        }
        NpcRegistry registry = LunaNpcApi.npcs(context.server());
        UUID playerId = context.player().getUUID();
        // The favourite flag is looked up for the requesting player's uuid, so each player sees
        // their own favourites. The list follows the order of registry.all().
        List<NpcSummary> summaries = registry.all().stream()
                .map(npc -> NpcSummary.of(npc, registry.isFavorite(playerId, npc.lunaId())))
                .toList();
        // forSpawn and clickedPos are echoed back unchanged so the client can tell which request
        // the list answers and where to spawn.
        ServerPlayNetworking.send(context.player(),
                new NpcListPayload(payload.forSpawn(), payload.clickedPos(), summaries));
    }

    /**
     * Spawns a registered NPC at a block the player chose. An unknown lunaId is reported in chat;
     * a position that is too far away or a failed spawn is dropped silently.
     */
    private static void handleSpawnNpc(SpawnNpcPayload payload, ServerPlayNetworking.Context context) {
        ServerPlayer player = context.player();
        if (!PermissionService.canUse(context.server(), player, LunaStick.SPAWN_NPC)) {
            PermissionService.denied(player);
            return;
        }
        NpcDefinition npc = LunaNpcApi.npcs(context.server()).byLunaId(payload.lunaId()).orElse(null);
        if (npc == null) {
            LunaNpcChat.send(player, Component.translatable("message.luna_npc.npc_missing"));
            return;
        }
        // Refuse spawn positions too far from the player.
        BlockPos pos = payload.pos();
        // The distance is measured to the block's centre. For example, a player at (0, 64, 0)
        // choosing block (30, 64, 10) gives 30.5² + 0.5² + 10.5² = 1040.75, which exceeds 32² =
        // 1024, so the request is refused.
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > MAX_SPAWN_DISTANCE_SQUARED) {
            return;
        }
        ServerLevel level = player.level();
        // The entity is placed centred on top of the chosen block (y + 1.0) and turned 180 degrees
        // from the player's yaw, so it faces the player. pos.above() is passed as the final
        // argument.
        NpcEntity spawned = NpcEntity.spawn(level, npc, EntitySpawnReason.MOB_SUMMONED,
                pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5,
                player.getYRot() + 180.0f, pos.above());
        // A failed spawn returns null, and in that case nothing is announced or logged.
        if (spawned == null) {
            return;
        }
        LunaNpcChat.send(player, Component.translatable("message.luna_npc.npc_spawned",
                LunaNpcChat.highlight(npc.name()), LunaNpcChat.highlight(npc.lunaId())));
        PermissionService.log(context.server(), player, PermissionLogAction.NPC_SPAWNED, npc.name(), npc.lunaId());
    }

    /**
     * Checks run in this order: permission, field validation, category limit, NPC lookup, edit
     * access. Because validation comes before the lookup, a malformed payload for a missing NPC is
     * reported as rejected, not as missing. The edit itself happens inside NpcManager.editInGame,
     * whose false result leaves the NPC untouched.
     */
    private static void handleUpdateNpc(UpdateNpcPayload payload, ServerPlayNetworking.Context context) {
        ServerPlayer player = context.player();
        if (!PermissionService.canUse(context.server(), player, LunaStick.EDIT_NPC)) {
            PermissionService.denied(player);
            return;
        }
        NpcRegistry registry = LunaNpcApi.npcs(context.server());
        if (isInvalid(payload.name(), payload.health(), payload.sounds(), payload.model(),
                payload.tagColor(), payload.category(), payload.equipment(), payload.dropSettings(),
                payload.movement(), payload.bossBar(), payload.traits(), payload.combat(), payload.spawn(),
                payload.jobs())) {
            LunaNpcChat.send(player, Component.translatable("message.luna_npc.npc_rejected"));
            return;
        }
        // Only a brand new category counts against the limit.
        if (isCategoryLimitReached(registry, payload.category())) {
            LunaNpcChat.send(player, Component.translatable("message.luna_npc.category_limit"));
            return;
        }
        NpcDefinition npc = registry.byLunaId(payload.lunaId()).orElse(null);
        if (npc == null) {
            LunaNpcChat.send(player, Component.translatable("message.luna_npc.npc_missing"));
            return;
        }
        // This uses the same rule as creation, so the GUI cannot assign an access level it could
        // not set itself.
        if (!payload.editAccess().guiCanEdit()) {
            LunaNpcChat.send(player, Component.translatable("message.luna_npc.npc_rejected"));
            return;
        }
        // Taking a snapshot of the warning ids before the edit lets notifyNew report only warnings
        // the edit introduced.
        Set<NpcWarning.Id> warningsBefore = NpcWarningNotifier.idsOf(npc);
        // The name, the settings and the edit access are all written inside one editInGame call,
        // and its boolean result decides whether the change counts.
        boolean edited = NpcManager.editInGame(npc, () -> {
            npc.setName(payload.name());
            applySettings(npc, payload.nameTagShown(), payload.health(), payload.sounds(), payload.model(),
                    payload.tagColor(), payload.category(), payload.equipment(), payload.dropSettings(),
                    payload.movement(), payload.bossBar(), payload.traits(), payload.combat(),
                    payload.allianceIds(), payload.spawn(), payload.jobs());
            npc.setEditAccess(payload.editAccess());
        });
        if (!edited) {
            // The NPC could not be edited in game - leave it untouched.
            LunaNpcChat.send(player, Component.translatable("message.luna_npc.npc_locked",
                    LunaNpcChat.highlight(npc.name()), LunaNpcChat.highlight(npc.lunaId())));
            return;
        }
        // Refresh every spawned entity of this NPC so the new settings show up instantly.
        for (ServerLevel level : context.server().getAllLevels()) {
            // Every loaded level is searched, and entities are matched by lunaId value.
            // applyDefinition then copies the updated definition onto each spawned copy.
            for (NpcEntity entity : level.getEntities(LunaNpcEntities.NPC, e -> e.lunaId() == npc.lunaId())) {
                entity.applyDefinition(npc);
            }
        }
        // Warnings are reported, the update is announced in chat and the log entry is written only
        // after the live entities are refreshed.
        NpcWarningNotifier.notifyNew(context.server(), npc, warningsBefore);
        LunaNpcChat.send(player, Component.translatable("message.luna_npc.npc_updated",
                LunaNpcChat.highlight(npc.name()), LunaNpcChat.highlight(npc.lunaId())));
        PermissionService.log(context.server(), player, PermissionLogAction.NPC_EDITED, npc.name(), npc.lunaId());
    }

    /**
     * Removes one spawned NPC entity, found by its entity id in the player's level. Any failed
     * precondition returns without a message: a level that is not a ServerLevel, an id that is
     * missing or not an NpcEntity, or a target more than 32 blocks away.
     */
    private static void handleRemoveNpc(RemoveNpcPayload payload, ServerPlayNetworking.Context context) {
        ServerPlayer player = context.player();
        if (!PermissionService.canUse(context.server(), player, LunaStick.REMOVE_NPC)) {
            PermissionService.denied(player);
            return;
        }
        if (!(player.level() instanceof ServerLevel level)
                || !(level.getEntity(payload.entityId()) instanceof NpcEntity npc)
                || player.distanceToSqr(npc) > MAX_SPAWN_DISTANCE_SQUARED) {
            return;
        }
        // The name and lunaId are read before wipe() so the chat message and the log still have
        // them after the entity is gone.
        String name = npc.getName().getString();
        long removedLunaId = npc.lunaId();
        npc.wipe();
        LunaNpcChat.send(player, Component.translatable("message.luna_npc.npc_removed",
                LunaNpcChat.highlight(name), LunaNpcChat.highlight(removedLunaId)));
        PermissionService.log(context.server(), player, PermissionLogAction.NPC_REMOVED, name, removedLunaId);
    }

    /**
     * No stick is required. The change is keyed by the sender's own uuid, so it only changes that
     * player's favourite flag.
     */
    private static void handleToggleFavorite(ToggleFavoritePayload payload, ServerPlayNetworking.Context context) {
        LunaNpcApi.npcs(context.server()).setFavorite(context.player().getUUID(), payload.lunaId(), payload.favorite());
    }

    /**
     * Sends the permission manager GUI the full grant table and the online players.
     * Only admins may fetch it.
     */
    private static void handleRequestPermissions(RequestPermissionsPayload payload,
                                                 ServerPlayNetworking.Context context) {
        // Unlike the stick-gated handlers, this one requires admin status and replies with its own
        // denial message.
        MinecraftServer server = context.server();
        ServerPlayer player = context.player();
        if (!PermissionService.isAdmin(server, player)) {
            LunaNpcChat.send(player, Component.translatable("message.luna_npc.manage_denied"));
            return;
        }
        ServerPlayNetworking.send(player, buildPermissionsState(server));
    }

    /**
     * Grants or revokes one stick for one player (by uuid or online name) or one whole alliance.
     */
    private static void handleUpdatePermissions(UpdatePermissionsPayload payload,
                                                ServerPlayNetworking.Context context) {
        // A non-admin request is dropped without any reply. The target is an alliance id when
        // payload.alliance() is set; otherwise it is a player uuid or online name.
        MinecraftServer server = context.server();
        ServerPlayer player = context.player();
        if (!PermissionService.isAdmin(server, player)) {
            return;
        }
        StickPermissionManager permissions = StickPermissionManager.get(server);
        LunaStick stick = payload.stick();
        boolean changed;
        String targetName;
        if (payload.alliance()) {
            String allianceId = payload.target();
            // A grant or revoke for an alliance id the alliance manager does not know is ignored.
            if (!NpcAllianceManager.get(server).exists(allianceId)) {
                return;
            }
            // grant and revoke report whether the stored grants actually changed, and that result
            // decides whether anything is logged or broadcast.
            changed = payload.grant()
                    ? permissions.grantAlliance(stick, allianceId)
                    : permissions.revokeAlliance(stick, allianceId);
            var alliance = NpcAllianceManager.get(server).byId(allianceId);
            // The alliance's display name is used when byId returns it; otherwise the raw id
            // serves as the log target.
            targetName = alliance == null ? allianceId : alliance.name();
        } else {
            // A target that cannot be resolved is reported to the admin; offline players can only
            // be addressed by uuid.
            UUID uuid = resolvePlayer(server, payload.target());
            if (uuid == null) {
                LunaNpcChat.send(player, Component.translatable("message.luna_npc.player_not_found"));
                return;
            }
            changed = payload.grant() ? permissions.grantPlayer(stick, uuid) : permissions.revokePlayer(stick, uuid);
            targetName = playerName(server, uuid);
        }
        // Only a real change is logged and broadcast. The stick is stored by its ordinal, so
        // reordering the LunaStick constants changes how existing log values read. Every online
        // player then gets their own permission set again.
        if (changed) {
            PermissionService.log(server, player,
                    payload.grant() ? PermissionLogAction.PERMISSION_GRANTED : PermissionLogAction.PERMISSION_REVOKED,
                    targetName, stick.ordinal());
            broadcastPlayerPermissions(server);
        }
        // Echo the full table back so the GUI reflects exactly what was saved.
        ServerPlayNetworking.send(player, buildPermissionsState(server));
    }

    /**
     * Sends the audit log GUI one page of entries. The heads are collected in an actor keyed map
     * first, so each distinct actor appears once, in first-seen order.
     */
    private static void handleRequestPermissionLog(RequestPermissionLogPayload payload,
                                                   ServerPlayNetworking.Context context) {
        // Admin only, and a non-admin request is dropped without a reply. Up to 100 entries are
        // fetched starting at the client's offset within the chosen category.
        MinecraftServer server = context.server();
        ServerPlayer player = context.player();
        if (!PermissionService.isAdmin(server, player)) {
            return;
        }
        String category = payload.category();
        PermissionLogManager log = PermissionLogManager.get(server);
        // For example, an offset of 200 asks for the window starting at entry 200 of that
        // category, at most 100 entries long.
        List<PermissionLogEntry> entries = log.window(payload.offset(), PERMISSION_LOG_PAGE, category);
        PlayerSkinStore skins = PlayerSkinStore.get(server);
        Map<UUID, ResolvableProfile> heads = new LinkedHashMap<>();
        for (PermissionLogEntry entry : entries) {
            // computeIfAbsent fetches a profile only for an actor not seen yet. Entries from
            // actors A, B, A give two heads, in the order A then B.
            heads.computeIfAbsent(entry.actor(), id -> skins.profileOf(id, entry.actorName()));
        }
        // The offset, the category's total size and the category are sent back so the client can
        // page through the log.
        ServerPlayNetworking.send(player, new PermissionLogPayload(payload.offset(),
                log.size(category), category, entries, List.copyOf(heads.values())));
    }

    /**
     * Builds one grant entry per LunaStick, in enum order, each with copies of the granted players
     * and alliances. It also lists the players who are online now. The leading flag is true when
     * the server does not use authentication.
     */
    private static PermissionsStatePayload buildPermissionsState(MinecraftServer server) {
        StickPermissionManager permissions = StickPermissionManager.get(server);
        List<PermissionGrantDto> grants = new ArrayList<>();
        for (LunaStick stick : LunaStick.values()) {
            grants.add(new PermissionGrantDto(stick,
                    new ArrayList<>(permissions.grantedPlayers(stick)),
                    new ArrayList<>(permissions.grantedAlliances(stick))));
        }
        List<KnownPlayer> players = new ArrayList<>();
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            players.add(new KnownPlayer(online.getUUID(), online.getGameProfile().name()));
        }
        return new PermissionsStatePayload(!server.usesAuthentication(), grants, players);
    }

    /** Sends every online player their own current permissions. */
    private static void broadcastPlayerPermissions(MinecraftServer server) {
        // Sent to all players because a change to an alliance grant can affect anyone in that
        // alliance.
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            sendPlayerPermissions(server, online);
        }
    }

    /**
     * Sends the player's admin flag and the sticks PermissionService allows them, copied into a
     * list.
     */
    private static void sendPlayerPermissions(MinecraftServer server, ServerPlayer player) {
        ServerPlayNetworking.send(player, new PlayerPermissionsPayload(
                PermissionService.isAdmin(server, player),
                new ArrayList<>(PermissionService.allowedSticks(server, player))));
    }

    /** Resolves a grant target (raw uuid or online player name) to a uuid, or null when unknown. */
    private static UUID resolvePlayer(MinecraftServer server, String target) {
        // A string that parses as a UUID is always taken as a uuid, even if a player has that
        // name. Otherwise the name is looked up among online players only, and null is returned
        // when no one matches.
        try {
            return UUID.fromString(target);
        } catch (IllegalArgumentException notAUuid) {
            ServerPlayer online = server.getPlayerList().getPlayerByName(target);
            return online == null ? null : online.getUUID();
        }
    }

    /**
     * Used as the log target. It gives the online player's profile name, or the uuid string when
     * the player is offline.
     */
    private static String playerName(MinecraftServer server, UUID uuid) {
        ServerPlayer online = server.getPlayerList().getPlayer(uuid);
        return online == null ? uuid.toString() : online.getGameProfile().name();
    }

    /**
     * A null or blank id, including whitespace only, yields the default; any other id is returned
     * as is.
     */
    private static String orDefault(String soundId, String defaultSoundId) {
        return soundId == null || soundId.isBlank() ? defaultSoundId : soundId;
    }
}
