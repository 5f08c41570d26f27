/*
 * Edits a private copy of an NPC's model settings (type, model id, overall size, six part scales
 * and a custom bounding box) and shows each change on a preview NPC. Choosing a type refills the
 * model list. Sliders write straight into the fields, and every edit rebuilds an NpcModelSettings
 * through currentSettings for the preview, or for the callback when Done is pressed. File imports
 * run through CompletableFuture chains whose screen-touching steps resume on the Minecraft client
 * executor. Entering or leaving the "player" type adds or removes the skin buttons, so that path
 * calls rebuildWidgets, which re-runs init, instead of only refreshing the lists.
 */
package net.syredor.luna_npc.client.screen;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.syredor.luna_npc.api.NpcModelSettings;
import net.syredor.luna_npc.api.NpcSkin;
import net.syredor.luna_npc.api.NpcSkinArms;
import net.syredor.luna_npc.client.ClientSkins;
import net.syredor.luna_npc.client.render.CustomModelStore;
import net.syredor.luna_npc.client.render.NpcCustomSkins;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.syredor.luna_npc.entity.LunaNpcEntities;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.network.EditSkinPayload;
import net.syredor.luna_npc.npc.NpcModelCatalog;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** The unified model selector: type and model lists, sliders for the model size and its six
 *  parts, plus import and removal. Every change applies to a live preview NPC on the right. */
public class ModelPickerScreen extends LunaScreen {

    /**
     * Top y of both selection lists; init derives the list height from it.
     */
    private static final int LIST_TOP = 28;
    private static final int TYPE_LIST_WIDTH = 110;
    private static final int MODEL_LIST_WIDTH = 140;
    private static final Component LABEL_PREVIEW =
            Component.translatable("gui.luna_npc.create_npc.preview");

    /** Gap between the bottom of the live 3D preview panel and the bottom of the screen. */
    private static final int PREVIEW_GAP = 124;

    /** Horizontal extent of the preview panel, relative to the screen center. */
    private static final int PREVIEW_LEFT = 92;
    /**
     * The entity render call in extractRenderState passes the literals 92 and 210, which match
     * these two offsets.
     */
    private static final int PREVIEW_RIGHT = 210;

    /** Preview gap with extra room for the download/settings buttons. */
    private static final int PREVIEW_GAP_WITH_SKIN_BUTTONS = 172;

    /**
     * Screen that onClose returns to, after Done and after Cancel alike.
     */
    private final Screen parent;
    /**
     * Receives the edited settings only from the Done button; Cancel and onClose return without
     * calling it.
     */
    private final Consumer<NpcModelSettings> onSelected;

    /**
     * Created in init, so both lists are null until the first init; extractPanels checks for that.
     */
    private SimpleSelectionList typeList;
    private SimpleSelectionList modelList;
    /**
     * Holds only the six part sliders, not the size slider; it is cleared on each init so a
     * rebuild does not keep toggling sliders from a discarded layout.
     */
    private final List<AbstractSliderButton> partSliders = new ArrayList<>();
    /**
     * Red status line at the bottom of the screen; each import clears it first and sets it only on
     * failure.
     */
    private Component importStatus = Component.empty();

    /**
     * A built-in catalog type id, "player", or a custom category name; it decides the model list
     * contents, the slider state and the layout.
     */
    private String modelType;
    private String modelId;
    /**
     * Overall size from the 0.1 to 10 slider; the six part scales below come from 0.5 to 2
     * sliders.
     */
    private float modelSize;
    private float headScale;
    private float bodyScale;
    private float leftArmScale;
    private float rightArmScale;
    private float leftLegScale;
    private float rightLegScale;

    /**
     * Custom bounding box values, copied from the category metadata for custom categories and
     * zeroed by clearCustomBox for every other type.
     */
    private float customWidth;

    private float customHeight;

    private float customEyeHeight;
    /**
     * Null until the first init; updateRemoveState returns early while it is null.
     */
    private Button removeButton;

    /** Opens the skin settings for the selected downloaded skin; {@code null} unless the
     *  player type is selected. */
    private Button skinSettingsButton;

