/*
 * Builds the combat tab of the NPC editor and keeps the combat settings that its controls change.
 * The editable values live in fields of the screen. buildCombatTab seeds each widget from them,
 * and the widgets write changes back through callbacks, so a rebuild shows the current values
 * again. Scrolling widgets are created at y = 0. combatPlace and combatHide record each widget's
 * unscrolled y in combatWidgetBaseY, and toggles that change which rows apply call layoutCombat
 * and then updateCombatScroll. The give-up field accepts only digits, capped at 1000 seconds. An
 * empty field reads as 0.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.syredor.luna_npc.api.NpcAccuracyAnchor;
import net.syredor.luna_npc.api.NpcAttackEffect;
import net.syredor.luna_npc.client.widget.AccuracyCurveWidget;
import net.syredor.luna_npc.client.widget.ItemSlotButton;
import net.syredor.luna_npc.client.widget.LabeledSlider;
import net.syredor.luna_npc.npc.NpcEquipment;
import net.syredor.luna_npc.npc.NpcValidation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class CreateNpcScreen extends LunaScreen {

    /**
     * Headings handed to TargetEffectScreen, for the melee (close range) effect list and the
     * ranged (long range) effect list.
     */
    private static final Component SECTION_CLOSE_RANGE =
            Component.translatable("gui.luna_npc.create_npc.section.close_range");
    private static final Component SECTION_LONG_RANGE =
            Component.translatable("gui.luna_npc.create_npc.section.long_range");
    private static final Component LABEL_ATTACK_ENABLED =
            Component.translatable("gui.luna_npc.create_npc.attack_enabled");
    private static final Component LABEL_ATTACK_DAMAGE =
            Component.translatable("gui.luna_npc.create_npc.attack_damage");
    private static final Component LABEL_REQUIRE_LOS =
            Component.translatable("gui.luna_npc.create_npc.require_los");
    private static final Component LABEL_DIFFICULTY_SCALING =
            Component.translatable("gui.luna_npc.create_npc.difficulty_scaling");
    private static final Component LABEL_GIVE_UP =
            Component.translatable("gui.luna_npc.create_npc.give_up");
    private static final Component GIVE_UP_TOOLTIP =
            Component.translatable("gui.luna_npc.create_npc.give_up.tooltip");
    /**
     * Shown only while the give-up field is empty, and parsedGiveUpSeconds turns that empty text
     * into 0.
     */
    private static final Component GIVE_UP_HINT = Component.literal("\u221e");
    private static final Component LABEL_PROJECTILE =
            Component.translatable("gui.luna_npc.create_npc.projectile");
    private static final Component LABEL_HOMING =
            Component.translatable("gui.luna_npc.create_npc.homing");
    private static final Component LABEL_CURVE =
            Component.translatable("gui.luna_npc.create_npc.curve");
    private static final Component CURVE_TOOLTIP =
            Component.translatable("gui.luna_npc.create_npc.curve.tooltip");
    private static final Component LABEL_DYNAMIC_ACCURACY =
            Component.translatable("gui.luna_npc.create_npc.dynamic_accuracy");
    private static final Component DYNAMIC_ACCURACY_TOOLTIP =
            Component.translatable("gui.luna_npc.create_npc.dynamic_accuracy.tooltip");
    private static final Component LABEL_REMOVE_ANCHOR =
            Component.translatable("gui.luna_npc.target_effects.remove");

    /**
     * Read at build time to decide whether the fixed combat mode buttons start out visible.
     */
    private EditorTab activeTab = EditorTab.GENERAL;

    /**
     * Working combat values: widgets copy these in when built and write back through their
     * callbacks, so the values outlive any rebuild of the widgets.
     */
    private boolean meleeEnabled = true;
    /**
     * Damage is kept as the field text rather than a float, seeded from trimNumber(5f), so the
     * field can be refilled exactly as typed.
     */
    private String meleeDamageText = trimNumber(5f);
    private float meleeRange = 3f;
    private float meleeIntervalSeconds = 2f;
    private final List<NpcAttackEffect> meleeEffects = new ArrayList<>();
    private boolean meleeImpactDestroy;
    private int meleeImpactRadius = 4;
    /**
     * An empty id means no impact particle, and particleLabel shows LABEL_PARTICLE_NONE for it.
     */
    private String meleeImpactParticleId = "";
    private float meleeImpactParticleSeconds = 2f;
    private boolean rangedEnabled;
    private String rangedDamageText = trimNumber(5f);
    private float rangedIntervalSeconds = 2f;
    private final List<NpcAttackEffect> rangedEffects = new ArrayList<>();
    private boolean rangedImpactDestroy;
    private int rangedImpactRadius = 4;
    private String rangedImpactParticleId = "";
    private float rangedImpactParticleSeconds = 2f;
    private float aggroRange = 25f;
    private boolean requireLos = true;
    private boolean difficultyScaling = false;
    /**
     * Holds only digits or nothing, at most 1000 in value; onGiveUpTyped is the only place in this
     * code that assigns it.
     */
    private String giveUpText = "";
    private float distancePreference = 10f;
    /**
     * Default projectile, also restored by a right click on the projectile slot.
     */
    private String projectileItemId = "minecraft:arrow";
    private float projectileSpeed = 20f;
    private boolean homingEnabled = true;
    private boolean curveEnabled = false;
    private float curveMaxDistance = 100f;
    private boolean dynamicAccuracy = true;
    /**
     * The same list instance is given to AccuracyCurveWidget, and changes come back through
     * onAccuracyAnchorsChanged.
     */
    private final List<NpcAccuracyAnchor> accuracyAnchors = new ArrayList<>();

    private final List<AbstractWidget> combatTabWidgets = new ArrayList<>();
    /**
     * Unscrolled y for each combat widget, in insertion order. A value of -10000 marks a widget
     * parked by combatHide.
     */
    private final Map<AbstractWidget, Integer> combatWidgetBaseY = new LinkedHashMap<>();

    /**
     * Widget references are kept so that callbacks and layout code can reach them after the build.
     */
    private EditBox meleeDamageField;
    private EditBox rangedDamageField;
    private LabeledSlider curveMaxDistanceSlider;
    private Button meleeImpactParticleButton;
    private Button rangedImpactParticleButton;
    private AccuracyCurveWidget accuracyCurve;
    private Button removeAnchorButton;

    private LabeledSlider aggroSlider;
    private AbstractWidget meleeEnabledButton;
    private LabeledSlider meleeRangeSlider;
    private LabeledSlider meleeSpeedSlider;
    private Button meleeEffectsButton;
    private Checkbox meleeDestroyBox;
    private LabeledSlider meleeRadiusSlider;
    private LabeledSlider meleeDurationSlider;
    private AbstractWidget rangedEnabledButton;
    private LabeledSlider rangedDistanceSlider;
    private LabeledSlider rangedSpeedSlider;
    private Button rangedEffectsButton;
    private Checkbox rangedDestroyBox;
    private LabeledSlider rangedRadiusSlider;
    private LabeledSlider rangedDurationSlider;
    private ItemSlotButton projectileSlot;
    private LabeledSlider projectileSpeedSlider;
    private Checkbox homingBox;
    private Checkbox curveBox;
    private Checkbox dynamicAccuracyBox;
    private AbstractWidget requireLosButton;
    private AbstractWidget difficultyScalingButton;

    /**
     * Builds the combat tab: its mode buttons, the melee and ranged attack controls, the impact rows,
     * the projectile settings and the accuracy curve. Rows are created at y = 0 and positioned by layoutCombat().
     */
    private void buildCombatTab(int rightX) {
        // The two value columns sit 184 px apart. Every row's first control uses c1 and its second
        // uses c2.
        int c1 = rightX + 86;
        int c2 = rightX + 270;

        // Both collections are emptied first, so a repeated build does not keep entries for
        // widgets from an earlier pass.
        combatTabWidgets.clear();
        combatWidgetBaseY.clear();

        // Normal spans rightX+10 to rightX+188, and advanced spans rightX+192 to rightX+370. That
        // leaves a 4 px gap and ends on the same right edge as the 360-wide rows starting at
        // rightX+10.
        int halfWidth = 178;
        combatNormalButton = Button.builder(Component.translatable("gui.luna_npc.create_npc.combat_normal"), button -> {
            setCombatAdvancedView(false);
        }).bounds(rightX + 10, 56, halfWidth, 18).build();
        combatAdvancedButton = Button.builder(Component.translatable("gui.luna_npc.create_npc.combat_advanced"), button -> {
            setCombatAdvancedView(true);
        }).bounds(rightX + 14 + halfWidth, 56, halfWidth, 18).build();
        // The mode buttons use a fixed y of 56 and go through addRenderableWidget, not
        // addCombatWidget. Their visibility comes from activeTab here.
        combatNormalButton.visible = activeTab == EditorTab.COMBAT;
        combatAdvancedButton.visible = activeTab == EditorTab.COMBAT;
        addRenderableWidget(combatNormalButton);
        addRenderableWidget(combatAdvancedButton);

        combatRulesButton = Button.builder(combatRulesLabel(), button -> openCombatEditor())
                .bounds(rightX + 10, 104, 360, 20).build();
        // The rules button starts visible only on the combat tab in advanced view.
        combatRulesButton.visible = activeTab == EditorTab.COMBAT && combatAdvancedView;
        addRenderableWidget(combatRulesButton);
        // Called only after both mode buttons and the rules button exist.
        refreshCombatModeButtons();

        rangeSwitchButton = Button.builder(rangeSwitchLabel(), button -> openRangeSwitchEditor())
                .bounds(rightX + 10, 0, 360, 20).build();
        addCombatWidget(rangeSwitchButton);

        // Aggro range runs from 0 to 50 with no decimals, so a value of 25 reads "25 blocks".
        aggroSlider = new LabeledSlider(c1, 0, 96, 20, Component.empty(), 0f, 50f,
                aggroRange, value -> String.format(Locale.ROOT, "%.0f blocks", value), value -> aggroRange = value);
        addCombatWidget(aggroSlider);
        // Yes/No toggle showing only its value. The tooltip is rebuilt for each value by
        // requireLosTooltip.
        requireLosButton = CycleButton.booleanBuilder(CommonComponents.GUI_YES, CommonComponents.GUI_NO, requireLos)
                .displayOnlyValue().withTooltip(value -> requireLosTooltip(value))
                .create(c2, 0, 96, 20, LABEL_REQUIRE_LOS,
                        (button, value) -> onRequireLosChanged(button, value));
        addCombatWidget(requireLosButton);
        difficultyScalingButton = CycleButton.booleanBuilder(CommonComponents.GUI_YES, CommonComponents.GUI_NO, difficultyScaling)
                .displayOnlyValue().withTooltip(value -> difficultyScalingTooltip(value))
                .create(c1, 0, 96, 20, LABEL_DIFFICULTY_SCALING,
                        (button, value) -> onDifficultyScalingChanged(button, value));
        addCombatWidget(difficultyScalingButton);
        // Four characters allow at most "9999", so Integer.parseInt in onGiveUpTyped can never
        // overflow. That method then caps the value at 1000.
        giveUpField = new EditBox(font, c1, 0, 96, 20, LABEL_GIVE_UP);
        giveUpField.setMaxLength(4);
        giveUpField.setHint(GIVE_UP_HINT);
        giveUpField.setValue(giveUpText);
        giveUpField.setTooltip(Tooltip.create(GIVE_UP_TOOLTIP));
        giveUpField.setResponder(this::onGiveUpTyped);
        addCombatWidget(giveUpField);

        meleeEnabledButton = CycleButton.booleanBuilder(CommonComponents.GUI_YES, CommonComponents.GUI_NO, meleeEnabled)
                .displayOnlyValue().create(c1, 0, 96, 20, LABEL_ATTACK_ENABLED,
                        (button, value) -> onMeleeEnabledChanged(button, value));
        addCombatWidget(meleeEnabledButton);
        // Seven characters of damage text. The responder passes this field and true to mark melee,
        // while the ranged field passes false.
        meleeDamageField = new EditBox(font, c2, 0, 96, 20, LABEL_ATTACK_DAMAGE);
        meleeDamageField.setMaxLength(7);
        meleeDamageField.setValue(meleeDamageText);
        meleeDamageField.setResponder(value -> onDamageTyped(value, meleeDamageField, true));
        addCombatWidget(meleeDamageField);
        // Melee reach from 0 to 32 blocks, shown with one decimal.
        meleeRangeSlider = new LabeledSlider(c1, 0, 96, 20, Component.empty(), 0f,
                32f, meleeRange, value -> String.format(Locale.ROOT, "%.1f blocks", value),
                value -> meleeRange = value);
        addCombatWidget(meleeRangeSlider);
        // The interval slider takes ATTACK_SPEED_CURVE in place of a plain min and max, and shows
        // seconds with one decimal.
        meleeSpeedSlider = new LabeledSlider(c2, 0, 96, 20, Component.empty(),
                ATTACK_SPEED_CURVE, meleeIntervalSeconds, value -> String.format(Locale.ROOT, "%.1fs", value),
                value -> meleeIntervalSeconds = value);
        addCombatWidget(meleeSpeedSlider);
        // Opens TargetEffectScreen with this screen as parent, the live meleeEffects list and the
        // melee enchant set. The label and tooltip are computed from the list once, here.
        meleeEffectsButton = Button.builder(effectsButtonLabel(meleeEffects),
                button -> Minecraft.getInstance().setScreenAndShow(new TargetEffectScreen(
                        this, SECTION_CLOSE_RANGE, meleeEffects, NpcValidation.MELEE_ENCHANTS)))
                .bounds(c1, 0, 96, 20).build();
        meleeEffectsButton.setTooltip(effectsTooltip(meleeEffects));
        addCombatWidget(meleeEffectsButton);
        // The particle id goes in as a supplier, so the picker always opens on the current id
        // rather than the one present at build time.
        ImpactWidgets meleeImpact = addImpactRows(rightX, meleeImpactDestroy, value -> meleeImpactDestroy = value,
                meleeImpactRadius, value -> meleeImpactRadius = value,
                () -> meleeImpactParticleId, value -> meleeImpactParticleId = value,
                meleeImpactParticleSeconds, value -> meleeImpactParticleSeconds = value);
        // The returned widgets are unpacked into fields so later code can reach them by name.
        meleeDestroyBox = meleeImpact.destroy();
        meleeRadiusSlider = meleeImpact.radius();
        meleeImpactParticleButton = meleeImpact.particle();
        meleeDurationSlider = meleeImpact.duration();

        rangedEnabledButton = CycleButton.booleanBuilder(CommonComponents.GUI_YES, CommonComponents.GUI_NO, rangedEnabled)
                .displayOnlyValue().create(c1, 0, 96, 20, LABEL_ATTACK_ENABLED,
                        (button, value) -> onRangedEnabledChanged(button, value));
        addCombatWidget(rangedEnabledButton);
        rangedDamageField = new EditBox(font, c2, 0, 96, 20, LABEL_ATTACK_DAMAGE);
        rangedDamageField.setMaxLength(7);
        rangedDamageField.setValue(rangedDamageText);
        rangedDamageField.setResponder(value -> onDamageTyped(value, rangedDamageField, false));
        addCombatWidget(rangedDamageField);
        rangedDistanceSlider = new LabeledSlider(c1, 0, 96, 20, Component.empty(), 0f,
                50f, distancePreference, value -> String.format(Locale.ROOT, "%.0f blocks", value),
                value -> distancePreference = value);
        addCombatWidget(rangedDistanceSlider);
        rangedSpeedSlider = new LabeledSlider(c2, 0, 96, 20, Component.empty(),
                ATTACK_SPEED_CURVE, rangedIntervalSeconds,
                value -> String.format(Locale.ROOT, "%.1fs", value), value -> rangedIntervalSeconds = value);
        addCombatWidget(rangedSpeedSlider);
        rangedEffectsButton = Button.builder(effectsButtonLabel(rangedEffects),
                button -> Minecraft.getInstance().setScreenAndShow(new TargetEffectScreen(
                        this, SECTION_LONG_RANGE, rangedEffects, NpcValidation.RANGED_ENCHANTS)))
                .bounds(c1, 0, 96, 20).build();
        rangedEffectsButton.setTooltip(effectsTooltip(rangedEffects));
        addCombatWidget(rangedEffectsButton);

        // The same four impact rows, bound to the ranged fields.
        ImpactWidgets rangedImpact = addImpactRows(rightX, rangedImpactDestroy, value -> rangedImpactDestroy = value,
                rangedImpactRadius, value -> rangedImpactRadius = value,
                () -> rangedImpactParticleId, value -> rangedImpactParticleId = value,
                rangedImpactParticleSeconds, value -> rangedImpactParticleSeconds = value);
        rangedDestroyBox = rangedImpact.destroy();
        rangedRadiusSlider = rangedImpact.radius();
        rangedImpactParticleButton = rangedImpact.particle();
        rangedDurationSlider = rangedImpact.duration();
        // Right click resets the projectile to arrows; any other click opens the item picker.
        projectileSlot = new ItemSlotButton(c1, 0, LABEL_PROJECTILE, event -> {
            if (event.button() == 1) {
                projectileItemId = "minecraft:arrow";
                projectileSlot.setStack(NpcEquipment.resolve(projectileItemId));
            } else {
                // The picker gets a null second argument. An empty id coming back leaves the
                // projectile unchanged.
                Minecraft.getInstance().setScreenAndShow(new ItemPickerScreen(this, null, itemId -> {
                    if (!itemId.isEmpty()) {
                        projectileItemId = itemId;
                        projectileSlot.setStack(NpcEquipment.resolve(projectileItemId));
                    }
                }));
            }
        });
        // The slot shows the projectile current at build time. Later changes update it inside the
        // click handler.
        projectileSlot.setStack(NpcEquipment.resolve(projectileItemId));
        projectileSlot.setTooltip(Tooltip.create(LABEL_PROJECTILE));
        addCombatWidget(projectileSlot);
        // Projectile speed from 0 to 100, shown as whole blocks per second.
        projectileSpeedSlider = new LabeledSlider(c2, 0, 96, 20, Component.empty(), 0f, 100f,
                projectileSpeed, value -> String.format(Locale.ROOT, "%.0f B/S", value),
                value -> projectileSpeed = value);
        addCombatWidget(projectileSpeedSlider);

        // Layout runs before the scroll update, the same order used by every toggle in this tab.
        homingBox = Checkbox.builder(LABEL_HOMING, font).pos(rightX + 10, 0).selected(homingEnabled)
                .onValueChange((box, value) -> {
                    homingEnabled = value;
                    layoutCombat();
                    updateCombatScroll();
                }).build();
        addCombatWidget(homingBox);
        // The lambda runs only on a click after the build, by which point curveMaxDistanceSlider
        // exists even though it is created below.
        curveBox = Checkbox.builder(LABEL_CURVE, font).pos(rightX + 194, 0).selected(curveEnabled)
                .onValueChange((box, value) -> {
                    curveEnabled = value;
                    curveMaxDistanceSlider.active = value;
                    layoutCombat();
                    updateCombatScroll();
                }).tooltip(Tooltip.create(CURVE_TOOLTIP)).build();
        addCombatWidget(curveBox);
        // Curve distance from 10 to 200 blocks. Its initial active state is set just after, from
        // curveEnabled.
        curveMaxDistanceSlider = new LabeledSlider(c1, 0, 96, 20, Component.empty(), 10f, 200f,
                curveMaxDistance, value -> String.format(Locale.ROOT, "%.0f blocks", value),
                value -> curveMaxDistance = value);
        curveMaxDistanceSlider.active = curveEnabled;
        addCombatWidget(curveMaxDistanceSlider);

        // This toggle refreshes the accuracy controls through updateAccuracyControls instead of
        // calling layoutCombat directly.
        dynamicAccuracyBox = Checkbox.builder(LABEL_DYNAMIC_ACCURACY, font).pos(rightX + 10, 0).selected(dynamicAccuracy)
                .onValueChange((box, value) -> {
                    dynamicAccuracy = value;
                    updateAccuracyControls();
                    updateCombatScroll();
                }).tooltip(Tooltip.create(DYNAMIC_ACCURACY_TOOLTIP)).build();
        addCombatWidget(dynamicAccuracyBox);
        // An 82 px tall curve editor over the full 360 px row width, sharing the accuracyAnchors
        // list.
        accuracyCurve = new AccuracyCurveWidget(rightX + 10, 0, 360, 82, accuracyAnchors, this::onAccuracyAnchorsChanged);
        addCombatWidget(accuracyCurve);
        // x = rightX+304 with a width of 66 ends at rightX+370, aligning the button with the right
        // edge of the 360-wide rows.
        removeAnchorButton = Button.builder(LABEL_REMOVE_ANCHOR, button -> accuracyCurve.removeSelected())
                .bounds(rightX + 380 - 76, 0, 66, 18).build();
        addCombatWidget(removeAnchorButton);
        // The accuracy controls get their starting state first, and then layoutCombat positions
        // every combat row.
        updateAccuracyControls();
        layoutCombat();
    }

    /**
     * Builds the destroy, radius, particle and duration row for one attack kind. Each widget
     * writes through the matching consumer, and the four come back as an ImpactWidgets record.
     */
    private ImpactWidgets addImpactRows(int rightX, boolean destroySelected, Consumer<Boolean> onDestroyChanged,
                                        int radius, Consumer<Integer> onRadiusChanged,
                                        Supplier<String> particleId, Consumer<String> onParticleChanged,
                                        float particleSeconds, Consumer<Float> onSecondsChanged) {
        Checkbox destroy = Checkbox.builder(LABEL_IMPACT_DESTROY, font).pos(rightX + 10, 0).selected(destroySelected)
                .onValueChange((box, value) -> {
                    onDestroyChanged.accept(value);
                    layoutCombat();
                    updateCombatScroll();
                }).tooltip(Tooltip.create(IMPACT_DESTROY_TOOLTIP)).build();
        addCombatWidget(destroy);
        // Radius from 1 to 32. Both label and stored value are rounded, so a slider value of 4.6
        // shows "5 blocks" and stores 5.
        LabeledSlider radiusSlider = new LabeledSlider(rightX + 270, 0, 96, 20, Component.empty(),
                1f, 32f, radius,
                value -> Math.round(value.floatValue()) + " blocks",
                value -> onRadiusChanged.accept(Math.round(value.floatValue())));
        radiusSlider.setTooltip(Tooltip.create(IMPACT_RADIUS_TOOLTIP));
        addCombatWidget(radiusSlider);
        // The button passed to onPress is this particle button. After a pick, the state and the
        // label update first, and then the rows are laid out again.
        Button particleButton = Button.builder(particleLabel(particleId.get()), button -> Minecraft.getInstance()
                        .setScreenAndShow(new ParticlePickerScreen(this, particleId.get(), chosen -> {
                            onParticleChanged.accept(chosen);
                            button.setMessage(particleLabel(chosen));
                            layoutCombat();
                            updateCombatScroll();
                        })))
                .bounds(rightX + 86, 0, 96, 20).build();
        addCombatWidget(particleButton);
        // Particle duration from 0 to 10 seconds, shown with one decimal.
        LabeledSlider durationSlider = new LabeledSlider(rightX + 270, 0, 96, 20, Component.empty(),
                0f, 10f, particleSeconds, value -> String.format(Locale.ROOT, "%.1fs", value), onSecondsChanged::accept);
        addCombatWidget(durationSlider);
        return new ImpactWidgets(destroy, radiusSlider, particleButton, durationSlider);
    }

    private static Component particleLabel(String particleId) {
        // String.replace removes every "minecraft:", not only a leading one. "minecraft:flame"
        // shows as "flame", while an id in another namespace keeps its prefix.
        return particleId.isEmpty() ? LABEL_PARTICLE_NONE : Component.literal(particleId.replace("minecraft:", ""));
    }

    /**
     * Responder for the give-up field. EditBox.setValue notifies the responder again, so each
     * early return leaves the store to that second, already-clean call.
     */
    private void onGiveUpTyped(String value) {
        // Anything that is not a digit is stripped. Typing "12a" sets "12", and the re-entrant
        // call stores "12".
        String sanitized = value.replaceAll("[^0-9]", "");
        if (!sanitized.equals(value)) {
            giveUpField.setValue(sanitized);
            return;
        }
        // Values above 1000 are replaced by "1000": "2000" becomes "1000", which the next call
        // then stores. Leading zeros such as "0050" pass through unchanged.
        if (!sanitized.isEmpty() && Integer.parseInt(sanitized) > 1000) {
            giveUpField.setValue(String.valueOf(1000));
            return;
        }
        giveUpText = sanitized;
    }

    private int parsedGiveUpSeconds() {
        // Empty text means 0. Otherwise the digits are parsed, so "0050" gives 50. The min keeps
        // the result at 1000 or below.
        return giveUpText.isEmpty() ? 0 : Math.min(Integer.parseInt(giveUpText), 1000);
    }

    /**
     * Records a widget's unscrolled y. A non-null key also files that y in combatY, while a null
     * key only positions the widget.
     */
    private void combatPlace(String key, AbstractWidget widget, int y) {
        combatWidgetBaseY.put(widget, y);
        if (key != null) {
            combatY.put(key, y);
        }
    }

    // Parks the widget far off screen so the combat layout hides it.
    private void combatHide(AbstractWidget widget) {
        // A plain map put, so a later combatPlace for the same widget replaces this value and
        // brings it back.
        combatWidgetBaseY.put(widget, -10000);
    }
}
