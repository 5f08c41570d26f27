/*
 * Edits an NPC's regeneration settings as a draft: an enabled flag plus a mutable copy of the
 * condition list, committed as a new settings object only on Done. Add and Edit open
 * EditRegenConditionScreen with this screen as the parent. Its callback changes the draft list,
 * and the change shows up once init runs again and calls rebuildConditions. The selected row is
 * tracked as an index that each list entry's callback sets, and it is reset to -1 when it no
 * longer matches a row. The list is capped at 10 conditions, both by the guard in addCondition and
 * by deactivating the Add button.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.syredor.luna_npc.api.NpcRegenCondition;
import net.syredor.luna_npc.api.NpcRegenConditionType;
import net.syredor.luna_npc.api.NpcRegenSettings;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Editor for an NPC's regeneration settings. The parent hands this the current
 * {@link NpcRegenSettings} plus the mob's max HP; the condition table is edited as a draft and
 * committed whole through {@code onDone} on Done.
 */
public class EditRegenScreen extends LunaScreen {

    private static final int PANEL_WIDTH = 240;
    private static final int PANEL_HEIGHT = 214;
    private static final int LIST_HEIGHT = 96;

    private final Screen parent;
    private final Consumer<NpcRegenSettings> onDone;
    /** The mob's max HP, forwarded to every condition editor for its HP-threshold slider. */
    private final int maxHp;

    /**
     * Draft enabled flag; it reaches onDone only through save.
     */
    private boolean enabled;
    /**
     * A mutable copy of the caller's list, so adding, replacing and removing rows leaves the
     * original settings untouched until Done.
     */
    private final List<NpcRegenCondition> conditions;
    /**
     * Index into conditions of the selected row, or -1 when no row is selected.
     */
    private int conditionSelected = -1;

    /**
     * Kept as fields so rebuildConditions can refill the list and switch Add on and off.
     */
    private SimpleSelectionList conditionList;
    private Button addButton;

    public EditRegenScreen(Screen parent,
            NpcRegenSettings current, int maxHp,
            Consumer<NpcRegenSettings> onDone) {
        super(Component.translatable("gui.luna_npc.regen.title"));
        this.parent = parent;
        this.onDone = onDone;
        this.maxHp = maxHp;
        this.enabled = current.enabled();
        this.conditions = new ArrayList<>(current.conditions());
    }

    private int panelX() {
        return this.width / 2 - PANEL_WIDTH / 2;
    }

    private int panelY() {
        return this.height / 2 - PANEL_HEIGHT / 2;
    }

