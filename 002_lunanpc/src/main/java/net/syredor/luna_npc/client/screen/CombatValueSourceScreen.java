/*
 * Edits a value source by copying its type, value, value2, radius and key into fields. It places
 * value, radius and key boxes on one shared row and a value2 box on a second row below them.
 * refreshVisibility works out from the type which boxes to show. extractRenderState labels each
 * visible box on its own, since RANDOM shows two boxes at once. Responders write parsed input into
 * the fields as the user types. Done passes all five fields to the callback before reopening the
 * parent, while Cancel only reopens the parent.
 */
package net.syredor.luna_npc.client.screen;

import java.util.function.Consumer;

import net.syredor.luna_npc.api.NpcValueSource;
import net.syredor.luna_npc.api.NpcValueSourceType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Editor panel for an {@link NpcValueSource}.
 *
 * <p>The types read different field combos:</p>
 * <ul>
 * <li>{@link NpcValueSourceType#CONSTANT} — uses {@code value}.</li>
 * <li>{@link NpcValueSourceType#RANDOM} — uses {@code value} (low) + {@code value2} (high).</li>
 * <li>{@link NpcValueSourceType#HOSTILES_IN_RADIUS} /
 *     {@link NpcValueSourceType#PLAYERS_IN_RADIUS} — uses {@code radius}.</li>
 * <li>{@link NpcValueSourceType#FLAG_VALUE} /
 *     {@link NpcValueSourceType#COUNTER_VALUE} — uses {@code key}.</li>
 * </ul>
 *
 * <p>Visibility flips on type cycling, same pattern {@link CombatTriggerScreen} uses: only
 * the fields the type reads are shown; the others stay in memory so a quick type flip
 * doesn't lose typed numbers.</p>
 */
public class CombatValueSourceScreen extends LunaScreen {

    private static final int PANEL_WIDTH = 240;
    /**
     * The panel is taller than the trigger editor's so it has room for the second row, where
     * value2 sits at +98.
     */
    private static final int PANEL_HEIGHT = 172;

    private final Screen parent;
    private final Consumer<NpcValueSource> onDone;

    /**
     * Working copy of the value source; fields behind hidden boxes keep their values and are still
     * saved.
     */
    private NpcValueSourceType type;
    private float value;
    private float value2;
    private int radius;
    private String key;

    private EditBox valueField;
    private EditBox value2Field;
    private EditBox radiusField;
    private EditBox keyField;

    public CombatValueSourceScreen(Screen parent, NpcValueSource current,
            Consumer<NpcValueSource> onDone) {
        super(Component.translatable("gui.luna_npc.combat.value.title"));
        this.parent = parent;
        this.onDone = onDone;
        this.type = current.type();
        this.value = current.value();
        this.value2 = current.value2();
        this.radius = current.radius();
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

        addRenderableWidget(CycleButton.builder(CombatLabels::valueSource, type)
                .withValues(NpcValueSourceType.values())
                .create(contentX, top + 26, fieldWidth, 20,
                        Component.translatable("gui.luna_npc.combat.value.type"),
                        (b, v) -> {
                            type = v;
                            refreshVisibility();
                        }));

        // valueField doubles as the CONSTANT value AND the RANDOM low bound.
        valueField = numeric(contentX, top + 62, fieldWidth, value, v -> value = v);
        // value2 gets its own row because RANDOM shows it together with valueField.
        value2Field = numeric(contentX, top + 98, fieldWidth, value2, v -> value2 = v);
        // Radius is an int but goes through the float-based numeric helper. A parsed 3.6 rounds to
        // 4, and -2.4 rounds to -2 and is then clamped to 0.
        radiusField = numeric(contentX, top + 62, fieldWidth, radius,
                v -> radius = Math.max(0, Math.round(v)));
        // Raw text, not parsed, stored on every keystroke.
        keyField = addRenderableWidget(new EditBox(font, contentX, top + 62, fieldWidth, 20,
                Component.translatable("gui.luna_npc.combat.value.key")));
        keyField.setValue(key);
        keyField.setResponder(text -> key = text);

        int btnW = (fieldWidth - 6) / 2;
        int btnY = top + PANEL_HEIGHT - 28;
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(contentX, btnY, btnW, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> save())
                .bounds(contentX + btnW + 6, btnY, btnW, 20).build());

        // New boxes start visible, and three of them share a row, so this first pass stops them
        // overlapping before any type is cycled.
        refreshVisibility();
    }

    private EditBox numeric(int x, int y, int width, float initial, Consumer<Float> onValue) {
        EditBox field = addRenderableWidget(
                new EditBox(font, x, y, width, 20, Component.empty()));
        field.setValue(CombatText.number(initial));
        field.setResponder(text -> CombatText.parse(text).ifPresent(onValue));
        return field;
    }

    /**
     * The conditions for the three shared-row boxes never overlap, so only one of them shows at a
     * time. value2 shows only alongside valueField, under RANDOM.
     */
    private void refreshVisibility() {
        boolean showValue = type == NpcValueSourceType.CONSTANT
                || type == NpcValueSourceType.RANDOM;
        boolean showValue2 = type == NpcValueSourceType.RANDOM;
        boolean showRadius = type == NpcValueSourceType.HOSTILES_IN_RADIUS
                || type == NpcValueSourceType.PLAYERS_IN_RADIUS;
        boolean showKey = type == NpcValueSourceType.FLAG_VALUE
                || type == NpcValueSourceType.COUNTER_VALUE;
        valueField.visible = showValue;
        value2Field.visible = showValue2;
        radiusField.visible = showRadius;
        keyField.visible = showKey;
    }

    private void save() {
        // All five fields go into the result whatever the type, so switching types back and forth
        // keeps typed numbers.
        onDone.accept(new NpcValueSource(type, value, value2, radius, key));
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
        // The same box is labelled as the low bound under RANDOM and as the plain value under
        // CONSTANT.
        if (valueField.visible) {
            graphics.text(font, Component.translatable(type == NpcValueSourceType.RANDOM
                            ? "gui.luna_npc.combat.value.low"
                            : "gui.luna_npc.combat.value.value"),
                    labelX, panelY() + 52, -3618608);
        }
        // Drawn 10px above the value2 box at +98.
        if (value2Field.visible) {
            graphics.text(font, Component.translatable("gui.luna_npc.combat.value.high"),
                    labelX, panelY() + 88, -3618608);
        }
        // These are separate ifs rather than an else-if chain, because value and value2 can both
        // be visible.
        if (radiusField.visible) {
            graphics.text(font, Component.translatable("gui.luna_npc.combat.value.radius"),
                    labelX, panelY() + 52, -3618608);
        }
        if (keyField.visible) {
            graphics.text(font, Component.translatable("gui.luna_npc.combat.value.key"),
                    labelX, panelY() + 52, -3618608);
        }
    }
}
