/*
 * Edits a caller-owned list of NpcAttackEffect records in place, with a selection list on the left
 * and an editing panel for the selected entry on the right. Rows are keyed by effect id through
 * selectedId. Edits never mutate a record: updateSelected swaps the matching element for a rebuilt
 * copy. Adding opens EffectPickerScreen with a snapshot of the current ids. Its callback appends
 * an entry with 5 seconds and amplifier 0, which appears once init runs again for this screen.
 * Back only returns to the parent, since every change is already in the shared list.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.syredor.luna_npc.api.NpcAttackEffect;
import net.syredor.luna_npc.client.widget.LabeledSlider;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Editor for one category's target effect list; the caller hands over its list and it is
 * edited in place. "Add" opens the effect picker on top of this screen, which it returns to;
 * enchant-like entries show no duration field.
 */
public class TargetEffectScreen extends LunaScreen {

    /**
     * Layout constants: the list and the info panel are both INFO_HEIGHT tall and sit side by
     * side, GAP apart, 190 + 8 + 140 = 338 px wide in all.
     */
    private static final int LIST_TOP = 54;
    private static final int LIST_WIDTH = 190;
    private static final int INFO_WIDTH = 140;
    private static final int INFO_HEIGHT = 150;
    private static final int GAP = 8;
    private static final int ROW_HEIGHT = 18;

    /**
     * One shared stack draws the icon for every enchant-like row.
     */
    private static final ItemStack ENCHANT_ICON = new ItemStack(Items.ENCHANTED_BOOK);

    private final Screen parent;
    /**
     * The caller's own list, changed directly; the caller sees every edit without a callback.
     */
    private final List<NpcAttackEffect> effects;
    private final List<String> allowedEnchants;

    private SimpleSelectionList effectList;
    private EditBox durationField;
    private LabeledSlider amplifierSlider;
    private Button removeButton;
    /**
     * An empty string means nothing is selected; any other value is matched against effect ids.
     */
    private String selectedId = "";

    public TargetEffectScreen(Screen parent, Component categoryName,
            List<NpcAttackEffect> effects, List<String> allowedEnchants) {
        super(Component.translatable("gui.luna_npc.target_effects.title")
                .copy().append(" - ").append(categoryName));
        this.parent = parent;
        this.effects = effects;
        this.allowedEnchants = allowedEnchants;
    }

    private int leftX() {
        // Centres the list-plus-panel block; on a 400 px wide screen it gives 200 - 169 = 31, so
        // infoX is 31 + 190 + 8 = 229.
        return this.width / 2 - (LIST_WIDTH + GAP + INFO_WIDTH) / 2;
    }

    private int infoX() {
        return leftX() + LIST_WIDTH + GAP;
    }

