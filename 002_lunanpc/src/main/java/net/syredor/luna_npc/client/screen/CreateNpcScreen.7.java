/*
 * Builds the parts of the NPC editor that handle the combat panel, the advanced combat rules, the
 * range switch, the damage fields and the navigation tab. All settings live in plain fields, and
 * widgets and sub-screens write back into them through callbacks. layoutCombat runs first and
 * records an unscrolled y for every combat widget and row. updateCombatScroll then shifts those
 * widgets by combatScroll and shows only the ones inside the panel. mouseScrolled changes
 * combatScroll and reapplies it, so updateCombatScroll always depends on a prior layout pass.
 * Picker and editor screens receive this screen as their parent and assign their result straight
 * to the matching field.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.syredor.luna_npc.api.NpcAdvancedCombat;
import net.syredor.luna_npc.api.NpcAttackEffect;
import net.syredor.luna_npc.api.NpcCombatAction;
import net.syredor.luna_npc.api.NpcCombatActionType;
import net.syredor.luna_npc.api.NpcCombatPlacement;
import net.syredor.luna_npc.api.NpcCombatRule;
import net.syredor.luna_npc.api.NpcCombatTrigger;
import net.syredor.luna_npc.api.NpcCombatTriggerType;
import net.syredor.luna_npc.api.NpcEquipmentSettings;
import net.syredor.luna_npc.api.NpcRangeSwitch;
import net.syredor.luna_npc.api.NpcTargetSelector;
import net.syredor.luna_npc.api.NpcValueSource;
import net.syredor.luna_npc.api.NpcWanderSettings;
import net.syredor.luna_npc.api.NpcWarnings;
import net.syredor.luna_npc.client.widget.AccuracyCurveWidget;
import net.syredor.luna_npc.client.widget.ItemSlotButton;
import net.syredor.luna_npc.client.widget.LabeledSlider;
import net.syredor.luna_npc.client.widget.RangeSlider;
import net.syredor.luna_npc.npc.NpcEquipment;
import net.syredor.luna_npc.npc.NpcValidation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Keeps the in-progress NPC as loose values rather than one object, so each control updates just
 * the field it owns.
 */
public class CreateNpcScreen extends LunaScreen {

    private static final Component LABEL_AVOID_WATER =
            Component.translatable("gui.luna_npc.create_npc.avoid_water");
    private static final Component AVOID_WATER_TOOLTIP =
            Component.translatable("gui.luna_npc.create_npc.avoid_water.tooltip");
    private static final Component LABEL_AVOID_LAVA =
            Component.translatable("gui.luna_npc.create_npc.avoid_lava");
    private static final Component AVOID_LAVA_TOOLTIP =
            Component.translatable("gui.luna_npc.create_npc.avoid_lava.tooltip");
    private static final Component MIN_GOAL_DISTANCE_TOOLTIP =
            Component.translatable("gui.luna_npc.create_npc.min_goal_distance.tooltip");
    private static final Component LABEL_WANDER_INTERVAL =
            Component.translatable("gui.luna_npc.create_npc.wander_interval");

