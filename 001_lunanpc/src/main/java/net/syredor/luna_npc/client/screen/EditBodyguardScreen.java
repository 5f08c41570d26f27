/*
 * Edits a working copy of bodyguard settings on three tabbed pages and hands the rebuilt settings
 * back through a callback when the screen closes. The constructor copies every value into mutable
 * fields. Each widget writes into those fields through its change callback. Changes that alter the
 * layout call rebuildWidgets, which runs init again and builds only the current page. On close,
 * build() assembles a fresh NpcBodyguardSettings for onApply, and rendering calls build() each
 * frame to draw the target summary and warnings.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.syredor.luna_npc.api.NpcAlliance;
import net.syredor.luna_npc.api.NpcBodyguardHire;
import net.syredor.luna_npc.api.NpcBodyguardSettings;
import net.syredor.luna_npc.api.NpcBodyguardSource;
import net.syredor.luna_npc.api.NpcGiveUpAction;
import net.syredor.luna_npc.api.NpcJobSettings;
import net.syredor.luna_npc.api.NpcPlayerRef;
import net.syredor.luna_npc.api.NpcProtectTargets;
import net.syredor.luna_npc.api.NpcTradeStack;
import net.syredor.luna_npc.api.NpcWarnings;
import net.syredor.luna_npc.client.ClientAlliances;
import net.syredor.luna_npc.client.ClientNpcCatalog;
import net.syredor.luna_npc.client.util.ClientRegistries;
import net.syredor.luna_npc.client.widget.ItemSlotButton;
import net.syredor.luna_npc.client.widget.LabeledSlider;
import net.syredor.luna_npc.network.NpcSummary;
import net.syredor.luna_npc.npc.NpcEquipment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Edit the bodyguard job: who gets protected, how far to watch, what hiring costs. */
public class EditBodyguardScreen extends LunaScreen {

	/**
	 * Layout in pixels relative to the centred panel: labels sit at LABEL_X, controls at
	 * CONTROL_X, and content row n starts at CONTENT_Y + n * ROW below the panel top.
	 */
	private static final int PANEL_WIDTH = 340;
	private static final int PANEL_HEIGHT = 300;
	private static final int LABEL_X = 12;
	private static final int CONTROL_X = 150;
	private static final int ROW = 22;
	private static final int PAGES_Y = 18;
	private static final int CONTENT_Y = 46;

	/**
	 * Cost slot i is drawn at the control column plus i * SLOT_PITCH, so the four slots span 120
	 * px of the 178 px control width.
	 */
	private static final int COST_SLOTS = 4;
	private static final int SLOT_PITCH = 30;

	/** Colour used for warning lines. */
	private static final int WARNING_COLOR = 0xFFE33B3B;

	/** The three tabs of the screen. */
	private enum Page { PROTECT, FOLLOW, DEFEND }

	/**
	 * Screen shown again after onApply has received the built settings.
	 */
	private final LunaScreen parent;
	private final Consumer<NpcBodyguardSettings> onApply;

	/**
	 * Held in a field, so the open tab survives rebuildWidgets; a new screen always starts on
	 * PROTECT.
	 */
	private Page page = Page.PROTECT;
	private NpcBodyguardSource source;
	/**
	 * Insertion-ordered collections keep picker and summary order stable, and the set types drop
	 * duplicate alliance ids and LIDs.
	 */
	private final Map<UUID, String> players = new LinkedHashMap<>();
	private final Set<String> alliances = new LinkedHashSet<>();
	private final Set<Long> npcs = new LinkedHashSet<>();

	private int range;
	private int stayRadius;
	private int walkWithin;
	private int teleportDistance;
	private int defenseSeconds;
	private boolean assist;
	private boolean retreat;
	private int retreatDistance;
	private boolean friendlyFire;

	/**
	 * An empty id marks an unused cost slot; the matching count defaults to 1.
	 */
	private final String[] costIds = new String[COST_SLOTS];
	private final int[] costCounts = new int[COST_SLOTS];
	private int hireSeconds;

	private boolean keepAfterDeath;
	private NpcGiveUpAction giveUp;

	/**
	 * Filled only while the hire rows are built; refreshCostSlots skips null entries.
	 */
	private final ItemSlotButton[] costSlots = new ItemSlotButton[COST_SLOTS];

