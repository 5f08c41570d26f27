package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.syredor.luna_npc.api.NpcQuestObjective;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.syredor.luna_npc.job.QuestEvents;
import net.syredor.luna_npc.network.ActiveQuestsPayload;
import net.syredor.luna_npc.network.QuestAbandonPayload;
import net.syredor.luna_npc.network.QuestBookRequestPayload;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * The "Quest Book": every quest the local player currently carries,
 * listed on the left - gold-toned once all objectives are complete - with the
 * selected quest's description, objectives (with progress) and time limit on the
 * right.
 *
 * <p>While open, the screen requests a fresh {@link ActiveQuestsPayload} every second
 * by sending a {@link QuestBookRequestPayload}; new snapshots are taken in through
 * {@link #apply}.</p>
 *
 * <p>An in-progress quest can be abandoned from here: the "Abandon" button is a
 * two-click danger button - the first click turns it red with a confirm wording,
 * the second actually sends {@link QuestAbandonPayload} (the confirmation window
 * lapses after ~4 seconds).</p>
 */
public class QuestBookScreen extends LunaScreen {

	private static final int LIST_TOP = 46;
	/** Width of the quest-title column. */
	private static final int LIST_WIDTH = 130;
	/** Width of the quest-information panel. */
	private static final int INFO_WIDTH = 200;
	/** Shared height of the list and the information panel. */
	private static final int PANEL_HEIGHT = 172;
	private static final int GAP = 8;
	/** Ticks between information refreshes: one second (20 ticks). */
	private static final int REFRESH_INTERVAL_TICKS = 20;
	private static final int COMPLETE_COLOR = 0xFF66DD66;
	/** Danger-button tint shown while the abandon is waiting for confirmation. */
	private static final int WARN_COLOR = 0xE33B3B;

	private List<ActiveQuestsPayload.ActiveQuestView> quests;
	/** When the displayed snapshot arrived - time-left values count down from here. */
	private long snapshotMillis;
	private SimpleSelectionList questList;
	private Button abandonButton;
	/** ID of the quest whose information is shown on the right; opens on the first one. */
	private String selectedQuestId;
	/** True between the first and second click of the two-step abandon. */
	private boolean confirmingAbandon;
	/** Countdown for the confirmation window (~4 seconds). */
	private int abandonConfirmTicks;
	private int refreshCounter;

	public QuestBookScreen(ActiveQuestsPayload payload) {
		super(Component.translatable("gui.luna_npc.quest_book.title"));
		this.quests = payload.quests();
		this.snapshotMillis = System.currentTimeMillis();
		// With no quests, selectedQuestId stays null, which keeps the abandon button disabled.
		if (!this.quests.isEmpty()) {
			this.selectedQuestId = this.quests.get(0).questId();
		}
	}

	private int leftX() {
		// The list, gap and panel are centred as one block: 130 + 8 + 200 = 338, so leftX is the
		// screen centre minus 169.
		return this.width / 2 - (LIST_WIDTH + GAP + INFO_WIDTH) / 2;
	}

	private int infoX() {
		return this.leftX() + LIST_WIDTH + GAP;
	}

	@Override
	protected void init() {
		// 46 + 172 + 12 = 230.
		int buttonY = LIST_TOP + PANEL_HEIGHT + 12;
		this.abandonButton = this.addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.quest_book.abandon"),
				button -> this.onAbandonPressed())
				.bounds(this.width / 2 - 102, buttonY, 100, 20).build());
		this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> this.onClose())
				.bounds(this.width / 2 + 2, buttonY, 100, 20).build());

		this.questList = this.addRenderableWidget(
				new SimpleSelectionList(LIST_WIDTH, PANEL_HEIGHT, LIST_TOP));
		this.questList.setX(this.leftX());
		this.rebuildList();
		this.updateAbandonButton();
	}

	/**
	 * Click handler of the "Abandon" button. The first click arms the confirmation
	 * (red button, changed wording, ~4 seconds to decide); only the second click
	 * commits and sends the abandon request to the server.
	 */
	private void onAbandonPressed() {
		if (this.selectedQuestId == null) {
			return;
		}
		if (this.confirmingAbandon) {
			// The local snapshot is left untouched; the quest only leaves the list once a later
			// snapshot without it reaches apply.
			ClientPlayNetworking.send(new QuestAbandonPayload(this.selectedQuestId));
			this.confirmingAbandon = false;
		} else {
			this.confirmingAbandon = true;
			// 80 ticks at 20 ticks per second gives the four-second window.
			this.abandonConfirmTicks = 80;
		}
		this.updateAbandonButton();
	}

	/** Renders the abandon button's idle or confirm state; disabled without a selection. */
	private void updateAbandonButton() {
		// This can run before init has created the button, for example from the constructor path
		// or apply.
		if (this.abandonButton == null) {
			return;
		}
		this.abandonButton.active = this.selectedQuestId != null;
		this.abandonButton.setMessage(this.confirmingAbandon
				? Component.translatable("gui.luna_npc.quest_book.abandon_confirm")
						.withStyle(style -> style.withColor(WARN_COLOR))
				: Component.translatable("gui.luna_npc.quest_book.abandon"));
	}

	/**
	 * Applies a fresh snapshot: resets the countdown reference, keeps the current
	 * selection if that quest is still present, and rebuilds the list rows so they
	 * pick up the new state.
	 */
	public void apply(ActiveQuestsPayload payload) {
		this.quests = payload.quests();
		this.snapshotMillis = System.currentTimeMillis();
		if (this.selectedQuestId == null
				|| this.quests.stream().noneMatch(q -> q.questId().equals(this.selectedQuestId))) {
			// If the selected quest vanished, selection moves to the first remaining quest, or to
			// null when none remain.
			this.selectedQuestId = this.quests.isEmpty() ? null : this.quests.get(0).questId();
			this.confirmingAbandon = false;
		}
		// A snapshot can arrive before init; init then builds the list from the stored quests.
		if (this.questList != null) {
			this.rebuildList();
			this.updateAbandonButton();
		}
	}

	@Override
	public void tick() {
		super.tick();
		// The countdown only runs while armed; when it reaches zero the button reverts to its idle
		// wording.
		if (this.confirmingAbandon && --this.abandonConfirmTicks <= 0) {
			this.confirmingAbandon = false;
			this.updateAbandonButton();
		}
		// The counter starts at 0, so the first request goes out on the 20th tick after opening.
		// Requests keep going out whether or not replies have arrived.
		if (++this.refreshCounter >= REFRESH_INTERVAL_TICKS) {
			this.refreshCounter = 0;
			ClientPlayNetworking.send(QuestBookRequestPayload.INSTANCE);
		}
	}

	/** Fills the left title column from the current snapshot; a new selection leaves confirm mode. */
	private void rebuildList() {
		List<SimpleSelectionList.Entry> entries = new ArrayList<>();
		SimpleSelectionList.Entry selected = null;
		for (ActiveQuestsPayload.ActiveQuestView quest : this.quests) {
			SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(quest.questId(),
					Component.literal(quest.title()),
					id -> {
						// Clicking the row that is already selected keeps a pending confirmation
						// armed; picking another quest disarms it.
						if (!id.equals(this.selectedQuestId)) {
							this.confirmingAbandon = false;
						}
						this.selectedQuestId = id;
						this.updateAbandonButton();
					},
					null, rowColor(quest));
			entries.add(entry);
			if (quest.questId().equals(this.selectedQuestId)) {
				selected = entry;
			}
		}
		// selected is null when selectedQuestId matches no quest in the snapshot.
		this.questList.fill(entries, selected);
	}

	/** The snapshot entry of the selected quest, or {@code null} when nothing is selected. */
	private ActiveQuestsPayload.ActiveQuestView selectedQuest() {
		if (this.selectedQuestId == null) {
			return null;
		}
		for (ActiveQuestsPayload.ActiveQuestView quest : this.quests) {
			if (quest.questId().equals(this.selectedQuestId)) {
				return quest;
			}
		}
		return null;
	}

	private int rowColor(ActiveQuestsPayload.ActiveQuestView quest) {
		return allComplete(quest) ? 0xFFE0C060 : 0xFFC8C8D0;
	}

	/** Whether every objective already reached its target amount (drives the list row color). */
	private boolean allComplete(ActiveQuestsPayload.ActiveQuestView quest) {
		List<NpcQuestObjective> objectives = quest.objectives();
		for (int i = 0; i < objectives.size(); i++) {
			// Missing progress counts as 0. A quest with no objectives counts as complete and is
			// drawn gold.
			if (progressAt(quest, i) < objectives.get(i).amount()) {
				return false;
			}
		}
		return true;
	}

	private static int progressAt(ActiveQuestsPayload.ActiveQuestView quest, int index) {
		// A progress list shorter than the objectives reads as 0 for the missing indices.
		return index < quest.progress().size() ? quest.progress().get(index) : 0;
	}

	/** Seconds left on a timed quest, counted down live between refreshes; 0 once expired. */
	private int liveSecondsLeft(ActiveQuestsPayload.ActiveQuestView quest) {
		// Integer division floors elapsed time. With secondsLeft 30 and 2.9 s elapsed, 30 - 2 = 28
		// is shown. Each snapshot restarts the count from its own value.
		long elapsedSeconds = (System.currentTimeMillis() - this.snapshotMillis) / 1000L;
		// Clamped at 0 so an expired timer never shows a negative duration.
		return (int) Math.max(0L, quest.secondsLeft() - elapsedSeconds);
	}

	@Override
	protected void extractPanels(GuiGraphicsExtractor graphics) {
		panel(graphics, this.leftX() - 5, LIST_TOP - 5, LIST_WIDTH + 10, PANEL_HEIGHT + 10);
		ActiveQuestsPayload.ActiveQuestView quest = this.selectedQuest();
		Component title = quest == null ? Component.translatable("gui.luna_npc.quest_book.title")
				: Component.literal(quest.title());
		titledPanel(graphics, this.infoX(), LIST_TOP, INFO_WIDTH, PANEL_HEIGHT, title);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		screenTitle(graphics);

		// An empty snapshot shows only the "none" message, centred in the info panel.
		if (this.quests.isEmpty()) {
			graphics.centeredText(this.font, Component.translatable("gui.luna_npc.quest_book.none"),
					this.infoX() + INFO_WIDTH / 2, LIST_TOP + PANEL_HEIGHT / 2 - 4, 0xFFC8C8D0);
			return;
		}
		ActiveQuestsPayload.ActiveQuestView quest = this.selectedQuest();
		if (quest == null) {
			return;
		}

		int x = this.infoX() + 8;
		// 46 + 172 - 14 = 204.
		int maxY = LIST_TOP + PANEL_HEIGHT - 14; // lowest line start; lines below it are not drawn
		int y = LIST_TOP + 20;
		if (!quest.description().isBlank()) {
			// Objectives start 3 px below the y that drawWrapped returns for the description.
			y = QuestOfferScreen.drawWrapped(graphics, this.font, quest.description(),
					x, y, INFO_WIDTH - 16, 0xFFC8C8D0, 4) + 3;
		}
		List<NpcQuestObjective> objectives = quest.objectives();
		// Each objective takes 11 px. Once y passes maxY the remaining objectives are not drawn.
		for (int i = 0; i < objectives.size() && y <= maxY; i++, y += 11) {
			NpcQuestObjective objective = objectives.get(i);
			int have = progressAt(quest, i);
			int color = have >= objective.amount() ? COMPLETE_COLOR : 0xFFC8C8D0;
			graphics.text(this.font, QuestOfferScreen.objectiveText(objective, have), x, y, color);
		}
		// The time-left line is drawn only if the objectives left room for it.
		if (quest.timed() && y <= maxY) {
			graphics.text(this.font,
					Component.translatable("gui.luna_npc.quest_book.time_left",
							QuestEvents.formatDuration(this.liveSecondsLeft(quest))),
					x, y, 0xFFE0C060);
		}
	}
}
