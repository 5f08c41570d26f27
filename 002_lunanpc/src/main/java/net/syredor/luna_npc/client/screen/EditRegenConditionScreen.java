/*
 * Edits one regeneration condition as a draft held in fields copied from the condition passed in,
 * so the caller sees nothing until Done. The type cycle button rewrites the type and calls
 * rebuildValueSlider, which removes the value slider for OUT_OF_COMBAT and otherwise re-creates it
 * with a range that depends on the type. The interval and amount sliders write straight into their
 * fields. Done builds a new condition from the fields, passes it to onDone and then shows the
 * parent; Cancel and Escape show the parent without calling onDone. init must set contentX and
 * fieldWidth before rebuildValueSlider runs, because the slider is placed with both.
 */
package net.syredor.luna_npc.client.screen;

import java.util.Locale;
import java.util.function.Consumer;

import net.syredor.luna_npc.api.NpcRegenCondition;
import net.syredor.luna_npc.api.NpcRegenConditionType;
import net.syredor.luna_npc.client.widget.LabeledSlider;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Modal editor for one regeneration condition, opened from the regeneration screen.
 *
 * <p>The parent screen hands this the current {@link NpcRegenCondition} plus the mob's max HP,
 * which sizes the HP-threshold slider. Nothing is stored unless the player confirms; {@code onDone}
 * then receives a new condition built from the fields.
 */
public class EditRegenConditionScreen extends LunaScreen {

    private static final int PANEL_WIDTH = 240;
    private static final int PANEL_HEIGHT = 168;

    private final LunaScreen parent;
    private final Consumer<NpcRegenCondition> onDone;
    /** The mob's max HP — the HP-threshold slider's upper bound. */
    private final int maxHp;

    /**
     * Draft type chosen with the cycle button; it decides whether the value slider exists and what
     * range it covers.
     */
    private NpcRegenConditionType type;
    /** Seconds for {@code NO_DAMAGE_SECONDS}, HP for the HP conditions; ignored for
     *  {@code OUT_OF_COMBAT}. */
    private int value;
    private float intervalSeconds;
    private int amount;

    /**
     * The current value slider, or null while the type is OUT_OF_COMBAT; it is kept so the old
     * slider can be removed before a new one is added.
     */
    private LabeledSlider valueSlider;
    /**
     * Cached in init because rebuildValueSlider also runs later from the cycle button callback,
     * outside init.
     */
    private int contentX;
    private int fieldWidth;

    public EditRegenConditionScreen(LunaScreen parent,
            NpcRegenCondition current, int maxHp,
            Consumer<NpcRegenCondition> onDone) {
        super(Component.translatable("gui.luna_npc.regen.condition.title"));
        this.parent = parent;
        this.onDone = onDone;
        this.maxHp = maxHp;
        this.type = current.type();
        this.value = current.value();
        this.intervalSeconds = current.intervalSeconds();
        this.amount = current.amount();
    }

    private int panelX() {
        return this.width / 2 - PANEL_WIDTH / 2;
    }

    private int panelY() {
        return this.height / 2 - PANEL_HEIGHT / 2;
    }