    @Override
    protected void init() {
        effectList = addRenderableWidget(new SimpleSelectionList(LIST_WIDTH, INFO_HEIGHT, LIST_TOP, ROW_HEIGHT));
        effectList.setX(leftX());

        // Right-hand info panel: duration (timed effects only) and amplifier editors.
        int controlX = infoX() + 8;

        durationField = addRenderableWidget(new EditBox(font, controlX, 86, 124, 18,
                Component.translatable("gui.luna_npc.target_effects.duration")));
        // Seven characters are enough for the largest accepted value, "1000.0".
        durationField.setMaxLength(7);
        durationField.setResponder(this::onDurationTyped);

        // Ranges 0 to 10 and starts at 0. Its label shows the rounded value, and each change
        // writes that rounded amplifier into the selected entry, keeping its id and duration.
        // Nothing is written when no entry matches selectedId.
        amplifierSlider = addRenderableWidget(new LabeledSlider(controlX, 126, 124, 18, Component.empty(),
                0.0F, 10.0F, 0.0F,
                value -> String.valueOf(Math.round(value.floatValue())),
                value -> updateSelected(effect -> new NpcAttackEffect(effect.effectId(), effect.durationSeconds(),
                        Math.round(value.floatValue())))));

        removeButton = addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.target_effects.remove"),
                button -> {
                    // Removes every entry with the selected id, duplicates included. Clearing
                    // selectedId then makes rebuildList hide the panel controls.
                    effects.removeIf(effect -> effect.effectId().equals(selectedId));
                    selectedId = "";
                    rebuildList();
                }).bounds(controlX, 152, 124, 20).build());

        // Bottom row, aligned under the list/panel pair.
        int buttonWidth = 100;
        int buttonY = 216;
        // The picker gets the ids already present. New entries start at 5 seconds and amplifier 0
        // and are not selected.
        addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.target_effects.add"), button ->
                Minecraft.getInstance().setScreenAndShow(new EffectPickerScreen(this, currentEffectIds(), allowedEnchants, effectId -> {
                    effects.add(new NpcAttackEffect(effectId, 5f, 0));
                }))).bounds(this.width / 2 - buttonWidth - 2, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.target_effects.back"),
                button -> onClose()).bounds(this.width / 2 + 2, buttonY, buttonWidth, 20).build());

        rebuildList();
    }

    private Set<String> currentEffectIds() {
        // A fresh set each call, so the picker holds a snapshot, not a live view of the list.
        var ids = new HashSet<String>();
        effects.forEach(effect -> ids.add(effect.effectId()));
        return ids;
    }

    private void rebuildList() {
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        SimpleSelectionList.Entry selected = null;
        for (NpcAttackEffect effect : effects) {
            var entry = new SimpleSelectionList.Entry(effect.effectId(), entryLabel(effect),
                    this::onEffectSelected, iconFor(effect), effect.isEnchantLike() ? 0xFFE0C060 : 0xFFFFFFFF);
            entries.add(entry);
            if (effect.effectId().equals(selectedId)) {
                selected = entry;
            }
        }
        effectList.fill(entries, selected);
        // If the selected entry is gone, for example after Remove, the selection is cleared so the
        // panel title and controls do not point at a missing entry.
        if (selected == null) {
            selectedId = "";
        }
        refreshControls();
    }

    /** Enchants share the book icon; effect ids draw their potion sprite (null when unknown). */
    private static SimpleSelectionList.IconRenderer iconFor(NpcAttackEffect effect) {
        if (effect.isEnchantLike()) {
            // The 16 px icon is drawn centred on the row's vertical middle.
            return (graphics, x, yMiddle) -> graphics.item(ENCHANT_ICON, x, yMiddle - 8);
        }
        Holder<MobEffect> holder = effectHolder(effect.effectId());
        if (holder == null) {
            // Unparseable or unregistered ids get no icon.
            return null;
        }
        return (graphics, x, yMiddle) -> graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                Hud.getMobEffectSprite(holder), x, yMiddle - 8, 16, 16);
    }

    private static Holder<MobEffect> effectHolder(String effectId) {
        Identifier id = Identifier.tryParse(effectId);
        if (id == null) {
            return null;
        }
        // Wraps the registry value as a Holder because the HUD sprite lookup takes a Holder.
        return BuiltInRegistries.MOB_EFFECT.getOptional(id)
                .map(BuiltInRegistries.MOB_EFFECT::wrapAsHolder)
                .orElse(null);
    }

    /** The display name for an effect id; ids without a namespace use the mod's translation key. */
    public static Component effectName(String effectId) {
        // A colon-free id is treated as an enchant-like name; an id "foo" maps to the key
        // gui.luna_npc.effect.foo.
        if (!effectId.contains(":")) {
            // Enchant-like id without a namespace.
            return Component.translatable("gui.luna_npc.effect." + effectId);
        }
        Identifier id = Identifier.tryParse(effectId);
        if (id != null) {
            MobEffect effect = BuiltInRegistries.MOB_EFFECT.getOptional(id).orElse(null);
            if (effect != null) {
                return effect.getDisplayName().copy();
            }
        }
        // Falls back to the raw id when it cannot be parsed or is not a registered mob effect.
        return Component.literal(effectId);
    }

    /** List row label: name + amplifier + duration (enchants get no duration). */
    public static Component entryLabel(NpcAttackEffect effect) {
        // For amplifier 1 and 5 seconds this gives "Name 1 - 5.0s"; Locale.ROOT keeps a dot as the
        // decimal separator.
        MutableComponent name = effectName(effect.effectId()).copy()
                .append(" " + effect.amplifier());
        if (!effect.isEnchantLike()) {
            name.append(String.format(Locale.ROOT, " - %.1fs", effect.durationSeconds()));
        }
        return name;
    }

    /** Copies the row's saved duration/amplifier into the live panel for editing. */
    private void onEffectSelected(String effectId) {
        this.selectedId = effectId;
        // Controls are made visible and editable before their values are set. setValue fires
        // onDurationTyped, which writes the one-decimal text back into the entry.
        refreshControls();
        NpcAttackEffect selected = selectedEffect();
        if (selected != null) {
            durationField.setValue(String.format(Locale.ROOT, "%.1f", selected.durationSeconds()));
            amplifierSlider.setValue(selected.amplifier());
        }
    }

    private NpcAttackEffect selectedEffect() {
        for (NpcAttackEffect effect : effects) {
            if (effect.effectId().equals(selectedId)) {
                return effect;
            }
        }
        return null;
    }

    /** Shows the controls only once a row is picked, and duration only for timed effects. */
    private void refreshControls() {
        NpcAttackEffect selected = selectedEffect();
        boolean hasSelection = selected != null;
        // Enchant-like entries have no duration, so the field is hidden and locked for them.
        durationField.visible = hasSelection && !selected.isEnchantLike();
        durationField.setEditable(durationField.visible);
        amplifierSlider.visible = hasSelection;
        removeButton.visible = hasSelection;
    }

    /** Numeric-only duration field; writes through to the selected effect while valid. */
    private void onDurationTyped(String text) {
        // Keeps only digits and dots, so "5s" becomes "5". setValue fires this responder again
        // with the clean text, and the return stops the same edit being handled twice.
        String sanitized = text.replaceAll("[^0-9.]", "");
        if (!sanitized.equals(text)) {
            durationField.setValue(sanitized);
            return;
        }
        try {
            float seconds = Float.parseFloat(sanitized);
            // Values outside 0 to 1000 inclusive are ignored, leaving the stored duration
            // unchanged; typing "1500" changes nothing.
            if (seconds < 0f || seconds > 1000f) {
                return;
            }
            updateSelected(effect -> new NpcAttackEffect(effect.effectId(), seconds, effect.amplifier()));
        } catch (NumberFormatException ignored) {
            // Mid-edit state (empty or just a dot) — keep the stored value until it parses.
        }
    }

    /**
     * Replaces only the first element whose id matches selectedId, applying the change to that
     * record to build its replacement.
     */
    private void updateSelected(UnaryOperator<NpcAttackEffect> change) {
        for (int index = 0; index < effects.size(); index++) {
            if (effects.get(index).effectId().equals(selectedId)) {
                effects.set(index, change.apply(effects.get(index)));
                return;
            }
        }
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        // Frames the list with a 5 px margin and outlines it. The info panel is titled with the
        // selected effect's name, or left blank when nothing is selected.
        panel(graphics, leftX() - 5, LIST_TOP - 5, LIST_WIDTH + 10, INFO_HEIGHT + 10);
        graphics.outline(leftX(), LIST_TOP, LIST_WIDTH, INFO_HEIGHT, 0xFF5A5A68);
        titledPanel(graphics, infoX(), LIST_TOP, INFO_WIDTH, INFO_HEIGHT,
                selectedId.isEmpty() ? Component.empty() : effectName(selectedId));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        screenTitle(graphics);

        // The message sits near the vertical middle of the list area.
        if (effects.isEmpty()) {
            graphics.centeredText(font, Component.translatable("gui.luna_npc.target_effects.empty"),
                    leftX() + LIST_WIDTH / 2, 114, 0xFFC8C8D0);
        }

        NpcAttackEffect selected = selectedEffect();
        if (selected != null) {
            if (!selected.isEnchantLike()) {
                // Each label is drawn 10 px above its control: 76 above the field at 86, and 116
                // above the slider at 126.
                graphics.text(font, Component.translatable("gui.luna_npc.target_effects.duration"),
                        infoX() + 8, 76, 0xFFC8C8D0);
            }
            graphics.text(font, Component.translatable("gui.luna_npc.target_effects.amplifier"),
                    infoX() + 8, 116, 0xFFC8C8D0);
        }
    }

    @Override
    public void onClose() {
        // Nothing needs committing here, because every edit has already been made in the caller's
        // list.
        Minecraft.getInstance().setScreenAndShow(parent);
    }
}
