/*
 * Copies every field of an existing combat attack into mutable fields, lays them out as a
 * two-column form in a centred panel, and builds a new attack from them only when Done is pressed.
 * Each widget's responder writes straight into its field. The item, effect and placement
 * sub-screens return to this screen and write back through callbacks, or, for effects, into the
 * shared list. Cancel and onClose go back to the parent without calling the consumer, so unsaved
 * edits are dropped.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.syredor.luna_npc.api.NpcAttackEffect;
import net.syredor.luna_npc.api.NpcCombatAttack;
import net.syredor.luna_npc.api.NpcCombatAttackKind;
import net.syredor.luna_npc.api.NpcCombatPlacement;
import net.syredor.luna_npc.npc.NpcValidation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Modal editor for one {@link NpcCombatAttack}. Yes/No toggles are CycleButtons, the projectile
 * item is chosen with {@link ItemPickerScreen}, and effects open {@link TargetEffectScreen}.
 */
public class EditCombatAttackScreen extends LunaScreen {

    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 212;
    private static final int COL_GAP = 10;
    /**
     * Width kept free at the left of the name box and of each numeric box; extractRenderState
     * draws the field's label there.
     */
    private static final int NUM_LABEL_W = 44;
    /**
     * Row offsets from the panel top. The kind row is 24 pixels below the name row, and each later
     * row is 22 pixels below the one before it.
     */
    private static final int Y_NAME = 24;
    private static final int Y_KIND = 48;
    private static final int Y_DMG = 70;
    private static final int Y_SPD = 92;
    private static final int Y_SPREAD = 114;
    private static final int Y_CURVE = 136;
    private static final int Y_PLACEMENT = 158;

    private final LunaScreen parent;
    private final Consumer<NpcCombatAttack> onDone;

    private String name;
    private NpcCombatAttackKind kind;
    private float damage;
    private float range;
    private float speedBps;
    private String projectileItemId;
    private boolean homing;
    private boolean curve;
    private int projectileCount;
    private float spreadDegrees;
    /**
     * Working copy, so the attack passed in keeps its own list. TargetEffectScreen gets this same
     * list object, so any changes it makes in place stay here.
     */
    private final List<NpcAttackEffect> effects;
    private NpcCombatPlacement placement;

    /**
     * Kept so its label can be rewritten after the item picker's callback changes
     * projectileItemId.
     */
    private Button itemButton;

    public EditCombatAttackScreen(LunaScreen parent, NpcCombatAttack current,
                                  Consumer<NpcCombatAttack> onDone) {
        super(Component.translatable("gui.luna_npc.combat.attack.title"));
        this.parent = parent;
        this.onDone = onDone;
        this.name = current.name();
        this.kind = current.kind();
        this.damage = current.damage();
        this.range = current.range();
        this.speedBps = current.speedBps();
        this.projectileItemId = current.projectileItemId();
        this.homing = current.homing();
        this.curve = current.curve();
        this.projectileCount = current.projectileCount();
        this.spreadDegrees = current.spreadDegrees();
        this.effects = new ArrayList<>(current.effects());
        this.placement = current.placement();
    }

    private int panelX() {
        return this.width / 2 - PANEL_WIDTH / 2;
    }

    private int panelY() {
        return this.height / 2 - PANEL_HEIGHT / 2;
    }

    private int col1X() {
        return this.panelX() + 12;
    }

    private int col2X() {
        return this.col1X() + this.colW() + COL_GAP;
    }

    /**
     * Splits the width inside the 12-pixel margins into two columns with COL_GAP between them:
     * (300 - 24 - 10) / 2 = 133. col2X is then panelX + 155, and the right column ends 12 pixels
     * before the panel edge.
     */
    private int colW() {
        return (this.panelX() + PANEL_WIDTH - 12 - COL_GAP - this.col1X()) / 2;
    }