    @Override
    protected void init() {
        // Content is inset 12 pixels on each side, so every field is 240 - 24 = 216 pixels wide.
        this.contentX = panelX() + 12;
        this.fieldWidth = PANEL_WIDTH - 24;
        int top = panelY();

        this.addRenderableWidget(CycleButton.<NpcRegenConditionType>builder(this::typeLabel, this.type)
                .withValues(NpcRegenConditionType.values())
                .create(this.contentX, top + 26, this.fieldWidth, 20,
                        Component.translatable("gui.luna_npc.regen.condition.type"),
                        (button, selected) -> {
                            this.type = selected;
                            rebuildValueSlider();
                        }));

        // This has to come after contentX and fieldWidth are assigned above, since the slider is
        // laid out from them.
        rebuildValueSlider();

        // Interval in 0.1s steps over [0, 60].
        this.addRenderableWidget(new LabeledSlider(this.contentX, top + 78, this.fieldWidth, 20,
                Component.translatable("gui.luna_npc.regen.interval"),
                LabeledSlider.Curve.lowBiased(0, 60), this.intervalSeconds,
                v -> String.format(java.util.Locale.ROOT, "%.1fs", Math.round(v * 10f) / 10.0),
                v -> this.intervalSeconds = Math.round(v * 10f) / 10f));

        // Amount spans 1 to 1000 and is rounded to a whole number, so a slider value of 12.6 is
        // stored as 13.
        this.addRenderableWidget(new LabeledSlider(this.contentX, top + 104, this.fieldWidth, 20,
                Component.translatable("gui.luna_npc.regen.amount"),
                LabeledSlider.Curve.lowBiased(1, 1000), this.amount,
                v -> String.valueOf(Math.round(v)), v -> this.amount = Math.round(v)));

        // Cancel and Done share the field width with a 6-pixel gap, so each is (216 - 6) / 2 = 105
        // pixels wide.
        int buttonWidth = (this.fieldWidth - 6) / 2;
        int buttonY = top + PANEL_HEIGHT - 28;
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL,
                button -> Minecraft.getInstance().setScreenAndShow(this.parent))
                .bounds(this.contentX, buttonY, buttonWidth, 20).build());
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE,
                button -> save())
                .bounds(this.contentX + buttonWidth + 6, buttonY, buttonWidth, 20).build());
    }

    /** Slider max/suffix follow the chosen type: HP threshold shows HP over the mob's [0, maxHp],
     *  idle-seconds shows seconds over [0, 1000], out-of-combat has nothing to tune. */
    private void rebuildValueSlider() {
        // Drop the previous slider first so that switching types never leaves two value sliders on
        // screen.
        if (this.valueSlider != null) {
            removeWidget(this.valueSlider);
            this.valueSlider = null;
        }
        if (this.type == NpcRegenConditionType.OUT_OF_COMBAT) {
            return;
        }
        // Idle seconds use a fixed ceiling of 1000, while both HP types are bounded by the mob's
        // max HP.
        int max = this.type == NpcRegenConditionType.NO_DAMAGE_SECONDS ? 1000 : this.maxHp;
        // The value carries over from the previous type, so it is clamped to the new range. For
        // example, 500 seconds becomes 40 when switching to an HP type with maxHp 40.
        this.value = Math.clamp(this.value, 0, max);
        // Captured for the label lambda, which adds an "s" suffix only for idle seconds.
        boolean seconds = this.type == NpcRegenConditionType.NO_DAMAGE_SECONDS;
        this.valueSlider = new LabeledSlider(this.contentX, panelY() + 52, this.fieldWidth, 20,
                Component.translatable("gui.luna_npc.regen.condition.value"),
                LabeledSlider.Curve.lowBiased(0, max), this.value,
                v -> seconds ? Math.round(v) + "s" : String.valueOf(Math.round(v)),
                v -> this.value = Math.round(v));
        this.addRenderableWidget(this.valueSlider);
    }

    private Component typeLabel(NpcRegenConditionType type) {
        // The label key is built from the type's serialized name, so each enum constant needs a
        // matching translation.
        return Component.translatable("gui.luna_npc.regen.condition.type." + type.getSerializedName());
    }

    private void save() {
        // OUT_OF_COMBAT has no threshold, so 0 is stored instead of a value left over from an
        // earlier type.
        int storedValue = this.type == NpcRegenConditionType.OUT_OF_COMBAT ? 0 : this.value;
        this.onDone.accept(new NpcRegenCondition(
                this.type, storedValue, this.intervalSeconds, this.amount));
        // onDone runs before this, so the parent already holds the new condition when it is shown.
        Minecraft.getInstance().setScreenAndShow(this.parent);
    }

    @Override
    public void onClose() {
        // Escape returns to the parent screen without saving.
        Minecraft.getInstance().setScreenAndShow(this.parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        titledPanel(graphics, panelX(), panelY(), PANEL_WIDTH, PANEL_HEIGHT, this.title);
    }
}
