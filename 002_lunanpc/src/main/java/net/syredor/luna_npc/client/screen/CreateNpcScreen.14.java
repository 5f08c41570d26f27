/*
 * Partial editor screen for creating an NPC, holding every editable setting as mutable fields that
 * the tab painters read. The jobs painter picks which labels, section titles and warnings to draw
 * from jobType, and returns early for NONE and DIALOG. The combat painters draw rows at fixed base
 * Y values shifted up by combatScroll, and they skip any row that falls outside a clip window
 * ending at 310. combatY records which optional combat rows are laid out. ChanceSlider edits the
 * drop chance of the selected slot by writing to both itemDrops and the matching dropSlots button.
 */
package net.syredor.luna_npc.client.screen;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import net.syredor.luna_npc.api.NpcDialog;
import net.syredor.luna_npc.api.NpcDropSettings;
import net.syredor.luna_npc.api.NpcJobSettings;
import net.syredor.luna_npc.api.NpcJobType;
import net.syredor.luna_npc.api.NpcSpawnSettings;
import net.syredor.luna_npc.api.NpcWarnings;
import net.syredor.luna_npc.client.widget.ItemSlotButton;
import net.syredor.luna_npc.client.widget.LabeledSlider;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.network.chat.Component;

public class CreateNpcScreen extends LunaScreen {

    private static final Component NATURAL_SPAWN_TOOLTIP = Component.translatable(
            "gui.luna_npc.create_npc.natural_spawn.tooltip");

    private static final Component RESPAWN_TOOLTIP = Component.translatable(
            "gui.luna_npc.create_npc.respawn.tooltip");

    private static final Component RESPAWN_AT_DEATH_TOOLTIP = Component.translatable(
            "gui.luna_npc.create_npc.respawn_at_death.tooltip");

    private static final Component SPAWN_GLOBAL_TOOLTIP = Component.translatable(
            "gui.luna_npc.create_npc.spawn_global.tooltip");

    private static final Component REQUIRE_LOS_TOOLTIP = Component.translatable(
            "gui.luna_npc.create_npc.require_los.tooltip");

    private static final Component DIFFICULTY_SCALING_TOOLTIP = Component.translatable(
            "gui.luna_npc.create_npc.difficulty_scaling.tooltip");

    private boolean nameTagShown = true;
    private NpcSpawnSettings spawnSettings = NpcSpawnSettings.defaults();
    private NpcJobSettings jobSettings = NpcJobSettings.defaults();
    private NpcJobType jobType = NpcJobType.NONE;
    private boolean blockOnAnyHit;
    private boolean blockAttacker;
    private boolean offerAllQuests;
    private NpcDialog dialog = NpcDialog.defaults();
    private boolean dialogSurvivesNpcDeath;
    private boolean dialogSurvivesPlayerDeath;
    /**
     * Keyed by drop slot index, so entries iterate in ascending slot order; an entry is replaced
     * wholesale, never mutated, when its chance changes.
     */
    private final Map<Integer, NpcDropSettings.NpcItemDrop> itemDrops = new TreeMap<>();
    /**
     * -1 means no slot is selected; ChanceSlider uses this value both as the itemDrops key and as
     * the dropSlots index.
     */
    private int selectedDropSlot = -1;
    private boolean hoverEnabled;
    private boolean meleeEnabled = true;
    private boolean rangedEnabled;
    private boolean requireLos = true;
    private boolean difficultyScaling = false;
    private boolean bossBarEnabled;
    /**
     * Pixel offset subtracted from every combat row's base Y before painting.
     */
    private int combatScroll;
    /**
     * One button per slot, indexed by the same slot numbers used as itemDrops keys.
     */
    private final ItemSlotButton[] dropSlots = new ItemSlotButton[36];
    private boolean respawnEnabled;
    private boolean respawnAtDeath;
    private boolean naturalSpawnEnabled;
    private boolean useGlobalBiome;
    /**
     * Maps a row key to its base Y; a missing key means the row is not currently laid out, and
     * insertion order is kept.
     */
    private final Map<String, Integer> combatY = new LinkedHashMap<>();

