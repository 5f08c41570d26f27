package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.syredor.luna_npc.api.NpcModelSettings;
import net.syredor.luna_npc.client.render.NpcCustomSkins;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.syredor.luna_npc.entity.LunaNpcEntities;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.npc.NpcModelCatalog;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Picks an NPC's model: a model type (built-in + imported), a skin within it,
 * a whole-model size and six body-part scale sliders. A live miniature preview
 * shows how the choice renders on an NPC. "Import Texture" loads custom PNG
 * skins into the picked type; "Import Model" adds a new custom category.
 */
public class ModelPickerScreen extends LunaScreen {

    private static final int LIST_TOP = 28;
    private static final int TYPE_LIST_WIDTH = 110;
    private static final int MODEL_LIST_WIDTH = 140;
    private static final Component LABEL_PREVIEW = Component.translatable("gui.luna_npc.create_npc.preview");

    private final Screen parent;
    private final Consumer<NpcModelSettings> onSelected;

    private SimpleSelectionList typeList;
    private SimpleSelectionList modelList;
    private final List<AbstractSliderButton> partSliders = new ArrayList<>();
    private Component importStatus = Component.empty();

    private String modelType;
    private String modelId;
    /** Whole-model size multiplier. */
    private float modelSize;
    private float headScale;
    private float bodyScale;
    private float leftArmScale;
    private float rightArmScale;
    private float leftLegScale;
    private float rightLegScale;
    /** Custom-model collision/eye box; zero for built-in models. */
    private float customWidth;
    private float customHeight;
    private float customEyeHeight;

    private Button removeButton;
    private boolean confirmingRemove;

    /** Live preview mannequin, given entity id -1. */
    private NpcEntity previewEntity;

    public ModelPickerScreen(Screen parent, NpcModelSettings current, Consumer<NpcModelSettings> onSelected) {
        super(Component.translatable("gui.luna_npc.model_picker.title"));
        this.parent = parent;
        this.onSelected = onSelected;
        this.modelType = current.modelType();
        this.modelId = current.modelId();
        this.modelSize = current.modelSize();
        this.headScale = current.headScale();
        this.bodyScale = current.bodyScale();
        this.leftArmScale = current.leftArmScale();
        this.rightArmScale = current.rightArmScale();
        this.leftLegScale = current.leftLegScale();
        this.rightLegScale = current.rightLegScale();
        this.customWidth = current.customWidth();
        this.customHeight = current.customHeight();
        this.customEyeHeight = current.customEyeHeight();
    }

