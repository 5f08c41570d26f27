/*
 * Client-side screen that holds every editable NPC setting as a plain field and builds the Traits
 * tab controls, whose callbacks write straight back into those fields. Each created widget is
 * registered with the screen and also recorded in a per-tab list. The NPC type and reaction
 * buttons cycle through shared lists, and the regeneration button opens a child screen that hands
 * its result back through a callback. Helpers show or hide the dependent controls from the current
 * tab and flags, and they tolerate being called before the widgets exist.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.List;
import net.syredor.luna_npc.api.NpcReactionSettings;
import net.syredor.luna_npc.api.NpcRegenSettings;
import net.syredor.luna_npc.client.widget.LabeledSlider;
import net.syredor.luna_npc.npc.NpcValidation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

public class CreateNpcScreen extends LunaScreen {
    private static final Component LABEL_CAN_DROWN = Component.translatable("gui.luna_npc.create_npc.can_drown");
    private static final Component LABEL_CAN_SWIM = Component.translatable("gui.luna_npc.create_npc.can_swim");
    private static final Component CAN_SWIM_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.can_swim.tooltip");
    private static final Component LABEL_CAN_OPEN_DOORS = Component.translatable("gui.luna_npc.create_npc.can_open_doors");
    private static final Component CAN_OPEN_DOORS_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.can_open_doors.tooltip");
    private static final Component LABEL_CAN_BREAK_DOORS = Component.translatable("gui.luna_npc.create_npc.can_break_doors");
    private static final Component CAN_BREAK_DOORS_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.can_break_doors.tooltip");
    private static final Component LABEL_TAKE_FALL_DAMAGE = Component.translatable("gui.luna_npc.create_npc.take_fall_damage");
    private static final Component TAKE_FALL_DAMAGE_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.take_fall_damage.tooltip");
    private static final Component LABEL_PROJECTILE_IMMUNE = Component.translatable("gui.luna_npc.create_npc.projectile_immune");
    private static final Component PROJECTILE_IMMUNE_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.projectile_immune.tooltip");
    private static final Component LABEL_FIRE_IMMUNE = Component.translatable("gui.luna_npc.create_npc.fire_immune");
    private static final Component FIRE_IMMUNE_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.fire_immune.tooltip");
    private static final Component LABEL_BURN_DAYLIGHT = Component.translatable("gui.luna_npc.create_npc.burn_daylight");
    private static final Component LABEL_AVOID_LIGHT = Component.translatable("gui.luna_npc.create_npc.avoid_light");
    private static final Component AVOID_LIGHT_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.avoid_light.tooltip");
    private static final Component LABEL_AVOID_NIGHT = Component.translatable("gui.luna_npc.create_npc.avoid_night");
    private static final Component AVOID_NIGHT_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.avoid_night.tooltip");
    private static final Component LABEL_LIGHT_LEVEL = Component.translatable("gui.luna_npc.create_npc.light_level");
    private static final Component LABEL_EMERGENCY_SEEK = Component.translatable("gui.luna_npc.create_npc.emergency_seek");
    private static final Component EMERGENCY_SEEK_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.emergency_seek.tooltip");
    private static final Component REACTION_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.reaction.tooltip");
    private static final Component LABEL_FLEE_TIME = Component.translatable("gui.luna_npc.create_npc.flee_time");

    /**
     * Read by the visibility helpers, which show the dependent Traits controls only while this
     * equals TRAITS.
     */
    private EditorTab activeTab = EditorTab.GENERAL;

    /**
     * Should be an entry of NpcValidation.NPC_TYPES. If it is not, indexOf gives -1, so the first
     * click computes (-1 + 1) % size = 0 and jumps to the first entry.
     */
    private String npcType = "alive";
    private boolean canDrown = true;
    private boolean canSwim = true;
    private boolean burnInDaylight;
    private boolean avoidLight;
    /**
     * Kept in the 0 to 15 range of its slider; the same holds for avoidNightLevel.
     */
    private int avoidLightLevel = 5;
    private boolean avoidNight;
    private int avoidNightLevel = 5;
    private boolean emergencySeek = true;
    private boolean canOpenDoors;
    private boolean canBreakDoors;
    private boolean takeFallDamage;
    private boolean projectileImmune;
    private boolean fireImmune;

    /**
     * Cycled through NpcReactionSettings.MODES; the value "fearful" is what makes the flee
     * controls appear.
     */
    private String reactionMode = "aggressive";

    /**
     * Kept as text so the field can be empty; parsedFleeSeconds turns the empty string into 15.
     */
    private String fleeTimeText = String.valueOf(15);
    private int fleeDistance = 10;

    /**
     * Replaced by the callback of EditRegenScreen when that screen reports updated settings.
     */
    private NpcRegenSettings regenSettings = NpcRegenSettings.defaults();

    private final List<AbstractWidget> combatTabWidgets = new ArrayList<>();
    private final List<AbstractWidget> traitsTabWidgets = new ArrayList<>();
    /**
     * Widget fields stay null until buildTraitsTab runs, which is why the visibility helpers check
     * for null first.
     */
    private Button npcTypeButton;
    private Checkbox canSwimBox;
    private LabeledSlider avoidLightLevelSlider;
    private LabeledSlider avoidNightLevelSlider;
    private Checkbox emergencySeekBox;
    private Button reactionButton;
    private EditBox fleeTimeField;
    private LabeledSlider fleeDistanceSlider;

    private enum EditorTab {
        GENERAL,
        TRAITS,
        MOVEMENT,
        NAVIGATION,
        COMBAT,
        FACTION,
        SOUNDS,
        INVENTORY,
        SPAWN,
        JOBS
    }

    /**
     * Lays the tab out in two columns from rightX: l1 and l2 hold the checkboxes, c1 and c2 the
     * buttons and sliders, and colRowY(n) gives each row. For example, rightX = 100 puts
     * checkboxes at x 110 and 294 and controls at x 186 and 370.
     */
    private void buildTraitsTab(int rightX) {
        int c1 = rightX + 86;
        int c2 = rightX + 270;
        int l1 = rightX + 10;
        int l2 = rightX + 194;

        // The list is cleared before refilling so a rebuild does not leave stale widgets in it;
        // every control takes its starting state from the fields, so values survive a rebuild.
        traitsTabWidgets.clear();
        // Advances to the next type and wraps around, e.g. with three types, index 2 gives (2 + 1)
        // % 3 = 0.
        npcTypeButton = Button.builder(npcTypeLabel(), btn -> {
            int index = (NpcValidation.NPC_TYPES.indexOf(npcType) + 1) % NpcValidation.NPC_TYPES.size();
            npcType = NpcValidation.NPC_TYPES.get(index);
            npcTypeButton.setMessage(npcTypeLabel());
            npcTypeButton.setTooltip(npcTypeTooltip());
        }).bounds(c1, colRowY(0), 96, 20).build();
        // Set once here because the click handler only refreshes the tooltip after a type change.
        npcTypeButton.setTooltip(npcTypeTooltip());
        traitsTabWidgets.add(addRenderableWidget(npcTypeButton));

        // Every checkbox is placed one pixel below its row's y, while buttons and sliders sit
        // exactly on it.
        traitsTabWidgets.add(addRenderableWidget(Checkbox.builder(LABEL_CAN_DROWN, font)
                .pos(l1, colRowY(1) + 1).selected(canDrown).onValueChange((box, val) -> canDrown = val).build()));
        canSwimBox = Checkbox.builder(LABEL_CAN_SWIM, font)
                .pos(l2, colRowY(1) + 1).selected(canSwim)
                .onValueChange((box, val) -> canSwim = val)
                .tooltip(Tooltip.create(CAN_SWIM_TOOLTIP)).build();
        traitsTabWidgets.add(addRenderableWidget(canSwimBox));

        // Any change to the three light-related flags refreshes emergency-seek visibility, since
        // that box depends on all of them.
        traitsTabWidgets.add(addRenderableWidget(Checkbox.builder(LABEL_BURN_DAYLIGHT, font)
                .pos(l1, colRowY(2) + 1).selected(burnInDaylight).onValueChange((box, val) -> {
                    burnInDaylight = val;
                    updateEmergencySeekVisibility();
                }).build()));

        traitsTabWidgets.add(addRenderableWidget(Checkbox.builder(LABEL_AVOID_LIGHT, font)
                .pos(l1, colRowY(3) + 1).selected(avoidLight).onValueChange((box, val) -> {
                    avoidLight = val;
                    // The slider field is assigned just below, before any click can run this
                    // handler.
                    avoidLightLevelSlider.active = val;
                    updateEmergencySeekVisibility();
                }).tooltip(Tooltip.create(AVOID_LIGHT_TOOLTIP)).build()));
        // The slider works in floats, and both the display text and the stored level are rounded,
        // so 7.6 shows and stores as 8.
        avoidLightLevelSlider = new LabeledSlider(c2, colRowY(3), 96, 20, LABEL_LIGHT_LEVEL, 0.0F, 15.0F,
                avoidLightLevel, value -> String.valueOf(Math.round(value.floatValue())),
                value -> avoidLightLevel = Math.round(value.floatValue()));
        // Starts enabled only when the matching checkbox is ticked, so a rebuilt slider agrees
        // with its box.
        avoidLightLevelSlider.active = avoidLight;
        traitsTabWidgets.add(addRenderableWidget(avoidLightLevelSlider));

        traitsTabWidgets.add(addRenderableWidget(Checkbox.builder(LABEL_AVOID_NIGHT, font)
                .pos(l1, colRowY(4) + 1).selected(avoidNight).onValueChange((box, val) -> {
                    avoidNight = val;
                    avoidNightLevelSlider.active = val;
                    updateEmergencySeekVisibility();
                }).tooltip(Tooltip.create(AVOID_NIGHT_TOOLTIP)).build()));
        avoidNightLevelSlider = new LabeledSlider(c2, colRowY(4), 96, 20, LABEL_LIGHT_LEVEL, 0.0F, 15.0F,
                avoidNightLevel, value -> String.valueOf(Math.round(value.floatValue())),
                value -> avoidNightLevel = Math.round(value.floatValue()));
        avoidNightLevelSlider.active = avoidNight;
        traitsTabWidgets.add(addRenderableWidget(avoidNightLevelSlider));

        // Built visible; it is hidden only when updateEmergencySeekVisibility runs.
        emergencySeekBox = Checkbox.builder(LABEL_EMERGENCY_SEEK, font)
                .pos(l1, colRowY(5) + 1).selected(emergencySeek)
                .maxWidth(360)
                .onValueChange((box, val) -> emergencySeek = val)
                .tooltip(Tooltip.create(EMERGENCY_SEEK_TOOLTIP)).build();
        traitsTabWidgets.add(addRenderableWidget(emergencySeekBox));

        // Cycles the mode the same wrapping way as the type button, then re-evaluates whether the
        // flee controls are shown.
        reactionButton = Button.builder(reactionLabel(), btn -> {
            int index = (NpcReactionSettings.MODES.indexOf(reactionMode) + 1) % NpcReactionSettings.MODES.size();
            reactionMode = NpcReactionSettings.MODES.get(index);
            reactionButton.setMessage(reactionLabel());
            updateReactionControls();
        }).bounds(c1, colRowY(6), 96, 20).build();
        reactionButton.setTooltip(Tooltip.create(REACTION_TOOLTIP));
        traitsTabWidgets.add(addRenderableWidget(reactionButton));

        traitsTabWidgets.add(addRenderableWidget(Button.builder(
                Component.translatable("gui.luna_npc.create_npc.regeneration"),
                btn -> openRegenScreen()).bounds(c2, colRowY(6), 96, 20).build()));

        // Four characters is exactly enough for the cap of 1000. The initial value is set before
        // the responder is attached, so it does not pass through onFleeTimeTyped.
        fleeTimeField = new EditBox(font, c1, colRowY(7), 96, 20, LABEL_FLEE_TIME);
        fleeTimeField.setMaxLength(4);
        fleeTimeField.setValue(fleeTimeText);
        fleeTimeField.setResponder(this::onFleeTimeTyped);
        traitsTabWidgets.add(addRenderableWidget(fleeTimeField));

        // No label, so the slider shows only its value, e.g. a position of 9.7 reads "10 blocks"
        // and stores 10.
        fleeDistanceSlider = new LabeledSlider(c2, colRowY(7), 96, 20, Component.empty(),
                1.0F, 64.0F,
                fleeDistance, value -> Math.round(value.floatValue()) + " blocks",
                value -> fleeDistance = Math.round(value.floatValue()));
        traitsTabWidgets.add(addRenderableWidget(fleeDistanceSlider));

        traitsTabWidgets.add(addRenderableWidget(Checkbox.builder(LABEL_CAN_OPEN_DOORS, font)
                .pos(l1, colRowY(8) + 1).selected(canOpenDoors).onValueChange((box, val) -> canOpenDoors = val)
                .tooltip(Tooltip.create(CAN_OPEN_DOORS_TOOLTIP)).build()));
        traitsTabWidgets.add(addRenderableWidget(Checkbox.builder(LABEL_CAN_BREAK_DOORS, font)
                .pos(l2, colRowY(8) + 1).selected(canBreakDoors).onValueChange((box, val) -> canBreakDoors = val)
                .tooltip(Tooltip.create(CAN_BREAK_DOORS_TOOLTIP)).build()));

        // The wider maxWidth lets this label run across both columns, as the emergency-seek box
        // does.
        traitsTabWidgets.add(addRenderableWidget(Checkbox.builder(LABEL_TAKE_FALL_DAMAGE, font)
                .pos(l1, colRowY(9) + 1).selected(takeFallDamage)
                .maxWidth(360)
                .onValueChange((box, val) -> takeFallDamage = val)
                .tooltip(Tooltip.create(TAKE_FALL_DAMAGE_TOOLTIP)).build()));

        traitsTabWidgets.add(addRenderableWidget(Checkbox.builder(LABEL_PROJECTILE_IMMUNE, font)
                .pos(l1, colRowY(10) + 1).selected(projectileImmune)
                .onValueChange((box, val) -> projectileImmune = val)
                .tooltip(Tooltip.create(PROJECTILE_IMMUNE_TOOLTIP)).build()));
        traitsTabWidgets.add(addRenderableWidget(Checkbox.builder(LABEL_FIRE_IMMUNE, font)
                .pos(l2, colRowY(10) + 1).selected(fireImmune)
                .onValueChange((box, val) -> fireImmune = val)
                .tooltip(Tooltip.create(FIRE_IMMUNE_TOOLTIP)).build()));
    }

    /**
     * The translation key is built from the current mode, so every entry of MODES needs a matching
     * key.
     */
    private Component reactionLabel() {
        return Component.translatable("gui.luna_npc.create_npc.reaction." + reactionMode);
    }

    /**
     * parsedHealth is called twice. A result of -1 falls back to 20, and Math.max keeps the value
     * at least 1, so 0 becomes 1.
     */
    private void openRegenScreen() {
        int maxHealth = parsedHealth() != -1 ? parsedHealth() : 20;
        Minecraft.getInstance().setScreenAndShow(
                new EditRegenScreen(this, regenSettings, Math.max(1, maxHealth), updated -> regenSettings = updated));
    }

    // Keeps the field numeric and capped at 1000; rewriting the value re-enters this responder.
    private void onFleeTimeTyped(String value) {
        // For input "1a2" the stripped text "12" differs, so the field is rewritten. The responder
        // then runs again with "12", which passes both checks and is stored.
        String stripped = value.replaceAll("[^0-9]", "");
        if (!stripped.equals(value)) {
            fleeTimeField.setValue(stripped);
            return;
        }
        // Because the field is limited to four digits, parseInt cannot overflow. For "5000" the
        // field is reset to "1000", which the re-entered call stores.
        if (!stripped.isEmpty() && Integer.parseInt(stripped) > 1000) {
            fleeTimeField.setValue(String.valueOf(1000));
            return;
        }
        fleeTimeText = stripped;
    }

    /**
     * Turns the stored text into seconds: empty gives 15, "0" is raised to 1, and other values
     * stay between 1 and 1000.
     */
    private int parsedFleeSeconds() {
        if (fleeTimeText.isEmpty()) {
            return 15;
        }
        return Math.clamp(Integer.parseInt(fleeTimeText), 1, 1000);
    }

    /**
     * Shows the emergency-seek box only on the Traits tab when at least one of burnInDaylight,
     * avoidLight or avoidNight is set. It also refreshes the reaction controls, so one call
     * updates both.
     */
    private void updateEmergencySeekVisibility() {
        if (emergencySeekBox != null) {
            emergencySeekBox.visible = activeTab == EditorTab.TRAITS && (burnInDaylight || avoidLight || avoidNight);
        }
        updateReactionControls();
    }

    private void updateReactionControls() {
        // Both flee widgets are assigned together in buildTraitsTab, so checking one of them is
        // enough before touching the other.
        if (fleeTimeField == null) {
            return;
        }
        // The flee time and distance controls apply only to the fearful mode, and they stay hidden
        // on every other tab.
        boolean show = activeTab == EditorTab.TRAITS && "fearful".equals(reactionMode);
        fleeTimeField.visible = show;
        fleeDistanceSlider.visible = show;
    }

    private Component npcTypeLabel() {
        return Component.translatable("gui.luna_npc.create_npc.npc_type." + npcType);
    }

    /**
     * Uses the same key as the label with ".tooltip" added, so each type needs both translations.
     */
    private Tooltip npcTypeTooltip() {
        return Tooltip.create(Component.translatable("gui.luna_npc.create_npc.npc_type." + npcType + ".tooltip"));
    }

    private int combatClipTop() {
        return 80;
    }

    /**
     * Bottom edge of the combat content; maxCombatScroll measures it against a fixed 304.
     */
    private int combatContentBottom;

    /**
     * Scroll range cannot go negative: a bottom of 500 allows 196, while 250 gives 0.
     */
    private int maxCombatScroll() {
        return Math.max(0, combatContentBottom - 304);
    }

    /**
     * Registers the widget with the screen and records it in the combat list in one step.
     */
    private void addCombatWidget(AbstractWidget widget) {
        combatTabWidgets.add(addRenderableWidget(widget));
    }

}