	public EditBodyguardScreen(LunaScreen parent, NpcBodyguardSettings settings,
							   Consumer<NpcBodyguardSettings> onApply) {
		super(Component.translatable("gui.luna_npc.edit_bodyguard.title"));
		this.parent = parent;
		this.onApply = onApply;

		this.source = settings.source();
		NpcProtectTargets protect = settings.protect();
		protect.players().forEach(p -> this.players.put(p.id(), p.name()));
		this.alliances.addAll(protect.allianceIds());
		this.npcs.addAll(protect.npcLunaIds());

		this.range = settings.range();
		this.stayRadius = settings.stayRadius();
		this.walkWithin = settings.walkWithin();
		this.teleportDistance = settings.teleportDistance();
		this.defenseSeconds = settings.defenseSeconds();
		this.assist = settings.assistAttacks();
		this.retreat = settings.retreat();
		this.retreatDistance = settings.retreatDistance();
		this.friendlyFire = settings.friendlyFire();

		NpcBodyguardHire hire = settings.hire();
		// Copies the hire cost into the fixed slots: with two cost stacks, slots 0 and 1 take
		// their id and count, and slots 2 and 3 get an empty id and count 1.
		for (int i = 0; i < COST_SLOTS; i++) {
			boolean filled = i < hire.cost().size();
			this.costIds[i] = filled ? hire.cost().get(i).itemId() : "";
			this.costCounts[i] = filled ? hire.cost().get(i).count() : 1;
		}
		this.hireSeconds = hire.hireSeconds();

		this.keepAfterDeath = settings.keepAfterDeath();
		this.giveUp = settings.giveUp();
	}

	/** One line telling the creator who the bodyguard will protect. */
	public static Component protectSummary(NpcProtectTargets protect) {
		// With no targets of any kind, a single "nobody" line is shown instead of counts.
		if (protect.isEmpty()) {
			return Component.translatable("gui.luna_npc.edit_bodyguard.protect_nobody");
		}
		// Only non-zero groups are listed: 2 players and 1 NPC give the two localized parts joined
		// as "…, …", and alliances are skipped.
		List<String> parts = new ArrayList<>();
		addCount(parts, protect.players().size(), "player");
		addCount(parts, protect.allianceIds().size(), "alliance");
		addCount(parts, protect.npcLunaIds().size(), "npc");
		return Component.literal(String.join(", ", parts));
	}

	/**
	 * Chooses the singular key when count is 1 and the key plus "s" otherwise; a zero count adds
	 * nothing.
	 */
	private static void addCount(List<String> parts, int count, String key) {
		if (count > 0) {
			parts.add(Component.translatable(
				"gui.luna_npc.edit_bodyguard.count." + key + (count == 1 ? "" : "s"),
				count).getString());
		}
	}

	/** The problems the current settings have. Empty when none. */
	public static List<Component> warnings(NpcBodyguardSettings settings) {
		// Wraps the settings as job settings so the shared NpcWarnings checks can run on them;
		// warnings come back in a fixed order: nobody, range, teleport, retreat.
		NpcJobSettings job = NpcJobSettings.bodyguard(settings);
		List<Component> out = new ArrayList<>();
		if (NpcWarnings.bodyguardProtectsNobody(job)) {
			out.add(Component.translatable("gui.luna_npc.create_npc.bodyguard_nobody_warning"));
		}
		if (NpcWarnings.bodyguardRangeTooShort(job)) {
			out.add(Component.translatable("gui.luna_npc.create_npc.bodyguard_range_warning"));
		}
		if (NpcWarnings.bodyguardTeleportTooClose(job)) {
			out.add(Component.translatable("gui.luna_npc.create_npc.bodyguard_teleport_warning"));
		}
		if (NpcWarnings.bodyguardRetreatTooClose(job)) {
			out.add(Component.translatable("gui.luna_npc.create_npc.bodyguard_retreat_warning"));
		}
		return out;
	}

	/**
	 * Centres the panel horizontally, e.g. a screen 854 wide gives 427 - 170 = 257.
	 */
	private int panelX() {
		return this.width / 2 - PANEL_WIDTH / 2;
	}

	private int panelY() {
		return this.height / 2 - PANEL_HEIGHT / 2;
	}

	private int rowY(int row) {
		return panelY() + CONTENT_Y + row * ROW;
	}

	/**
	 * 340 - 150 - 12 = 178 px, leaving a 12 px margin on the right.
	 */
	private int controlWidth() {
		return PANEL_WIDTH - CONTROL_X - 12;
	}