    /**
     * Set by the first press of the remove button; updateRemoveState clears it whenever the model
     * list is rebuilt or a model is chosen, so a pending removal never carries over to another
     * selection.
     */
    private boolean confirmingRemove;
    /**
     * Created once, on the first init that runs while a level exists, and kept across
     * rebuildWidgets; without a level it stays null and every preview update and draw is skipped.
     */
    private NpcEntity previewEntity;

    /**
     * Copies each field of current into this screen's fields, so slider and list edits stay local
     * until Done hands them to onSelected.
     */
    public ModelPickerScreen(Screen parent, NpcModelSettings current,
                             Consumer<NpcModelSettings> onSelected) {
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

    /**
     * Snapshot of the edited fields; the argument order must match the NpcModelSettings record
     * components.
     */
    private NpcModelSettings currentSettings() {
        return new NpcModelSettings(modelType, modelId, modelSize, headScale, bodyScale,
                leftArmScale, rightArmScale, leftLegScale, rightLegScale,
                customWidth, customHeight, customEyeHeight);
    }

    /**
     * Runs on first display and again from each rebuildWidgets call, so it must rebuild every
     * widget from the fields alone.
     */
    @Override
    protected void init() {
        int centerX = this.width / 2;
        int listsLeft = centerX - 180;
        // With a screen height of 300, each list is 300 - 28 - 118 = 154 pixels tall.
        int listHeight = this.height - LIST_TOP - 118;
        this.typeList = addRenderableWidget(new SimpleSelectionList(TYPE_LIST_WIDTH, listHeight, LIST_TOP));
        this.typeList.setX(listsLeft);
        this.modelList = addRenderableWidget(new SimpleSelectionList(MODEL_LIST_WIDTH, listHeight, LIST_TOP));
        this.modelList.setX(listsLeft + TYPE_LIST_WIDTH + 6);

        // Sliders sit in two columns of rows 24 pixels apart; for height 300 the rows are at y
        // 190, 214, 238 and 262.
        int slidersTop = this.height - 110;
        this.partSliders.clear();
        // The size slider is not registered as a part slider, so it stays active for every model
        // type.
        addSlider(centerX - 180, slidersTop, "gui.luna_npc.model_picker.size", 0.1F, 10.0F, this.modelSize, value -> this.modelSize = value, false);
        addSlider(centerX - 180, slidersTop + 24, "gui.luna_npc.model_picker.head", 0.5F, 2.0F, this.headScale, value -> this.headScale = value, true);
        addSlider(centerX - 180, slidersTop + 48, "gui.luna_npc.model_picker.body", 0.5F, 2.0F, this.bodyScale, value -> this.bodyScale = value, true);
        addSlider(centerX - 180, slidersTop + 72, "gui.luna_npc.model_picker.left_arm", 0.5F, 2.0F, this.leftArmScale, value -> this.leftArmScale = value, true);
        addSlider(centerX - 22, slidersTop, "gui.luna_npc.model_picker.right_arm", 0.5F, 2.0F, this.rightArmScale, value -> this.rightArmScale = value, true);
        addSlider(centerX - 22, slidersTop + 24, "gui.luna_npc.model_picker.left_leg", 0.5F, 2.0F, this.leftLegScale, value -> this.leftLegScale = value, true);
        addSlider(centerX - 22, slidersTop + 48, "gui.luna_npc.model_picker.right_leg", 0.5F, 2.0F, this.rightLegScale, value -> this.rightLegScale = value, true);

        addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.model_picker.import_model"),
                button -> openImportModel())
                .bounds(centerX + 136, slidersTop, 80, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.model_picker.import_texture"),
                button -> openImportTexture())
                .bounds(centerX + 136, slidersTop + 24, 80, 20).build());
        this.removeButton = addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.model_picker.remove"),
                button -> toggleRemove())
                .bounds(centerX + 136, slidersTop + 48, 80, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> {
            this.onSelected.accept(currentSettings());
            onClose();
        }).bounds(centerX + 136, slidersTop + 72, 80, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
                .bounds(centerX - 22, slidersTop + 72, 150, 20).build());

        // The null check keeps one preview entity alive across rebuilds instead of creating a new
        // one each time.
        if (this.previewEntity == null && Minecraft.getInstance().level != null) {
            this.previewEntity = new NpcEntity(LunaNpcEntities.NPC, Minecraft.getInstance().level);
            this.previewEntity.setId(-1);
        }
        // Cleared before the layout is rebuilt so that a non-player layout never updates a button
        // from the previous layout.
        this.skinSettingsButton = null;
        if (isPlayerType()) {
            // Player skins get download and settings buttons below the preview panel.
            int buttonsY = this.height - PREVIEW_GAP_WITH_SKIN_BUTTONS + 10;
            addRenderableWidget(Button.builder(
                    Component.translatable("gui.luna_npc.model_picker.download_skin"),
                    button -> Minecraft.getInstance().setScreenAndShow(
                            new DownloadSkinScreen(this, this::selectDownloaded)))
                    .tooltip(Tooltip.create(Component.translatable("gui.luna_npc.model_picker.download_skin.tooltip")))
                    .bounds(centerX + 92 - 6, buttonsY, 130, 20).build());
            this.skinSettingsButton = addRenderableWidget(Button.builder(
                    Component.translatable("gui.luna_npc.model_picker.skin_settings"),
                    button -> openSkinSettings())
                    .tooltip(Tooltip.create(Component.translatable("gui.luna_npc.model_picker.skin_settings.tooltip")))
                    .bounds(centerX + 92 - 6, buttonsY + 24, 130, 20).build());
        }

        // The order matters: rebuildModelList calls updateRemoveState, which needs the remove and
        // skin-settings buttons already created, and the preview is updated last from the final
        // fields.
        rebuildTypeList();
        rebuildModelList();
        updatePreviewEntity();
    }

    private boolean isPlayerType() {
        return "player".equals(modelType);
    }

    /** Applies a skin just downloaded in {@link DownloadSkinScreen}. */
    private void selectDownloaded(String skinId) {
        this.modelType = "player";
        this.modelId = skinId;
        clearCustomBox();
    }

    /** Opens the skin editor for the selected downloaded skin. */
    private void openSkinSettings() {
        NpcSkin skin = ClientSkins.byId(this.modelId);
        // An unknown id opens nothing; updateRemoveState also disables this button in that case.
        if (skin != null) {
            Minecraft.getInstance().setScreenAndShow(new EditSkinScreen(this, skin));
        }
    }

    /** Bottom edge of the live preview panel; the player-type buttons make it shorter. */
    private int previewBottom() {
        // For height 300 the panel ends at 128 for the player type and at 176 otherwise.
        return this.height - (isPlayerType() ? PREVIEW_GAP_WITH_SKIN_BUTTONS : PREVIEW_GAP);
    }

    private void addSlider(int x, int y, String labelKey, float min, float max, float initial,
                           Consumer<Float> onChange, boolean partSlider) {
        // Wraps onChange so that each slider movement stores the value and then refreshes the
        // preview.
        SettingSlider slider = addRenderableWidget(new SettingSlider(x, y, 150, 20, labelKey, min, max, initial, value -> {
            onChange.accept(value);
            updatePreviewEntity();
        }));
        if (partSlider) {
            this.partSliders.add(slider);
        }
    }

    /**
     * Lists built-in catalog types first, then custom categories by display name; if modelType
     * matches none of them, fill receives a null selection.
     */
    private void rebuildTypeList() {
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        SimpleSelectionList.Entry selected = null;
        for (NpcModelCatalog.NpcModelType type : NpcModelCatalog.TYPES) {
            SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(
                    type.id(), Component.translatable("gui.luna_npc.model_type." + type.id()), this::selectType);
            entries.add(entry);
            if (type.id().equals(this.modelType)) selected = entry;
        }
        for (String category : CustomModelStore.listCategories()) {
            SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(
                    category, Component.literal(CustomModelStore.displayName(category)), this::selectType);
            entries.add(entry);
            if (category.equals(this.modelType)) selected = entry;
        }
        this.typeList.fill(entries, selected);
    }

    /**
     * A custom category lists only its variants. Any other type lists its catalog models, then
     * downloaded skins for "player", then imported skins found by scan. Both branches end by
     * refreshing the slider and remove-button state.
     */
    private void rebuildModelList() {
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        SimpleSelectionList.Entry selected = null;
        if (NpcModelCatalog.isCustomCategory(this.modelType)) {
            for (String variant : CustomModelStore.variantsOf(this.modelType)) {
                SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(
                        variant, Component.literal(variant), this::selectModel);
                entries.add(entry);
                if (variant.equals(this.modelId)) selected = entry;
            }
            this.modelList.fill(entries, selected);
            updateSliderState();
            updateRemoveState();
            return;
        }
        // An id missing from the catalog yields an empty catalog list, so only downloaded and
        // scanned skins can appear.
        List<String> catalogIds = NpcModelCatalog.byId(this.modelType)
                .map(NpcModelCatalog.NpcModelType::modelIds).orElse(List.of());
        for (String id : catalogIds) {
            SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(
                    id, Component.translatable("gui.luna_npc.model." + id), this::selectModel);
            entries.add(entry);
            if (id.equals(this.modelId)) selected = entry;
        }
        if (isPlayerType()) {
            // Downloaded skins follow the catalog entries, listed by their saved name.
            for (NpcSkin skin : ClientSkins.all()) {
                SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(
                        skin.id(), Component.literal(skin.name()), this::selectModel);
                entries.add(entry);
                if (skin.id().equals(this.modelId)) selected = entry;
            }
        }
        for (String id : NpcCustomSkins.scan(this.modelType)) {
            if (catalogIds.contains(id)) continue; // already in the catalog list
            SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(
                    id, Component.literal(id), this::selectModel);
            entries.add(entry);
            if (id.equals(this.modelId)) selected = entry;
        }
        this.modelList.fill(entries, selected);
        updateSliderState();
        updateRemoveState();
    }

    /**
     * Choosing the type that is already selected does nothing. Otherwise the first model of the
     * new type is selected and the custom box is set from the category metadata or cleared.
     */
    private void selectType(String typeId) {
        if (typeId.equals(this.modelType)) return;
        boolean wasPlayer = isPlayerType();
        this.modelType = typeId;
        if (NpcModelCatalog.isCustomCategory(typeId)) {
            List<String> variants = CustomModelStore.variantsOf(typeId);
            // An empty category falls back to the id "default".
            this.modelId = variants.isEmpty() ? "default" : variants.getFirst();
            CustomModelStore.meta(typeId).ifPresentOrElse(meta -> {
                this.customWidth = meta.width();
                this.customHeight = meta.height();
                this.customEyeHeight = meta.eyeHeight();
            }, this::clearCustomBox);
        } else {
            // Takes the type's first catalog model, or keeps the previous id when the type is not
            // in the catalog.
            this.modelId = NpcModelCatalog.byId(typeId)
                    .map(type -> type.modelIds().getFirst()).orElse(this.modelId);
            clearCustomBox();
        }
        // Switching into or out of "player" changes the screen layout, so rebuild it.
        if (wasPlayer != isPlayerType()) {
            // rebuildWidgets re-runs init, which rebuilds both lists and updates the preview, so
            // returning here avoids doing that work twice.
            rebuildWidgets();
            return;
        }
        rebuildModelList();
        updatePreviewEntity();
    }

    /** Drops any custom-model bounding box by zeroing its width, height and eye height. */
    private void clearCustomBox() {
        this.customWidth = 0F;
        this.customHeight = 0F;
        this.customEyeHeight = 0F;
    }

    /**
     * Changes only the selection; the list itself is not rebuilt, but any armed removal is reset.
     */
    private void selectModel(String id) {
        this.modelId = id;
        updateRemoveState();
        updatePreviewEntity();
    }

    /** Part scale sliders are only active for stretchable model types. */
    private void updateSliderState() {
        boolean stretchable = NpcModelCatalog.isStretchable(this.modelType);
        for (AbstractSliderButton slider : this.partSliders) {
            slider.active = stretchable;
        }
    }

    /**
     * Captures the type before the file dialog opens; if the user switches type before it
     * completes, the file is still imported but the selection is left alone.
     */
    private void openImportTexture() {
        String targetType = this.modelType;
        boolean custom = NpcModelCatalog.isCustomCategory(targetType);
        this.importStatus = Component.empty();
        // The callback runs on the Minecraft client executor, so it can touch screen fields; a
        // null path means the dialog was cancelled, and no status is shown.
        NpcCustomSkins.openPngFileDialog().thenAcceptAsync(chosen -> {
            if (chosen == null) return;
            // A custom category gains a new variant, while any other type gains an imported skin;
            // an empty result reports the generic failure.
            Optional<String> result = custom
                    ? CustomModelStore.importVariant(targetType, Path.of(chosen))
                    : NpcCustomSkins.importFile(targetType, Path.of(chosen));
            result.ifPresentOrElse(id -> {
                if (targetType.equals(this.modelType)) {
                    this.modelId = id;
                    rebuildModelList();
                    updatePreviewEntity();
                }
            }, () -> this.importStatus = Component.translatable("gui.luna_npc.model_picker.import_failed"));
        }, Minecraft.getInstance());
    }

    /** Geometry import: file dialog, then texture dialog (skipped when the geometry embeds its
     *  texture), then the category-name screen, prefilled with a name derived from the file. */
    private void openImportModel() {
        // Three asynchronous steps: pick geometry, optionally pick a texture, then open the naming
        // screen on the client thread with a suggested name.
        this.importStatus = Component.empty();
        CustomModelStore.openGeometryFileDialog()
                .thenComposeAsync(ModelPickerScreen::pickTextureFor, Minecraft.getInstance())
                .thenAcceptAsync(paths -> {
                    if (paths == null) return;
                    // The empty string from pickTextureFor stands for "no texture" and becomes
                    // null for finishImport.
                    String texture = paths[1].isEmpty() ? null : paths[1];
                    Minecraft.getInstance().setScreenAndShow(new NameCategoryScreen(
                            this, defaultCategoryName(paths[0]),
                            name -> finishImport(paths[0], texture, name)));
                }, Minecraft.getInstance());
    }

    /** Texture step: asks for a PNG unless the geometry file embeds its texture. Completes with
     *  {@code {geometry, texture}} (texture empty if none), or {@code null} without a geometry. */
    private static CompletableFuture<String[]> pickTextureFor(String geometry) {
        // A cancelled geometry dialog completes with null, which makes openImportModel stop at its
        // paths == null check.
        if (geometry == null) return CompletableFuture.completedFuture(null);
        // The embedded-texture check runs on the default async pool; the follow-up step that may
        // open the PNG dialog runs on the client executor.
        return CompletableFuture.supplyAsync(() -> CustomModelStore.hasEmbeddedTexture(Path.of(geometry)))
                .thenComposeAsync(embedded -> embedded
                        ? CompletableFuture.completedFuture(new String[]{geometry, ""})
                        : NpcCustomSkins.openPngFileDialog()
                                .thenApply(texture -> new String[]{geometry, texture == null ? "" : texture}),
                        Minecraft.getInstance());
    }

    /**
     * Runs the import off the client thread, collecting any failure key in a StringBuilder, then
     * applies the outcome back on the client executor.
     */
    private void finishImport(String geometry, String texture, String rawName) {
        CompletableFuture.supplyAsync(() -> {
            StringBuilder failure = new StringBuilder();
            Optional<CustomModelStore.CategoryMeta> meta = CustomModelStore.importModel(Path.of(geometry),
                    texture == null ? null : Path.of(texture), sanitizeCategory(rawName), rawName.trim(), failure);
            return new ImportOutcome(meta.orElse(null), failure.toString());
        }).thenAcceptAsync(outcome -> {
            if (outcome.meta() == null) {
                // An empty failure key falls back to the generic import-failed message.
                this.importStatus = Component.translatable(outcome.failureKey().isEmpty()
                        ? "gui.luna_npc.model_picker.import_failed" : outcome.failureKey());
                return;
            }
            // Select the new model type
            boolean wasPlayer = isPlayerType();
            this.modelType = outcome.meta().category();
            this.customWidth = outcome.meta().width();
            this.customHeight = outcome.meta().height();
            this.customEyeHeight = outcome.meta().eyeHeight();
            // The imported category becomes the current type, and its first variant is selected,
            // or "default" if it has none.
            List<String> variants = CustomModelStore.variantsOf(this.modelType);
            this.modelId = variants.isEmpty() ? "default" : variants.getFirst();
            // Leaving "player" changes the screen layout, so rebuild it.
            if (wasPlayer != isPlayerType()) {
                rebuildWidgets();
                return;
            }
            // The type list must be refilled here as well, because the new category is not in it
            // yet.
            rebuildTypeList();
            rebuildModelList();
            updatePreviewEntity();
        }, Minecraft.getInstance());
    }

    /** {@code true} if the current selection may be removed: imported custom models, imported
     *  skins and downloaded player skins. Built-in models are not removable. */
    private boolean isRemovable() {
        return NpcModelCatalog.isCustomCategory(this.modelType)
                || NpcCustomSkins.isImportedSkin(this.modelType, this.modelId) // npc-imported
                || (ClientSkins.byId(this.modelId) != null && isPlayerType()); // downloaded skin
    }

    /** Resets the two-step removal and disables the button where nothing is removable. */
    private void updateRemoveState() {
        if (this.removeButton == null) return;
        this.confirmingRemove = false;
        this.removeButton.setMessage(Component.translatable("gui.luna_npc.model_picker.remove"));
        this.removeButton.active = isRemovable();
        if (this.skinSettingsButton != null) {
            // Only downloaded skins have settings to edit.
            this.skinSettingsButton.active = ClientSkins.byId(this.modelId) != null;
        }
    }

    /** First press arms the removal ("Confirm?"), the second performs it. */
    private void toggleRemove() {
        // Guards against presses while the selection is not removable.
        if (!isRemovable()) return;
        if (!this.confirmingRemove) {
            this.confirmingRemove = true;
            this.removeButton.setMessage(Component.translatable("gui.luna_npc.model_picker.remove_confirm"));
            return;
        }
        performRemove();
    }

    private void performRemove() {
        if (NpcModelCatalog.isCustomCategory(this.modelType)) {
            // Counted before removal: a size of 1 or less means this removal empties the category.
            boolean lastVariant = CustomModelStore.variantsOf(this.modelType).size() <= 1;
            CustomModelStore.removeVariant(this.modelType, this.modelId);
            if (lastVariant) {
                this.modelType = "player"; // its category is now gone — fall back to Player
                this.modelId = "steve";
                clearCustomBox();
                rebuildWidgets(); // re-runs init for the player layout, lists and preview
                return;
            } else {
                List<String> variants = CustomModelStore.variantsOf(this.modelType);
                this.modelId = variants.isEmpty() ? "default" : variants.getFirst();
            }
        } else {
            if (isPlayerType() && ClientSkins.byId(this.modelId) != null) {
                // A downloaded skin: drop it on the server and locally.
                ClientPlayNetworking.send(new EditSkinPayload(this.modelId, "", NpcSkinArms.CLASSIC, true));
                ClientSkins.remove(this.modelId);
                this.modelId = "steve";
                rebuildWidgets(); // re-runs init, which refreshes the lists and the preview
                return;
            }
            NpcCustomSkins.removeSkin(this.modelType, this.modelId);
            // Falls back to the type's first catalog model, or keeps the removed id if the type is
            // not in the catalog.
            this.modelId = NpcModelCatalog.byId(this.modelType)
                    .map(type -> type.modelIds().getFirst()).orElse(this.modelId);
        }
        rebuildTypeList(); // a category may have been removed
        rebuildModelList();
        updatePreviewEntity();
    }

    /** Category name derived from the import file: its name without extension, cleaned up. */
    private static String defaultCategoryName(String geometryPath) {
        // The name is cut at the first dot, not the last: "My Dragon.Geo.json" becomes "my
        // dragon", and sanitizing that gives "mydragon".
        String name = Path.of(geometryPath).getFileName().toString().toLowerCase(Locale.ROOT);
        int dot = name.indexOf('.');
        return sanitizeCategory(dot < 0 ? name : name.substring(0, dot));
    }

    private static String sanitizeCategory(String raw) {
        // Keeps only lowercase letters, digits, underscore and hyphen, so "  Fire Wolf!  " becomes
        // "firewolf"; input made only of other characters becomes an empty string.
        String cleaned = raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-]", "");
        // Limits the result to its first 32 characters.
        if (cleaned.length() > 32) cleaned = cleaned.substring(0, 32);
        return cleaned;
    }

    /**
     * Carries the import result from the background thread to the client thread: meta is null on
     * failure, and failureKey may be empty.
     */
    private record ImportOutcome(CustomModelStore.CategoryMeta meta, String failureKey) {
    }

    /**
     * Re-applies the full settings snapshot each time; before a level exists it does nothing.
     */
    private void updatePreviewEntity() {
        if (this.previewEntity != null) {
            this.previewEntity.applyModel(currentSettings());
        }
    }

    @Override
    public void onClose() {
        // Returns to the parent screen without calling onSelected; only the Done button calls it
        // first.
        Minecraft.getInstance().setScreenAndShow(this.parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        // Panels are skipped until init has created the lists.
        if (this.typeList == null) return;
        int listsRight = this.modelList.getX() + this.modelList.getWidth();
        // One panel frames both lists, with a 5-pixel margin on every side.
        panel(graphics, this.typeList.getX() - 5, this.typeList.getY() - 5,
                listsRight - this.typeList.getX() + 10, this.typeList.getHeight() + 10);
        int centerX = this.width / 2;
        int previewLeft = centerX + PREVIEW_LEFT;
        int previewRight = centerX + PREVIEW_RIGHT;
        int previewBottom = previewBottom();
        // The preview panel spans from y 12 down to 6 pixels below previewBottom and widens the
        // preview box by 6 on each side.
        titledPanel(graphics, previewLeft - 6, 12,
                previewRight - previewLeft + 12, previewBottom - 12 + 6, LABEL_PREVIEW);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int centerX = this.width / 2;
        graphics.centeredText(this.font, this.title, centerX, 10, 0xFFFFFFFF);
        // The status text is drawn on every frame, and an empty component draws nothing.
        graphics.centeredText(this.font, this.importStatus, centerX, this.height - 12, 0xFFFF5555);
        // 3D preview of the selected model
        if (this.previewEntity != null) {
            // Draws the preview NPC inside the same box as the preview panel, so it shrinks when
            // the player-type buttons are shown.
            InventoryScreen.extractEntityInInventoryFollowsMouse(
                    graphics, centerX + 92, 28, centerX + 210, previewBottom(), 34, 0.0625F, mouseX, mouseY, this.previewEntity);
        }
    }

    /** Slider mapping its position onto {@code [min, max]}, labelled with the translated key
     *  and the current value. */
    private class SettingSlider extends AbstractSliderButton {

        private final String labelKey;
        private final float min;
        private final float max;
        private final Consumer<Float> onChange;

        SettingSlider(int x, int y, int width, int height, String labelKey,
                      float min, float max, float initial, Consumer<Float> onChange) {
            // Converts the stored value to a 0 to 1 position; for example, a part scale of 1.0 in
            // [0.5, 2] starts at (1.0 - 0.5) / 1.5 ≈ 0.333.
            super(x, y, width, height, Component.empty(), (initial - min) / (max - min));
            this.labelKey = labelKey;
            this.min = min;
            this.max = max;
            this.onChange = onChange;
            updateMessage();
        }

        private float currentValue() {
            // Maps the position back to the range; for example, position 0.5 in [0.5, 2] gives 0.5
            // + 0.5 × 1.5 = 1.25.
            return this.min + (float) this.value * (this.max - this.min);
        }

        @Override
        protected void updateMessage() {
            // The label shows the translated name followed by the value with two decimals, for
            // example ": 1.25".
            setMessage(Component.translatable(this.labelKey).append(Component.literal(String.format(": %.2f", currentValue()))));
        }

        @Override
        protected void applyValue() {
            // The slider base class calls this when the position changes; it forwards the value to
            // the wrapper from addSlider, which stores it and refreshes the preview.
            this.onChange.accept(currentValue());
        }
    }
}
