/*
 * Edits one rule of the range-switch table: a metric, a comparator, a numeric value, a radius and
 * the attack range to switch to. The fields start as a working copy of the given rule. Changing
 * the metric rebuilds the value and radius sliders, clamps the stored numbers to the new ranges,
 * and hides the comparator for the otherwise metric. Done hands a new rule to the callback; cancel
 * and onClose return to the parent without applying.
 */
package net.syredor.luna_npc.client.screen;

import java.util.function.Consumer;

import net.syredor.luna_npc.api.NpcAttackRange;
import net.syredor.luna_npc.api.NpcRangeComparator;
import net.syredor.luna_npc.api.NpcRangeMetric;
import net.syredor.luna_npc.api.NpcRangeRule;
import net.syredor.luna_npc.client.widget.LabeledSlider;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Single rule of the range-switch table: the measure (metric + comparator + value,
 * plus a radius when the metric counts enemies in a radius) and the result range to
 * switch to. The comparator is irrelevant for {@link NpcRangeMetric#OTHERWISE} and is
 * hidden then.
 */
public class EditRangeRuleScreen extends LunaScreen {

    private static final int PANEL_WIDTH = 240;
    private static final int PANEL_HEIGHT = 194;

    private final LunaScreen parent;
    private final Consumer<NpcRangeRule> onDone;
    /**
     * The largest value the value slider offers for the self-HP metric.
     */
    private final int maxHp;

    private NpcRangeMetric metric;
    private NpcRangeComparator comparator;
    private float value;
    /**
     * Used only by the enemies-in-radius metric. It is still kept and saved unchanged for every
     * other metric.
     */
    private int radius;
    private NpcAttackRange result;

    private CycleButton<NpcRangeComparator> comparatorButton;
    private LabeledSlider valueSlider;
    private LabeledSlider radiusSlider;
    /**
     * Stored by init so the slider rebuilds, which also run from the metric button callback, can
     * place widgets without recomputing the layout.
     */
    private int contentX;
    private int fieldWidth;

    public EditRangeRuleScreen(LunaScreen parent, NpcRangeRule initial, int maxHp, Consumer<NpcRangeRule> onDone) {
        super(Component.translatable("gui.luna_npc.rangeswitch.rule.title"));
        this.parent = parent;
        this.onDone = onDone;
        this.maxHp = maxHp;
        this.metric = initial.metric();
        this.comparator = initial.comparator();
        this.value = initial.value();
        this.radius = initial.radius();
        this.result = initial.result();
    }

    private int panelX() {
        return this.width / 2 - PANEL_WIDTH / 2;
    }

    private int panelY() {
        return this.height / 2 - PANEL_HEIGHT / 2;
    }

    @Override
    protected void init() {
        this.contentX = panelX() + 12;
        this.fieldWidth = PANEL_WIDTH - 24;
        final int panelY = panelY();

        // Changing the metric must rebuild both sliders and refresh the comparator, because their
        // ranges and visibility depend on it.
        addRenderableWidget(CycleButton.<NpcRangeMetric>builder(this::metricLabel, this.metric).withValues(NpcRangeMetric.values()).create(contentX, panelY + 26, this.fieldWidth, 20, Component.translatable("gui.luna_npc.rangeswitch.rule.metric"), (button, selected) -> {
            this.metric = selected;
            rebuildValueSlider();
            rebuildRadiusSlider();
            refreshComparatorVisibility();
        }));

        this.comparatorButton = addRenderableWidget(CycleButton.<NpcRangeComparator>builder(this::comparatorLabel, this.comparator).withValues(NpcRangeComparator.values()).create(contentX, panelY + 52, this.fieldWidth, 20, Component.translatable("gui.luna_npc.rangeswitch.rule.comparator"), (button, selected) -> this.comparator = selected));

        // Value slider (absent for OTHERWISE) and radius slider (only radius metric).
        rebuildValueSlider();
        // Rows are laid out top to bottom: metric at +26, comparator at +52, value at +78, radius
        // at +104 and result at +130. The otherwise hint reuses the value slot.
        rebuildRadiusSlider();
        refreshComparatorVisibility();

        addRenderableWidget(CycleButton.<NpcAttackRange>builder(this::rangeLabel, this.result).withValues(NpcAttackRange.values()).create(contentX, panelY + 130, this.fieldWidth, 20, Component.translatable("gui.luna_npc.rangeswitch.rule.result"), (button, selected) -> this.result = selected));

        // With a 216-pixel field width, each of the two buttons is (216 - 6) / 2 = 105 wide.
        final int buttonWidth = (this.fieldWidth - 6) / 2;
        final int buttonY = panelY + PANEL_HEIGHT - 28;
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> Minecraft.getInstance().setScreenAndShow(this.parent)).bounds(contentX, buttonY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> save()).bounds(contentX + buttonWidth + 6, buttonY, buttonWidth, 20).build());
    }

    /** Builds (or removes) the value slider to match the current metric; its range depends on the metric. */
    private void rebuildValueSlider() {
        // The old slider is removed first, so a rebuild never leaves two sliders stacked in the
        // same slot.
        if (this.valueSlider != null) {
            removeWidget(this.valueSlider);
            this.valueSlider = null;
        }
        if (this.metric == NpcRangeMetric.OTHERWISE) {
            return;
        }
        final float max = switch (this.metric) {
            case SELF_HP -> this.maxHp;
            case TARGET_HP_PERCENT -> 100;
            case DISTANCE -> 64;
            case ENEMIES_IN_RADIUS -> 999;
            case OTHERWISE -> 0;
        };
        // The stored value is clamped to the new metric's range. For example, 80 survives a switch
        // to the target-HP percent (max 100), but becomes 64 on a switch to distance.
        this.value = Math.clamp(this.value, 0, max);
        final boolean percent = this.metric == NpcRangeMetric.TARGET_HP_PERCENT;
        // The slider writes back the rounded value, so the saved value is always a whole number.
        this.valueSlider = new LabeledSlider(this.contentX, panelY() + 78, this.fieldWidth, 20, Component.translatable("gui.luna_npc.rangeswitch.rule.value"), LabeledSlider.Curve.lowBiased(0, max), this.value, v -> percent ? Math.round(v) + "%" : String.valueOf(Math.round(v)), v -> this.value = Math.round(v));
        addRenderableWidget(this.valueSlider);
    }

    /** Builds (or removes) the radius slider - only the enemies-in-radius metric has a radius. */
    private void rebuildRadiusSlider() {
        if (this.radiusSlider != null) {
            removeWidget(this.radiusSlider);
            this.radiusSlider = null;
        }
        if (this.metric != NpcRangeMetric.ENEMIES_IN_RADIUS) {
            return;
        }
        // An out-of-range radius, e.g. 0, is pulled into 1..64 before the slider shows it.
        this.radius = Math.clamp(this.radius, 1, 64);
        this.radiusSlider = new LabeledSlider(this.contentX, panelY() + 104, this.fieldWidth, 20, Component.translatable("gui.luna_npc.rangeswitch.rule.radius"), LabeledSlider.Curve.lowBiased(1, 64), this.radius, v -> String.valueOf(Math.round(v)), v -> this.radius = Math.round(v));
        addRenderableWidget(this.radiusSlider);
    }

    private Component metricLabel(NpcRangeMetric metric) {
        return Component.translatable("gui.luna_npc.rangeswitch.metric." + metric.getSerializedName());
    }

    private Component comparatorLabel(NpcRangeComparator comparator) {
        return Component.translatable("gui.luna_npc.rangeswitch.comparator." + comparator.getSerializedName());
    }

    private Component rangeLabel(NpcAttackRange range) {
        return Component.translatable("gui.luna_npc.rangeswitch.range." + range.getSerializedName());
    }

    /** A comparator makes no sense for "otherwise" - hide it then. */
    private void refreshComparatorVisibility() {
        // Guarded because the field is unset until init creates the button.
        if (this.comparatorButton != null) {
            this.comparatorButton.visible = this.metric != NpcRangeMetric.OTHERWISE;
        }
    }

    private void save() {
        // The comparator and value are saved even for the otherwise metric, where they are hidden.
        this.onDone.accept(new NpcRangeRule(this.metric, this.comparator, this.value, this.radius, this.result));
        Minecraft.getInstance().setScreenAndShow(this.parent);
    }

    @Override
    public void onClose() {
        // Escape-style closing discards the edits, just like Cancel.
        Minecraft.getInstance().setScreenAndShow(this.parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        titledPanel(graphics, panelX(), panelY(), PANEL_WIDTH, PANEL_HEIGHT, this.title);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);

        // Fills the empty value slot with an explanation when there is no measure to set.
        if (this.metric == NpcRangeMetric.OTHERWISE) {
            graphics.textWithWordWrap(this.font, Component.translatable("gui.luna_npc.rangeswitch.rule.otherwise_hint"), panelX() + 12, panelY() + 80, this.fieldWidth, 0xFFAAAAAA);
        }
    }
}
