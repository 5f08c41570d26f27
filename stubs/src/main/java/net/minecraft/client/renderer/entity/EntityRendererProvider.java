// Stand-in for the host's EntityRendererProvider: written from luna_npc's calls, not the real class.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.renderer.entity.layers.EquipmentRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.Entity;

/** Makes a renderer for one entity type from the shared context. */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What renderers are built from; the stand-in's parts hold nothing but the model set. */
    class Context {
        private final EntityModelSet modelSet;
        private final ItemModelResolver itemModelResolver = new ItemModelResolver();
        private final EquipmentRenderer equipmentRenderer = new EquipmentRenderer();
        private final PlayerSkinRenderCache playerSkinRenderCache = new PlayerSkinRenderCache();

        public Context() {
            this(new EntityModelSet());
        }

        public Context(EntityModelSet modelSet) {
            this.modelSet = modelSet;
        }

        public ModelPart bakeLayer(ModelLayerLocation layer) {
            return modelSet.bakeLayer(layer);
        }

        public EntityModelSet getModelSet() {
            return modelSet;
        }

        public ItemModelResolver getItemModelResolver() {
            return itemModelResolver;
        }

        public EquipmentRenderer getEquipmentRenderer() {
            return equipmentRenderer;
        }

        public PlayerSkinRenderCache getPlayerSkinRenderCache() {
            return playerSkinRenderCache;
        }
    }
}