    @Override
    protected void init() {
        int contentX = panelX() + 12;
        int top = panelY();
        int fieldWidth = PANEL_WIDTH - 24;

        this.addRenderableWidget(CycleButton.booleanBuilder(
                CommonComponents.GUI_YES, CommonComponents.GUI_NO, this.enabled)
                .create(contentX, top + 16, fieldWidth, 20,
                        Component.translatable("gui.luna_npc.regen.enabled"),
                        (button, value) -> this.enabled = value));

        // "Conditions (n)" is drawn above the list in extractRenderState.
        this.conditionList = this.addRenderableWidget(
                new SimpleSelectionList(fieldWidth, LIST_HEIGHT, top + 56));
        // The list constructor takes width, height and y, so x is set separately to line it up
        // with the other fields.
        this.conditionList.setX(contentX);

        // Three-button action row under the list.
        int bw = (fieldWidth - 4) / 3;
        this.addButton = Button.builder(Component.translatable("gui.luna_npc.regen.add_condition"),
                button -> addCondition())
                .bounds(contentX, top + 156, bw, 18).build();
        this.addRenderableWidget(this.addButton);
        this.addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.regen.edit_condition"),
                button -> editCondition())
                .bounds(contentX + bw + 2, top + 156, bw, 18).build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.regen.remove_condition"),
                button -> removeCondition())
                .bounds(contentX + 2 * (bw + 2), top + 156, bw, 18).build());

        int buttonWidth = (fieldWidth - 6) / 2;
        int buttonY = top + PANEL_HEIGHT - 28;
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL,
                button -> onClose()).bounds(contentX, buttonY, buttonWidth, 20).build());
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE,
                button -> save()).bounds(contentX + buttonWidth + 6, buttonY, buttonWidth, 20).build());

        // Runs last because it uses both conditionList and addButton, which are created above.
        rebuildConditions();
    }

    // ---- Condition table ---------------------------------------------------------------------

    private void addCondition() {
        // Same limit of 10 that rebuildConditions uses to deactivate the Add button.
        if (this.conditions.size() >= 10) {
            return;
        }
        // New conditions start as out-of-combat at +1 every second.
        NpcRegenCondition seed = new NpcRegenCondition(
                NpcRegenConditionType.OUT_OF_COMBAT, 0, 1.0f, 1);
        Minecraft.getInstance().setScreenAndShow(new EditRegenConditionScreen(this, seed, this.maxHp,
                added -> {
                    // The child calls this on Done: the new condition is appended and selected as
                    // the last index.
                    this.conditions.add(added);
                    this.conditionSelected = this.conditions.size() - 1;
                }));
    }

    private void editCondition() {
        if (this.conditionSelected < 0) {
            return;
        }
        // The index is captured so the callback replaces the row that was selected when the editor
        // opened, even if the selection changes later.
        int index = this.conditionSelected;
        Minecraft.getInstance().setScreenAndShow(new EditRegenConditionScreen(this,
                this.conditions.get(index), this.maxHp,
                replaced -> this.conditions.set(index, replaced)));
    }

    private void removeCondition() {
        if (this.conditionSelected < 0) {
            return;
        }
        // Removes by int index, then clears the selection, because the following rows have shifted
        // down.
        this.conditions.remove(this.conditionSelected);
        this.conditionSelected = -1;
        rebuildConditions();
    }

    private void rebuildConditions() {
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        SimpleSelectionList.Entry selected = null;
        for (int i = 0; i < this.conditions.size(); i++) {
            // Each entry's key is its index as text; the selection callback parses it back into
            // conditionSelected.
            SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(String.valueOf(i),
                    conditionSummary(this.conditions.get(i)), value -> this.conditionSelected = Integer.parseInt(value));
            entries.add(entry);
            if (i == this.conditionSelected) {
                selected = entry;
            }
        }
        // A selection that does not match any row, such as an index past the end, is cleared so
        // Edit and Remove do nothing.
        if (selected == null) {
            this.conditionSelected = -1;
        }
        this.conditionList.fill(entries, selected);
        // Deactivated once the list holds 10 conditions, matching the guard in addCondition.
        this.addButton.active = this.conditions.size() < 10;
    }

    private static Component conditionSummary(NpcRegenCondition condition) {
        // Each type gets its own translation key; the three types with a threshold pass the value
        // as the key's argument.
        Component gate = switch (condition.type()) {
            case OUT_OF_COMBAT ->
                    Component.translatable("gui.luna_npc.regen.condition.summary.out_of_combat");
            case NO_DAMAGE_SECONDS ->
                    Component.translatable("gui.luna_npc.regen.condition.summary.no_damage", condition.value());
            case HP_BELOW ->
                    Component.translatable("gui.luna_npc.regen.condition.summary.hp_below", condition.value());
            case HP_ABOVE ->
                    Component.translatable("gui.luna_npc.regen.condition.summary.hp_above", condition.value());
        };
        // Gate, then the rate it applies, e.g. "+2 / 0.2s".
        String rate = String.format(Locale.ROOT, "  \u2192  +%d / %.1fs", condition.amount(), condition.intervalSeconds());
        // copy() gives a mutable component that the rate text can be appended to.
        return gate.copy().append(Component.literal(rate));
    }

    // ---- Commit and rendering ---------------------------------------------------------------------

    private void save() {
        // List.copyOf hands over an unmodifiable snapshot, so later edits to the draft list cannot
        // reach the saved settings.
        this.onDone.accept(new NpcRegenSettings(this.enabled, List.copyOf(this.conditions)));
        Minecraft.getInstance().setScreenAndShow(this.parent);
    }

    @Override
    public void onClose() {
        // Escape returns to the parent screen without saving.
        Minecraft.getInstance().setScreenAndShow(this.parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        int top = panelY();
        titledPanel(graphics, panelX(), top, PANEL_WIDTH, PANEL_HEIGHT, this.title);
        // Frame around the condition list.
        graphics.outline(panelX() + 12, top + 56, PANEL_WIDTH - 24, LIST_HEIGHT, 0xFF5A5A68);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The parent state is drawn first so the heading is layered over it.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // The heading sits at top + 44, 12 pixels above the list at top + 56, and shows the live
        // draft count.
        graphics.text(this.font, Component.translatable("gui.luna_npc.regen.conditions",
                this.conditions.size()), panelX() + 12, panelY() + 44, 0xFFE0C060);
    }
}