    private void extractJobsTab(GuiGraphicsExtractor g, int leftX, int rightX) {
        int firstColumnX = rightX + 10;
        // The second column sits 184 px right of the first and is shared by the paired options on
        // each row.
        int secondColumnX = firstColumnX + 184;
        columnLabel(g, Component.translatable("gui.luna_npc.create_npc.job_type"), firstColumnX, colRowY(0), 72);

        // With no job only the hint is drawn, wrapped to 360 px, so no other job sections or
        // warnings appear.
        if (jobType == NpcJobType.NONE) {
            g.textWithWordWrap(font,
                    Component.translatable("gui.luna_npc.create_npc.job_type_hint"),
                    firstColumnX, colRowY(1) + 4, 360, 0xFFC8C8D0);
            return;
        }

        if (jobType == NpcJobType.QUESTS) {
            columnLabel(g, Component.translatable("gui.luna_npc.create_npc.offer_all_quests"), secondColumnX, colRowY(0), 72);
        }
        if (jobType == NpcJobType.DIALOG) {
            columnLabel(g, Component.translatable("gui.luna_npc.create_npc.dialog_name"), secondColumnX, colRowY(0), 72);
        }

        // Farming is the only job without the hit-blocking interaction options.
        if (jobType != NpcJobType.FARMING) {
            sectionTitle(g, Component.translatable("gui.luna_npc.create_npc.interaction"), firstColumnX, 94);
            columnLabel(g, Component.translatable("gui.luna_npc.create_npc.block_any_hit"), firstColumnX, 106, 72);
            columnLabel(g, Component.translatable("gui.luna_npc.create_npc.block_attacker"), secondColumnX, 106, 72);
        }

        if (jobType == NpcJobType.TRADING || jobType == NpcJobType.QUESTS) {
            sectionTitle(g, Component.translatable("gui.luna_npc.create_npc.job_sounds"), firstColumnX, 154);
        }
        // Dialog returns after its story block, so the sub-type section and both warnings below
        // are never drawn for dialog NPCs.
        if (jobType == NpcJobType.DIALOG) {
            sectionTitle(g, Component.translatable("gui.luna_npc.create_npc.dialog_story"), firstColumnX, 154);
            columnLabel(g, Component.translatable("gui.luna_npc.create_npc.dialog_survive_npc_death"), firstColumnX, 166, 72);
            columnLabel(g, Component.translatable("gui.luna_npc.create_npc.dialog_survive_player_death"), secondColumnX, 166, 72);
            g.text(font, Component.translatable("gui.luna_npc.create_npc.dialog_nodes", dialog.nodes().size()), firstColumnX, 230, 0xFFC8C8D0);
            return;
        } else if (jobType == NpcJobType.TRADING) {
            columnLabel(g, Component.translatable("gui.luna_npc.create_npc.trade_success_sound"), firstColumnX, 166, 72);
            columnLabel(g, Component.translatable("gui.luna_npc.create_npc.trade_fail_sound"), secondColumnX, 166, 72);
        }
        if (jobType == NpcJobType.QUESTS) {
            columnLabel(g, Component.translatable("gui.luna_npc.create_npc.quest_complete_sound"), firstColumnX, 166, 72);
        }

        int liveCount = liveSubTypeCount();
        int liveSum = liveWeightSum();
        // Warns when at least one sub-type is live and the weights miss 100, except for quests;
        // e.g. two live types weighted 60 and 30 give 90 and trigger it.
        boolean sumWarn = liveCount > 0 && liveSum != 100 && jobType != NpcJobType.QUESTS;
        Component subTypes = Component.translatable("gui.luna_npc.create_npc.sub_types", liveCount, liveSum + "%");
        sectionTitle(g, subTypes, firstColumnX, 192);
        int warnWidth = 136;
        // Warnings stack upwards from the bottom of the left panel.
        int stackBottom = 306;

        if (sumWarn) {
            // The icon sits 4 px past the end of the section title text on the same row.
            int iconX = firstColumnX + font.width(subTypes) + 4;
            g.text(font, Component.literal("⚠"), iconX, 192, 0xFFE33B3B);
            Component warning = Component.translatable("gui.luna_npc.create_npc.weight_sum_warning");
            // Bottom-aligns the wrapped text on stackBottom; e.g. a warning 18 px tall lands at Y
            // 288 when stackBottom is 306.
            int warnY = stackBottom - font.wordWrapHeight(warning, warnWidth);
            g.textWithWordWrap(font, warning, leftX + 7, warnY, warnWidth, 0xFFE33B3B);
            // Leaves a 6 px gap so the farming warning stacks above this one instead of
            // overlapping it.
            stackBottom = warnY - 6;
        }

        // Drawn at the current stackBottom, so it sits directly at the bottom when no weight
        // warning is shown.
        boolean farmingWarn = NpcWarnings.farmingOnNaturalSpawn(jobSettings, spawnSettings);
        if (farmingWarn) {
            Component warning = Component.translatable("gui.luna_npc.create_npc.farming_natural_warning");
            int warnY = stackBottom - font.wordWrapHeight(warning, warnWidth);
            g.textWithWordWrap(font, warning, leftX + 7, warnY, warnWidth, 0xFFE0C060);
        }
    }

    // ── Scrollable combat tab ────────────────────────────────────────────────
    //
    // Combat rows keep fixed base Y values; every paint offsets them by
    // -combatScroll and skips rows outside the visible window
    // [combatClipTop() .. 310].

