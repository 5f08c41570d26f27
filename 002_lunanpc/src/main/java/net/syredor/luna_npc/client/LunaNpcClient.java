/*
 * Client setup that registers the mod's renderers, the trade menu screen, the payload receivers
 * and the block and entity use hooks. Receivers fall into two kinds: cache receivers store lists
 * in the static holders (alliances, zones, structures, stick grants) that screens and the use
 * hooks read later, and screen receivers refresh a matching open screen in place or open a new
 * one. The use hooks check the player's stick grant before opening a screen or sending a request
 * payload. The zone wand gathers clicked points in ClientZoneRender until the active shape is
 * complete, then builds a ZoneShape for the create screen.
 */
package net.syredor.luna_npc.client;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.syredor.luna_npc.api.LunaStick;
import net.syredor.luna_npc.api.ZoneShape;
import net.syredor.luna_npc.client.render.NpcCustomSkins;
import net.syredor.luna_npc.client.render.NpcRenderer;
import net.syredor.luna_npc.client.render.ZoneRenderer;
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
import net.syredor.luna_npc.network.StructuresPayload;
import net.syredor.luna_npc.network.TradeStockPayload;
import net.syredor.luna_npc.network.ZonesPayload;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.entity.TippableArrowRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LunaNpcClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        NpcCustomSkins.createFolders();

        EntityRendererRegistry.register(LunaNpcEntities.NPC, NpcRenderer::new);
        // Thrown projectiles draw their item.
        EntityRendererRegistry.register(LunaNpcEntities.PROJECTILE, context -> new ThrownItemRenderer(context, 3.0F, true));
        EntityRendererRegistry.register(LunaNpcEntities.ARROW, TippableArrowRenderer::new);
        ZoneRenderer.register();

        // Binds the trade menu type to TradeScreen, so a trade menu opened for this player is
        // shown with that screen.
        MenuScreens.register(LunaNpcMenus.TRADE, TradeScreen::new);

        // Each NPC list payload builds a new list screen and replaces whatever screen is open;
        // nothing is refreshed in place.
        ClientPlayNetworking.registerGlobalReceiver(NpcListPayload.TYPE, (payload, context) -> {
            context.client().setScreenAndShow(new NpcListScreen(payload));
        });
        // The cache receivers only swap the stored list, so screens see the new data the next time
        // they call all(), byId() or nameOf().
        ClientPlayNetworking.registerGlobalReceiver(AlliancesPayload.TYPE, (payload, context) -> ClientAlliances.set(payload.alliances()));
        ClientPlayNetworking.registerGlobalReceiver(ZonesPayload.TYPE, (payload, context) -> ClientZones.set(payload.zones()));
        ClientPlayNetworking.registerGlobalReceiver(StructuresPayload.TYPE, (payload, context) -> ClientStructures.set(payload.structureIds()));
        // Live trader stock: update the open trade screen in place if it is showing this NPC.
        ClientPlayNetworking.registerGlobalReceiver(TradeStockPayload.TYPE, (payload, context) -> {
            Screen current = context.client().gui.screen();
            // A stock update for another NPC, or one that arrives with no trade screen open, is
            // dropped; this receiver never opens a screen.
            if (current instanceof TradeScreen screen && screen.npcEntityId() == payload.npcEntityId()) {
                screen.applyStock(payload.stock());
            }
        });
        // Quest giver: open the offer screen, or refresh it in place if already open for this NPC.
        ClientPlayNetworking.registerGlobalReceiver(QuestOffersPayload.TYPE, (payload, context) -> {
            Screen current = context.client().gui.screen();
            if (current instanceof QuestOfferScreen screen && screen.npcEntityId() == payload.npcEntityId()) {
                screen.apply(payload);
            } else {
                context.client().setScreenAndShow(new QuestOfferScreen(payload));
            }
        });
        // The player's quest book: show it, or refresh it in place if already open.
        ClientPlayNetworking.registerGlobalReceiver(ActiveQuestsPayload.TYPE, (payload, context) -> {
            Screen current = context.client().gui.screen();
            // The quest book matches on screen type alone, with no NPC id check, so any open quest
            // book takes the new contents.
            if (current instanceof QuestBookScreen screen) {
                screen.apply(payload);
            } else {
                context.client().setScreenAndShow(new QuestBookScreen(payload));
            }
        });
        // NPC dialog open and close.
        ClientPlayNetworking.registerGlobalReceiver(DialogOpenPayload.TYPE, DialogClient::handleOpen);
        ClientPlayNetworking.registerGlobalReceiver(DialogClosePayload.TYPE, DialogClient::handleClose);
        // Grants for the player's own sticks; the mod's sticks gate on this.
        ClientPlayNetworking.registerGlobalReceiver(PlayerPermissionsPayload.TYPE,
                (payload, context) -> ClientStickPermissions.set(payload.admin(), payload.allowed()));
        // Permissions editor: open it, or refresh it in place when the state or the log changes.
        ClientPlayNetworking.registerGlobalReceiver(PermissionsStatePayload.TYPE, (payload, context) -> {
            Screen current = context.client().gui.screen();
            // Like the quest book, the permissions editor is matched by type only; a state payload
            // opens the editor when it is not already showing.
            if (current instanceof ManagePermissionsScreen screen) {
                screen.applyState(payload);
            } else {
                context.client().setScreenAndShow(new ManagePermissionsScreen(payload));
            }
        });
        // Log updates apply only to an open editor and are otherwise dropped, so a log payload
        // alone never opens the editor.
        ClientPlayNetworking.registerGlobalReceiver(PermissionLogPayload.TYPE, (payload, context) -> {
            Screen current = context.client().gui.screen();
            if (current instanceof ManagePermissionsScreen screen) {
                screen.applyLog(payload);
            }
        });

        UseBlockCallback.EVENT.register((player, level, hand, hitResult) -> {
            // Only the client side acts. The server only consumes clicks made with the mod's
            // sticks so the block is not used; otherwise it acts on nothing but the payloads
            // sent below.
            if (!level.isClientSide()) {
                ItemStack held = player.getItemInHand(hand);
                // These are the six block sticks; REMOVE_NPC is not among them and acts only
                // through the entity hook below.
                boolean stick = held.is(LunaNpcItems.CREATE_NPC) || held.is(LunaNpcItems.EDIT_NPC)
                        || held.is(LunaNpcItems.SPAWN_NPC) || held.is(LunaNpcItems.EDIT_ALLIANCES)
                        || held.is(LunaNpcItems.ZONE_WAND) || held.is(LunaNpcItems.MANAGE_PERMISSIONS);
                return stick ? InteractionResult.SUCCESS : InteractionResult.PASS;
            }

            ItemStack stack = player.getItemInHand(hand);
            // Each stick acts only when held in the used hand; anything else passes.
            if (stack.is(LunaNpcItems.CREATE_NPC)) {
                if (allowed(player, LunaStick.CREATE_NPC)) {
                    Minecraft.getInstance().setScreenAndShow(new CreateNpcScreen());
                }
                // SUCCESS is returned even when the grant check fails, so a denied stick still
                // consumes the click instead of using the block.
                return InteractionResult.SUCCESS;
            }
            if (stack.is(LunaNpcItems.EDIT_NPC)) {
                if (allowed(player, LunaStick.EDIT_NPC)) {
                    // The edit and spawn sticks send the same request and differ only in the flag,
                    // false here and true for the spawn stick; both carry the clicked block
                    // position.
                    ClientPlayNetworking.send(new RequestNpcListPayload(false, hitResult.getBlockPos()));
                }
                return InteractionResult.SUCCESS;
            }
            if (stack.is(LunaNpcItems.SPAWN_NPC)) {
                if (allowed(player, LunaStick.SPAWN_NPC)) {
                    ClientPlayNetworking.send(new RequestNpcListPayload(true, hitResult.getBlockPos()));
                }
                return InteractionResult.SUCCESS;
            }
            if (stack.is(LunaNpcItems.EDIT_ALLIANCES)) {
                if (allowed(player, LunaStick.EDIT_ALLIANCES)) {
                    Minecraft.getInstance().setScreenAndShow(new EditAlliancesScreen());
                }
                return InteractionResult.SUCCESS;
            }
            if (stack.is(LunaNpcItems.ZONE_WAND)) {
                // When the grant check fails, allowed() has already shown the denial overlay and
                // SUCCESS consumes the click.
                return allowed(player, LunaStick.ZONE_WAND)
                        ? handleZoneWand(player, level, hitResult.getBlockPos()) : InteractionResult.SUCCESS;
            }
            if (stack.is(LunaNpcItems.MANAGE_PERMISSIONS)) {
                // This stick checks the admin flag rather than a grant, so a non-admin is refused
                // even if MANAGE_PERMISSIONS is in their allowed set, and the refusal uses its own
                // message.
                if (ClientStickPermissions.admin()) {
                    ClientPlayNetworking.send(new RequestPermissionsPayload());
                } else {
                    player.sendOverlayMessage(Component.translatable("message.luna_npc.manage_denied"));
                }
                return InteractionResult.SUCCESS;
            }
            // Any other item passes, so normal block use goes ahead.
            return InteractionResult.PASS;
        });
        UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            // Unlike the block hook, the server side passes every entity click, including clicks
            // made with the remove stick.
            if (!level.isClientSide()) {
                return InteractionResult.PASS;
            }
            // Both conditions must hold: the remove stick on any other entity, or another item on
            // an NPC, falls through to PASS.
            if (player.getItemInHand(hand).is(LunaNpcItems.REMOVE_NPC) && entity instanceof NpcEntity npc) {
                if (allowed(player, LunaStick.REMOVE_NPC)) {
                    // Removal asks for an explicit confirm before the packet goes out.
                    openRemoveConfirm(npc);
                }
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        });
    }

    /** True when the player may use {@code stick}; otherwise tells them so on the overlay. */
    private static boolean allowed(Player player, LunaStick stick) {
        // canUse is true for an admin whatever the grants; until a PlayerPermissionsPayload
        // arrives, admin is false and the allowed set is empty, so every stick is refused.
        if (ClientStickPermissions.canUse(stick)) {
            return true;
        }
        player.sendOverlayMessage(Component.translatable("message.luna_npc.stick_denied"));
        return false;
    }

    /** Removal confirm: name and id, a red warning, then a red confirm button. */
    private static void openRemoveConfirm(NpcEntity npc) {
        // The second line shows the numeric entity id, which is also the id the removal payload
        // carries.
        List<Component> lines = List.of(
                Component.translatable("gui.luna_npc.remove_npc.line1", npc.getName()),
                Component.translatable("gui.luna_npc.remove_npc.line2", npc.getId()),
                Component.translatable("gui.luna_npc.remove_npc.warning").withStyle(ChatFormatting.RED));
        // The removal payload is sent only from the callback handed to ConfirmScreen, using the
        // entity id captured when the screen was opened.
        Minecraft.getInstance().setScreenAndShow(new ConfirmScreen(
                Component.translatable("gui.luna_npc.remove_npc.title"), lines,
                Component.translatable("gui.luna_npc.remove_npc.confirm").withStyle(ChatFormatting.RED),
                () -> ClientPlayNetworking.send(new RemoveNpcPayload(npc.getId()))));
    }

    /**
     * Drive the zone wand: when no zone is being placed it opens the manager; otherwise clicked
     * blocks become points for the active shape (two for box/cylinder/sphere, many for polygon, with
     * shift-right-click finishing a polygon of at least three points), after which the create screen
     * opens. Points that do not finish the shape are reported via an overlay hint.
     */
    private static InteractionResult handleZoneWand(Player player, Level level, BlockPos clicked) {
        // With no placement under way the wand opens the manager; placement begins elsewhere
        // through ClientZoneRender.startPlacing.
        if (!ClientZoneRender.isPlacing()) {
            Minecraft.getInstance().setScreenAndShow(new ManageZonesScreen());
            return InteractionResult.SUCCESS;
        }

        ZoneShape.Type type = ClientZoneRender.type();
        // A shift-click never adds the clicked block; on a box, cylinder or sphere it does nothing
        // but consume the click.
        if (player.isShiftKeyDown()) {
            // Finishing a polygon with shift needs at least three corners.
            if (type == ZoneShape.Type.POLYGON && ClientZoneRender.pointCount() >= 3) {
                finishZone(level, type);
            } else if (type == ZoneShape.Type.POLYGON) {
                player.sendOverlayMessage(Component.translatable("message.luna_npc.zone_need_points"));
            }
            return InteractionResult.SUCCESS;
        }

        // addPoint ignores points past 250, so a polygon stops growing there while the overlay
        // keeps reporting 250.
        ClientZoneRender.addPoint(clicked);
        // Example for a box: the first click leaves one point and shows the point hint with 1; the
        // second click reaches two and finishes the zone.
        if (type != ZoneShape.Type.POLYGON && ClientZoneRender.pointCount() >= 2) {
            finishZone(level, type);
        } else {
            player.sendOverlayMessage(Component.translatable(
                    "message.luna_npc.zone_point", ClientZoneRender.pointCount()));
        }
        return InteractionResult.SUCCESS;
    }

    /** Build the shape from the gathered points, then hand it to the create screen. */
    private static void finishZone(Level level, ZoneShape.Type type) {
        // The points are read before finishPlacing clears them; reversing these steps would hand
        // buildShape an empty list.
        ZoneShape shape = buildShape(type, ClientZoneRender.points());
        String dimension = level.dimension().identifier().toString();
        // Clearing the placing state here means the next wand click opens the manager again
        // instead of adding points.
        ClientZoneRender.finishPlacing();
        Minecraft.getInstance().setScreenAndShow(new CreateZoneScreen(shape, dimension));
    }

    private static ZoneShape buildShape(ZoneShape.Type type, List<BlockPos> points) {
        return switch (type) {
            case BOX -> new ZoneShape.Box(points.get(0), points.get(1));
            case CYLINDER -> {
                BlockPos center = points.get(0);
                BlockPos rim = points.get(1);
                double dx = rim.getX() - center.getX();
                double dz = rim.getZ() - center.getZ();
                // The cylinder radius is the horizontal distance only, rounded, with a minimum of
                // 1. Example: center (0,64,0) and rim (3,70,4) give dx 3 and dz 4, so sqrt(25)
                // makes radius 5, spanning y 64 to 70.
                int radius = Math.max(1, (int) Math.round(Math.sqrt(dx * dx + dz * dz)));
                yield new ZoneShape.Cylinder(center, radius,
                        Math.min(center.getY(), rim.getY()), Math.max(center.getY(), rim.getY()));
            }
            case SPHERE -> {
                BlockPos center = points.get(0);
                // The sphere uses the full 3D distance. Example: center (0,64,0) and point
                // (1,64,0) give distSqr 1 and radius 1; clicking the center twice gives 0, which
                // is raised to 1.
                int radius = Math.max(1, (int) Math.round(Math.sqrt(center.distSqr(points.get(1)))));
                yield new ZoneShape.Sphere(center, radius);
            }
            // The polygon keeps every gathered point in click order, at least three when finished
            // through the shift-click path.
            case POLYGON -> new ZoneShape.Polygon(List.copyOf(points));
        };
    }
}
