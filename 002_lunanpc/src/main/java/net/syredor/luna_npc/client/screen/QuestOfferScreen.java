/*
 * Shows an NPC's quest offers in two panels: a selectable list on the left and, on the right, the
 * chosen quest's description, objective counters, XP, time and a grid of reward items. The
 * constructor and apply both load the quests and the per-quest status records from a
 * QuestOffersPayload. init then builds the buttons, the 27 reward slots and the list, and
 * updateDetail brings the button states and reward slots in line with the selection. Rendering
 * reads the same fields every frame. Accept and Turn in only send packets, so nothing visible
 * changes until the next apply.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.syredor.luna_npc.api.NpcQuest;
import net.syredor.luna_npc.api.NpcQuestObjective;
import net.syredor.luna_npc.api.NpcTradeStack;
import net.syredor.luna_npc.client.util.ClientRegistries;
import net.syredor.luna_npc.client.widget.ItemSlotButton;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.syredor.luna_npc.job.QuestEvents;
import net.syredor.luna_npc.network.QuestAcceptPayload;
import net.syredor.luna_npc.network.QuestOffersPayload;
import net.syredor.luna_npc.network.QuestTurnInPayload;
import net.syredor.luna_npc.npc.NpcEquipment;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

/**
 * The quest <em>offer</em> screen for an NPC's quests.
 * One panel lists the NPC's quests; selecting one shows its details — description,
 * objectives (with {@code progress/amount} counters), rewards and time limit or time left.
 * The status of each quest — <em>available / active / ready to turn in</em> — comes from
 * the server in the offers packet.
 *
 * <p><b>Accept</b> and <b>Turn in</b> send {@link QuestAcceptPayload} /
 * {@link QuestTurnInPayload} for the selected quest. A fresh {@link QuestOffersPayload}
 * can be handed to {@link #apply}, which refreshes this open screen in place.
 */
public class QuestOfferScreen extends LunaScreen {
    /**
     * Top y of both panels; the detail text starts 20 px below it, at y 66.
     */
    private static final int LIST_TOP = 46;
    private static final int LIST_WIDTH = 130;
    private static final int INFO_WIDTH = 200;
    private static final int PANEL_HEIGHT = 172;
    private static final int GAP = 8;

    /**
     * Width of the reward grid in slots; with three rows there are 27 slots, so only the first 27
     * rewards can appear.
     */
    private static final int REWARD_COLUMNS = 9;
    /**
     * ARGB colour for an objective whose progress has reached its amount.
     */
    private static final int COMPLETE_COLOR = 0xFF66DD66;

    private final int npcEntityId;
    private List<NpcQuest> quests;
    /**
     * Status per quest id, filled from the payload; a later status with the same id replaces an
     * earlier one. A quest with no entry has a null status, which leaves both Accept and Turn in
     * disabled.
     */
    private final Map<String, QuestOffersPayload.QuestStatusView> statusByQuestId = new HashMap<>();
    /**
     * Created once in init and placed by index; updateDetail only changes their stacks, tooltips
     * and visibility.
     */
    private final ItemSlotButton[] rewardSlots = new ItemSlotButton[REWARD_COLUMNS * 3];

    private SimpleSelectionList questList;
    private Button acceptButton;
    private Button completeButton;

    /**
     * Index into quests, or -1 for no selection; every reader goes through selectedQuest, which
     * checks the bounds.
     */
    private int selectedIndex = -1;

    public QuestOfferScreen(QuestOffersPayload payload) {
        super(Component.translatable("gui.luna_npc.quest_offer.title"));
        this.npcEntityId = payload.npcEntityId();
        this.quests = payload.quests();
        for (var status : payload.statuses()) {
            statusByQuestId.put(status.questId(), status);
        }
        // Preselect the first quest so the detail panel is filled on open.
        if (!quests.isEmpty()) selectedIndex = 0;
    }

    public int npcEntityId() {
        return npcEntityId;
    }

