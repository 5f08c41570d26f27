/*
 * Copies an existing combat placement into plain fields, builds a column of cycle buttons and
 * sliders whose callbacks write straight back into those fields, and on Done builds a new
 * placement from them and passes it to the caller's callback. Cancel only reopens the parent, so
 * edits made so far are dropped. The two distance sliders each hold a reference to the other, so a
 * value that crosses its partner can be pushed into the partner slider as well as its field. Every
 * widget position is taken from panelX and panelY when init runs, so the layout follows the screen
 * size at that moment.
 */
package net.syredor.luna_npc.client.screen;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.syredor.luna_npc.api.NpcCombatPlacement;
import net.syredor.luna_npc.api.NpcPlacementCentre;
import net.syredor.luna_npc.api.NpcPlacementShape;
import net.syredor.luna_npc.client.widget.LabeledSlider;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Editor panel for a {@link NpcCombatPlacement}.
 *
 * <p>Field grid:</p>
 * <ul>
 * <li><b>Centre</b> — cycled {@link NpcPlacementCentre}.</li>
 * <li><b>Shape</b> — cycled {@link NpcPlacementShape}.</li>
 * <li><b>Min / Max distance</b> — sliders keep {@code min ≤ max}: dragging one past the
 *     other bumps the partner with it.</li>
 * <li><b>Count</b> — 1..32.</li>
 * <li><b>Angle</b> — 0° to 360° rotation applied to the formation.</li>
 * <li><b>Y mode</b> — cycled between modes 0, 1 and 2.</li>
 * </ul>
 */
public class CombatPlacementScreen extends LunaScreen {

    private static final int PANEL_WIDTH = 250;
    private static final int PANEL_HEIGHT = 218;

    private final Screen parent;
    private final Consumer<NpcCombatPlacement> onDone;

    /**
     * Working copy of the placement, seeded by the constructor; save reads these fields, not the
     * widgets.
     */
    private NpcPlacementCentre centre;
    private NpcPlacementShape shape;
    private float minDistance;
    private float maxDistance;
    private int count;
    private int angleOffset;
    private int yMode;

    /**
     * Kept as fields only so each distance slider's callback can move the other slider when the
     * two cross.
     */
    private LabeledSlider minSlider;
    private LabeledSlider maxSlider;

    public CombatPlacementScreen(Screen parent, NpcCombatPlacement current,
            Consumer<NpcCombatPlacement> onDone) {
        super(Component.translatable("gui.luna_npc.combat.placement.title"));
        this.parent = parent;
        this.onDone = onDone;
        this.centre = current.centre();
        this.shape = current.shape();
        this.minDistance = current.minDistance();
        this.maxDistance = current.maxDistance();
        this.count = current.count();
        this.angleOffset = current.angleOffset();
        this.yMode = current.yMode();
    }

    /**
     * Centres the panel: on a 854-wide screen this gives 427 - 125 = 302.
     */
    private int panelX() {
        return this.width / 2 - PANEL_WIDTH / 2;
    }

    private int panelY() {
        return this.height / 2 - PANEL_HEIGHT / 2;
    }

    @Override
    protected void init() {
        // A 12px inset on both sides: 250 - 24 gives every field a width of 226.
        int contentX = panelX() + 12;
        int fieldWidth = PANEL_WIDTH - 24;
        int top = panelY();
        int y = top + 24;

        addRenderableWidget(CycleButton.builder(CombatLabels::centre, centre)
                .withValues(NpcPlacementCentre.values())
                .create(contentX, y, fieldWidth, 20,
                        Component.translatable("gui.luna_npc.combat.placement.centre"),
                        (b, v) -> centre = v));
        // Each row is a 20px widget plus a 2px gap. After the shape row the step is 26, which
        // leaves a wider gap before the sliders.
        y += 22;

        addRenderableWidget(CycleButton.builder(CombatLabels::shape, shape)
                .withValues(NpcPlacementShape.values())
                .create(contentX, y, fieldWidth, 20,
                        Component.translatable("gui.luna_npc.combat.placement.shape"),
                        (b, v) -> shape = v));
        y += 26;

        minSlider = addRenderableWidget(new LabeledSlider(contentX, y, fieldWidth, 20,
                Component.translatable("gui.luna_npc.combat.placement.min"),
                LabeledSlider.Curve.lowBiased(0f, 64f), minDistance,
                v -> String.format(Locale.ROOT, "%.1f", v),
                v -> {
                    // Example: max is 10 and min is dragged to 12, so max becomes 12 and the max
                    // slider is moved to match.
                    minDistance = v;
                    if (maxDistance < minDistance) {
                        maxDistance = minDistance;
                        maxSlider.setValue(maxDistance);
                    }
                }));
        y += 22;
        maxSlider = addRenderableWidget(new LabeledSlider(contentX, y, fieldWidth, 20,
                Component.translatable("gui.luna_npc.combat.placement.max"),
                LabeledSlider.Curve.lowBiased(0f, 64f), maxDistance,
                v -> String.format(Locale.ROOT, "%.1f", v),
                v -> {
                    // The mirror case: min is 12 and max is dragged down to 8, so min drops to 8
                    // along with its slider.
                    maxDistance = v;
                    if (minDistance > maxDistance) {
                        minDistance = maxDistance;
                        minSlider.setValue(minDistance);
                    }
                }));
        y += 22;

        // The slider reports a float. Both the label and the stored count round it, so 7.6 shows
        // and saves as 8.
        addRenderableWidget(new LabeledSlider(contentX, y, fieldWidth, 20,
                Component.translatable("gui.luna_npc.combat.placement.count"),
                LabeledSlider.Curve.linear(1f, 32f), count,
                v -> String.valueOf(Math.round(v)),
                v -> count = Math.round(v)));
        y += 22;
        // The angle is rounded to whole degrees, and both 0 and 360 lie inside the slider's range.
        addRenderableWidget(new LabeledSlider(contentX, y, fieldWidth, 20,
                Component.translatable("gui.luna_npc.combat.placement.angle"),
                LabeledSlider.Curve.linear(0f, 360f), angleOffset,
                v -> Math.round(v) + "°",
                v -> angleOffset = Math.round(v)));
        y += 22;

        addRenderableWidget(CycleButton.builder(CombatLabels::yMode, yMode)
                .withValues(List.of(0, 1, 2))
                .create(contentX, y, fieldWidth, 20,
                        Component.translatable("gui.luna_npc.combat.placement.y_mode"),
                        (b, v) -> yMode = v));

        // The two buttons split the field width around a 6px gap: (226 - 6) / 2 = 110 each, and
        // Done starts 116px from contentX.
        int btnW = (fieldWidth - 6) / 2;
        // The button row's bottom edge sits 6px above the panel's bottom edge.
        int btnY = top + PANEL_HEIGHT - 26;
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(contentX, btnY, btnW, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> save())
                .bounds(contentX + btnW + 6, btnY, btnW, 20).build());
    }

    private void save() {
        // The placement is built from the working fields at click time, and the callback runs
        // before the parent screen is shown again.
        onDone.accept(new NpcCombatPlacement(centre, shape, minDistance, maxDistance,
                count, angleOffset, yMode));
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    @Override
    public void onClose() {
        // Unlike save, this never calls onDone, so the caller's placement is left as it was.
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        titledPanel(graphics, panelX(), panelY(), PANEL_WIDTH, PANEL_HEIGHT, this.title);
    }
}