    /**
     * Read by updateCombatScroll and refreshCombatModeButtons, so the combat widgets and the rules
     * button only show while the combat tab is selected.
     */
    private EditorTab activeTab = EditorTab.GENERAL;
    private NpcEquipmentSettings equipmentSettings = NpcEquipmentSettings.empty();
    /**
     * Expected to be "ground", "air" or "water"; seedNavHoldRule maps any other value to the
     * ground defaults.
     */
    private String movementType = "ground";
    private int flightHeight = 5;
    private int waterDepth = 5;
    private String pathfindingType = "vanilla";
    /**
     * Starts from the ground recommendation so it matches the initial movementType.
     */
    private String wanderBehavior = NpcWanderSettings.recommendedBehavior("ground");
    private int wanderMinSeconds = 15;
    private int wanderMaxSeconds = 30;
    private int wanderRadius = 16;
    /**
     * Kept no larger than wanderRadius by both wander slider callbacks.
     */
    private int wanderMinGoalDistance = 0;
    private boolean flightHeightFixed;
    private boolean waterDepthFixed;
    private boolean avoidWater;
    private boolean avoidLava = true;
    /**
     * Damage is held as text so the field can keep partial input such as "5."; trimNumber(5.0F)
     * gives "5".
     */
    private String meleeDamageText = trimNumber(5.0F);
    private boolean meleeImpactDestroy;
    /**
     * An empty id means no particle, and layoutCombat then hides the matching duration slider.
     */
    private String meleeImpactParticleId = "";
    private boolean rangedEnabled;
    private String rangedDamageText = trimNumber(5.0F);
    /**
     * Only read here for the draw-held warning in layoutCombat.
     */
    private float rangedIntervalSeconds = 2.0F;
    private boolean rangedImpactDestroy;
    private String rangedImpactParticleId = "";
    private boolean homingEnabled = true;
    private boolean curveEnabled;
    private boolean dynamicAccuracy = true;
    /** Unscrolled y of every widget placed in the combat panel. */
    private final Map<AbstractWidget, Integer> combatWidgetBaseY = new LinkedHashMap<>();
    /**
     * Pixel offset subtracted from every base y; kept between 0 and maxCombatScroll() by
     * mouseScrolled and layoutCombat.
     */
    private int combatScroll;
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
    private EditBox giveUpField;
    /**
     * Replaced as a whole by the callback from EditRangeSwitchScreen.
     */
    private NpcRangeSwitch rangeSwitch = NpcRangeSwitch.defaults();
    private Button rangeSwitchButton;
    /**
     * While true, updateCombatScroll treats the panel as hidden, so every scrolled combat widget
     * is made invisible.
     */
    private boolean combatAdvancedView;
    private NpcAdvancedCombat advancedCombat = NpcAdvancedCombat.defaults();
    private Button combatNormalButton;
    private Button combatAdvancedButton;
    private Button combatRulesButton;
    private EditBox healthField;
    /**
     * Cleared at the start of each buildNavigationTab, so it holds only the widgets from the
     * latest build.
     */
    private final List<AbstractWidget> navigationTabWidgets = new ArrayList<>();
    private Button pathfindingButton;
    private Button wanderBehaviorButton;
    private LabeledSlider wanderRadiusSlider;
    private LabeledSlider wanderMinGoalSlider;
    private RangeSlider wanderIntervalSlider;
    /** Unscrolled y of each combat row, keyed by label/section name. */
    private final Map<String, Integer> combatY = new LinkedHashMap<>();
    /**
     * Unscrolled y just below the last combat row, set at the end of layoutCombat.
     */
    private int combatContentBottom;

    private enum EditorTab { GENERAL, TRAITS, MOVEMENT, NAVIGATION, COMBAT, FACTION, SOUNDS, INVENTORY, SPAWN, JOBS }