    private NpcModelSettings currentSettings() {
        return new NpcModelSettings(modelType, modelId, modelSize, headScale, bodyScale,
                leftArmScale, rightArmScale, leftLegScale, rightLegScale,
                customWidth, customHeight, customEyeHeight);
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        int leftX = cx - 180;
        // This leaves 118 px below the lists for the slider and button rows. For example, height
        // 240 gives lists 94 px tall.
        int listHeight = this.height - LIST_TOP - 118;

        this.typeList = addRenderableWidget(new SimpleSelectionList(TYPE_LIST_WIDTH, listHeight, LIST_TOP));
        typeList.setX(leftX);
        this.modelList = addRenderableWidget(new SimpleSelectionList(MODEL_LIST_WIDTH, listHeight, LIST_TOP));
        modelList.setX(leftX + TYPE_LIST_WIDTH + 6);

        // There are four rows 24 px apart, so the last row ends at height - 18, above the status
        // line at height - 12.
        int sliderY = this.height - 110;
        // Size slider plus six body-part sliders in two columns. The part sliders
        // are only active for stretchable types (see NpcModelCatalog).
        this.partSliders.clear();
        // "Model Size" leads the whole-model group (before the head/body parts).
        addSlider(cx - 180, sliderY, "gui.luna_npc.model_picker.size", 0.1f, 10f, modelSize, v -> modelSize = v, false);
        addSlider(cx - 180, sliderY + 24, "gui.luna_npc.model_picker.head", 0.5f, 2.0f, headScale, v -> headScale = v, true);
        addSlider(cx - 180, sliderY + 48, "gui.luna_npc.model_picker.body", 0.5f, 2.0f, bodyScale, v -> bodyScale = v, true);
        addSlider(cx - 180, sliderY + 72, "gui.luna_npc.model_picker.left_arm", 0.5f, 2.0f, leftArmScale, v -> leftArmScale = v, true);
        addSlider(cx - 22, sliderY, "gui.luna_npc.model_picker.right_arm", 0.5f, 2.0f, rightArmScale, v -> rightArmScale = v, true);
        addSlider(cx - 22, sliderY + 24, "gui.luna_npc.model_picker.left_leg", 0.5f, 2.0f, leftLegScale, v -> leftLegScale = v, true);
        addSlider(cx - 22, sliderY + 48, "gui.luna_npc.model_picker.right_leg", 0.5f, 2.0f, rightLegScale, v -> rightLegScale = v, true);

        // Import, remove and done buttons share one column of width 80.
        int modelX = cx + 136;

        // Import buttons — full-model import (slot 1) and texture-only import (slot 2).
        addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.model_picker.import_model"),
                b -> openImportModel()).bounds(modelX, sliderY, 80, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.model_picker.import_texture"),
                b -> openImportTexture()).bounds(modelX, sliderY + 24, 80, 20).build());
        // Remove button (slot 3) — removes an imported custom-model variant or an
        // imported skin. The first click arms it (the message flips to "confirm"),
        // the second removes. Built-in models can't be removed.
        this.removeButton = addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.model_picker.remove"),
                b -> toggleRemove()).bounds(modelX, sliderY + 48, 80, 20).build());

        // Slot 4: Done, in the button column; Cancel sits under the second slider column.
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> {
            // Settings are handed over before the parent screen is shown again.
            onSelected.accept(currentSettings());
            onClose();
        }).bounds(modelX, sliderY + 72, 80, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(cx - 22, sliderY + 72, 150, 20).build());

        // Preview mannequin — an NPC rendered live beside the lists.
        if (this.previewEntity == null && Minecraft.getInstance().level != null) {
            this.previewEntity = new NpcEntity(LunaNpcEntities.NPC, Minecraft.getInstance().level);
            this.previewEntity.setId(-1);
        }

        // The lists are built only after removeButton exists, so updateRemoveState inside
        // rebuildModelList can set its state.
        rebuildTypeList();
        rebuildModelList();
        updatePreviewEntity();
    }

    private void addSlider(int x, int y, String labelKey, float min, float max, float value,
                           java.util.function.Consumer<Float> onChange, boolean isPart) {
        SettingSlider s = addRenderableWidget(new SettingSlider(x, y, 150, 20, labelKey, min, max, value, v -> {
            onChange.accept(v);
            updatePreviewEntity();
        }));
        if (isPart) partSliders.add(s);
    }

    // === Type list ===

    private void rebuildTypeList() {
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        SimpleSelectionList.Entry selected = null;
        for (NpcModelCatalog.NpcModelType t : NpcModelCatalog.TYPES) {
            SimpleSelectionList.Entry e = new SimpleSelectionList.Entry(
                    t.id(), Component.translatable("gui.luna_npc.model_type." + t.id()), this::selectType);
            entries.add(e);
            if (t.id().equals(modelType)) selected = e;
        }
        // Imported custom-model categories follow the built-in types.
        for (String category : net.syredor.luna_npc.client.render.CustomModelStore.listCategories()) {
            SimpleSelectionList.Entry e = new SimpleSelectionList.Entry(
                    category, Component.literal(net.syredor.luna_npc.client.render.CustomModelStore.displayName(category)), this::selectType);
            entries.add(e);
            if (category.equals(modelType)) selected = e;
        }
        typeList.fill(entries, selected);
    }

    private void selectType(String typeId) {
        // Re-picking the current type returns early, so the chosen skin and the custom box
        // survive.
        if (typeId.equals(modelType)) return;
        this.modelType = typeId;
        if (NpcModelCatalog.isCustomCategory(typeId)) {
            java.util.List<String> variants = net.syredor.luna_npc.client.render.CustomModelStore.variantsOf(typeId);
            // A category with no variants still selects "default" rather than leaving the previous
            // type's id.
            this.modelId = variants.isEmpty() ? "default" : variants.get(0);
            // Adopt the category's box, or clear it when the category has no metadata.
            java.util.Optional<net.syredor.luna_npc.client.render.CustomModelStore.CategoryMeta> meta =
                    net.syredor.luna_npc.client.render.CustomModelStore.meta(typeId);
            if (meta.isPresent()) {
                this.customWidth = meta.get().width();
                this.customHeight = meta.get().height();
                this.customEyeHeight = meta.get().eyeHeight();
            } else {
                clearCustomBox();
            }
        } else {
            // This relies on every catalog type listing at least one model id, because getFirst
            // throws on an empty list. If the type is not in the catalog, the previous id is kept.
            this.modelId = NpcModelCatalog.byId(typeId)
                    .map(t -> t.modelIds().getFirst()).orElse(this.modelId);
            clearCustomBox();
        }
        rebuildModelList();
        updatePreviewEntity();
    }

    /** Built-in models own their box — clear any custom box override. */
    private void clearCustomBox() {
        this.customWidth = 0;
        this.customHeight = 0;
        this.customEyeHeight = 0;
    }

    // === Model list ===

    private void rebuildModelList() {
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        SimpleSelectionList.Entry selected = null;

        if (NpcModelCatalog.isCustomCategory(modelType)) {
            // Custom categories list their imported variants.
            for (String variant : net.syredor.luna_npc.client.render.CustomModelStore.variantsOf(modelType)) {
                SimpleSelectionList.Entry e = new SimpleSelectionList.Entry(
                        variant, Component.literal(variant), this::selectModel);
                entries.add(e);
                if (variant.equals(modelId)) selected = e;
            }
            // Custom categories return here and never scan imported skins.
            modelList.fill(entries, selected);
            updateSliderState();
            updateRemoveState();
            return;
        }

        List<String> catalogIds = NpcModelCatalog.byId(modelType)
                .map(NpcModelCatalog.NpcModelType::modelIds).orElse(List.of());
        for (String modelId : catalogIds) {
            SimpleSelectionList.Entry e = new SimpleSelectionList.Entry(
                    modelId, Component.translatable("gui.luna_npc.model." + modelId), this::selectModel);
            entries.add(e);
            if (modelId.equals(this.modelId)) selected = e;
        }
        // Imported skins follow the catalog ids and show their raw file id as the label.
        for (String imported : NpcCustomSkins.scan(modelType)) {
            // Imported files whose id matches a catalog id are skipped, so each id is listed once.
            if (catalogIds.contains(imported)) continue;
            SimpleSelectionList.Entry e = new SimpleSelectionList.Entry(
                    imported, Component.literal(imported), this::selectModel);
            entries.add(e);
            if (imported.equals(this.modelId)) selected = e;
        }
        modelList.fill(entries, selected);
        updateSliderState();
        updateRemoveState();
    }

    private void selectModel(String modelId) {
        this.modelId = modelId;
        updateRemoveState();
        updatePreviewEntity();
    }

    /** Enable the part sliders only for models that can be stretched. */
    private void updateSliderState() {
        boolean active = NpcModelCatalog.isStretchable(modelType);
        for (AbstractSliderButton s : partSliders) s.active = active;
    }

    // === Import (file picking on a worker thread) ===

    /**
     * Run a native file dialog on a worker thread with the window's auto-iconify
     * turned off, so the game window doesn't minimize when it loses focus to the
     * dialog. Auto-iconify is turned back on on the client thread once the
     * dialog completes.
     */
    private static <T> CompletableFuture<T> pickWithoutMinimizing(java.util.function.Supplier<T> dialog) {
        long handle = Minecraft.getInstance().getWindow().handle();
        // Auto-iconify is switched off on the calling thread before the dialog starts, so it is
        // already off when the dialog takes focus.
        GLFW.glfwSetWindowAttrib(handle, GLFW.GLFW_AUTO_ICONIFY, GLFW.GLFW_FALSE);
        // The dialog runs on the common fork-join pool, so the render thread keeps running while
        // the native dialog is open.
        return CompletableFuture.supplyAsync(dialog)
                .whenCompleteAsync((result, err) -> GLFW.glfwSetWindowAttrib(handle, GLFW.GLFW_AUTO_ICONIFY, GLFW.GLFW_TRUE),
                        Minecraft.getInstance());
    }

    /**
     * Import a texture / skin PNG into the picked type and select it. For custom
     * categories the PNG is added as a new variant; for built-in types it becomes
     * an imported skin. The dialog is non-blocking.
     */
    private void openImportTexture() {
        // Type and kind are captured at click time because the user can switch types while the
        // dialog is open.
        final String targetType = modelType;
        final boolean isCustom = NpcModelCatalog.isCustomCategory(targetType);
        this.importStatus = Component.empty();
        // Running the continuation on the Minecraft executor keeps field writes and widget
        // rebuilds on the client thread.
        pickWithoutMinimizing(NpcCustomSkins::openPngFileDialog).thenAcceptAsync(picked -> {
            // A null path means the dialog was cancelled, so nothing is imported and no error is
            // shown.
            if (picked == null) return;
            java.util.Optional<String> newId = isCustom
                    ? net.syredor.luna_npc.client.render.CustomModelStore.importVariant(targetType, java.nio.file.Path.of(picked))
                    : NpcCustomSkins.importFile(targetType, java.nio.file.Path.of(picked));
            newId.ifPresentOrElse(id -> {
                // Only select it if the user is still on the type it was imported into.
                if (targetType.equals(modelType)) {
                    this.modelId = id;
                    rebuildModelList();
                    updatePreviewEntity();
                }
            }, () -> this.importStatus = Component.translatable("gui.luna_npc.model_picker.import_failed"));
        }, Minecraft.getInstance());
    }

    /**
     * Import a full custom model as a new category: geometry dialog → texture
     * dialog (skipped when the geometry carries an embedded texture) → name
     * prompt. The import itself runs on a worker thread; the selection then
     * switches to the new category.
     */
    private void openImportModel() {
        this.importStatus = Component.empty();
        // Both dialogs run one after the other on the same worker thread. Returning null when the
        // geometry dialog is cancelled ends the whole import.
        pickWithoutMinimizing(() -> {
            String geometry = net.syredor.luna_npc.client.render.CustomModelStore.openGeometryFileDialog();
            if (geometry == null) return null;
            String texture = net.syredor.luna_npc.client.render.CustomModelStore
                    .hasEmbeddedTexture(java.nio.file.Path.of(geometry)) ? null
                    : NpcCustomSkins.openPngFileDialog();
            // An empty second element stands for "no texture": either the geometry embeds one or
            // the texture dialog was cancelled.
            return new String[] {geometry, texture == null ? "" : texture};
        }).thenAcceptAsync(picked -> {
            if (picked == null) return;
            // This turns the empty marker back into null before it reaches finishImport.
            String texture = picked[1].isEmpty() ? null : picked[1];
            // The name prompt returns to this screen. The import only starts once a name is
            // confirmed.
            Minecraft.getInstance().setScreenAndShow(new NameCategoryScreen(
                    this, defaultCategoryName(picked[0]),
                    name -> finishImport(picked[0], texture, name)));
        }, Minecraft.getInstance());
    }

    private void finishImport(String geometry, String texture, String rawName) {
        // This import has no executor argument, so it runs on the common pool. Only the
        // continuation below touches screen state, and it does so on the client thread.
        java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            StringBuilder fail = new StringBuilder();
            java.util.Optional<net.syredor.luna_npc.client.render.CustomModelStore.CategoryMeta> meta =
                    net.syredor.luna_npc.client.render.CustomModelStore.importModel(
                            java.nio.file.Path.of(geometry),
                            texture == null ? null : java.nio.file.Path.of(texture),
                            sanitizeCategory(rawName), rawName.trim(), fail);
            return new ImportOutcome(meta.orElse(null), fail.toString());
        }).thenAcceptAsync(outcome -> {
            if (outcome.meta == null) {
                this.importStatus = Component.translatable(outcome.failKey.isEmpty()
                        ? "gui.luna_npc.model_picker.import_failed" : outcome.failKey);
                return;
            }
            // Select the new category and adopt its box so the preview shows it at once.
            this.modelType = outcome.meta.category();
            this.customWidth = outcome.meta.width();
            this.customHeight = outcome.meta.height();
            this.customEyeHeight = outcome.meta.eyeHeight();
            java.util.List<String> variants = net.syredor.luna_npc.client.render.CustomModelStore.variantsOf(modelType);
            this.modelId = variants.isEmpty() ? "default" : variants.get(0);
            // The type list is rebuilt too, because the new category has to appear in it.
            rebuildTypeList();
            rebuildModelList();
            updatePreviewEntity();
        }, Minecraft.getInstance());
    }

    /** Default category name: the geometry file name up to its first dot, sanitized. */
    private static String defaultCategoryName(String geometryPath) {
        // For example, "C:/models/Robot.Geo.json" gives "robot", since the cut is at the first
        // dot. A name starting with a dot, such as ".hidden", gives "".
        String name = java.nio.file.Path.of(geometryPath).getFileName().toString().toLowerCase(Locale.ROOT);
        int dot = name.indexOf('.');
        return sanitizeCategory(dot < 0 ? name : name.substring(0, dot));
    }

    /** Lower-case, keep only a-z, 0-9, '_' and '-', and cap at 32 characters. */
    private static String sanitizeCategory(String raw) {
        // Disallowed characters are dropped, not replaced: " My Model! " becomes "mymodel".
        String cleaned = raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-]", "");
        if (cleaned.length() > 32) cleaned = cleaned.substring(0, 32);
        return cleaned;
    }

    /** Result of the off-thread import: the category metadata on success, else a failure key. */
    private record ImportOutcome(net.syredor.luna_npc.client.render.CustomModelStore.CategoryMeta meta, String failKey) {}

    // === Remove ===

    /** Whether the current selection can be removed: a custom-model category
     *  variant or an imported skin PNG. */
    private boolean isRemovable() {
        // Every variant of a custom category is removable. In a built-in type, only an imported
        // skin is.
        return NpcModelCatalog.isCustomCategory(modelType)
                || NpcCustomSkins.isImportedSkin(modelType, modelId);
    }

    /** Refresh the remove button's enabled state + label after a selection change. */
    private void updateRemoveState() {
        // This guards calls made before init has created the button.
        if (removeButton == null) return;
        // Any selection change disarms a pending confirmation, so the second click always applies
        // to the entry shown when the button was armed.
        confirmingRemove = false;
        removeButton.setMessage(Component.translatable("gui.luna_npc.model_picker.remove"));
        removeButton.active = isRemovable();
    }

    /** First click arms the confirmation; second removes. */
    private void toggleRemove() {
        // This re-checks in case the selection changed after the button was last refreshed.
        if (!isRemovable()) return;
        if (!confirmingRemove) {
            confirmingRemove = true;
            removeButton.setMessage(Component.translatable("gui.luna_npc.model_picker.remove_confirm"));
            return;
        }
        performRemove();
    }

    private void performRemove() {
        if (NpcModelCatalog.isCustomCategory(modelType)) {
            // Emptiness is measured before removal. A size of 1 or less means the variant being
            // removed is the last one.
            boolean emptied = net.syredor.luna_npc.client.render.CustomModelStore
                    .variantsOf(modelType).size() <= 1;
            net.syredor.luna_npc.client.render.CustomModelStore.removeVariant(modelType, modelId);
            if (emptied) {
                // The category is gone entirely — fall back to the default player.
                this.modelType = "player";
                this.modelId = "steve";
                clearCustomBox();
            } else {
                // Switch to the next remaining variant of the same category.
                java.util.List<String> variants =
                        net.syredor.luna_npc.client.render.CustomModelStore.variantsOf(modelType);
                // "default" is the fallback id when no variants are listed, the same rule
                // selectType and finishImport use.
                this.modelId = variants.isEmpty() ? "default" : variants.get(0);
            }
        } else {
            // Imported built-in skin — remove it, fall back to the type's first skin.
            NpcCustomSkins.removeSkin(modelType, modelId);
            // If the type is not in the catalog, the current id is kept.
            this.modelId = NpcModelCatalog.byId(modelType)
                    .map(t -> t.modelIds().getFirst()).orElse(this.modelId);
        }
        // The type list is rebuilt because removing the last variant can make a category vanish.
        rebuildTypeList();
        rebuildModelList();
        updatePreviewEntity();
    }

    // === Preview ===

    private void updatePreviewEntity() {
        if (previewEntity != null) previewEntity.applyModel(currentSettings());
    }

    // === Lifecycle ===

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        // Panels can be requested before init has created the lists.
        if (typeList == null) return;
        // One panel spanning both lists.
        int rightEdge = modelList.getX() + modelList.getWidth();
        panel(graphics, typeList.getX() - 5, typeList.getY() - 5,
                rightEdge - typeList.getX() + 10, typeList.getHeight() + 10);

        int cx = this.width / 2;
        int alignX = cx + 80;
        int alignRight = cx + 200;
        int alignTop = LIST_TOP - 16;
        int alignBottom = this.height - 124;
        // The preview panel starts 16 px above the lists, while the entity area below starts at
        // LIST_TOP.
        titledPanel(graphics, alignX - 6, alignTop, alignRight - alignX + 12,
                alignBottom - alignTop + 6, LABEL_PREVIEW);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        super.extractRenderState(graphics, mouseX, mouseY, partial);

        int cx = this.width / 2;
        graphics.centeredText(this.font, this.title, cx, 10, 0xFFFFFFFF);
        graphics.centeredText(this.font, importStatus, cx, this.height - 12, 0xFFFF5555);

        // Live miniature — top aligned with the lists.
        if (previewEntity != null) {
            int alignX = cx + 80;
            int alignTop = LIST_TOP;
            int alignRight = cx + 200;
            int alignBottom = this.height - 124;
            InventoryScreen.extractEntityInInventoryFollowsMouse(graphics,
                    alignX, alignTop, alignRight, alignBottom, 34, 0.0625f, mouseX, mouseY, previewEntity);
        }
    }

    /** A 0–1 slider mapped onto a [min, max] range, labelled "<part>: <value>". */
    private class SettingSlider extends AbstractSliderButton {
        private final String labelKey;
        private final float min, max;
        private final java.util.function.Consumer<Float> onChange;

        SettingSlider(int x, int y, int w, int h, String labelKey, float min, float max,
                      float initial, java.util.function.Consumer<Float> onChange) {
            // The stored value is normalized to 0–1. For example, size 1.0 on 0.1–10 gives 0.9 /
            // 9.9 ≈ 0.091.
            super(x, y, w, h, Component.empty(), (initial - min) / (max - min));
            this.labelKey = labelKey;
            this.min = min;
            this.max = max;
            this.onChange = onChange;
            updateMessage();
        }

        private float value() {
            // This is the inverse mapping. For example, slider 0.5 on a 0.5–2.0 part range gives
            // 1.25.
            return min + (float) this.value * (max - min);
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable(labelKey).append(Component.literal(String.format(": %.2f", value()))));
        }

        @Override
        protected void applyValue() {
            // Every drag step pushes the value out, and through addSlider it refreshes the
            // preview.
            onChange.accept(value());
        }
    }
}