    @Override
    protected void init() {
        int top = this.panelY();
        // Full inner width from col1X to the right margin (276). The name box, the placement
        // button and the two bottom buttons span it.
        int inner = PANEL_WIDTH - 24;

        EditBox nameBox = this.addRenderableWidget(new EditBox(this.font, this.col1X() + NUM_LABEL_W, top + Y_NAME, inner - NUM_LABEL_W, 20,
                Component.translatable("gui.luna_npc.combat.attack.name")));
        // Names are limited to 16 characters.
        nameBox.setMaxLength(16);
        nameBox.setValue(this.name);
        nameBox.setResponder(s -> this.name = s);

        this.addRenderableWidget(CycleButton.<NpcCombatAttackKind>builder(CombatLabels::attackKind, this.kind)
                .withValues(NpcCombatAttackKind.values())
                .create(this.col1X(), top + Y_KIND, this.colW(), 20, Component.translatable("gui.luna_npc.combat.attack.kind"),
                        (b, v) -> {
                            this.kind = v;
                        }));

        this.itemButton = this.addRenderableWidget(Button.builder(this.itemLabel(),
                b -> this.pickItem()).bounds(this.col2X(), top + Y_KIND, this.colW(), 20).build());

        // Responders clamp what they store, not what the box shows. A negative value is stored as
        // 0, and the projectile count is rounded and kept at 1 or more, so "2.6" gives 3 and "0"
        // gives 1.
        this.addNumeric(this.col1X(), top + Y_DMG, this.damage, v -> this.damage = Math.max(0f, v));
        this.addNumeric(this.col2X(), top + Y_DMG, this.range, v -> this.range = Math.max(0f, v));
        this.addNumeric(this.col1X(), top + Y_SPD, this.speedBps, v -> this.speedBps = Math.max(0f, v));
        this.addNumeric(this.col2X(), top + Y_SPD, this.projectileCount, v -> this.projectileCount = Math.max(1, Math.round(v)));
        this.addNumeric(this.col1X(), top + Y_SPREAD, this.spreadDegrees, v -> this.spreadDegrees = Math.max(0f, v));

        this.addRenderableWidget(CycleButton.booleanBuilder(CommonComponents.GUI_YES, CommonComponents.GUI_NO, this.homing)
                .create(this.col2X(), top + Y_SPREAD, this.colW(), 20, Component.translatable("gui.luna_npc.combat.attack.homing"),
                        (b, v) -> this.homing = v));
        this.addRenderableWidget(CycleButton.booleanBuilder(CommonComponents.GUI_YES, CommonComponents.GUI_NO, this.curve)
                .create(this.col1X(), top + Y_CURVE, this.colW(), 20, Component.translatable("gui.luna_npc.combat.attack.curve"),
                        (b, v) -> this.curve = v));

        this.addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.combat.attack.effects", this.effects.size()),
                b -> this.openEffects()).bounds(this.col2X(), top + Y_CURVE, this.colW(), 20).build());

        this.addRenderableWidget(Button.builder(this.placementLabel(),
                b -> this.openPlacement()).bounds(this.col1X(), top + Y_PLACEMENT, inner, 20).build());

        // Two bottom buttons with a 6-pixel gap between them: (276 - 6) / 2 = 135 pixels each.
        int btn = (inner - 6) / 2;
        int btnY = top + PANEL_HEIGHT - 26;
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> Minecraft.getInstance().setScreenAndShow(this.parent))
                .bounds(this.col1X(), btnY, btn, 20).build());
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> this.save())
                .bounds(this.col1X() + btn + 6, btnY, btn, 20).build());
    }

    private void addNumeric(int x, int y, float initial, java.util.function.Consumer<Float> onValue) {
        EditBox box = this.addRenderableWidget(new EditBox(this.font, x + NUM_LABEL_W, y, this.colW() - NUM_LABEL_W, 20, Component.empty()));
        box.setValue(CombatText.number(initial));
        // If CombatText.parse yields nothing, the responder does nothing and the field keeps its
        // last accepted value.
        box.setResponder(s -> CombatText.parse(s).ifPresent(v -> onValue.accept(v.floatValue())));
    }

    private Component itemLabel() {
        // A blank id shows a dash. Otherwise the greedy pattern removes everything up to the last
        // colon, so "minecraft:arrow" is shown as "arrow".
        String id = this.projectileItemId.isBlank() ? "—" : this.projectileItemId.replaceFirst(".*:", "");
        return Component.translatable("gui.luna_npc.combat.attack.item").copy().append(": " + id);
    }

    private Component placementLabel() {
        return Component.translatable("gui.luna_npc.combat.attack.placement").copy()
                .append(": ").append(CombatLabels.placementSummary(this.placement));
    }

    private void pickItem() {
        // The callback only stores the id. extractRenderState updates the button label from that
        // id.
        Minecraft.getInstance().setScreenAndShow(new ItemPickerScreen(this, null, id -> this.projectileItemId = id));
    }

    private void openEffects() {
        Minecraft.getInstance().setScreenAndShow(new TargetEffectScreen(this,
                Component.translatable("gui.luna_npc.combat.attack.title"), this.effects, NpcValidation.ENCHANT_EFFECTS));
    }

    private void openPlacement() {
        Minecraft.getInstance().setScreenAndShow(new CombatPlacementScreen(this, this.placement, p -> this.placement = p));
    }

    private void save() {
        // The effects are passed through List.copyOf, so later edits to the working list here
        // cannot change the saved attack. The consumer runs before control goes back to the
        // parent.
        this.onDone.accept(new NpcCombatAttack(this.name, this.kind, this.damage, this.range, this.speedBps,
                this.projectileItemId, this.homing, this.curve, this.projectileCount, this.spreadDegrees,
                List.copyOf(this.effects), this.placement));
        Minecraft.getInstance().setScreenAndShow(this.parent);
    }

    @Override
    public void onClose() {
        // Returns without calling onDone, so closing acts like Cancel.
        Minecraft.getInstance().setScreenAndShow(this.parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        titledPanel(graphics, this.panelX(), this.panelY(), PANEL_WIDTH, PANEL_HEIGHT, this.title);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Updated on every frame, because the item picker's callback changes only the id and not
        // the button.
        this.itemButton.setMessage(this.itemLabel());
        int top = this.panelY();
        this.label(graphics, "gui.luna_npc.combat.attack.name", this.col1X(), top + Y_NAME);
        this.label(graphics, "gui.luna_npc.combat.attack.damage", this.col1X(), top + Y_DMG);
        this.label(graphics, "gui.luna_npc.combat.attack.range", this.col2X(), top + Y_DMG);
        this.label(graphics, "gui.luna_npc.combat.attack.speed", this.col1X(), top + Y_SPD);
        this.label(graphics, "gui.luna_npc.combat.attack.count", this.col2X(), top + Y_SPD);
        this.label(graphics, "gui.luna_npc.combat.attack.spread", this.col1X(), top + Y_SPREAD);
    }

    private void label(GuiGraphicsExtractor graphics, String key, int x, int y) {
        // Moved down by 6 pixels so the text sits near the middle of the 20-pixel row it labels.
        graphics.text(this.font, Component.translatable(key), x, y + 6, 0xFFC8C8D0);
    }
}
