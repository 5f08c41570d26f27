/*
 * Checks that the client's entity renderers and level render hooks behave as expected inside a
 * started TestGame. The draw helper builds an NPC with a model and two equipped items, runs
 * extract and then submit on the NPC renderer, and returns the texture id the renderer chose. The
 * frame helper fires the level collect event once and replays the collected custom geometry into a
 * vertex-counting consumer. The first test places skins and a custom model in the local folders,
 * and sends one downloaded skin, before checking texture ids and which model is used. The second
 * toggles zone placing and route inspection and compares vertex counts.
 */
package net.syredor.luna_npc.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.entity.TippableArrowRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.syredor.luna_npc.TestGame;
import net.syredor.luna_npc.api.NpcEquipmentSettings;
import net.syredor.luna_npc.api.NpcModelSettings;
import net.syredor.luna_npc.api.NpcSkinArms;
import net.syredor.luna_npc.api.ZoneShape;
import net.syredor.luna_npc.client.ClientRouteRender;
import net.syredor.luna_npc.client.ClientZoneRender;
import net.syredor.luna_npc.client.render.CustomModelStore;
import net.syredor.luna_npc.client.render.NpcCustomSkins;
import net.syredor.luna_npc.client.render.NpcRenderState;
import net.syredor.luna_npc.client.render.NpcRenderer;
import net.syredor.luna_npc.client.render.model.BakedCustomModel;
import net.syredor.luna_npc.entity.LunaNpcEntities;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.network.SkinPayload;

/** The client's renderers (R1, R2), level hooks (R3, R4) and local skin and model folders (R5). */
class RenderTest {
    /**
     * Extracts and submits one frame of an NPC with this model, holding an item and wearing one on its
     * head (so the layers draw too); the renderer then holds the model it chose.
     */
    static String draw(NpcRenderer renderer, NpcModelSettings model) {
        // The NPC is built in the client's current level, so a TestGame must already be started
        // before draw is called.
        NpcEntity npc = new NpcEntity(LunaNpcEntities.NPC, Minecraft.getInstance().level);
        npc.applyModel(model);
        // A main-hand item and a helmet are both set so that the held-item and head layers take
        // part in submit, not just the body.
        npc.applyEquipment(NpcEquipmentSettings.empty().withMainHand("minecraft:arrow").withHelmet("minecraft:enchanted_book"));
        NpcRenderState state = renderer.createRenderState();
        // Extraction fills the state that submit and getTextureLocation both read, so it has to
        // run first; the partial tick of 0 uses the entity's current position.
        renderer.extractRenderState(npc, state, 0.0F);
        renderer.submit(state, new PoseStack(), new SubmitNodeCollector(), new CameraRenderState());
        // The id is returned as text, for example "luna_npc:npc_models/villager/bob", so tests can
        // compare it with a plain string.
        return renderer.getTextureLocation(state).toString();
    }

    /** Fires the level render event once and counts the line vertices submitted. */
    static int frame() {
        // A new collector on every call keeps counts from one frame out of the next.
        SubmitNodeCollector collector = new SubmitNodeCollector();
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(LevelRenderContext.of(new PoseStack(), collector));
        // A one-element array serves as a mutable counter, because the anonymous class can only
        // capture effectively final locals.
        int[] vertices = {0};
        // Only addVertex counts anything; the setters return this so chained vertex calls keep
        // working and are not counted.
        VertexConsumer counter = new VertexConsumer() {
            public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
                vertices[0]++;
                return this;
            }

            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                return this;
            }