    /** Lays out the scrollable combat panel top to bottom, hiding rows that do not apply. */
    private void layoutCombat() {
        combatWidgetBaseY.clear();
        combatY.clear();
        // Rows begin at the clip top, so at scroll 0 the first title sits at the panel's upper
        // edge.
        int y = combatClipTop();
        combatY.put("targeting_title", y);
        // Spacing: title rows take 16, control rows 24, plus 6 before each later section. From a
        // start T, the targeting title is at T, aggro at T+16, give-up at T+40, difficulty scaling
        // at T+70 and the close title at T+100.
        y += 16;
        // Two widgets given the same y share one row in two columns.
        combatPlace("aggro", aggroSlider, y);
        combatPlace("require_los", requireLosButton, y);
        y += 24;
        combatPlace("give_up", giveUpField, y);
        y += 24;
        y += 6;
        combatPlace("difficulty_scaling", difficultyScalingButton, y);
        y += 24;
        y += 6;
        combatY.put("close_title", y);
        y += 16;
        combatPlace("close_enabled", meleeEnabledButton, y);
        combatPlace("close_damage", meleeDamageField, y);
        y += 24;
        combatPlace("close_range", meleeRangeSlider, y);
        combatPlace("close_speed", meleeSpeedSlider, y);
        y += 24;
        combatPlace("close_effects", meleeEffectsButton, y);
        y += 24;
        y += 6;
        combatY.put("close_impact_title", y);
        y += 16;
        // A null key places the widget without a row label.
        combatPlace(null, meleeDestroyBox, y);
        // The row is kept either way; only the radius slider is placed or hidden, so the rows
        // below never move when the checkbox is toggled.
        if (meleeImpactDestroy) {
            combatPlace("close_radius", meleeRadiusSlider, y);
        } else {
            combatHide(meleeRadiusSlider);
        }
        y += 24;
        y += 6;
        combatY.put("close_visuals_title", y);
        y += 16;
        combatPlace("close_particle", meleeImpactParticleButton, y);
        if (!meleeImpactParticleId.isEmpty()) {
            combatPlace("close_duration", meleeDurationSlider, y);
        } else {
            combatHide(meleeDurationSlider);
        }
        y += 24;
        y += 6;
        combatY.put("long_title", y);
        y += 16;
        combatPlace("long_enabled", rangedEnabledButton, y);
        combatPlace("long_damage", rangedDamageField, y);
        y += 24;
        combatPlace("long_distance", rangedDistanceSlider, y);
        combatPlace("long_speed", rangedSpeedSlider, y);
        y += 24;
        combatPlace("long_effects", rangedEffectsButton, y);
        y += 24;
        y += 6;
        combatY.put("long_impact_title", y);
        y += 16;
        combatPlace(null, rangedDestroyBox, y);
        if (rangedImpactDestroy) {
            combatPlace("long_radius", rangedRadiusSlider, y);
        } else {
            combatHide(rangedRadiusSlider);
        }
        y += 24;
        y += 6;
        combatY.put("long_visuals_title", y);
        y += 16;
        combatPlace("long_particle", rangedImpactParticleButton, y);
        if (!rangedImpactParticleId.isEmpty()) {
            combatPlace("long_duration", rangedDurationSlider, y);
        } else {
            combatHide(rangedDurationSlider);
        }
        y += 24;
        y += 6;
        combatY.put("projectile_title", y);
        y += 16;
        combatPlace("projectile_label", projectileSlot, y);
        combatPlace("projectile_speed", projectileSpeedSlider, y);
        y += 24;
        combatPlace(null, homingBox, y);
        combatPlace(null, curveBox, y);
        y += 24;
        // Each warning adds a 12-pixel text line only while its condition holds, pushing
        // everything below it down.
        if (NpcWarnings.rangedWithoutHoming(rangedEnabled, homingEnabled)) {
            combatY.put("homing_warning", y);
            y += 12;
        }
        if (NpcWarnings.rangedDrawHeld(rangedEnabled, NpcEquipment.isDrawnWeapon(equipmentSettings.rangedWeaponId()),
                rangedIntervalSeconds)) {
            combatY.put("draw_held_warning", y);
            y += 12;
        }
        // Unlike the impact options, the curve slider gets its own 24-pixel row, so toggling the
        // curve moves every later row.
        if (curveEnabled) {
            combatPlace("curve_distance", curveMaxDistanceSlider, y);
            y += 24;
        } else {
            combatHide(curveMaxDistanceSlider);
        }
        y += 6;
        combatY.put("accuracy_title", y);
        y += 16;
        combatPlace(null, dynamicAccuracyBox, y);
        y += 24;
        // The graph is placed like any widget so it scrolls with the rest; its 88-pixel height is
        // reserved in the next step.
        combatPlace(null, accuracyCurve, y);
        combatY.put("accuracy_graph", y);
        y += 88;
        // The anchor card with its remove button sits directly under the graph and takes 26
        // pixels.
        combatY.put("accuracy_card", y);
        combatPlace(null, removeAnchorButton, y);
        y += 26;
        y += 6;
        combatY.put("range_switch_title", y);
        y += 16;
        combatPlace("range_switch_button", rangeSwitchButton, y);
        y += 24;
        combatContentBottom = y;
        // Content can shrink, for example by 24 when the curve row is dropped, so the old offset
        // is clamped again to avoid scrolling past the end.
        combatScroll = Math.min(combatScroll, maxCombatScroll());
    }

    private void updateAccuracyControls() {
        // Only toggles whether the controls respond; their visibility is decided in
        // updateCombatScroll.
        accuracyCurve.active = dynamicAccuracy;
        removeAnchorButton.active = dynamicAccuracy;
    }

    private void onAccuracyAnchorsChanged() {
        // The remove button needs a selected anchor, and visibility is recomputed because it also
        // depends on the selection.
        removeAnchorButton.active = dynamicAccuracy && accuracyCurve.selectedAnchor() != null;
        updateCombatScroll();
    }

