/*
 * Edits a combat trigger by copying its type, seconds, threshold and key into fields, then stacks
 * three input boxes at the same spot below a button that cycles the type. refreshVisibility shows
 * the one box whose predicate matches the current type. extractRenderState draws a label above
 * whichever box is visible. Each box's responder writes parsed text into its field as the user
 * types. Done passes all four fields to the callback, including the values behind hidden boxes,
 * and then reopens the parent; Cancel only reopens the parent.
 */
package net.syredor.luna_npc.client.screen;

import java.util.function.Consumer;

import net.syredor.luna_npc.api.NpcCombatTrigger;
import net.syredor.luna_npc.api.NpcCombatTriggerType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Editor panel for a {@link NpcCombatTrigger}.
 *
 * <p>The trigger types each read a different field:</p>
 * <ul>
 * <li>{@link NpcCombatTriggerType#INTERVAL} /
 *     {@link NpcCombatTriggerType#ON_ENRAGE_TIMER} — use {@code seconds}.</li>
 * <li>{@link NpcCombatTriggerType#ON_HP_CROSSES} — uses {@code threshold} (a HP
 *     percentage).</li>
 * <li>{@link NpcCombatTriggerType#ON_SURROUNDED} — uses {@code threshold} (a count).</li>
 * <li>{@link NpcCombatTriggerType#ON_DAMAGE_BURST} — uses {@code threshold} (a damage
 *     amount).</li>
 * <li>{@link NpcCombatTriggerType#ON_TIMER_ELAPSED} /
 *     {@link NpcCombatTriggerType#ON_STATUS_APPLIED} — use {@code key} (a timer name or a
 *     status).</li>
 * </ul>
 *
 * <p>Visibility is recomputed every time the trigger-type button cycles, so only the field
 * the current type reads is shown. The hidden values stay in memory and are saved as
 * well.</p>
 */
public class CombatTriggerScreen extends LunaScreen {

    private static final int PANEL_WIDTH = 240;
    private static final int PANEL_HEIGHT = 150;

    private final Screen parent;
    private final Consumer<NpcCombatTrigger> onDone;

    /**
     * Working copy of the trigger; the boxes' responders update these fields on every keystroke.
     */
    private NpcCombatTriggerType type;
    private float seconds;
    private float threshold;
    private String key;

    private EditBox secondsField;
    private EditBox thresholdField;
    private EditBox keyField;

    public CombatTriggerScreen(Screen parent, NpcCombatTrigger current,
            Consumer<NpcCombatTrigger> onDone) {
        super(Component.translatable("gui.luna_npc.combat.trigger.title"));
        this.parent = parent;
        this.onDone = onDone;
        this.type = current.type();
        this.seconds = current.seconds();
        this.threshold = current.threshold();
        this.key = current.key();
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
        int fieldWidth = PANEL_WIDTH - 24;
        int top = panelY();

        // The cycle callback runs only when the user clicks, after init has created the boxes, so
        // refreshVisibility can use them safely here.
        addRenderableWidget(CycleButton.builder(CombatLabels::trigger, type)
                .withValues(NpcCombatTriggerType.values())
                .create(contentX, top + 26, fieldWidth, 20,
                        Component.translatable("gui.luna_npc.combat.trigger.type"),
                        (b, v) -> {
                            type = v;
                            refreshVisibility();
                        }));

        // Seconds are floored at zero: a parsed -3 stores 0, while the box still shows the text
        // that was typed.
        secondsField = numeric(contentX, top + 62, fieldWidth, seconds,
                v -> seconds = Math.max(0f, v));
        // Threshold takes any value that parses, including negatives, because its meaning changes
        // with the type.
        thresholdField = numeric(contentX, top + 62, fieldWidth, threshold, v -> threshold = v);
        // The key box is not built through numeric; its raw text is stored with no parsing, so an
        // empty box stores an empty key.
        keyField = addRenderableWidget(new EditBox(font, contentX, top + 62, fieldWidth, 20,
                Component.translatable("gui.luna_npc.combat.trigger.key")));
        keyField.setValue(key);
        keyField.setResponder(text -> key = text);

        int btnW = (fieldWidth - 6) / 2;
        int btnY = top + PANEL_HEIGHT - 28;
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(contentX, btnY, btnW, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> save())
                .bounds(contentX + btnW + 6, btnY, btnW, 20).build());

        // New EditBoxes start visible. Without this call, all three boxes would draw on top of
        // each other until the type is first cycled.
        refreshVisibility();
    }

    /**
     * Seeds the box with CombatText.number(initial) and only calls onValue when CombatText.parse
     * returns a value. Text that fails to parse leaves the field at its last parsed value.
     */
    private EditBox numeric(int x, int y, int width, float initial, Consumer<Float> onValue) {
        EditBox field = addRenderableWidget(
                new EditBox(font, x, y, width, 20, Component.empty()));
        field.setValue(CombatText.number(initial));
        field.setResponder(text -> CombatText.parse(text).ifPresent(onValue));
        return field;
    }

    /**
     * The three predicates name separate types, so at most one box is visible. A type that none of
     * them matches hides every box and draws no label.
     */
    private boolean usesSeconds() {
        return type == NpcCombatTriggerType.INTERVAL
                || type == NpcCombatTriggerType.ON_ENRAGE_TIMER;
    }

    private boolean usesThreshold() {
        return type == NpcCombatTriggerType.ON_HP_CROSSES
                || type == NpcCombatTriggerType.ON_SURROUNDED
                || type == NpcCombatTriggerType.ON_DAMAGE_BURST;
    }

    private boolean usesKey() {
        return type == NpcCombatTriggerType.ON_TIMER_ELAPSED
                || type == NpcCombatTriggerType.ON_STATUS_APPLIED;
    }

    private void refreshVisibility() {
        secondsField.visible = usesSeconds();
        thresholdField.visible = usesThreshold();
        keyField.visible = usesKey();
    }

    private void save() {
        onDone.accept(new NpcCombatTrigger(type, seconds, threshold, key));
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        titledPanel(graphics, panelX(), panelY(), PANEL_WIDTH, PANEL_HEIGHT, this.title);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int labelX = panelX() + 12;
        // The label row at +52 sits 10px above the shared box row at +62.
        int labelY = panelY() + 52;
        // At most one box is visible, so this chain picks the single label to draw, or none.
        if (secondsField.visible) {
            graphics.text(font, Component.translatable("gui.luna_npc.combat.trigger.seconds"),
                    labelX, labelY, -3618608);
        } else if (thresholdField.visible) {
            graphics.text(font, Component.translatable(thresholdLabelKey()),
                    labelX, labelY, -3618608);
        } else if (keyField.visible) {
            // ON_TIMER_ELAPSED and ON_STATUS_APPLIED share the key box, and only its label wording
            // changes between them.
            graphics.text(font, Component.translatable(
                    type == NpcCombatTriggerType.ON_STATUS_APPLIED
                            ? "gui.luna_npc.combat.trigger.status"
                            : "gui.luna_npc.combat.trigger.timer"),
                    labelX, labelY, -3618608);
        }
    }

    /**
     * Only called while the threshold box is visible, so the default branch stands for
     * ON_DAMAGE_BURST.
     */
    private String thresholdLabelKey() {
        return switch (type) {
            case ON_HP_CROSSES -> "gui.luna_npc.combat.trigger.hp_percent";
            case ON_SURROUNDED -> "gui.luna_npc.combat.trigger.count";
            default -> "gui.luna_npc.combat.trigger.damage";
        };
    }
}