            public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
                return this;
            }

            public VertexConsumer setLineWidth(float width) {
                return this;
            }
        };
        // Only the collector's custom geometry is replayed, each entry with its own pose, so the
        // count covers the line shapes that the hooks submit.
        collector.customGeometry().forEach(geometry -> geometry.renderer().render(geometry.pose(), counter));
        return vertices[0];
    }

    @Test // R1, R2, R5: renderers are built; an NPC draws with the model and texture of its skin kind
    void npcRendererPicksModelAndTextureForBundledImportedDownloadedAndCustomSkins() throws IOException {
        TestGame game = TestGame.start();
        // Builds every registered renderer from a fresh context, then checks that the mod's
        // projectile and arrow types map to the vanilla renderers.
        Map<EntityType<?>, EntityRenderer<?, ?>> renderers =
                EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context());
        assertInstanceOf(ThrownItemRenderer.class, renderers.get(LunaNpcEntities.PROJECTILE));
        assertInstanceOf(TippableArrowRenderer.class, renderers.get(LunaNpcEntities.ARROW));
        // If the NPC type were mapped to another renderer, this cast would throw and fail the
        // test.
        NpcRenderer renderer = (NpcRenderer) renderers.get(LunaNpcEntities.NPC);

        // The villager folder must already exist after client start, because the next line writes
        // into it without creating folders.
        assertTrue(Files.isDirectory(NpcCustomSkins.root().resolve("villager")), "skin folders made at client start");
        // A PNG named bob in the villager folder must show up as the texture
        // npc_models/villager/bob.
        PickerTest.png(NpcCustomSkins.root().resolve("villager").resolve("bob.png"));
        assertEquals("luna_npc:npc_models/villager/bob", draw(renderer, NpcModelSettings.of("villager", "bob")));

        // The model used for player/alex is kept so the next draw can check that a downloaded skin
        // sent with SLIM arms reuses that same instance.
        draw(renderer, NpcModelSettings.of("player", "alex"));
        EntityModel<?> slim = renderer.getModel();
        Path skin = PickerTest.png(Files.createTempFile("skin", ".png"));
        // The skin id s1 sent to the client is used as the variant in the following draw.
        ServerPlayNetworking.send(game.player, new SkinPayload("s1", "Sam", NpcSkinArms.SLIM, Files.readAllBytes(skin)));
        assertEquals("luna_npc:downloaded_skins/s1", draw(renderer, NpcModelSettings.of("player", "s1")));
        // assertSame demands the very same model object, not just an equal one.
        assertSame(slim, renderer.getModel());

        // A folder named crate holding model.bbmodel and oak.png forms a custom category whose
        // variant is named after the texture file.
        Path crate = Files.createDirectories(CustomModelStore.root().resolve("crate"));
        Files.writeString(crate.resolve("model.bbmodel"), PickerTest.BBMODEL);
        PickerTest.png(crate.resolve("oak.png"));
        assertTrue(CustomModelStore.listCategories().contains("crate"));
        assertEquals("luna_npc:custom_models/crate/oak", draw(renderer, NpcModelSettings.of("crate", "oak")));
        // Custom categories render with a BakedCustomModel rather than one of the entity models.
        assertInstanceOf(BakedCustomModel.class, renderer.getModel());
        game.stop();
    }

    @Test // R3, R4: the zone and route hooks draw lines only while a shape is placed or a route inspected
    void zoneAndRouteHooksDrawOnlyWhilePlacingOrInspecting() {
        TestGame game = TestGame.start();
        game.client.gameRenderer.mainCamera().setPosition(new Vec3(0.5, 65.6, 0.5)); // the player's eyes
        // With nothing being placed or inspected, no hook submits any geometry.
        assertEquals(0, frame());
        ClientZoneRender.startPlacing(ZoneShape.Type.POLYGON);
        ClientZoneRender.addPoint(new BlockPos(2, 64, 2));
        // With a single point, only one marker is drawn, which gives the per-marker vertex count
        // used below.
        int marker = frame();
        ClientZoneRender.addPoint(new BlockPos(8, 64, 2));
        ClientZoneRender.addPoint(new BlockPos(8, 64, 8));
        // Three markers alone would give exactly 3 * marker vertices, so a strictly larger count
        // shows the polygon preview lines are drawn as well.
        assertTrue(marker > 0 && frame() > 3 * marker, "markers, then the polygon preview");
        ClientZoneRender.finishPlacing();
        // Finishing the placement stops all zone drawing, bringing the count back to 0.
        assertEquals(0, frame());

        // The route has to be known to the client before it can be inspected.
        EditorTest.sendRoute("ring");
        ClientRouteRender.toggleInspect("ring");
        assertTrue(frame() > 0, "the inspected route is drawn");
        // A second toggle on the same route name turns inspection off again.
        ClientRouteRender.toggleInspect("ring");
        assertEquals(0, frame());
        // Puts the camera back at the origin so this test's position does not carry over.
        game.client.gameRenderer.mainCamera().setPosition(Vec3.ZERO);
        game.stop();
    }
}