    /** Shifts the combat widgets by the scroll offset and shows only those inside the panel. */
    private void updateCombatScroll() {
        // Outside the normal combat view this is false, which hides every registered widget in the
        // loop below.
        boolean combat = activeTab == EditorTab.COMBAT && !combatAdvancedView;
        int panelTop = combatClipTop();
        // Fixed lower edge of the visible panel; the scroll hit area in mouseScrolled reaches
        // slightly lower, to 312.
        int panelBottom = 308;
        for (Map.Entry<AbstractWidget, Integer> entry : combatWidgetBaseY.entrySet()) {
            AbstractWidget widget = entry.getKey();
            int y = entry.getValue() - combatScroll;
            widget.setY(y);
            // The graph is shown while any part of it overlaps the panel and gets the panel bounds
            // to clip against.
            if (widget == accuracyCurve) {
                // the graph may be partly visible; it clips itself
                widget.visible = combat && y + widget.getHeight() > panelTop && y < panelBottom;
                accuracyCurve.setClipBounds(panelTop, panelBottom);
                continue;
            }
            // Other widgets must fit entirely: with a panel top of 60, a 20-pixel widget at y 50
            // is hidden even though half of it is inside.
            widget.visible = combat && y >= panelTop && y + widget.getHeight() <= panelBottom;
        }
        if (combat) {
            // Tightens the general result, because the remove button also needs dynamic accuracy
            // and a selected anchor; outside the combat view it is already hidden.
            removeAnchorButton.visible = removeAnchorButton.visible && dynamicAccuracy
                    && accuracyCurve.selectedAnchor() != null;
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Hit area is 380 pixels wide from the right panel's x and spans y 52 to 312; scrolls
        // elsewhere go to the parent screen.
        if (activeTab == EditorTab.COMBAT && mouseX >= rightPanelX() && mouseX <= rightPanelX() + 380 && mouseY >= 52.0
                && mouseY <= 312.0) {
            // Moves 16 pixels per notch, with a positive scrollY lowering the offset: from 40, a
            // scrollY of 1 gives 24. The int cast truncates toward zero, and the clamp keeps the
            // result within 0 and maxCombatScroll().
            combatScroll = Math.clamp((int) (combatScroll - scrollY * 16.0), 0, maxCombatScroll());
            updateCombatScroll();
            // Returning true consumes the event so the parent does not also handle it.
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void setCombatAdvancedView(boolean advanced) {
        // Seeds a rule only when entering advanced mode with an empty list, so existing rules are
        // never replaced; switching back to normal leaves the rules alone.
        if (advanced && advancedCombat.rules().isEmpty()) {
            seedNavHoldRule();
        }
        combatAdvancedView = advanced;
        refreshCombatModeButtons();
        updateCombatScroll();
    }

    /** Starts the advanced rules with one that keeps the current movement mode when combat starts. */
    private void seedNavHoldRule() {
        String navMode;
        // Maps the movement type to the rule's nav mode, sending "air" to "fly" and anything
        // unknown to "ground"; the next two switches choose height and fixed in the same way.
        switch (movementType) {
            case "air":
                navMode = "fly";
                break;
            case "water":
                navMode = "water";
                break;
            default:
                navMode = "ground";
                break;
        }
        int height;
        switch (movementType) {
            case "air":
                height = flightHeight;
                break;
            case "water":
                height = waterDepth;
                break;
            default:
                height = 0;
                break;
        }
        boolean fixed;
        switch (movementType) {
            case "air":
                fixed = flightHeightFixed;
                break;
            case "water":
                fixed = waterDepthFixed;
                break;
            default:
                fixed = false;
                break;
        }
        // The action targets the NPC itself, and the current flight height or water depth, or 0 on
        // ground, is passed as a constant value.
        NpcCombatAction hold = new NpcCombatAction(NpcCombatActionType.SWITCH_NAV_MODE, NpcTargetSelector.SELF,
                NpcCombatPlacement.atSelf(), NpcValueSource.constant(height), 72000, 0, navMode, List.of(), fixed);
        // Fires on combat start with zero numeric trigger values and an empty text argument.
        NpcCombatRule rule = new NpcCombatRule(new NpcCombatTrigger(NpcCombatTriggerType.ON_COMBAT_START, 0.0F, 0.0F,
                ""), List.of(), List.of(hold), 0.0F, false, 0, 0);
        // Installs a list holding just this rule, which is only reached when the list was empty.
        advancedCombat = advancedCombat.withRules(List.of(rule));
    }

    private void refreshCombatModeButtons() {
        // Disables whichever mode button is already active, so only the other mode can be chosen.
        combatNormalButton.active = combatAdvancedView;
        combatAdvancedButton.active = !combatAdvancedView;
        // Guarded because this field can still be null when this runs; the label is refreshed each
        // time so the rule count stays current.
        if (combatRulesButton != null) {
            combatRulesButton.visible = activeTab == EditorTab.COMBAT && combatAdvancedView;
            combatRulesButton.setMessage(combatRulesLabel());
        }
    }

    private Component combatRulesLabel() {
        // The rule count is passed as the translation argument.
        return Component.translatable("gui.luna_npc.create_npc.combat_edit_rules", advancedCombat.rules().size());
    }

    private void openCombatEditor() {
        Minecraft.getInstance()
                .setScreenAndShow(new CombatGraphScreen(this, advancedCombat, updated -> advancedCombat = updated));
    }

    private Component rangeSwitchLabel() {
        // The on label shows how many range rules exist; the off label takes no count.
        return rangeSwitch.enabled()
                ? Component.translatable("gui.luna_npc.create_npc.range_switch_on", rangeSwitch.rules().size())
                : Component.translatable("gui.luna_npc.create_npc.range_switch_off");
    }

    private void openRangeSwitchEditor() {
        Minecraft.getInstance()
                .setScreenAndShow(new EditRangeSwitchScreen(this, rangeSwitch, rangeSwitchMaxHealth(),
                        updated -> rangeSwitch = updated));
    }

    /** Health typed in the health field, clamped; 20 when it cannot be parsed. */
    private int rangeSwitchMaxHealth() {
        try {
            // Rounds and clamps the health: "35.6" gives 36, "0" gives 1 and "500000" gives
            // 100000. Empty or non-numeric text throws and falls through to 20.
            return Math.clamp(Math.round(Float.parseFloat(healthField.getValue().trim())), 1, 100000);
        } catch (NumberFormatException ignored) {
            return 20;
        }
    }

    /** Lists the first five effects, one per line; {@code null} when there are none. */
    private static Tooltip effectsTooltip(List<NpcAttackEffect> effects) {
        if (effects.isEmpty()) {
            return null;
        }
        MutableComponent lines = Component.empty();
        // At most five entries are listed: with seven effects the tooltip shows five lines
        // followed by a line holding only an ellipsis.
        for (int index = 0; index < Math.min(5, effects.size()); index++) {
            if (index > 0) {
                lines.append("\n");
            }
            lines.append(TargetEffectScreen.entryLabel(effects.get(index)));
        }
        if (effects.size() > 5) {
            lines.append("\n\u2026");
        }
        return Tooltip.create(lines);
    }

    private Component effectsButtonLabel(List<NpcAttackEffect> effects) {
        return Component.translatable("gui.luna_npc.create_npc.edit_effects", effects.size());
    }

    /** Strips everything but digits and dots; the responder then runs again with the clean text. */
    private void onDamageTyped(String value, EditBox field, boolean melee) {
        // For example, "12a.5" becomes "12.5". Repeated dots are kept, so "1.2.3" gets through
        // here and is rejected later by parsedDamage.
        String sanitized = value.replaceAll("[^0-9.]", "");
        if (!sanitized.equals(value)) {
            // Returns early because setting the value runs this responder again with the clean
            // text, which then stores it.
            field.setValue(sanitized);
            return;
        }
        if (melee) {
            meleeDamageText = sanitized;
        } else {
            rangedDamageText = sanitized;
        }
        // Runs after every stored change so the create button follows the damage text.
        updateCreateButtonState();
    }

    /** Formats with at most two decimals and drops trailing zeros and a trailing dot. */
    private static String trimNumber(float value) {
        // Locale.ROOT keeps the dot as the decimal separator. For example, 5.0 becomes "5.00",
        // then "5.", then "5", and 2.5 becomes "2.5".
        String text = String.format(Locale.ROOT, "%.2f", value);
        while (text.endsWith("0")) {
            text = text.substring(0, text.length() - 1);
        }
        if (text.endsWith(".")) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    /** Damage in [0, 1000], or -1 when the text is invalid or out of range. */
    private static float parsedDamage(String text) {
        try {
            float damage = Float.parseFloat(text);
            // NaN fails both comparisons and also returns -1.
            return damage >= 0.0F && damage <= 1000.0F ? damage : -1.0F;
        } catch (NumberFormatException invalidNumber) {
            return -1.0F;
        }
    }

    private void buildNavigationTab(int rightX) {
        // Two column x offsets that the wander controls share.
        int c1 = rightX + 86;
        int c2 = rightX + 270;
        navigationTabWidgets.clear();

        pathfindingButton = Button.builder(pathfindingLabel(), button -> Minecraft.getInstance().setScreenAndShow(
                new PathfindingPickerScreen(this, pathfindingType, choice -> pathfindingType = choice)))
                .bounds(c1, 74, 156, 20).build();
        navigationTabWidgets.add(addRenderableWidget(pathfindingButton));

        wanderBehaviorButton = Button.builder(wanderBehaviorLabel(), button -> {
            // Cycles to the next behavior, wrapping at the end: with three entries, index 2 goes
            // to 0. An unknown current value has index -1 and goes to the first entry.
            int next = (NpcValidation.WANDER_BEHAVIORS.indexOf(wanderBehavior) + 1)
                    % NpcValidation.WANDER_BEHAVIORS.size();
            wanderBehavior = NpcValidation.WANDER_BEHAVIORS.get(next);
            updateWanderControls();
        }).bounds(c1, 150, 96, 20).build();
        navigationTabWidgets.add(addRenderableWidget(wanderBehaviorButton));
        wanderRadiusSlider = new LabeledSlider(c2, 150, 96, 20, Component.empty(),
                1.0F, 64.0F, wanderRadius, value -> Math.round(value.floatValue()) + " blocks", value -> {
            wanderRadius = Math.round(value.floatValue());
            // the minimum goal distance may never exceed the radius
            if (wanderMinGoalDistance > wanderRadius) {
                wanderMinGoalDistance = wanderRadius;
                wanderMinGoalSlider.setValue(wanderMinGoalDistance);
            }
        });
        navigationTabWidgets.add(addRenderableWidget(wanderRadiusSlider));

        wanderMinGoalSlider = new LabeledSlider(c1, 174, 96, 20, Component.empty(),
                0.0F, 64.0F, wanderMinGoalDistance, CreateNpcScreen::formatMinGoalDistance, value -> {
            // Capped at the current radius: with a radius of 10, dragging to 14 stores 10, and the
            // check below snaps the slider back to 10.
            wanderMinGoalDistance = Math.min(Math.round(value.floatValue()), wanderRadius);
            if (Math.round(value.floatValue()) != wanderMinGoalDistance) {
                wanderMinGoalSlider.setValue(wanderMinGoalDistance);
            }
        });
        wanderMinGoalSlider.setTooltip(Tooltip.create(MIN_GOAL_DISTANCE_TOOLTIP));
        navigationTabWidgets.add(addRenderableWidget(wanderMinGoalSlider));

        wanderIntervalSlider = new RangeSlider(rightX + 10, 212, 360, 14, LABEL_WANDER_INTERVAL,
                1, 120, wanderMinSeconds, wanderMaxSeconds, (min, max) -> {
            wanderMinSeconds = min;
            wanderMaxSeconds = max;
        });
        navigationTabWidgets.add(addRenderableWidget(wanderIntervalSlider));

        // The checkboxes write their state directly to the fields, and only the list keeps a
        // reference to them.
        navigationTabWidgets.add(addRenderableWidget(Checkbox.builder(LABEL_AVOID_WATER, font)
                .pos(rightX + 10, 238).selected(avoidWater)
                .onValueChange((box, value) -> avoidWater = value)
                .tooltip(Tooltip.create(AVOID_WATER_TOOLTIP)).build()));
        navigationTabWidgets.add(addRenderableWidget(Checkbox.builder(LABEL_AVOID_LAVA, font)
                .pos(rightX + 194, 238).selected(avoidLava)
                .onValueChange((box, value) -> avoidLava = value)
                .tooltip(Tooltip.create(AVOID_LAVA_TOOLTIP)).build()));

        // Called here as well as after each behavior change, so the new widgets start in step with
        // wanderBehavior.
        updateWanderControls();
    }

    private Component pathfindingLabel() {
        // The translation key is built from the stored type, so each pathfinding type needs a
        // matching key.
        return Component.translatable("gui.luna_npc.pathfinding." + pathfindingType);
    }

    private Component wanderBehaviorLabel() {
        return Component.translatable("gui.luna_npc.create_npc.wander." + wanderBehavior);
    }

}
