/*
 * Draws the text layer of the NPC editor screen on top of whatever LunaScreen draws: an entity
 * preview in the left panel, then the captions, values and warnings for whichever editor tab is
 * active. The single render method switches on activeTab and only reads state. That state is the
 * fields it uses but does not declare (the widgets, settings, activeTab, combatY and the many
 * LABEL_ and SECTION_ constants), which come from LunaScreen or its ancestors. Most positions are
 * fixed pixel offsets from leftPanelX() and rightPanelX(), so moving a widget means updating the
 * matching caption here.
 */
package net.syredor.luna_npc.client.screen;
import net.syredor.luna_npc.api.NpcAccuracyAnchor;
import net.syredor.luna_npc.api.NpcAlliance;
import net.syredor.luna_npc.api.NpcWarnings;
import net.syredor.luna_npc.client.ClientAlliances;
import net.syredor.luna_npc.client.ClientZones;
import net.syredor.luna_npc.pathfinding.PathfindingType;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;

/**
 * The editor screen; it adds the translated captions that only its own tabs use, plus the minimum
 * XP drop value.
 */
public class CreateNpcScreen extends LunaScreen {
    /**
     * Each constant holds a translation key, and Component.translatable resolves it against the
     * active language when drawn, so the text follows language changes without rebuilding the
     * screen.
     */
    private static final Component LABEL_NATURAL_SPAWN = Component.translatable("gui.luna_npc.create_npc.natural_spawn");
    private static final Component LABEL_RESPAWN = Component.translatable("gui.luna_npc.create_npc.respawn");
    private static final Component LABEL_RESPAWN_TIME = Component.translatable("gui.luna_npc.create_npc.respawn_time");
    private static final Component LABEL_RESPAWN_AT_DEATH =
            Component.translatable("gui.luna_npc.create_npc.respawn_at_death");
    private static final Component LABEL_SPAWN_LIGHT = Component.translatable("gui.luna_npc.create_npc.spawn_light");
    private static final Component LABEL_MAX_NEARBY = Component.translatable("gui.luna_npc.create_npc.max_nearby");
    private static final Component LABEL_SPAWN_GLOBAL = Component.translatable("gui.luna_npc.create_npc.spawn_global");
    private static final Component LABEL_ZONE_MAX = Component.translatable("gui.luna_npc.create_npc.zone_max");
    private static final Component LABEL_AIR_HEIGHT = Component.translatable("gui.luna_npc.create_npc.air_height");
    private static final Component LABEL_AIR_ABOVE_GROUND =
            Component.translatable("gui.luna_npc.create_npc.air_above_ground");
    private static final Component LABEL_WATER_SPAWN_DEPTH =
            Component.translatable("gui.luna_npc.create_npc.water_spawn_depth");
    private static final Component LABEL_PLACEMENT = Component.translatable("gui.luna_npc.create_npc.placement");
    private static final Component SPAWN_GLOBAL_HINT =
            Component.translatable("gui.luna_npc.create_npc.spawn_global.hint");
    private static final Component NATURAL_SPAWN_HINT =
            Component.translatable("gui.luna_npc.create_npc.natural_spawn.hint");
    /**
     * Shown in the left panel when NpcWarnings.spawnLoop reports a problem with the spawn
     * settings; see the stacking logic in the SPAWN tab.
     */
    private static final Component SPAWN_LOOP_WARNING =
            Component.translatable("gui.luna_npc.create_npc.spawn_loop_warning");
    private static final Component SPAWN_NONE = Component.translatable("gui.luna_npc.create_npc.spawn_none");
    private static final Component SPAWN_PERSISTENT_WARNING =
            Component.translatable("gui.luna_npc.create_npc.spawn_persistent_warning");
    private static final Component LABEL_FACTION = Component.translatable("gui.luna_npc.create_npc.faction");
    private static final Component FACTION_HINT = Component.translatable("gui.luna_npc.create_npc.faction_hint");
    private static final Component LABEL_ENEMIES = Component.translatable("gui.luna_npc.create_npc.enemies");
    private static final Component LABEL_MATES = Component.translatable("gui.luna_npc.create_npc.mates");
    /**
     * Drawn on the FACTION tab only while friendlyFireLocked is set.
     */
    private static final Component FRIENDLY_FIRE_LOCKED =
            Component.translatable("gui.luna_npc.create_npc.friendly_fire_locked");
    private static final Component LABEL_NPC_TYPE = Component.translatable("gui.luna_npc.create_npc.npc_type");
    private static final Component LABEL_TOLERANCE = Component.translatable("gui.luna_npc.create_npc.tolerance");
    private static final Component SECTION_CLOSE_RANGE =
            Component.translatable("gui.luna_npc.create_npc.section.close_range");
    private static final Component SECTION_LONG_RANGE =
            Component.translatable("gui.luna_npc.create_npc.section.long_range");
    private static final Component LABEL_ATTACK_ENABLED =
            Component.translatable("gui.luna_npc.create_npc.attack_enabled");
    private static final Component LABEL_ATTACK_DAMAGE =
            Component.translatable("gui.luna_npc.create_npc.attack_damage");
    private static final Component LABEL_ATTACK_RANGE = Component.translatable("gui.luna_npc.create_npc.attack_range");
    private static final Component LABEL_ATTACK_SPEED = Component.translatable("gui.luna_npc.create_npc.attack_speed");
    private static final Component LABEL_ATTACK_EFFECTS =
            Component.translatable("gui.luna_npc.create_npc.attack_effects");
    /**
     * Drawn on the INVENTORY tab when NpcWarnings.gearOverridesCombat says the equipment settings
     * let gear change stats.
     */
    private static final Component GEAR_STATS_WARNING =
            Component.translatable("gui.luna_npc.create_npc.gear_stats.warning");
    private static final Component LABEL_AGGRO_RANGE = Component.translatable("gui.luna_npc.create_npc.aggro_range");
    private static final Component SECTION_TARGETING = Component.translatable("gui.luna_npc.create_npc.section.targeting");
    private static final Component LABEL_REQUIRE_LOS = Component.translatable("gui.luna_npc.create_npc.require_los");
    private static final Component LABEL_DIFFICULTY_SCALING =
            Component.translatable("gui.luna_npc.create_npc.difficulty_scaling");
    private static final Component LABEL_GIVE_UP = Component.translatable("gui.luna_npc.create_npc.give_up");
    private static final Component LABEL_REACTION = Component.translatable("gui.luna_npc.create_npc.reaction");
    private static final Component LABEL_FLEE_TIME = Component.translatable("gui.luna_npc.create_npc.flee_time");
    private static final Component LABEL_FLEE_DISTANCE = Component.translatable("gui.luna_npc.create_npc.flee_distance");