    /** Applies a fresh offers packet, keeping the selection. */
    public void apply(QuestOffersPayload payload) {
        // Remember the selection by quest id rather than by index, because the new list may be
        // reordered or shorter.
        var prev = selectedQuest();
        String prevId = prev == null ? null : prev.questId();
        this.quests = payload.quests();
        statusByQuestId.clear();
        for (var status : payload.statuses()) {
            statusByQuestId.put(status.questId(), status);
        }
        // indexOfQuest returns -1 for a null id or a quest that is no longer offered; the
        // selection then falls back to the first quest, or stays -1 when no quests are left.
        this.selectedIndex = indexOfQuest(prevId);
        if (selectedIndex < 0 && !quests.isEmpty()) selectedIndex = 0;
        // Before init has run there are no widgets yet; init will build the list and details from
        // the fields set here.
        if (questList != null) {
            rebuildQuestList();
            updateDetail();
        }
    }

    /**
     * Linear search where the first matching id wins; a null id never matches, so it returns -1.
     */
    private int indexOfQuest(String questId) {
        for (int i = 0; i < quests.size(); i++) {
            if (quests.get(i).questId().equals(questId)) return i;
        }
        return -1;
    }

    private int leftX() {
        // Centres the 338 px wide group of list, gap and info panel; for example, width 400 gives
        // 200 - 169 = 31, so infoX is 31 + 138 = 169.
        return this.width / 2 - (LIST_WIDTH + GAP + INFO_WIDTH) / 2;
    }

    private int infoX() {
        return leftX() + LIST_WIDTH + GAP;
    }

    private int rewardGridLeft() {
        // Nine 18 px slots take 162 px, centred in the 200 px info panel with a 19 px offset; with
        // infoX 169 the grid starts at x 188.
        return infoX() + (INFO_WIDTH - REWARD_COLUMNS * 18) / 2;
    }