	@Override
	protected void init() {
		// (340 - 24 - 8) / 3 = 102 px per tab, with 4 px gaps between tabs starting 12 px inside
		// the panel.
		int tabWidth = (PANEL_WIDTH - 24 - 8) / 3;
		int tabX = panelX() + 12;
		for (Page p : Page.values()) {
			Button tab = this.addRenderableWidget(Button.builder(
					Component.translatable("gui.luna_npc.edit_bodyguard.page."
						+ p.name().toLowerCase(Locale.ROOT)),
					b -> {
						this.page = p;
						this.rebuildWidgets();
					})
				.bounds(tabX + p.ordinal() * (tabWidth + 4), panelY() + PAGES_Y, tabWidth, 20)
				.build());
			// The tab of the open page is disabled, so it marks the current page and clicking it
			// does nothing.
			tab.active = p != this.page;
		}

		switch (this.page) {
			case PROTECT -> buildProtectPage();
			case FOLLOW -> buildFollowPage();
			case DEFEND -> buildDefendPage();
		}

		// Done goes through onClose, so the edits are applied whether the screen closes by this
		// button or any other path that calls onClose.
		this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
			.bounds(this.width / 2 - 50, panelY() + PANEL_HEIGHT - 26, 100, 20).build());
	}

	private void buildProtectPage() {
		int x = panelX() + CONTROL_X;

		// The source flips the whole page below it.
		this.addRenderableWidget(CycleButton.builder(
				(NpcBodyguardSource s) -> Component.translatable(
					"gui.luna_npc.edit_bodyguard.source." + s.getSerializedName()), this.source)
			.withValues(NpcBodyguardSource.values())
			.displayOnlyValue()
			.withTooltip(s -> Tooltip.create(Component.translatable(
				"gui.luna_npc.edit_bodyguard.source.tooltip")))
			.create(x, rowY(0), controlWidth(), 20, Component.empty(), (btn, value) -> {
				// Switching source swaps the target rows for the hire rows, so the page has to be
				// rebuilt.
				this.source = value;
				this.rebuildWidgets();
			}));

		// The range slider covers 1 to 128 blocks in whole numbers, because slider() rounds the
		// value.
		slider(x, rowY(1), controlWidth(), 1, 128, this.range, " blocks", v -> this.range = v,
			"gui.luna_npc.edit_bodyguard.range.tooltip");

		if (this.source == NpcBodyguardSource.TARGETS) {
			buildTargetRows(x);
		} else {
			buildHireRows(x);
		}
	}

	private void buildTargetRows(int x) {
		int w = controlWidth();
		// Each button shows how many entries are picked; the picker screens replace the whole
		// selection through their callbacks.
		this.addRenderableWidget(Button.builder(pickLabel(this.players.size()), b -> pickPlayers())
			.bounds(x, rowY(2), w, 20).build());
		this.addRenderableWidget(Button.builder(pickLabel(this.alliances.size()), b -> pickAlliances())
			.bounds(x, rowY(3), w, 20)
			.tooltip(Tooltip.create(Component.translatable("gui.luna_npc.edit_bodyguard.alliances.tooltip")))
			.build());
		this.addRenderableWidget(Button.builder(pickLabel(this.npcs.size()), b -> pickNpcs())
			.bounds(x, rowY(4), w, 20)
			.tooltip(Tooltip.create(Component.translatable("gui.luna_npc.edit_bodyguard.npcs.tooltip")))
			.build());

		// NPCs can also be added by typing their LID.
		EditBox lunaBox = this.addRenderableWidget(new EditBox(this.font, x, rowY(5), w - 44, 20,
			Component.translatable("gui.luna_npc.edit_bodyguard.add_lid")));
		lunaBox.setMaxLength(10);
		lunaBox.setHint(Component.translatable("gui.luna_npc.edit_bodyguard.add_lid"));
		this.addRenderableWidget(Button.builder(Component.literal("+"), b -> {
			// Non-digits are stripped, e.g. "LID 42" becomes 42. The 10-character box limit keeps
			// the number within long range.
			String digits = lunaBox.getValue().replaceAll("[^0-9]", "");
			// Adding is refused once 50 NPCs are set; a LID already in the set is not added twice.
			if (!digits.isEmpty() && this.npcs.size() < 50) {
				this.npcs.add(Long.parseLong(digits));
				// Rebuilding refreshes the count shown on the NPC picker button.
				this.rebuildWidgets();
			}
		}).bounds(x + w - 40, rowY(5), 40, 20).build());
	}

	private void buildHireRows(int x) {
		for (int i = 0; i < COST_SLOTS; i++) {
			final int slot = i;
			int slotX = x + i * SLOT_PITCH;
			this.costSlots[slot] = this.addRenderableWidget(new ItemSlotButton(slotX, rowY(2), this.title, event -> {
				// Event button 3 clears the slot in place. Any other button opens the item picker
				// with this screen as its parent.
				if (event.button() == 3) {
					this.costIds[slot] = "";
					refreshCostSlots();
				} else {
					Minecraft.getInstance().setScreenAndShow(new ItemPickerScreen(this, null, id -> {
						this.costIds[slot] = id;
						// A newly picked item always gets a count of at least 1.
						this.costCounts[slot] = Math.max(1, this.costCounts[slot]);
					}));
				}
			}));

			// The count field sits under its slot and takes at most 2 characters, capped at 64 by
			// numberField. Typing 0 or clearing the field stores 1 here.
			numberField(slotX - 4, rowY(2) + 20, 26, this.costCounts[slot], 2, 64,
				v -> {
					this.costCounts[slot] = Math.max(1, v);
					refreshCostSlots();
				});
		}
		// Run after all four slots exist, so every slot shows the item and count already stored.
		refreshCostSlots();

		// Up to 6 digits are accepted, but the value is capped, so typing 999999 stores 360000.
		numberField(x, rowY(4), controlWidth(), this.hireSeconds, 6, 360000,
				v -> this.hireSeconds = v)
			.setTooltip(Tooltip.create(Component.translatable(
				"gui.luna_npc.edit_bodyguard.hire_seconds.tooltip")));
	}

	private void buildFollowPage() {
		int x = panelX() + CONTROL_X;
		int w = controlWidth();

		// Stay radius covers 1 to 16 blocks and walk-within covers 1 to 25, both rounded to whole
		// blocks.
		slider(x, rowY(0), w, 1, 16,
			this.stayRadius, " blocks", v -> this.stayRadius = v,
			"gui.luna_npc.edit_bodyguard.stay_radius.tooltip");

		slider(x, rowY(1), w, 1, 25,
			this.walkWithin, " blocks", v -> this.walkWithin = v,
			"gui.luna_npc.edit_bodyguard.walk_within.tooltip");

		// The teleport slider runs from 0 to 256 blocks; 0 is labelled with the "off" text instead
		// of a distance.
		LabeledSlider teleport = this.addRenderableWidget(new LabeledSlider(x, rowY(2), w, 20,
			Component.empty(), 0.0F, 256.0F, this.teleportDistance,
			value -> {
				// The label rounds the same way as the stored value, so the text always matches
				// what is saved.
				int blocks = Math.round(value.floatValue());
				return blocks == 0
					? Component.translatable("gui.luna_npc.edit_bodyguard.off").getString()
					: blocks + " blocks";
			},
			value -> this.teleportDistance = Math.round(value.floatValue())));
		teleport.setTooltip(Tooltip.create(Component.translatable(
			"gui.luna_npc.edit_bodyguard.teleport.tooltip")));

		// The boolean cycles between the "keep" and "give up" labels, with true meaning keep.
		this.addRenderableWidget(CycleButton.booleanBuilder(
				Component.translatable("gui.luna_npc.edit_bodyguard.keep_after_death.keep"),
				Component.translatable("gui.luna_npc.edit_bodyguard.keep_after_death.give_up"),
				this.keepAfterDeath)
			.displayOnlyValue()
			.withTooltip(v -> Tooltip.create(Component.translatable(
				"gui.luna_npc.edit_bodyguard.keep_after_death.tooltip")))
			.create(x, rowY(3), w, 20, Component.empty(), (btn, value) -> this.keepAfterDeath = value));

		// Cycles through every NpcGiveUpAction value, labelled by its serialized name.
		this.addRenderableWidget(CycleButton.<NpcGiveUpAction>builder(
				g -> Component.translatable("gui.luna_npc.edit_bodyguard.give_up." + g.getSerializedName()),
				this.giveUp)
			.withValues(NpcGiveUpAction.values())
			.displayOnlyValue()
			.withTooltip(g -> Tooltip.create(Component.translatable(
				"gui.luna_npc.edit_bodyguard.give_up.tooltip")))
			.create(x, rowY(4), w, 20, Component.empty(), (btn, value) -> this.giveUp = value));
	}

	private void buildDefendPage() {
		int x = panelX() + CONTROL_X;
		int w = controlWidth();

		// Defense time runs from 0 to 60 seconds; 0 is shown with the "until dead" text.
		LabeledSlider defense = this.addRenderableWidget(new LabeledSlider(x, rowY(0), w, 20,
			Component.empty(), 0.0F, 60.0F, this.defenseSeconds,
			value -> {
				int seconds = Math.round(value.floatValue());
				return seconds == 0
					? Component.translatable("gui.luna_npc.edit_bodyguard.until_dead").getString()
					: seconds + "s";
			},
			value -> this.defenseSeconds = Math.round(value.floatValue())));
		defense.setTooltip(Tooltip.create(Component.translatable(
			"gui.luna_npc.edit_bodyguard.defense.tooltip")));

		this.addRenderableWidget(toggle(x, rowY(1), this.assist,
			"gui.luna_npc.edit_bodyguard.assist.tooltip", v -> this.assist = v));

		// Toggling retreat rebuilds the page so the retreat-distance slider below is enabled or
		// disabled to match.
		this.addRenderableWidget(toggle(x, rowY(2), this.retreat,
			"gui.luna_npc.edit_bodyguard.retreat.tooltip", v -> {
				this.retreat = v;
				this.rebuildWidgets();
			}));
		LabeledSlider retreatSlider = slider(x, rowY(3), w,
			1, 128,
			this.retreatDistance, " blocks", v -> this.retreatDistance = v,
			"gui.luna_npc.edit_bodyguard.retreat_distance.tooltip");
		// The distance slider is disabled while retreat is off, but its value is kept and still
		// saved by build().
		retreatSlider.active = this.retreat;

		this.addRenderableWidget(toggle(x, rowY(4), this.friendlyFire,
			"gui.luna_npc.edit_bodyguard.friendly_fire.tooltip", v -> this.friendlyFire = v));
	}

	/**
	 * Returns the yes/no button without adding it; callers pass it to addRenderableWidget
	 * themselves.
	 */
	private CycleButton<Boolean> toggle(int x, int y, boolean value, String tooltip,
										Consumer<Boolean> onChange) {
		return CycleButton.booleanBuilder(CommonComponents.GUI_YES, CommonComponents.GUI_NO, value)
			.displayOnlyValue()
			.withTooltip(v -> Tooltip.create(Component.translatable(tooltip)))
			.create(x, y, controlWidth(), 20, Component.empty(),
				(btn, value2) -> onChange.accept(value2));
	}

	/**
	 * Adds a whole-number slider: both the label and the stored value round the float, e.g. 12.6
	 * becomes 13 followed by the unit text.
	 */
	private LabeledSlider slider(int x, int y, int width, int min, int max, int value,
								 String unit, IntConsumer onChange, String tooltipKey) {
		LabeledSlider slider = this.addRenderableWidget(new LabeledSlider(x, y, width, 20,
			Component.empty(), min, max, value,
			v -> Math.round(v.floatValue()) + unit,
			v -> onChange.accept(Math.round(v.floatValue()))));
		slider.setTooltip(Tooltip.create(Component.translatable(tooltipKey)));
		return slider;
	}

	/**
	 * Fields narrower than 40 px, such as the 26 px cost counts, are drawn 16 px tall instead of
	 * 20.
	 */
	private EditBox numberField(int x, int y, int width, int value, int maxLength, int max,
								java.util.function.IntConsumer onChange) {
		EditBox box = new EditBox(this.font, x, y, width, width < 40 ? 16 : 20, Component.empty());
		box.setMaxLength(maxLength);
		box.setValue(String.valueOf(value));
		box.setResponder(text -> {
			// A null result leaves the value unchanged; an empty string counts as 0, and any
			// larger number is cut down to max.
			String digits = CreateNpcScreen.digitsOnly(box, text);
			if (digits != null) {
				onChange.accept(Math.min(digits.isEmpty() ? 0 : Integer.parseInt(digits), max));
			}
		});
		return this.addRenderableWidget(box);
	}

	/**
	 * Rebuilds each slot's icon from its id, shown with the stored count. An id that resolves to
	 * an empty stack clears both the icon and the tooltip.
	 */
	private void refreshCostSlots() {
		for (int i = 0; i < COST_SLOTS; i++) {
			if (this.costSlots[i] == null) {
				continue;
			}
			ItemStack stack = NpcEquipment.resolve(this.costIds[i], List.of(), ClientRegistries.lookup());
			if (stack.isEmpty()) {
				this.costSlots[i].setStack(ItemStack.EMPTY);
				this.costSlots[i].setTooltip(null);
			} else {
				stack.setCount(this.costCounts[i]);
				this.costSlots[i].setStack(stack);
				this.costSlots[i].setTooltip(Tooltip.create(stack.getHoverName()));
			}
		}
	}

	private static Component pickLabel(int count) {
		return Component.translatable("gui.luna_npc.edit_bodyguard.pick", count);
	}

	private void pickPlayers() {
		// Known players start with the current selection, so chosen players who are offline stay
		// listed. Online players are then added only if not already present.
		Map<UUID, String> known = new LinkedHashMap<>(this.players);
		ClientPacketListener connection = Minecraft.getInstance().getConnection();
		if (connection != null) {
			for (PlayerInfo player : connection.getOnlinePlayers()) {
				known.putIfAbsent(player.getProfile().id(), player.getProfile().name());
			}
		}

		List<MultiSelectPickerScreen.Option> options = new ArrayList<>();
		known.forEach((id, name) -> options.add(new MultiSelectPickerScreen.Option(
			id.toString(),
			Component.literal(name.isEmpty() ? id.toString() : name),
			name + " " + id)));

		Set<String> selected = new LinkedHashSet<>();
		this.players.keySet().forEach(id -> selected.add(id.toString()));

		Minecraft.getInstance().setScreenAndShow(new MultiSelectPickerScreen(this,
			Component.translatable("gui.luna_npc.edit_bodyguard.players"),
			Component.translatable("gui.luna_npc.item_picker.search"),
			options, selected, keys -> {
				this.players.clear();
				for (String key : keys) {
					// Keeps at most 50 players, in the order the picker returns them.
					if (this.players.size() >= 50) break;
					UUID id = UUID.fromString(key);
					// Names come from the known map, with an empty name if a key is missing from
					// it.
					this.players.put(id, known.getOrDefault(id, ""));
				}
			}));
	}

	private void pickAlliances() {
		List<MultiSelectPickerScreen.Option> options = new ArrayList<>();
		// Options are built from ClientAlliances.all() and labelled by name, and the current id
		// set is passed straight to the picker as the selection.
		for (NpcAlliance alliance : ClientAlliances.all()) {
			options.add(new MultiSelectPickerScreen.Option(alliance.id(),
				Component.literal(alliance.name()), alliance.name() + " " + alliance.id()));
		}

		Minecraft.getInstance().setScreenAndShow(new MultiSelectPickerScreen(this,
			Component.translatable("gui.luna_npc.edit_bodyguard.alliances"),
			Component.translatable("gui.luna_npc.item_picker.search"),
			options, this.alliances, keys -> {
				this.alliances.clear();
				// Only the first 50 returned ids are kept.
				keys.stream().limit(50).forEach(this.alliances::add);
			}));
	}

	private void pickNpcs() {
		Map<Long, String> known = new LinkedHashMap<>();
		// Selected LIDs come first with names from the catalog, then any other catalogued NPC not
		// already listed.
		this.npcs.forEach(lid -> known.put(lid, ClientNpcCatalog.nameOf(lid)));
		for (NpcSummary summary : ClientNpcCatalog.all()) {
			known.putIfAbsent(summary.lunaId(), summary.name());
		}

		List<MultiSelectPickerScreen.Option> options = new ArrayList<>();
		known.forEach((lid, name) -> options.add(new MultiSelectPickerScreen.Option(
			String.valueOf(lid),
			Component.literal(name + "  (LID " + lid + ")"),
			name + " " + lid)));

		Set<String> selected = new LinkedHashSet<>();
		this.npcs.forEach(lid -> selected.add(String.valueOf(lid)));

		Minecraft.getInstance().setScreenAndShow(new MultiSelectPickerScreen(this,
			Component.translatable("gui.luna_npc.edit_bodyguard.npcs"),
			Component.translatable("gui.luna_npc.item_picker.search"),
			options, selected, keys -> {
				this.npcs.clear();
				// Keys are the String.valueOf form of each LID, so parseLong turns them back into
				// the same numbers; at most 50 are kept.
				keys.stream().limit(50).map(Long::parseLong).forEach(this.npcs::add);
			}));
	}

	/** Collects the edited values into bodyguard settings. */
	private NpcBodyguardSettings build() {
		// Called on close and twice per rendered frame, so it only reads the fields and builds new
		// objects from them.
		List<NpcPlayerRef> playerRefs = new ArrayList<>();
		this.players.forEach((id, name) -> playerRefs.add(new NpcPlayerRef(id, name)));

		List<NpcTradeStack> cost = new ArrayList<>();
		for (int i = 0; i < COST_SLOTS; i++) {
			// Blank or null ids are skipped, and each remaining count is raised to at least 1, so
			// empty slots never reach the saved cost.
			if (this.costIds[i] != null && !this.costIds[i].isBlank()) {
				cost.add(new NpcTradeStack(this.costIds[i], Math.max(1, this.costCounts[i])));
			}
		}

		return new NpcBodyguardSettings(
			this.source,
			new NpcProtectTargets(playerRefs, List.copyOf(this.alliances), List.copyOf(this.npcs)),
			new NpcBodyguardHire(cost, this.hireSeconds),
			this.range,
			this.stayRadius,
			this.walkWithin,
			this.teleportDistance,
			this.defenseSeconds,
			this.assist,
			this.retreat,
			this.retreatDistance,
			this.friendlyFire,
			this.keepAfterDeath,
			this.giveUp);
	}

	@Override
	public void onClose() {
		// Settings are applied before the parent is shown again, so the parent already has them
		// when it is displayed.
		this.onApply.accept(build());
		Minecraft.getInstance().setScreenAndShow(this.parent);
	}

	@Override
	protected void extractPanels(GuiGraphicsExtractor g) {
		titledPanel(g, panelX(), panelY(), PANEL_WIDTH, PANEL_HEIGHT, this.title);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);

		int x = panelX() + LABEL_X;
		int labelWidth = CONTROL_X - LABEL_X - 4;
		// Any source other than TARGETS uses the hire layout.
		boolean hire = this.source != NpcBodyguardSource.TARGETS;

		// Label index equals the row index used by the builders. The blank fourth hire entry
		// leaves room for the cost count fields under the slots in row 2.
		String[] labels = switch (this.page) {
			case PROTECT -> hire
				? new String[]{"source", "range", "cost", "", "hire_seconds"}
				: new String[]{"source", "range", "players", "alliances", "npcs", "add_lid"};
			case FOLLOW -> new String[]{"stay_radius", "walk_within", "teleport",
				"keep_after_death", "give_up"};
			case DEFEND -> new String[]{"defense", "assist", "retreat",
				"retreat_distance", "friendly_fire"};
		};

		for (int row = 0; row < labels.length; row++) {
			if (!labels[row].isEmpty()) {
				columnLabel(graphics,
					Component.translatable("gui.luna_npc.edit_bodyguard." + labels[row]),
					x, rowY(row), labelWidth);
			}
		}

		int infoX = panelX() + LABEL_X;
		int infoWidth = PANEL_WIDTH - 24;

		if (this.page == Page.PROTECT) {
			Component hint = Component.translatable(
				"gui.luna_npc.edit_bodyguard.source." + this.source.getSerializedName() + ".hint");
			// The hint starts just below the last label row, e.g. rowY(6) + 4 in the six-row
			// targets layout.
			int y = rowY(labels.length) + 4;
			if (!hire) {
				// Summary of the current protection targets.
				graphics.text(this.font, protectSummary(build().protect()), infoX, y, 0xFFFFFFFF);
				// Moves the hint down past the one-line target summary.
				y += 14;
			}
			graphics.textWithWordWrap(this.font, hint, infoX, y, infoWidth, 0xFFC8C8D0);
		}

		// Warnings stack upward from the bottom of the panel.
		int y = panelY() + PANEL_HEIGHT - 32;
		// Each warning moves y up by its wrapped height before drawing, then adds a 4 px gap. The
		// bottom warning ends 32 px above the panel bottom, clear of the Done button placed 26 px
		// above it.
		for (Component warning : warnings(build())) {
			y -= this.font.wordWrapHeight(warning, infoWidth);
			graphics.textWithWordWrap(this.font, warning, infoX, y, infoWidth, WARNING_COLOR);
			y -= 4;
		}
	}
}
