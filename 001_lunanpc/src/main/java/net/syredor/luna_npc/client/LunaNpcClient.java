/*
 * Sets up the client side of the mod. It registers renderers and the trade menu screen, then
 * connects each server packet type either to a client-side cache (skins, NPC catalog, alliances,
 * zones, routes, structures, stick permissions) or to a screen, refreshing a matching open screen
 * instead of replacing it where one exists. It then hooks block and entity clicks. While a
 * recognised stick is held, the client opens screens or sends requests, gated by the synced
 * permission list, and the server only consumes the click. Zone-wand clicks collect points in
 * ClientZoneRender until the shape is complete, then build a ZoneShape and open the zone creation
 * screen.
 */
package net.syredor.luna_npc.client;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.syredor.luna_npc.api.LunaStick;
import net.syredor.luna_npc.api.ZoneShape;
import net.syredor.luna_npc.client.render.NpcCustomSkins;
import net.syredor.luna_npc.client.render.NpcRenderer;
import net.syredor.luna_npc.client.render.RouteRenderer;
import net.syredor.luna_npc.client.render.ZoneRenderer;
import net.syredor.luna_npc.client.screen.BodyguardScreen;
import net.syredor.luna_npc.client.screen.ConfirmScreen;
import net.syredor.luna_npc.client.screen.CreateNpcScreen;
import net.syredor.luna_npc.client.screen.CreateZoneScreen;
import net.syredor.luna_npc.client.screen.EditAlliancesScreen;
import net.syredor.luna_npc.client.screen.ManagePermissionsScreen;
import net.syredor.luna_npc.client.screen.ManageZonesScreen;
import net.syredor.luna_npc.client.screen.NpcListScreen;
import net.syredor.luna_npc.client.screen.QuestBookScreen;
import net.syredor.luna_npc.client.screen.QuestOfferScreen;
import net.syredor.luna_npc.client.screen.TradeScreen;
import net.syredor.luna_npc.entity.LunaNpcEntities;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.item.LunaNpcItems;
import net.syredor.luna_npc.job.LunaNpcMenus;
import net.syredor.luna_npc.network.ActiveQuestsPayload;
import net.syredor.luna_npc.network.AlliancesPayload;
import net.syredor.luna_npc.network.BodyguardMenuPayload;
import net.syredor.luna_npc.network.DialogClosePayload;
import net.syredor.luna_npc.network.DialogOpenPayload;
import net.syredor.luna_npc.network.NpcListPayload;
import net.syredor.luna_npc.network.PermissionLogPayload;
import net.syredor.luna_npc.network.PermissionsStatePayload;
import net.syredor.luna_npc.network.PlayerPermissionsPayload;
import net.syredor.luna_npc.network.QuestOffersPayload;
import net.syredor.luna_npc.network.RemoveNpcPayload;
import net.syredor.luna_npc.network.RequestNpcListPayload;
import net.syredor.luna_npc.network.RequestPermissionsPayload;
import net.syredor.luna_npc.network.RoutesPayload;
import net.syredor.luna_npc.network.SkinPayload;
import net.syredor.luna_npc.network.SkinRemovedPayload;
import net.syredor.luna_npc.network.SkinResultPayload;
import net.syredor.luna_npc.network.StructuresPayload;
import net.syredor.luna_npc.network.TradeStockPayload;
import net.syredor.luna_npc.network.ZonesPayload;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.entity.TippableArrowRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Registers renderers, packet receivers and the placing sticks' world click. */
public class LunaNpcClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        NpcCustomSkins.createFolders();
        EntityRenderers.register(LunaNpcEntities.NPC, NpcRenderer::new);
        // Projectiles are drawn as their item at three times normal size, with the full-bright
        // flag set.
        EntityRenderers.register(LunaNpcEntities.PROJECTILE,
                context -> new ThrownItemRenderer(context, 3.0F, true));
        EntityRenderers.register(LunaNpcEntities.ARROW, TippableArrowRenderer::new);
        ZoneRenderer.register();
        RouteRenderer.register();
        MenuScreens.register(LunaNpcMenus.TRADE, TradeScreen::new);

        ClientPlayNetworking.registerGlobalReceiver(SkinPayload.TYPE,
                (payload, ctx) -> ClientSkins.put(payload));
        ClientPlayNetworking.registerGlobalReceiver(SkinRemovedPayload.TYPE,
                (payload, ctx) -> ClientSkins.remove(payload.id()));
        ClientPlayNetworking.registerGlobalReceiver(SkinResultPayload.TYPE,
                (payload, ctx) -> ClientSkins.onResult(payload));
        // Going through client.execute runs the clear on the client thread rather than in the
        // disconnect callback's own context.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
                client.execute(ClientSkins::clear)); // drop cached skins on disconnect

        // The catalog is stored first, then a fresh NpcListScreen is always opened, replacing
        // whatever screen is showing.
        ClientPlayNetworking.registerGlobalReceiver(NpcListPayload.TYPE, (payload, ctx) -> {
            ClientNpcCatalog.set(payload.npcs());
            ctx.client().setScreenAndShow(new NpcListScreen(payload));
        });
        ClientPlayNetworking.registerGlobalReceiver(AlliancesPayload.TYPE,
                (payload, ctx) -> ClientAlliances.set(payload.alliances()));
        ClientPlayNetworking.registerGlobalReceiver(ZonesPayload.TYPE,
                (payload, ctx) -> ClientZones.set(payload.zones()));
        ClientPlayNetworking.registerGlobalReceiver(RoutesPayload.TYPE,
                (payload, ctx) -> ClientRoutes.set(payload.routes()));
        ClientPlayNetworking.registerGlobalReceiver(BodyguardMenuPayload.TYPE,
                (payload, ctx) -> ctx.client().setScreenAndShow(new BodyguardScreen(payload)));
        ClientPlayNetworking.registerGlobalReceiver(StructuresPayload.TYPE,
                (payload, ctx) -> ClientStructures.set(payload.structureIds()));
        // Stock updates never open a screen; they are dropped unless the open screen is a
        // TradeScreen for the same NPC entity id.
        ClientPlayNetworking.registerGlobalReceiver(TradeStockPayload.TYPE, (payload, ctx) -> {
            var screen = ctx.client().gui.screen();
            if (screen instanceof TradeScreen trade
                    && trade.npcEntityId() == payload.npcEntityId()) {
                trade.applyStock(payload.stock());
            }
        });
        // An offer screen for a different NPC is replaced by a new one, not updated, because the
        // entity ids must match.
        ClientPlayNetworking.registerGlobalReceiver(QuestOffersPayload.TYPE, (payload, ctx) -> {
            var screen = ctx.client().gui.screen();
            if (screen instanceof QuestOfferScreen offer
                    && offer.npcEntityId() == payload.npcEntityId()) {
                offer.apply(payload);
            } else {
                ctx.client().setScreenAndShow(new QuestOfferScreen(payload));
            }
        });
        // Unlike offers, the quest book is not keyed by NPC, so any open QuestBookScreen takes the
        // update.
        ClientPlayNetworking.registerGlobalReceiver(ActiveQuestsPayload.TYPE, (payload, ctx) -> {
            var screen = ctx.client().gui.screen();
            if (screen instanceof QuestBookScreen book) book.apply(payload);
            else ctx.client().setScreenAndShow(new QuestBookScreen(payload));
        });
        ClientPlayNetworking.registerGlobalReceiver(DialogOpenPayload.TYPE,
                DialogClient::handleOpen);
        ClientPlayNetworking.registerGlobalReceiver(DialogClosePayload.TYPE,
                DialogClient::handleClose);

        ClientPlayNetworking.registerGlobalReceiver(PlayerPermissionsPayload.TYPE,
                (payload, ctx) -> ClientStickPermissions.set(payload.admin(), payload.allowed()));
        ClientPlayNetworking.registerGlobalReceiver(PermissionsStatePayload.TYPE, (payload, ctx) -> {
            var screen = ctx.client().gui.screen();
            if (screen instanceof ManagePermissionsScreen open) open.applyState(payload);
            else ctx.client().setScreenAndShow(new ManagePermissionsScreen(payload));
        });
        // A log that arrives while the manager is closed is discarded; only the state payload
        // opens the screen.
        ClientPlayNetworking.registerGlobalReceiver(PermissionLogPayload.TYPE, (payload, ctx) -> {
            var screen = ctx.client().gui.screen();
            if (screen instanceof ManagePermissionsScreen open) open.applyLog(payload);
        });

        // Stick actions run on the client only and are driven by client state and packets; the
        // server side only consumes stick clicks so the block's own use does not run.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Any item added to the client branches below must also be listed in isBlockStick, or
            // on the server the clicked block's own use would still run for it.
            if (!level.isClientSide()) {
                return isBlockStick(player.getItemInHand(hand))
                        ? InteractionResult.SUCCESS : InteractionResult.PASS;
            }
            ItemStack held = player.getItemInHand(hand);
            // each stick checks the synced permission list before acting
            if (held.is(LunaNpcItems.CREATE_NPC)) {
                if (allowed(player, LunaStick.CREATE_NPC)) {
                    Minecraft.getInstance().setScreenAndShow(new CreateNpcScreen());
                }
                // SUCCESS is returned even when permission is denied, so a refused click is still
                // consumed instead of falling through to the block.
                return InteractionResult.SUCCESS;
            }
            if (held.is(LunaNpcItems.EDIT_NPC)) {
                if (allowed(player, LunaStick.EDIT_NPC)) {
                    // The edit and spawn sticks send the same request type, differing only in the
                    // first flag, along with the clicked block's position.
                    ClientPlayNetworking.send(new RequestNpcListPayload(false, hit.getBlockPos()));
                }
                return InteractionResult.SUCCESS;
            }
            if (held.is(LunaNpcItems.SPAWN_NPC)) {
                if (allowed(player, LunaStick.SPAWN_NPC)) {
                    ClientPlayNetworking.send(new RequestNpcListPayload(true, hit.getBlockPos()));
                }
                return InteractionResult.SUCCESS;
            }
            if (held.is(LunaNpcItems.EDIT_ALLIANCES)) {
                if (allowed(player, LunaStick.EDIT_ALLIANCES)) {
                    Minecraft.getInstance().setScreenAndShow(new EditAlliancesScreen());
                }
                return InteractionResult.SUCCESS;
            }
            // A denied wand click is consumed without touching the placement state; an allowed one
            // is handled entirely by handleZoneWand.
            if (held.is(LunaNpcItems.ZONE_WAND)) {
                return allowed(player, LunaStick.ZONE_WAND)
                        ? handleZoneWand(player, level, hit.getBlockPos())
                        : InteractionResult.SUCCESS;
            }
            if (held.is(LunaNpcItems.ROUTE_CREATOR)) {
                return allowed(player, LunaStick.ROUTE_CREATOR)
                        ? RouteCreatorStick.handleClick(player, level, hit.getBlockPos())
                        : InteractionResult.SUCCESS;
            }
            if (held.is(LunaNpcItems.MANAGE_PERMISSIONS)) {
                // admins request the manager; anyone else gets a hint
                if (ClientStickPermissions.admin()) {
                    ClientPlayNetworking.send(new RequestPermissionsPayload());
                } else {
                    player.sendOverlayMessage(Component.translatable("message.luna_npc.manage_denied"));
                }
                return InteractionResult.SUCCESS;
            }
            // Items that are not sticks pass, so vanilla block use continues.
            return InteractionResult.PASS;
        });
        // Unlike the block callback, the server side returns PASS here, and only the remove stick
        // used on an NpcEntity is handled on the client.
        UseEntityCallback.EVENT.register((player, level, hand, entity, ignored) -> {
            if (!level.isClientSide() || !player.getItemInHand(hand).is(LunaNpcItems.REMOVE_NPC)
                    || !(entity instanceof NpcEntity npc)) {
                return InteractionResult.PASS;
            }
            if (allowed(player, LunaStick.REMOVE_NPC)) openRemoveConfirm(npc);
            // Consumed whether or not removal is allowed; the actual removal waits for
            // confirmation.
            return InteractionResult.SUCCESS;
        });
    }

    /** Whether the held item is one of the sticks the block callback above acts on. */
    private static boolean isBlockStick(ItemStack held) {
        return held.is(LunaNpcItems.CREATE_NPC) || held.is(LunaNpcItems.EDIT_NPC)
                || held.is(LunaNpcItems.SPAWN_NPC) || held.is(LunaNpcItems.EDIT_ALLIANCES)
                || held.is(LunaNpcItems.ZONE_WAND) || held.is(LunaNpcItems.ROUTE_CREATOR)
                || held.is(LunaNpcItems.MANAGE_PERMISSIONS);
    }

    /**
     * Checks the client's synced stick permission; when denied, shows a hint
     * and returns false.
     */
    private static boolean allowed(Player player, net.syredor.luna_npc.api.LunaStick stick) {
        if (ClientStickPermissions.canUse(stick)) return true;
        player.sendOverlayMessage(Component.translatable("message.luna_npc.stick_denied"));
        return false;
    }

    /**
     * Builds a three-line confirmation showing the NPC's name and entity id. The RemoveNpcPayload
     * is sent only from the confirm callback, carrying the id captured when the stick was used.
     */
    private static void openRemoveConfirm(NpcEntity npc) {
        List<Component> lines = List.of(
                Component.translatable("gui.luna_npc.remove_npc.line1", npc.getName()),
                Component.translatable("gui.luna_npc.remove_npc.line2", npc.getId()),
                Component.translatable("gui.luna_npc.remove_npc.warning")
                        .withStyle(ChatFormatting.RED));
        Minecraft.getInstance().setScreenAndShow(new ConfirmScreen(
                Component.translatable("gui.luna_npc.remove_npc.title"),
                lines,
                Component.translatable("gui.luna_npc.remove_npc.confirm").withStyle(ChatFormatting.RED),
                () -> ClientPlayNetworking.send(new RemoveNpcPayload(npc.getId()))));
    }

    /**
     * With no placement active, a click opens the zone manager. During placement, a plain click
     * adds the clicked block as a point. Box, sphere and cylinder finish on their second point,
     * while a polygon finishes only on a shift-click with at least three points. For example, for
     * a BOX the first click shows "point 1" and the second opens CreateZoneScreen.
     */
    private static InteractionResult handleZoneWand(Player player, Level level, BlockPos clicked) {
        if (!ClientZoneRender.isPlacing()) {
            Minecraft.getInstance().setScreenAndShow(new ManageZonesScreen());
            return InteractionResult.SUCCESS;
        }
        ZoneShape.Type type = ClientZoneRender.type();
        if (player.isShiftKeyDown()) {
            // A shift-click with a non-polygon type is consumed silently, without adding a point
            // or ending placement.
            if (type == ZoneShape.Type.POLYGON && ClientZoneRender.pointCount() >= 3) {
                finishZone(level, type);
            } else if (type == ZoneShape.Type.POLYGON) {
                player.sendOverlayMessage(Component.translatable("message.luna_npc.zone_need_points"));
            }
            return InteractionResult.SUCCESS;
        }
        ClientZoneRender.addPoint(clicked);
        // Non-polygon shapes complete on their second point, so the 2+ point precondition of
        // buildShape holds whenever it is called from here.
        if (type != ZoneShape.Type.POLYGON && ClientZoneRender.pointCount() >= 2) {
            finishZone(level, type);
        } else {
            player.sendOverlayMessage(Component.translatable(
                    "message.luna_npc.zone_point", ClientZoneRender.pointCount()));
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * The shape is built from the placed points before finishPlacing ends placement mode. The
     * screen then receives the shape and the level's dimension id as a string.
     */
    private static void finishZone(Level level, ZoneShape.Type type) {
        ZoneShape shape = buildShape(type, ClientZoneRender.points());
        String dimension = level.dimension().identifier().toString();
        ClientZoneRender.finishPlacing();
        Minecraft.getInstance().setScreenAndShow(new CreateZoneScreen(shape, dimension));
    }

    /**
     * Expects at least two points for box, sphere and cylinder, since get(1) is read, and at least
     * three for a polygon, as handleZoneWand ensures.
     */
    private static ZoneShape buildShape(ZoneShape.Type type, List<BlockPos> points) {
        return switch (type) {
            case BOX -> new ZoneShape.Box(points.get(0), points.get(1));
            case SPHERE -> {
                BlockPos center = points.get(0);
                // The radius is the rounded 3D distance to the second point, at least 1. For
                // example, centre (0,64,0) and point (3,68,0) give distSqr 25 and radius 5, while
                // clicking the centre twice gives 0, raised to 1.
                int radius = Math.max(1, (int) Math.round(
                        Math.sqrt(center.distSqr(points.get(1)))));
                yield new ZoneShape.Sphere(center, radius);
            }
            case CYLINDER -> {
                BlockPos center = points.get(0);
                BlockPos radiusPoint = points.get(1);
                // The cylinder radius uses only X and Z, and the Y span comes from the two clicks.
                // For example, (0,60,0) and (3,70,4) give radius 5 and heights 60 to 70.
                double dx = radiusPoint.getX() - center.getX();
                double dz = radiusPoint.getZ() - center.getZ();
                int radius = Math.max(1, (int) Math.round(Math.sqrt(dx * dx + dz * dz)));
                yield new ZoneShape.Cylinder(center, radius, Math.min(center.getY(), radiusPoint.getY()),
                        Math.max(center.getY(), radiusPoint.getY()));
            }
            // List.copyOf makes an immutable copy, so the polygon keeps its own point list.
            case POLYGON -> new ZoneShape.Polygon(List.copyOf(points));
        };
    }
}