    private int rewardGridTop() {
        // The detail text cut-off (143) and the REWARDS heading (145) are both derived from this
        // value.
        return 156; // fixed below the detail text block
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        // Three 100 px buttons with 2 px gaps, spanning cx - 152 to cx + 152.
        int buttonsY = 230;
        this.acceptButton = addRenderableWidget(Button.builder(
                Component.translatable("gui.luna_npc.quest_offer.accept"),
                button -> sendAccept()).bounds(cx - 152, buttonsY, 100, 20).build());
        this.completeButton = addRenderableWidget(Button.builder(
                Component.translatable("gui.luna_npc.quest_offer.complete"),
                button -> sendTurnIn()).bounds(cx - 50, buttonsY, 100, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(cx + 52, buttonsY, 100, 20).build());

        int gridLeft = rewardGridLeft();
        int gridTop = rewardGridTop();
        // Slot i sits in column i % 9 and row i / 9; for example, i = 10 lands one slot right and
        // one row down, at (gridLeft + 18, gridTop + 18).
        for (int i = 0; i < rewardSlots.length; i++) {
            int x = gridLeft + (i % REWARD_COLUMNS) * 18;
            int y = gridTop + (i / REWARD_COLUMNS) * 18;
            rewardSlots[i] = addRenderableWidget(new ItemSlotButton(x, y,
                    Component.translatable("gui.luna_npc.quest_offer.rewards"), button -> {}));
            // Hidden until updateDetail gives the slot a reward.
            rewardSlots[i].visible = false;
        }

        // Built after the buttons and reward slots, because updateDetail below writes to
        // acceptButton, completeButton and every rewardSlots entry.
        this.questList = addRenderableWidget(new SimpleSelectionList(LIST_WIDTH, PANEL_HEIGHT, LIST_TOP));
        questList.setX(leftX());
        rebuildQuestList();
        updateDetail();
    }

    private void rebuildQuestList() {
        // Rebuilds every row from quests and statusByQuestId so prefixes and colours follow the
        // latest status, and passes the row at selectedIndex as the selection, or null when no row
        // matches.
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        SimpleSelectionList.Entry selected = null;
        for (int i = 0; i < quests.size(); i++) {
            NpcQuest quest = quests.get(i);
            // Copied into an effectively final local so that each row's click handler selects its
            // own index.
            int index = i;
            SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(
                    quest.questId(), rowLabel(quest), id -> select(index), null, rowColor(quest));
            entries.add(entry);
            if (i == selectedIndex) selected = entry;
        }
        questList.fill(entries, selected);
    }

    private void select(int index) {
        // List rows are not rebuilt here; only the button states and reward slots are refreshed.
        this.selectedIndex = index;
        updateDetail();
    }

    private NpcQuest selectedQuest() {
        // The bounds check returns null for -1 and for an index past the end of the list.
        return selectedIndex >= 0 && selectedIndex < quests.size() ? quests.get(selectedIndex) : null;
    }

    private QuestOffersPayload.QuestStatusView selectedStatus() {
        NpcQuest quest = selectedQuest();
        // Looks up by quest id, so a quest the payload gave no status for yields null.
        return quest == null ? null : statusByQuestId.get(quest.questId());
    }

    /** Refreshes button enabled-states and the reward slots for the selected quest. */
    private void updateDetail() {
        // A missing status counts as state 0 for the text, but both buttons also require a
        // non-null status, so they stay disabled without one.
        var status = selectedStatus();
        // 0 = available, 2 = ready to turn in
        int state = status == null ? 0 : status.state();
        boolean canAccept = status != null && state == 0;
        acceptButton.active = canAccept;
        // Turn in is enabled only in state 2; state 1 leaves both buttons disabled.
        completeButton.active = status != null && state == 2;

        NpcQuest quest = selectedQuest();
        // With no selection the list is empty, which hides every slot.
        List<NpcTradeStack> rewards = quest == null ? List.of() : quest.itemRewards();
        for (int i = 0; i < rewardSlots.length; i++) {
            ItemSlotButton slot = rewardSlots[i];
            if (i >= rewards.size()) {
                slot.visible = false;
                continue;
            }
            NpcTradeStack reward = rewards.get(i);
            ItemStack stack = NpcEquipment.resolve(reward.itemId(), reward.enchants(),
                    ClientRegistries.lookup());
            // An id that resolves to an empty stack hides its slot but keeps the position, so
            // later rewards stay at their own index and a gap shows.
            if (stack.isEmpty()) {
                slot.visible = false;
                continue;
            }
            // Sets the reward's count on the resolved stack so the slot shows the quest's amount.
            stack.setCount(reward.count());
            slot.setStack(stack);
            slot.setTooltip(Tooltip.create(stack.getHoverName()));
            slot.visible = true;
        }
    }

    private void sendAccept() {
        NpcQuest quest = selectedQuest();
        if (quest != null) {
            // Sends only the NPC entity id and the quest id; nothing changes locally until a new
            // payload is passed to apply.
            ClientPlayNetworking.send(new QuestAcceptPayload(npcEntityId, quest.questId()));
        }
    }

    private void sendTurnIn() {
        NpcQuest quest = selectedQuest();
        if (quest != null) {
            // Same pattern as sendAccept, using the turn-in packet.
            ClientPlayNetworking.send(new QuestTurnInPayload(npcEntityId, quest.questId()));
        }
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        // The list panel is padded by 5 px on every side of the list.
        panel(graphics, leftX() - 5, LIST_TOP - 5, LIST_WIDTH + 10, PANEL_HEIGHT + 10);
        NpcQuest quest = selectedQuest();
        // With no selection the info panel falls back to the screen title key.
        Component info = quest == null
                ? Component.translatable("gui.luna_npc.quest_offer.title")
                : Component.literal(displayTitle(quest));
        titledPanel(graphics, infoX(), LIST_TOP, INFO_WIDTH, PANEL_HEIGHT, info);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        screenTitle(graphics);
        // With no quests the info panel shows only the "none" message, centred at y 128.
        if (quests.isEmpty()) {
            graphics.centeredText(font, Component.translatable("gui.luna_npc.quest_offer.none"),
                    infoX() + INFO_WIDTH / 2, 128, 0xFFC8C8D0);
            return;
        }
        NpcQuest quest = selectedQuest();
        var status = selectedStatus();
        // Guards the detail text below against a null selection.
        if (quest == null) return;

        int textX = infoX() + 8;
        int textMaxY = rewardGridTop() - 13; // leave the REWARDS heading clear above the slots
        // Text starts 20 px below the panel top, at y 66.
        int y = LIST_TOP + 20;

        // Description (wrapped, capped so objectives have room).
        if (!quest.description().isBlank()) {
            // drawWrapped returns the y just under the last of at most three lines, and 3 px of
            // spacing is added; for example, two lines from y 66 end at 86, so objectives start at
            // 89.
            y = drawWrapped(graphics, font, quest.description(), textX, y, INFO_WIDTH - 16, 0xFFC8C8D0, 3) + 3;
        }
        // Objectives with progress counters.
        List<NpcQuestObjective> objectives = quest.objectives();
        // Each line takes 11 px and is drawn only while y is at most textMaxY (143); with no
        // description, lines at 66, 77, ..., 143 fit eight objectives before the rest are cut.
        for (int i = 0; i < objectives.size() && y <= textMaxY; i++, y += 11) {
            graphics.text(font, objectiveLine(objectives.get(i), status, i), textX, y,
                    objectiveComplete(objectives.get(i), status, i) ? COMPLETE_COLOR : 0xFFC8C8D0);
        }
        // XP range + time limit (with remaining time once active).
        if (quest.xpMin() > 0 || quest.xpMax() > 0) {
            // Skipped when the objectives already used the room, and y advances only when this
            // line is drawn.
            if (y <= textMaxY) {
                graphics.text(font, Component.translatable("gui.luna_npc.quest_offer.reward_xp",
                        xpRange(quest)), textX, y, 0xFFE0C060);
                y += 11;
            }
        }
        // Drawn last and only when room remains, so y is not advanced afterwards.
        if (quest.timeLimitSeconds() > 0 && y <= textMaxY) {
            graphics.text(font, timeLine(quest, status), textX, y, 0xFFC8C8D0);
        }

        if (!quest.itemRewards().isEmpty()) {
            // The heading sits 11 px above the grid, at y 145, just below the text cut-off of 143.
            sectionTitle(graphics, Component.translatable("gui.luna_npc.quest_offer.rewards"),
                    textX, rewardGridTop() - 11);
        }
    }

    /** One objective line with its {@code done/amount} counter. */
    private Component objectiveLine(NpcQuestObjective objective,
                                    QuestOffersPayload.QuestStatusView status, int index) {
        // The objective's progress comes from the entry at the same index in the status progress
        // list.
        return objectiveText(objective, progressAt(status, index));
    }

    static Component objectiveText(NpcQuestObjective objective, int progress) {
        // This switch expression has no default, so every objective type needs its own case here.
        // Kill and collect objectives show progress/amount, while enter objectives show only the
        // prettified target id.
        return switch (objective.type()) {
            case KILL_MOB -> Component.translatable("gui.luna_npc.quest_offer.objective_kill",
                    mobName(objective.targetId()), progress, objective.amount());
            case COLLECT_ITEMS -> Component.translatable("gui.luna_npc.quest_offer.objective_collect",
                    itemName(objective.targetId()), progress, objective.amount());
            case KILL_PLAYERS -> Component.translatable("gui.luna_npc.quest_offer.objective_kill_players",
                    progress, objective.amount());
            case ENTER_BIOME -> Component.translatable("gui.luna_npc.quest_offer.objective_enter_biome",
                    prettyId(objective.targetId()));
            case ENTER_STRUCTURE -> Component.translatable("gui.luna_npc.quest_offer.objective_enter_structure",
                    prettyId(objective.targetId()));
            case ENTER_DIMENSION -> Component.translatable("gui.luna_npc.quest_offer.objective_enter_dimension",
                    prettyId(objective.targetId()));
        };
    }

    /**
     * The display title: the explicit {@link NpcQuest#title() title} field, or the internal
     * {@link NpcQuest#name() name} when the title is blank.
     */
    private static String displayTitle(NpcQuest quest) {
        return quest.title().isBlank() ? quest.name() : quest.title();
    }

    // --- Pure helpers ---------------------------------------------------------------

    /**
     * The human label for an identifier: its path with underscores as spaces, e.g.
     * {@code "minecraft:iron_door"} → {@code "iron door"}; an unparsable id is used as is.
     */
    static String prettyId(String id) {
        // tryParse gives null for an id it can't parse, which keeps the whole string; for example,
        // "minecraft:the_end" becomes "the end".
        Identifier parsed = Identifier.tryParse(id);
        String path = parsed == null ? id : parsed.getPath();
        return path.replace('_', ' ');
    }

    /**
     * Word-wraps {@code text} to {@code width} px and draws at most {@code maxLines}, one per
     * 10 px.
     *
     * @return the y coordinate just below the last drawn line
     */
    static int drawWrapped(GuiGraphicsExtractor graphics, Font font, String text,
                           int x, int y, int width, int color, int maxLines) {
        // font.split does the wrapping; lines past maxLines are dropped, and maxLines 0 returns y
        // unchanged.
        List<FormattedCharSequence> lines = font.split(Component.literal(text), width);
        int shown = Math.min(lines.size(), maxLines);
        for (int i = 0; i < shown; i++) {
            graphics.text(font, lines.get(i), x, y, color);
            y += 10;
        }
        return y;
    }

    private boolean objectiveComplete(NpcQuestObjective objective,
                                      QuestOffersPayload.QuestStatusView status, int index) {
        // An objective with amount 0 or less counts as complete even without a status, since
        // missing progress reads as 0.
        return progressAt(status, index) >= objective.amount();
    }

    private static int progressAt(QuestOffersPayload.QuestStatusView status, int index) {
        // No status, or an index beyond the progress list, reads as 0 progress.
        return status == null || index >= status.progress().size() ? 0 : status.progress().get(index);
    }

    private Component timeLine(NpcQuest quest,
                               QuestOffersPayload.QuestStatusView status) {
        // With no status or state 0 the full limit is shown; in any other state the server-sent
        // secondsLeft is shown.
        if (status == null || status.state() == 0) {
            return Component.translatable("gui.luna_npc.quest_offer.time_limit",
                    QuestEvents.formatDuration(quest.timeLimitSeconds()));
        }
        return Component.translatable("gui.luna_npc.quest_offer.time_left",
                QuestEvents.formatDuration(status.secondsLeft()));
    }

    private static String xpRange(NpcQuest quest) {
        // Equal bounds print one number, so 5 and 5 give "5"; otherwise 3 and 8 give "3-8".
        return quest.xpMin() == quest.xpMax()
                ? String.valueOf(quest.xpMin())
                : quest.xpMin() + "-" + quest.xpMax();
    }

    // --- List row styling -----------------------------------------------------------

    private Component rowLabel(NpcQuest quest) {
        // Rows use the internal name, not displayTitle; state 2 gets a check prefix and state 1 an
        // arrow prefix.
        QuestOffersPayload.QuestStatusView status = statusByQuestId.get(quest.questId());
        String prefix = "";
        if (status != null && status.state() == 2) prefix = "✔ ";
        else if (status != null && status.state() == 1) prefix = "▸ ";
        return Component.literal(prefix + quest.name());
    }

    private int rowColor(NpcQuest quest) {
        // Gold for state 2, white for state 1, and grey for state 0, any other state or no status.
        QuestOffersPayload.QuestStatusView status = statusByQuestId.get(quest.questId());
        if (status == null) return 0xFFC8C8D0;
        return switch (status.state()) {
            case 2 -> 0xFFE0C060;
            case 1 -> 0xFFFFFFFF;
            default -> 0xFFC8C8D0;
        };
    }

    private static Component mobName(String entityTypeId) {
        // Falls back to the raw id when it can't be parsed or has no registered entity type.
        Identifier id = Identifier.tryParse(entityTypeId);
        if (id == null) return Component.literal(entityTypeId);
        return BuiltInRegistries.ENTITY_TYPE.getOptional(id).map(EntityType::getDescription)
                .orElse(Component.literal(entityTypeId));
    }

    private static Component itemName(String itemId) {
        // An id that resolves to an empty stack is shown as written.
        ItemStack stack = NpcEquipment.resolve(itemId);
        return stack.isEmpty() ? Component.literal(itemId) : stack.getHoverName();
    }
}
