/*
 * Holds every editable setting of an NPC in this screen's fields and keeps the widgets, the
 * preview entity and those fields in step. Text inputs are cleaned as they change, and numeric
 * ones are parsed on demand into values where -1 means invalid. Each change re-evaluates whether
 * the create button is enabled. The inventory and boss bar helpers redraw slot contents, tooltips
 * and swatch layout from the fields, and the active tab decides which of them are visible. On
 * confirmation the fields are packed into immutable settings records and sent to the server, as a
 * create payload for a new NPC or as an update payload for the NPC being edited, and the screen
 * then closes.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.syredor.luna_npc.api.NpcAdvancedCombat;
import net.syredor.luna_npc.api.NpcAttackEffect;
import net.syredor.luna_npc.api.NpcAttackSettings;
import net.syredor.luna_npc.api.NpcBossBarSettings;
import net.syredor.luna_npc.api.NpcCombatMode;
import net.syredor.luna_npc.api.NpcCombatSettings;
import net.syredor.luna_npc.api.NpcDropSettings;
import net.syredor.luna_npc.api.NpcEquipmentSettings;
import net.syredor.luna_npc.api.NpcHeightPreference;
import net.syredor.luna_npc.api.NpcImpactSettings;
import net.syredor.luna_npc.api.NpcJobSettings;
import net.syredor.luna_npc.api.NpcJobType;
import net.syredor.luna_npc.api.NpcModelSettings;
import net.syredor.luna_npc.api.NpcMovementSettings;
import net.syredor.luna_npc.api.NpcProjectileSettings;
import net.syredor.luna_npc.api.NpcReactionSettings;
import net.syredor.luna_npc.api.NpcRegenSettings;
import net.syredor.luna_npc.api.NpcSpawnSettings;
import net.syredor.luna_npc.api.NpcTraitsSettings;
import net.syredor.luna_npc.api.NpcWanderSettings;
import net.syredor.luna_npc.client.widget.ColorSwatchButton;
import net.syredor.luna_npc.client.widget.ItemSlotButton;
import net.syredor.luna_npc.client.widget.LabeledSlider;
import net.syredor.luna_npc.entity.NpcEntity;
import net.syredor.luna_npc.network.CreateNpcPayload;
import net.syredor.luna_npc.network.UpdateNpcPayload;
import net.syredor.luna_npc.npc.NpcEquipment;
import net.syredor.luna_npc.npc.NpcModelCatalog;
import net.syredor.luna_npc.npc.NpcSoundSettings;
import net.syredor.luna_npc.npc.NpcValidation;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class CreateNpcScreen extends LunaScreen {
    /**
     * Shown on every equipment slot, in place of the slot name, when the current model cannot wear
     * equipment.
     */
    private static final Component NO_EQUIPMENT_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.no_equipment");
    /**
     * The run link button switches between this tooltip and the custom one, following
     * runSpeedEnabled.
     */
    private static final Component RUN_LINKED_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.run_linked");
    private static final Component RUN_CUSTOM_TOOLTIP = Component.translatable("gui.luna_npc.create_npc.run_custom");
    private static final List<ChatFormatting> TAG_COLORS = NpcValidation.TAG_COLORS;

    private EditorTab activeTab = EditorTab.GENERAL;
    private String npcName = NpcValidation.generatePlaceholderName();
    private boolean nameTagShown = true;
    /**
     * Health stays as the raw field text so the field can be empty or half typed; parsedHealth
     * turns it into a number, or -1, which keeps the create button disabled.
     */
    private String healthText = String.valueOf(20);
    /** Suoni predefiniti di una NPC nuova. */
    private String hurtSoundId = "minecraft:entity.player.hurt";
    private String dieSoundId = "minecraft:entity.player.death";
    private String ambientSoundId = "";
    private String aggroSoundId = "";
    private String combatCloseSoundId = "";
    private String combatFarSoundId = "minecraft:entity.arrow.shoot";
    private String closeImpactSoundId = "";
    private String farImpactSoundId = "minecraft:entity.arrow.hit";
    /**
     * Parsed by parsedAmbientInterval, which uses the same -1 rule as health.
     */
    private String ambientIntervalText = String.valueOf(30);
    private NpcModelSettings modelSettings = NpcModelSettings.defaults();
    /** Colore del tag; di default bianco. */
    private String tagColorId = "white";
    /**
     * The insertion-ordered set drops duplicate alliance ids while keeping their order, and that
     * order is kept when confirm sends List.copyOf of it.
     */
    private final Set<String> allianceIds = new LinkedHashSet<>(List.of("creatures"));
    private NpcSpawnSettings spawnSettings = NpcSpawnSettings.defaults();
    private NpcJobSettings jobSettings = NpcJobSettings.defaults();
    private String categoryText = "";
    private NpcEquipmentSettings equipmentSettings = NpcEquipmentSettings.empty();
    private int xpDropMin = 0;
    private int xpDropMax = 20;
    /**
     * Keyed by drop slot index from 0 to 35, and a missing key is an empty slot. The sorted map
     * makes values() come out in slot order when confirm builds the drop settings.
     */
    private final Map<Integer, NpcDropSettings.NpcItemDrop> itemDrops = new TreeMap<>();
    /**
     * -1 means nothing is selected; itemDrops.get(-1) then returns null, so updateChanceSlider
     * hides the slider.
     */
    private int selectedDropSlot = -1;
    private float walkSpeed = 4.3F;
    /**
     * Se falso la velocità di corsa resta collegata a quella di camminata e il suo cursore è disabilitato.
     */
    private boolean runSpeedEnabled;
    private float runSpeed = 4.3F;
    private float jumpHeight = 1.25F;
    private String movementType = "ground";
    private final List<String> avoidedBlocks = new ArrayList<>();
    private boolean hoverEnabled;
    private int hoverIntervalMs = 2000;
    private float hoverAmount = 0.5F;
    private int flightHeight = 5;
    private int waterDepth = 5;
    private float knockback = 1.0F;
    private String pathfindingType = "vanilla";
    /**
     * Starts from the behaviour recommended for "ground", which matches the initial movementType.
     */
    private String wanderBehavior = NpcWanderSettings.recommendedBehavior("ground");
    private int wanderMinSeconds = 15;
    private int wanderMaxSeconds = 30;
    private int wanderRadius = 16;
    /**
     * Defaults to 0; confirm clamps it to wanderRadius before sending.
     */
    private int wanderMinGoalDistance;
    private boolean flightHeightFixed;
    private int flightHeightRange = 3;
    private boolean waterDepthFixed;
    private int waterDepthRange = 3;
    private String npcType = "alive";
    private boolean avoidWater;
    private boolean avoidLava = true;
    private boolean canDrown = true;
    private boolean canSwim = true;
    private boolean burnInDaylight;
    private boolean avoidLight;
    private int avoidLightLevel = 5;
    private boolean avoidNight;
    private int avoidNightLevel = 5;
    private boolean emergencySeek = true;
    private boolean canOpenDoors;
    private boolean canBreakDoors;
    private boolean takeFallDamage;
    private boolean projectileImmune;
    private boolean fireImmune;
    private String reactionMode = "aggressive";
    private int fleeDistance = 10;
    private NpcRegenSettings regenSettings = NpcRegenSettings.defaults();
    private boolean meleeEnabled = true;
    /**
     * Kept as text and read through parsedDamage; any negative result counts as invalid in both
     * updateCreateButtonState and confirm.
     */
    private String meleeDamageText = trimNumber(5.0F);
    private float meleeRange = 3.0F;
    private float meleeIntervalSeconds = 2.0F;
    private final List<NpcAttackEffect> meleeEffects = new ArrayList<>();
    private boolean meleeImpactDestroy;
    private int meleeImpactRadius = 4;
    private String meleeImpactParticleId = "";
    private float meleeImpactParticleSeconds = 2.0F;
    private String rangedDamageText = trimNumber(5.0F);
    private boolean bossBarEnabled;
    /** Vera quando la riga dei colori della barra è aperta. */
    private boolean bossBarColorExpanded;
    private String bossBarColor = "red";

    private Button createButton;
    private EditBox nameField;
    private EditBox healthField;
    private Button runLinkButton;
    private LabeledSlider runSpeedSlider;
    /**
     * updateBossBarControls pairs each swatch with the NpcValidation.BOSS_BAR_COLORS entry at the
     * same index, so the two must line up.
     */
    private final ColorSwatchButton[] bossBarSwatches = new ColorSwatchButton[BOSS_BAR_SWATCHES.length];
    private net.minecraft.client.gui.components.EditBox bossBarNameField;
    /**
     * Elmo, corazza, gambali, stivali, mano principale, arma a distanza e mano secondaria, in quest'ordine.
     */
    private final ItemSlotButton[] equipmentSlots = new ItemSlotButton[7];
    /**
     * Each slot's index is its key in itemDrops.
     */
    private final ItemSlotButton[] dropSlots = new ItemSlotButton[36];
    private ChanceSlider chanceSlider;
    /**
     * May be null, so refreshInventoryWidgets checks it before pushing equipment onto the preview.
     */
    private NpcEntity previewEntity;

    /**
     * The active tab decides the left panel title, which outlines extractPanels draws, and whether
     * the chance slider and boss bar swatches are visible.
     */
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
     * Rebuilds both slot grids from equipmentSettings and itemDrops; call it after either changes,
     * because the slots keep no state of their own.
     */
    private void refreshInventoryWidgets() {
        // When the model is not stretchable, every equipment slot still shows its item but is
        // disabled and shows the fixed no-equipment tooltip.
        boolean canWearEquipment = NpcModelCatalog.isStretchable(modelSettings.modelType());
        // The order must match equipmentSlots, because the loop pairs them by index.
        String[] equipmentIds = {
            equipmentSettings.helmetId(),
            equipmentSettings.chestplateId(),
            equipmentSettings.leggingsId(),
            equipmentSettings.bootsId(),
            equipmentSettings.mainHandId(),
            equipmentSettings.rangedWeaponId(),
            equipmentSettings.offHandId()
        };
        for (int index = 0; index < equipmentSlots.length; index++) {
            ItemStack stack = NpcEquipment.resolve(equipmentIds[index]);
            equipmentSlots[index].setStack(stack);
            equipmentSlots[index].active = canWearEquipment;
            // An empty slot shows only its slot name; a filled one shows the item name with the
            // slot name on a gray second line.
            equipmentSlots[index].setTooltip(canWearEquipment
                    ? (stack.isEmpty()
                            ? Tooltip.create(equipmentSlotName(index))
                            : Tooltip.create(stack.getHoverName()
                                    .copy()
                                    .append("\n")
                                    .append(equipmentSlotName(index).copy().withStyle(ChatFormatting.GRAY))))
                    // Modelli che non possono indossare equipaggiamento.
                    : Tooltip.create(NO_EQUIPMENT_TOOLTIP));
        }
        for (int index = 0; index < dropSlots.length; index++) {
            // A slot with no drop gets an empty stack, no overlay text and no tooltip.
            NpcDropSettings.NpcItemDrop drop = itemDrops.get(index);
            ItemStack stack =
                    drop == null ? ItemStack.EMPTY : NpcEquipment.resolve(drop.itemId());
            dropSlots[index].setStack(stack);
            // The overlay shows the rounded chance, so 12.5 shows "13", while the tooltip keeps up
            // to two decimals through formatChance.
            dropSlots[index].setOverlayText(drop == null ? null : shortChance(drop.chancePercent()));
            dropSlots[index].setSelected(index == selectedDropSlot);
            dropSlots[index].setTooltip(drop == null
                    ? null
                    : Tooltip.create(stack.getHoverName()
                            .copy()
                            .append(Component.literal(" - " + formatChance(drop.chancePercent()))
                                    .withStyle(ChatFormatting.GRAY))));
        }
        if (previewEntity != null) {
            previewEntity.applyEquipment(equipmentSettings);
        }
        // Done last so the slider reflects the selection and drops as they were just redrawn.
        updateChanceSlider();
    }

    /**
     * The slider is visible only on the inventory tab while the selected slot holds a drop; it
     * then loads that drop's chance.
     */
    private void updateChanceSlider() {
        NpcDropSettings.NpcItemDrop selected = itemDrops.get(selectedDropSlot);
        boolean show = activeTab == EditorTab.INVENTORY && selected != null;
        chanceSlider.visible = show;
        if (show) {
            chanceSlider.setChance(selected.chancePercent());
        }
    }

    /**
     * Math.round on a float gives an int, so 49.6 becomes "50" and 0.4 becomes "0".
     */
    private static String shortChance(float chancePercent) {
        return String.valueOf(Math.round(chancePercent));
    }

    private static String formatChance(float chancePercent) {
        // Locale.ROOT fixes the decimal separator as a dot, which the trimming below relies on.
        String text = String.format(Locale.ROOT, "%.2f", chancePercent);
        // Trailing zeros are stripped only after the point: "12.50" becomes "12.5", and "100.00"
        // stops at "100." because the loop ends once the text ends with the dot.
        while (text.endsWith("0")) {
            text = text.substring(0, text.length() - 1);
        }
        // A bare trailing dot is dropped, so "100." becomes "100" and the result is "100%".
        if (text.endsWith(".")) {
            text = text.substring(0, text.length() - 1);
        }
        return text + "%";
    }

    private void onNameChanged(String value) {
        // If any characters were removed, the field is rewritten with the cleaned text and the
        // method returns without storing it, so npcName only takes a value that came through
        // unchanged.
        String sanitized = sanitizeName(value);
        if (!sanitized.equals(value)) {
            nameField.setValue(sanitized);
            return;
        }
        npcName = sanitized;
        updateCreateButtonState();
    }

    private void onHealthChanged(String value) {
        // Only the digits 0 to 9 survive, so "-5" becomes "5" and "1.5" becomes "15". An empty
        // result stays empty and later parses to -1.
        String sanitized = value.replaceAll("[^0-9]", "");
        if (!sanitized.equals(value)) {
            healthField.setValue(sanitized);
            return;
        }
        healthText = sanitized;
        updateCreateButtonState();
    }

    /**
     * Keeps only the characters that NpcValidation accepts, checked one by one, and preserves
     * their order.
     */
    private static String sanitizeName(String value) {
        StringBuilder allowed = new StringBuilder(value.length());
        for (char character : value.toCharArray()) {
            if (NpcValidation.isAllowedNameCharacter(character)) {
                allowed.append(character);
            }
        }
        return allowed.toString();
    }

    private static String colorName(ChatFormatting color) {
        return color.name().toLowerCase(Locale.ROOT);
    }

    /** Indice del colore del tag; l'ultimo della lista se il valore non è riconosciuto. */
    private int tagColorIndex() {
        // Matches on the lowercase enum name, so DARK_RED is compared as "dark_red".
        for (int i = 0; i < TAG_COLORS.size(); i++) {
            if (colorName(TAG_COLORS.get(i)).equals(tagColorId)) {
                return i;
            }
        }
        return TAG_COLORS.size() - 1;
    }

    private Component runLinkLabel() {
        // "=" means the run speed follows the walk speed; "≠" means it has its own value.
        return Component.literal(runSpeedEnabled ? "≠" : "=");
    }

    /**
     * Call this after runSpeedEnabled changes so the label, the tooltip and the slider's enabled
     * state agree.
     */
    private void updateRunSpeedControls() {
        runLinkButton.setMessage(runLinkLabel());
        runLinkButton.setTooltip(Tooltip.create(runSpeedEnabled ? RUN_CUSTOM_TOOLTIP : RUN_LINKED_TOOLTIP));
        runSpeedSlider.active = runSpeedEnabled;
    }

    /**
     * Works as a two-step picker. A click on the collapsed swatch opens the palette, and a click
     * on an opened swatch picks that colour and collapses it. Clicks do nothing while the boss bar
     * is disabled.
     */
    private void onBossBarSwatchClicked(String colorId) {
        if (!bossBarEnabled) {
            return;
        }
        if (bossBarColorExpanded) {
            bossBarColor = colorId;
            bossBarColorExpanded = false;
        } else {
            bossBarColorExpanded = true;
        }
        updateBossBarControls();
    }

    private void updateBossBarControls() {
        // Swatches start 86 px right of the panel's left edge.
        int controlX = rightPanelX() + 86;
        boolean general = activeTab == EditorTab.GENERAL;
        for (int index = 0; index < bossBarSwatches.length; index++) {
            String colorId = NpcValidation.BOSS_BAR_COLORS.get(index);
            boolean isCurrent = colorId.equals(bossBarColor);
            ColorSwatchButton swatch = bossBarSwatches[index];
            // Disabled swatches still show the palette but never appear selected.
            swatch.active = bossBarEnabled;
            swatch.setSelected(bossBarEnabled && isCurrent);
            if (bossBarColorExpanded) {
                // Laid out 20 px apart, so index 3 sits at controlX + 60.
                swatch.setX(controlX + index * 20);
                swatch.visible = general;
            } else {
                // Chiusa, si vede solo il colore scelto e apre la tavolozza col clic.
                swatch.setX(controlX);
                swatch.visible = general && isCurrent;
            }
        }
        // The name field is both inactive and non-editable while the boss bar is off, so its text
        // is kept but cannot be changed.
        bossBarNameField.active = bossBarEnabled;
        bossBarNameField.setEditable(bossBarEnabled);
    }

    private Component tagColorLabel() {
        // Goes through tagColorIndex, so an unrecognised tagColorId shows the last colour in the
        // list.
        ChatFormatting color = TAG_COLORS.get(tagColorIndex());
        // DARK_AQUA becomes "dark aqua", drawn in that colour.
        String prettyName = colorName(color).replace('_', ' ');
        return Component.literal(prettyName).withStyle(color);
    }

    private void updateCreateButtonState() {
        // Uses the same checks that confirm uses, plus the job settings' own validity.
        createButton.active = NpcValidation.isValidName(npcName)
                && parsedHealth() != -1
                && parsedAmbientInterval() != -1
                && NpcValidation.isValidCategory(categoryText)
                && parsedDamage(meleeDamageText) >= 0.0F
                && parsedDamage(rangedDamageText) >= 0.0F
                && jobSettings.isValid();
    }

    private int parsedHealth() {
        try {
            // An empty string and values too large for an int both throw here, and the catch turns
            // them into -1, the same sentinel used for out-of-range health.
            int health = Integer.parseInt(healthText);
            return NpcValidation.isValidHealth(health) ? health : -1;
        } catch (NumberFormatException invalidNumber) {
            return -1;
        }
    }

    private int parsedAmbientInterval() {
        try {
            // The same pattern as parsedHealth: unparsable or rejected seconds both give -1.
            int seconds = Integer.parseInt(ambientIntervalText);
            return NpcValidation.isValidAmbientInterval(seconds) ? seconds : -1;
        } catch (NumberFormatException invalidNumber) {
            return -1;
        }
    }

    private void confirm() {
        int health = parsedHealth();
        int ambientInterval = parsedAmbientInterval();
        float meleeDamage = parsedDamage(meleeDamageText);
        float rangedDamage = parsedDamage(rangedDamageText);
        // Everything is checked again before building, so an invalid name, number or damage never
        // reaches a payload even if confirm is called while invalid.
        if (!NpcValidation.isValidName(npcName)
                || health == -1
                || ambientInterval == -1
                || !NpcValidation.isValidCategory(categoryText)
                || meleeDamage < 0.0F
                || rangedDamage < 0.0F) {
            return;
        }
        // The ranged range is not edited in this method. It is carried over from the NPC being
        // edited, or taken from the default ranged settings for a new NPC.
        NpcAttackSettings storedRanged = editing == null ? NpcAttackSettings.defaultRanged() : editing.combat().ranged();
        // The saved mode follows whichever combat view is open when confirming.
        NpcCombatMode storedMode = combatAdvancedView ? NpcCombatMode.ADVANCED : NpcCombatMode.SIMPLE;
        NpcAdvancedCombat storedAdvanced = advancedCombat;
        // Every list goes through List.copyOf, so the payload holds unmodifiable snapshots that
        // later edits in the screen cannot change.
        NpcCombatSettings combat = new NpcCombatSettings(
                new NpcAttackSettings(
                        meleeEnabled,
                        meleeDamage,
                        meleeRange,
                        meleeIntervalSeconds,
                        List.copyOf(meleeEffects),
                        new NpcImpactSettings(
                                meleeImpactDestroy,
                                meleeImpactRadius,
                                meleeImpactParticleId,
                                meleeImpactParticleSeconds)),
                new NpcAttackSettings(
                        rangedEnabled,
                        rangedDamage,
                        storedRanged.range(),
                        rangedIntervalSeconds,
                        List.copyOf(rangedEffects),
                        new NpcImpactSettings(
                                rangedImpactDestroy,
                                rangedImpactRadius,
                                rangedImpactParticleId,
                                rangedImpactParticleSeconds)),
                new NpcProjectileSettings(
                        projectileItemId,
                        projectileSpeed,
                        homingEnabled,
                        curveEnabled,
                        curveMaxDistance,
                        dynamicAccuracy,
                        List.copyOf(accuracyAnchors)),
                distancePreference,
                aggroRange,
                requireLos,
                parsedGiveUpSeconds(),
                factionFriendlyFire,
                difficultyScaling,
                rangeSwitch,
                storedMode,
                storedAdvanced);
        NpcSoundSettings sounds = new NpcSoundSettings(
                hurtSoundId,
                dieSoundId,
                ambientSoundId,
                aggroSoundId,
                combatCloseSoundId,
                combatFarSoundId,
                closeImpactSoundId,
                farImpactSoundId,
                ambientInterval);
        // Drops go out in ascending slot order because itemDrops is a TreeMap; the slot indices
        // themselves are not sent.
        NpcDropSettings dropSettings =
                new NpcDropSettings(xpDropMin, xpDropMax, List.copyOf(itemDrops.values()));
        NpcWanderSettings wander = new NpcWanderSettings(
                wanderBehavior, wanderMinSeconds, wanderMaxSeconds, wanderRadius,
                Math.min(wanderMinGoalDistance, wanderRadius));
        NpcMovementSettings movement = new NpcMovementSettings(
                movementType,
                pathfindingType,
                walkSpeed,
                runSpeedEnabled,
                runSpeed,
                jumpHeight,
                List.copyOf(avoidedBlocks),
                hoverEnabled,
                hoverIntervalMs,
                hoverAmount,
                flightHeight,
                new NpcHeightPreference(flightHeightFixed, flightHeightRange),
                waterDepth,
                new NpcHeightPreference(waterDepthFixed, waterDepthRange),
                knockback,
                wander);
        NpcTraitsSettings traits = new NpcTraitsSettings(
                npcType,
                canDrown,
                canSwim,
                burnInDaylight,
                avoidWater,
                avoidLava,
                avoidLight,
                avoidLightLevel,
                avoidNight,
                avoidNightLevel,
                emergencySeek,
                canOpenDoors,
                canBreakDoors,
                takeFallDamage,
                projectileImmune,
                fireImmune,
                new NpcReactionSettings(reactionMode, parsedFleeSeconds(), fleeDistance),
                regenSettings);
        // The boss bar colour and name are sent even when the bar is disabled.
        NpcBossBarSettings bossBar = new NpcBossBarSettings(bossBarEnabled, bossBarColor, bossBarName);
        // A null editing means a new NPC; otherwise the update is addressed by the edited NPC's
        // lunaId, and both payloads carry the same settings.
        if (editing == null) {
            ClientPlayNetworking.send(new CreateNpcPayload(
                    npcName,
                    nameTagShown,
                    health,
                    sounds,
                    modelSettings,
                    tagColorId,
                    categoryText,
                    equipmentSettings,
                    dropSettings,
                    movement,
                    bossBar,
                    traits,
                    combat,
                    List.copyOf(allianceIds),
                    spawnSettings,
                    jobSettings));
        } else {
            ClientPlayNetworking.send(new UpdateNpcPayload(
                    editing.lunaId(),
                    npcName,
                    nameTagShown,
                    health,
                    sounds,
                    modelSettings,
                    tagColorId,
                    categoryText,
                    equipmentSettings,
                    dropSettings,
                    movement,
                    bossBar,
                    traits,
                    combat,
                    List.copyOf(allianceIds),
                    spawnSettings,
                    jobSettings));
        }
        // The screen closes right after sending and does not wait for a server response.
        onClose();
    }

    /**
     * Draws only the panel frames: a left panel whose title reads equipment on the inventory tab
     * and preview elsewhere, and a fixed-size right panel.
     */
    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        titledPanel(
                graphics,
                leftPanelX(),
                52,
                150,
                260,
                (activeTab == EditorTab.INVENTORY ? LABEL_EQUIPMENT : LABEL_PREVIEW));
        int rightX = rightPanelX();
        panel(graphics, rightX, 52, 380, 260);
        if (activeTab == EditorTab.FACTION) {
            // On the faction tab, an outlined box marks the area inside the right panel.
            graphics.outline(rightX + 10, 76, 360, 150, 0xFF5A5A68);
        }
        // The spawn box is outlined only while natural spawning is on, and not when the biome
        // method relies on the global biome setting.
        if (activeTab == EditorTab.SPAWN && naturalSpawnEnabled) {
            if (spawnMethod != SpawnMethod.BIOMES || !useGlobalBiome) {
                graphics.outline(rightX + 10, 222, 226, 66, 0xFF5A5A68);
            }
        }
        // The job options box is outlined for every job type except NONE and DIALOG.
        if (activeTab == EditorTab.JOBS
                && jobType != NpcJobType.NONE
                && jobType != NpcJobType.DIALOG) {
            graphics.outline(rightX + 10, 204, 360, 72, 0xFF5A5A68);
        }
    }
}