    private void combatText(GuiGraphicsExtractor g, Component text, int x, int baseY, int color) {
        // E.g. base Y 200 with combatScroll 40 paints at 160.
        int y = baseY - combatScroll;
        // The whole 10 px text row must fit inside the window, so partly scrolled rows are hidden,
        // not clipped.
        if (y >= combatClipTop() && y + 10 <= 310) {
            g.text(font, text, x, y, color);
        }
    }

    private void combatColumnLabel(GuiGraphicsExtractor g, Component text, int x, int baseY) {
        int rowTop = baseY - combatScroll;
        // The visibility test uses offsets 6 and 16 from the row top rather than 0 and 10, so
        // labels keep a different window than plain text.
        if (rowTop + 6 >= combatClipTop() && rowTop + 16 <= 310) {
            columnLabel(g, text, x, rowTop, 72);
        }
    }

    // Draws the label only when its row is currently laid out.
    private void combatOptionalLabel(GuiGraphicsExtractor g, Component text, int labelX, String key) {
        // Null when the row was not laid out, so the label for a hidden option is skipped.
        Integer base = combatY.get(key);
        if (base != null) {
            combatColumnLabel(g, text, labelX, base);
        }
    }

    private void combatSection(GuiGraphicsExtractor g, Component title, int baseY, int rightX) {
        int y = baseY - combatScroll;
        if (y >= combatClipTop() && y + 10 <= 310) {
            g.text(font, title, rightX + 10, y, 0xFFE0C060);
            // Draws a 1 px rule at y+3, running from 6 px after the title to 12 px short of the
            // 380 px panel's right edge.
            g.fill(rightX + 16 + font.width(title), y + 3, rightX + 380 - 12, y + 4, 0xFFE0C060);
        }
    }

    private void extractCombatScrollbar(GuiGraphicsExtractor g, int rightX) {
        int maxScroll = maxCombatScroll();
        // No scrollbar is drawn when the content fits and there is nothing to scroll.
        if (maxScroll <= 0) return;
        int trackTop = combatClipTop();
        int trackH = 228;
        // Thumb height is proportional to the visible share and never below 16 px; e.g. maxScroll
        // 114 gives 228*228/342 = 152.
        int thumbH = Math.max(16, trackH * trackH / (trackH + maxScroll));
        // Multiplies before dividing to keep integer precision; e.g. with thumb 152, scroll 57 of
        // 114 gives trackTop + 76*57/114 = trackTop + 38.
        int thumbY = trackTop + (trackH - thumbH) * combatScroll / maxScroll;
        // A 3 px wide bar placed 6 px inside the panel's right edge.
        int sbX = rightX + 380 - 6;
        g.fill(sbX, trackTop, sbX + 3, trackTop + trackH, 0xFF2A2A34);
        g.fill(sbX, thumbY, sbX + 3, thumbY + thumbH, 0xFF5A5A68);
    }

    // ── Inner types ──────────────────────────────────────────────────────────

    private enum EditorTab {
        GENERAL, TRAITS, MOVEMENT, NAVIGATION, COMBAT, FACTION, SOUNDS, INVENTORY, SPAWN, JOBS
    }

    private enum SpawnMethod { BIOMES, STRUCTURES, ZONES }

    private record SpawnOption(String id, Component label, String search) {}

    /**
     * Groups the four controls of one impact configuration so they can be handled as a unit.
     */
    private record ImpactWidgets(Checkbox destroy, LabeledSlider radius, Button particle, LabeledSlider duration) {}

    // Slider representing drop chance from 0.01% to 100%.
    private class ChanceSlider extends AbstractSliderButton {
        ChanceSlider(int x, int y, int width, int height) {
            // Initial value 0.0 corresponds to the minimum chance of 0.01.
            super(x, y, width, height, Component.empty(), 0.0D);
        }

        void setChance(float chance) {
            // Inverse of chance(); e.g. chance 100 gives 1.0 and chance 50 gives about 0.49995.
            this.value = (chance - 0.01F) / 99.99F;
            this.updateMessage();
        }

        private float chance() {
            return 0.01F + (float) this.value * 99.99F;
        }

        @Override
        protected void updateMessage() {
            this.setMessage(Component.literal(formatChance(chance())));
        }

        @Override
        protected void applyValue() {
            // Only slots that already hold a drop are updated; moving the slider over an empty
            // selected slot changes nothing.
            NpcDropSettings.NpcItemDrop current = itemDrops.get(selectedDropSlot);
            if (current != null) {
                // Keeps the slot and item and swaps in a new record with the new chance, then
                // refreshes that slot button's short chance overlay.
                itemDrops.put(selectedDropSlot, new NpcDropSettings.NpcItemDrop(current.slot(), current.itemId(), chance()));
                dropSlots[selectedDropSlot].setOverlayText(shortChance(chance()));
            }
        }
    }
}