    /**
     * Starts at 0 and is shown as the "min:" figure on the INVENTORY tab, beside the inherited
     * xpDropMax shown right-aligned as "max:".
     */
    private int xpDropMin = 0;

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The parent draws first, so everything drawn below ends up on top of the parent's output.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        var left = leftPanelX();
        var right = rightPanelX();
        screenTitle(graphics);
        if (previewEntity != null) {
            // The preview box shifts right on the INVENTORY tab and ends higher on the GENERAL
            // tab; its right edge is always left + 142 and its top is always y 68.
            int previewLeft = activeTab == EditorTab.INVENTORY ? left + 30 : left + 8;
            int previewBottom = activeTab == EditorTab.GENERAL ? 278 : 304;
            // Scale 32 and the 0.0625f vertical offset go straight to the vanilla helper, which
            // also turns the model toward the mouse position passed in.
            InventoryScreen.extractEntityInInventoryFollowsMouse(graphics, previewLeft, 68, left + 150 - 8, previewBottom, 32, 0.0625f, mouseX, mouseY,
                    previewEntity);
        }
        switch (activeTab) {
            case GENERAL -> {
                // Two label columns 184 px apart; colRowY(n) gives the y of row n in this shared
                // grid, and 72 is the width passed to each caption.
                int c0 = right + 10, c1 = right + 194;
                columnLabel(graphics, LABEL_NAME, c0, colRowY(0), 72);
                columnLabel(graphics, LABEL_HEALTH, c1, colRowY(0), 72);
                columnLabel(graphics, LABEL_SHOW_TAG, c0, colRowY(1), 72);
                columnLabel(graphics, LABEL_TAG_COLOR, c1, colRowY(1), 72);
                columnLabel(graphics, LABEL_CATEGORY, c0, colRowY(2), 72);
                columnLabel(graphics, LABEL_BOSS_BAR, c1, colRowY(2), 72);
                columnLabel(graphics, LABEL_BOSS_BAR_COLOR, c0, colRowY(3), 72);
                columnLabel(graphics, LABEL_BOSS_BAR_NAME, c0, colRowY(4), 72);
            }
            case TRAITS -> {
                int c0 = right + 10, c1 = right + 194;
                columnLabel(graphics, LABEL_NPC_TYPE, c0, colRowY(0), 72);
                columnLabel(graphics, LABEL_REACTION, c0, colRowY(6), 72);
                // The flee time and flee distance captions appear only when reactionMode is
                // exactly "fearful"; equals on the literal also covers a null mode.
                if ("fearful".equals(reactionMode)) {
                    columnLabel(graphics, LABEL_FLEE_TIME, c0, colRowY(7), 72);
                    columnLabel(graphics, LABEL_FLEE_DISTANCE, c1, colRowY(7), 72);
                }
            }
            case MOVEMENT -> {
                int c0 = right + 10, c1 = right + 194;
                columnLabel(graphics, LABEL_MOVEMENT_TYPE, c0, colRowY(0), 72);
                // speedLabel(false) and speedLabel(true) give the two speed captions, placed side
                // by side on row 1.
                columnLabel(graphics, speedLabel(false), c0, colRowY(1), 72);
                columnLabel(graphics, speedLabel(true), c1, colRowY(1), 72);
                columnLabel(graphics, LABEL_KNOCKBACK, c0, colRowY(2), 72);
                // Only the ground movement type gets a jump height caption beside knockback.
                if ("ground".equals(movementType)) {
                    columnLabel(graphics, LABEL_JUMP_HEIGHT, c1, colRowY(2), 72);
                }
                if (NpcWarnings.negativeKnockback(knockback)) {
                    // Marks the slider span between the knob and zero under the knockback slider.
                    int trackLeft = right + 86 + 4, trackWidth = 88; float rangeSize = 12f;
                    // The mapping treats the slider as spanning -2 to 10 across 88 px. Zero
                    // therefore sits at round(2/12*88) = 15 px, i.e. right + 105. For knockback -1
                    // the knob is at round(1/12*88) = 7, i.e. right + 97, so the red bar covers x
                    // 97 to 105 relative to right.
                    int zeroX = trackLeft + Math.round(((0f + 2f) / rangeSize) * trackWidth);
                    int knobX = trackLeft + Math.round(((knockback + 2f) / rangeSize) * trackWidth);
                    // A 3 px tall red strip just under the knockback slider row. fill takes the
                    // two x values in either order, so it does not matter that knobX is left of
                    // zeroX.
                    graphics.fill(knobX, colRowY(2) + 16, zeroX, colRowY(2) + 19, 0xFFE33B3B);
                    graphics.text(font, KNOCKBACK_WARNING, c0, colRowY(3) + 2, 0xFFE33B3B);
                }
                // A switch on a String throws on null, so movementType has to be non-null by the
                // time this runs; types other than ground, water and air draw nothing in rows 4 to
                // 6.
                switch (movementType) {
                    case "ground" -> graphics.text(font, LABEL_AVOIDED_BLOCKS, c0, colRowY(4) + 2, 0xFFC8C8D0);
                    case "water" -> {
                        columnLabel(graphics, LABEL_WATER_DEPTH, c0, colRowY(4), 72);
                        columnLabel(graphics, LABEL_TOLERANCE, c1, colRowY(4), 72);
                    }
                    case "air" -> {
                        // The air layout uses three rows, and its tolerance caption sits on row 5,
                        // not row 4 as in the water layout.
                        columnLabel(graphics, LABEL_HOVER, c0, colRowY(4), 72);
                        columnLabel(graphics, LABEL_FLIGHT_HEIGHT, c1, colRowY(4), 72);
                        columnLabel(graphics, LABEL_HOVER_INTERVAL, c0, colRowY(5), 72);
                        columnLabel(graphics, LABEL_TOLERANCE, c1, colRowY(5), 72);
                        columnLabel(graphics, LABEL_HOVER_AMOUNT, c0, colRowY(6), 72);
                    }
                    default -> {
                    }
                }
            }
            case NAVIGATION -> {
                int c0 = right + 10, c1 = right + 194;
                sectionTitle(graphics, SECTION_PATHFINDING, c0, 60);
                columnLabel(graphics, LABEL_PATHFINDING, c0, 74, 72);
                // byId can return null for an unknown id; the quality and cost star rows are then
                // skipped, while the rest of the tab still draws.
                PathfindingType pathfinding = PathfindingType.byId(pathfindingType);
                if (pathfinding != null) {
                    graphics.text(font, LABEL_PATH_QUALITY, c0, 100, 0xFFC8C8D0);
                    // The star rows reuse PathfindingPickerScreen.stars so they look the same here
                    // as in the picker, with the stars starting at right + 106.
                    PathfindingPickerScreen.stars(graphics, font, pathfinding.qualityStars(), right + 106, 100);
                    graphics.text(font, LABEL_PATH_COST, c0, 114, 0xFFC8C8D0);
                    PathfindingPickerScreen.stars(graphics, font, pathfinding.costStars(), right + 106, 114);
                }
                // The NAVIGATION tab uses fixed y values, not colRowY, so its sections sit at 60,
                // 136 and the rows in between.
                sectionTitle(graphics, SECTION_WANDERING, c0, 136);
                columnLabel(graphics, LABEL_WANDER_BEHAVIOR, c0, 150, 72);
                columnLabel(graphics, LABEL_WANDER_RADIUS, c1, 150, 72);
                columnLabel(graphics, LABEL_MIN_GOAL_DISTANCE, c0, 174, 72);
                graphics.text(font, LABEL_WANDER_INTERVAL, c0, 200, 0xFFC8C8D0);
                var value = Component.literal(wanderMinSeconds + "s - " + wanderMaxSeconds + "s");
                // Right-aligned so the text ends at right + 370, 10 px inside the 380 px right
                // panel; the same formula is used for the other right-aligned values in this
                // method.
                graphics.text(font, value, right + 380 - 10 - font.width(value), 200, 0xFFC8C8D0);
            }
            case COMBAT -> {
                // In the advanced combat view only a centred hint is drawn; the break leaves the
                // switch at once, so none of the section captions or the scrollbar below are
                // drawn.
                if (combatAdvancedView) {
                    Component hint = Component.translatable("gui.luna_npc.create_npc.combat_advanced_hint");
                    graphics.centeredText(font, hint, right + 190, 86, 0xFFC8C8D0);
                    break;
                }
                int c0 = right + 10, c1 = right + 194;
                // Every combat y comes from the combatY map, keyed by row name, so captions follow
                // the scrolled and possibly collapsed layout instead of fixed positions.
                combatSection(graphics, SECTION_TARGETING, combatY.get("targeting_title"), right);
                combatColumnLabel(graphics, LABEL_AGGRO_RANGE, c0, combatY.get("aggro"));
                combatColumnLabel(graphics, LABEL_REQUIRE_LOS, c1, combatY.get("require_los"));
                combatColumnLabel(graphics, LABEL_GIVE_UP, c0, combatY.get("give_up"));
                combatColumnLabel(graphics, LABEL_DIFFICULTY_SCALING, c0, combatY.get("difficulty_scaling"));
                combatSection(graphics, SECTION_CLOSE_RANGE, combatY.get("close_title"), right);
                combatColumnLabel(graphics, LABEL_ATTACK_ENABLED, c0, combatY.get("close_enabled"));
                combatColumnLabel(graphics, LABEL_ATTACK_DAMAGE, c1, combatY.get("close_damage"));
                combatColumnLabel(graphics, LABEL_ATTACK_RANGE, c0, combatY.get("close_range"));
                combatColumnLabel(graphics, LABEL_ATTACK_SPEED, c1, combatY.get("close_speed"));
                combatColumnLabel(graphics, LABEL_ATTACK_EFFECTS, c0, combatY.get("close_effects"));
                combatSection(graphics, SECTION_CLOSE_IMPACT, combatY.get("close_impact_title"), right);
                // The optional variants take the key itself, not a looked-up y, so the row can be
                // missing from combatY when that setting is not part of the current layout.
                combatOptionalLabel(graphics, LABEL_IMPACT_RADIUS, c1, "close_radius");
                combatSection(graphics, SECTION_CLOSE_VISUALS, combatY.get("close_visuals_title"), right);
                combatColumnLabel(graphics, LABEL_IMPACT_PARTICLE, c0, combatY.get("close_particle"));
                combatOptionalLabel(graphics, LABEL_IMPACT_DURATION, c1, "close_duration");
                combatSection(graphics, SECTION_LONG_RANGE, combatY.get("long_title"), right);
                combatColumnLabel(graphics, LABEL_ATTACK_ENABLED, c0, combatY.get("long_enabled"));
                combatColumnLabel(graphics, LABEL_ATTACK_DAMAGE, c1, combatY.get("long_damage"));
                combatColumnLabel(graphics, LABEL_DISTANCE_PREFERENCE, c0, combatY.get("long_distance"));
                combatColumnLabel(graphics, LABEL_ATTACK_SPEED, c1, combatY.get("long_speed"));
                combatColumnLabel(graphics, LABEL_ATTACK_EFFECTS, c0, combatY.get("long_effects"));
                combatSection(graphics, SECTION_LONG_IMPACT, combatY.get("long_impact_title"), right);
                combatOptionalLabel(graphics, LABEL_IMPACT_RADIUS, c1, "long_radius");
                combatSection(graphics, SECTION_LONG_VISUALS, combatY.get("long_visuals_title"), right);
                combatColumnLabel(graphics, LABEL_IMPACT_PARTICLE, c0, combatY.get("long_particle"));
                combatOptionalLabel(graphics, LABEL_IMPACT_DURATION, c1, "long_duration");
                combatSection(graphics, SECTION_PROJECTILE, combatY.get("projectile_title"), right);
                combatColumnLabel(graphics, LABEL_PROJECTILE, c0, combatY.get("projectile_label"));
                combatColumnLabel(graphics, LABEL_FLY_SPEED, c1, combatY.get("projectile_speed"));
                // The homing and held-draw warnings are drawn only if the layout put their key
                // into combatY, so being absent from the map is what hides them.
                if (combatY.containsKey("homing_warning")) {
                    combatText(graphics, HOMING_WARNING, c0, combatY.get("homing_warning"), 0xFFE33B3B);
                }
                if (combatY.containsKey("draw_held_warning")) {
                    combatText(graphics, DRAW_HELD_WARNING, c0, combatY.get("draw_held_warning"), 0xFFE0C060);
                }
                combatOptionalLabel(graphics, LABEL_CURVE_DISTANCE, c0, "curve_distance");
                combatSection(graphics, SECTION_ACCURACY, combatY.get("accuracy_title"), right);
                // With dynamic accuracy, the card row shows the selected curve anchor's distance
                // and percent, or ANCHOR_HINT when no anchor is selected; it is drawn 5 px below
                // the stored row y.
                if (dynamicAccuracy) {
                    NpcAccuracyAnchor selected = accuracyCurve.selectedAnchor();
                    Component anchor = selected == null ? ANCHOR_HINT
                            : Component.translatable("gui.luna_npc.create_npc.anchor_card",
                                    selected.distanceBlocks(), selected.percent());
                    combatText(graphics, anchor, c0, combatY.get("accuracy_card") + 5, 0xFFC8C8D0);
                }
                combatSection(graphics, Component.translatable("gui.luna_npc.create_npc.range_switch_section"), combatY.get("range_switch_title"), right);
                // The scrollbar is drawn last, so it sits above every combat caption.
                extractCombatScrollbar(graphics, right);
            }
            case FACTION -> {
                sectionTitle(graphics, LABEL_FACTION, right + 10, 60);
                if (friendlyFireLocked) {
                    graphics.text(font, FRIENDLY_FIRE_LOCKED, right + 10, 252, 0xFFC8C8D0);
                }
                // primaryAlliance() is looked up in the client-side alliance cache; a null result,
                // for example when no alliance is chosen or it is not known to the client, shows
                // the hint text instead of relations.
                NpcAlliance selectedAlliance = ClientAlliances.byId(primaryAlliance());
                int factionTextWidth = 360;
                // Clips the relation text to the box x right+10 to right+370, y 266 to 310, so
                // long enemy or mate lists are cut off at 44 px, not drawn over other widgets. The
                // disableScissor call below must stay paired with this call on every path.
                graphics.enableScissor(right + 10, 266, right + 380 - 10, 310);
                if (selectedAlliance == null) {
                    graphics.textWithWordWrap(
                            font, FACTION_HINT, right + 10, 266, factionTextWidth, 0xFFC8C8D0);
                } else {
                    // copy() keeps the shared constant from being changed by append; each line
                    // reads "<label>: " followed by the alliance names.
                    Component enemies = LABEL_ENEMIES.copy().append(": ").append(allianceNames(selectedAlliance.enemies()));
                    Component mates = LABEL_MATES.copy().append(": ").append(allianceNames(selectedAlliance.mates()));
                    graphics.textWithWordWrap(font, enemies, right + 10, 266, factionTextWidth, 0xFFC8C8D0);
                    // Mates start 2 px below wherever the wrapped enemies text ends; for example,
                    // if enemies wraps to two 9 px lines, matesY is 266 + 18 + 2 = 286.
                    int matesY = 266 + font.wordWrapHeight(enemies, factionTextWidth) + 2;
                    graphics.textWithWordWrap(font, mates, right + 10, matesY, factionTextWidth, 0xFFC8C8D0);
                }
                graphics.disableScissor();
            }
            case SOUNDS -> {
                // The sound tab's second column and label width (196 and 76) differ from the 194
                // and 72 used elsewhere, and its rows come from the sound-specific soundRowY and
                // soundCombatRowY helpers.
                int c0 = right + 10, c1 = right + 196; int labelWidth = 76;
                columnLabel(graphics, LABEL_HURT_SOUND, c0, soundRowY(0), labelWidth);
                columnLabel(graphics, LABEL_DIE_SOUND, c1, soundRowY(0), labelWidth);
                columnLabel(graphics, LABEL_AMBIENT_SOUND, c0, soundRowY(1), labelWidth);
                columnLabel(graphics, LABEL_AGGRO_SOUND, c1, soundRowY(1), labelWidth);
                sectionTitle(graphics, SECTION_COMBAT_SOUNDS, c0, soundCombatTitleY());
                columnLabel(graphics, LABEL_COMBAT_CLOSE_SOUND, c0, soundCombatRowY(0), labelWidth);
                columnLabel(graphics, LABEL_COMBAT_FAR_SOUND, c1, soundCombatRowY(0), labelWidth);
                columnLabel(graphics, LABEL_CLOSE_IMPACT_SOUND, c0, soundCombatRowY(1), labelWidth);
                columnLabel(graphics, LABEL_FAR_IMPACT_SOUND, c1, soundCombatRowY(1), labelWidth);
                columnLabel(graphics, LABEL_AMBIENT_INTERVAL, c0, soundIntervalY(), labelWidth);
            }
            case INVENTORY -> {
                sectionTitle(graphics, LABEL_XP_DROP, right + 10, 60);
                graphics.text(font, Component.literal("min: " + xpDropMin), right + 10, 71, 0xFFC8C8D0);
                var xpMax = Component.literal("max: " + xpDropMax);
                graphics.text(font, xpMax, right + 380 - 10 - font.width(xpMax), 71, 0xFFC8C8D0);
                sectionTitle(graphics, LABEL_ITEM_DROP, right + 10, 104);
                // The drop-chance caption follows the slider's visible flag, so it shows only
                // while the chance slider itself is shown.
                if (chanceSlider.visible) {
                    graphics.text(font, LABEL_DROP_CHANCE, right + 10, 199, 0xFFC8C8D0);
                }
                if (NpcWarnings.gearOverridesCombat(equipmentSettings.gearAffectsStats())) {
                    // This warning goes in the left panel under the preview, wrapped to 136 px,
                    // not beside the inventory controls.
                    graphics.textWithWordWrap(font, GEAR_STATS_WARNING, left + 7, 254, 136, 0xFFE0C060);
                }
            }
            case SPAWN -> {
                int c0 = right + 10, c1 = right + 194;
                int detailX = right + 244 + 4;
                columnLabel(graphics, LABEL_RESPAWN, c0, 66, 72);
                // Warnings stack upward from the bottom of the left panel.
                int warningY = 306;
                if (NpcWarnings.spawnLoop(spawnSettings)) {
                    // Besides the text in the left panel, a red warning-sign glyph is drawn just
                    // after the respawn caption, 3 px past its measured width.
                    graphics.text(font, Component.literal("\u26A0"), c0 + font.width(LABEL_RESPAWN) + 3,
                            72, 0xFFE33B3B);
                    warningY -= font.wordWrapHeight(SPAWN_LOOP_WARNING, 136);
                    graphics.textWithWordWrap(font, SPAWN_LOOP_WARNING, left + 7, warningY,
                            136, 0xFFE33B3B);
                    warningY -= 4;
                }
                if (NpcWarnings.spawnPersistentPileup(spawnSettings)) {
                    // The persistent pile-up marker sits 3 px right of the naturalPersistentBox
                    // widget, so it follows that widget's position and width.
                    graphics.text(font, Component.literal("\u26A0"),
                            naturalPersistentBox.getX() + naturalPersistentBox.getWidth() + 3,
                            293, 0xFFE33B3B);
                    warningY -= font.wordWrapHeight(SPAWN_PERSISTENT_WARNING, 136);
                    graphics.textWithWordWrap(font, SPAWN_PERSISTENT_WARNING, left + 7, warningY,
                            136, 0xFFE33B3B);
                }
                // The respawn-at-death caption and the min to max respawn seconds appear only when
                // respawn is enabled; the respawn caption itself is always drawn.
                if (respawnEnabled) {
                    columnLabel(graphics, LABEL_RESPAWN_AT_DEATH, c1, 66, 72);
                    graphics.text(font, LABEL_RESPAWN_TIME, c0, 90, 0xFFC8C8D0);
                    var respawnValue = Component.literal(respawnMinSeconds + "s - " + respawnMaxSeconds + "s");
                    graphics.text(font, respawnValue, right + 380 - 10 - font.width(respawnValue), 90, 0xFFC8C8D0);
                }
                columnLabel(graphics, LABEL_NATURAL_SPAWN, c0, 124, 72);
                if (naturalSpawnEnabled) {
                    columnLabel(graphics, LABEL_MAX_NEARBY, c1, 124, 72);
                    graphics.text(font, LABEL_SPAWN_LIGHT, c0, 148, 0xFFC8C8D0);
                    var lightValue = Component.literal(minSpawnLight + " - " + maxSpawnLight);
                    // Right-aligned at right + 370, the same edge the other panel-wide values use,
                    // written as 10 + 360.
                    graphics.text(font, lightValue, right + 10 + 360 - font.width(lightValue), 148, 0xFFC8C8D0);
                    // The detail column runs from detailX = right + 248 for 118 px, so its values
                    // end at right + 366.
                    int detailWidth = 118;
                    // Each detail caption follows its widget's visible flag. The global-biome and
                    // zone-max captions share y 197, and placement, air height and water depth
                    // share y 259, so the layout is expected to show only one widget at each of
                    // those positions.
                    if (globalBiomeToggle.visible) {
                        graphics.text(font, LABEL_SPAWN_GLOBAL, detailX, 197, 0xFFC8C8D0);
                    }
                    if (zoneMaxField.visible) {
                        graphics.text(font, LABEL_ZONE_MAX, detailX, 197, 0xFFC8C8D0);
                    }
                    if (surfaceModeButton.visible) {
                        graphics.text(font, LABEL_PLACEMENT, detailX, 259, 0xFFC8C8D0);
                    }
                    if (airHeightSlider.visible) {
                        graphics.text(font, LABEL_AIR_HEIGHT, detailX, 259, 0xFFC8C8D0);
                        // Air spawn shows two ranges: absolute world height at y 259 and height
                        // above ground at y 286, each right-aligned in the detail column.
                        var airHeight = Component.literal(airSpawn.minWorldY() + " - " + airSpawn.maxWorldY());
                        graphics.text(font, airHeight, detailX + detailWidth - font.width(airHeight), 259, 0xFFC8C8D0);
                        graphics.text(font, LABEL_AIR_ABOVE_GROUND, detailX, 286, 0xFFC8C8D0);
                        var airGround = Component.literal(airSpawn.minAboveGround() + " - " + airSpawn.maxAboveGround());
                        graphics.text(font, airGround, detailX + detailWidth - font.width(airGround), 286, 0xFFC8C8D0);
                    }
                    if (waterDepthSpawnSlider.visible) {
                        graphics.text(font, LABEL_WATER_SPAWN_DEPTH, detailX, 259, 0xFFC8C8D0);
                        var waterDepth = Component.literal(waterSpawn.minDepth() + " - " + waterSpawn.maxDepth());
                        graphics.text(font, waterDepth, detailX + detailWidth - font.width(waterDepth), 259, 0xFFC8C8D0);
                    }
                    // With zone-based spawning and no zones known on the client, a note is wrapped
                    // into the list area at y 228.
                    if (spawnMethod == SpawnMethod.ZONES && ClientZones.all().isEmpty()) {
                        graphics.textWithWordWrap(font, SPAWN_NONE, c0 + 4, 228, 218, 0xFFC8C8D0);
                    }
                    // With biome-based spawning set to the global biome, a hint takes the same
                    // list area at y 228, in place of biome-specific text.
                    if (spawnMethod == SpawnMethod.BIOMES && useGlobalBiome) {
                        graphics.textWithWordWrap(font, SPAWN_GLOBAL_HINT, c0 + 4, 228, 218, 0xFFC8C8D0);
                    }
                } else {
                    // With natural spawning off, only the explanatory hint is drawn, spanning the
                    // full 360 px panel width.
                    graphics.textWithWordWrap(font, NATURAL_SPAWN_HINT, c0, 148, 360, 0xFFC8C8D0);
                }
            }
            // The jobs tab's text is drawn entirely by extractJobsTab, which gets both panel x
            // positions.
            case JOBS -> extractJobsTab(graphics, left, right);
        }
    }
}
