/*
 * Edits one combat action through working copies of its fields, and builds a new action for the
 * callback only when Done is pressed. init places the fixed type cycler and the Cancel/Done row,
 * then rebuildControls lays out the rows that argKind and the uses* switches select for the
 * current type. Changing the type runs that layout again. The amount, placement, effects, sound
 * and particle editors open on top of this screen with it as parent, and their callbacks write
 * back into the same fields. Cancel, Done and closing all return to the parent screen.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.syredor.luna_npc.api.NpcAttackEffect;
import net.syredor.luna_npc.api.NpcCombatAction;
import net.syredor.luna_npc.api.NpcCombatActionType;
import net.syredor.luna_npc.api.NpcCombatPlacement;
import net.syredor.luna_npc.api.NpcNavMode;
import net.syredor.luna_npc.api.NpcTargetSelector;
import net.syredor.luna_npc.api.NpcValueSource;
import net.syredor.luna_npc.npc.NpcValidation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

// One combat action's editor. The controls shown depend on the action type: the target selector,
// the type-specific argument, the amount, the placement, the attack-effect list, the duration and delay
// fields, and a flag toggle.
public class CombatActionScreen extends LunaScreen {
	private static final int PANEL_WIDTH = 252;
	private static final int PANEL_HEIGHT = 216;
	private static final int LABEL_W = 80;

	private final LunaScreen parent;
	private final Consumer<NpcCombatAction> onDone;
	private final List<String> attackNames;
	private NpcCombatActionType type;
	private NpcTargetSelector target;
	private NpcCombatPlacement placement;
	private NpcValueSource amount;
	private int durationTicks;
	private int delayTicks;
	private String stringArg;
	private final List<NpcAttackEffect> effects;
	private boolean flag;

	/**
	 * Widgets owned by rebuildControls, tracked so the next rebuild can remove exactly these and
	 * leave the type cycler and Cancel/Done buttons from init in place.
	 */
	private final List<AbstractWidget> dynamic = new ArrayList<>();
	/**
	 * Text labels for edit-box rows, each drawn every frame by extractRenderState at the row y
	 * recorded here; cleared with the widgets so no label outlives its row.
	 */
	private final List<LabelDraw> labels = new ArrayList<>();

	public CombatActionScreen(LunaScreen parent, NpcCombatAction current, List<String> attackNames, Consumer<NpcCombatAction> onDone) {
		super(Component.translatable("gui.luna_npc.combat.action.title"));
		this.parent = parent;
		this.onDone = onDone;
		this.attackNames = attackNames;
		this.type = current.type();
		this.target = current.target();
		this.placement = current.placement();
		this.amount = current.amount();
		this.durationTicks = current.durationTicks();
		this.delayTicks = current.delayTicks();
		this.stringArg = current.stringArg();
		// The screen keeps its own list, and save hands over a List.copyOf snapshot of it.
		this.effects = new ArrayList<>(current.effects());
		this.flag = current.flag();
	}

	private int panelX() {
		// Centres the panel, e.g. a width of 400 gives 200 - 126 = 74.
		return width / 2 - PANEL_WIDTH / 2;
	}

	private int panelY() {
		return height / 2 - PANEL_HEIGHT / 2;
	}

	@Override
	protected void init() {
		int x = panelX() + 12;
		int w = PANEL_WIDTH - 24;
		int y = panelY();

		// The type cycler sits at y + 24, above the type-dependent rows that start at y + 50, and
		// each change rebuilds those rows at once.
		addRenderableWidget(CycleButton.builder(CombatLabels::action, type)
				.withValues(NpcCombatActionType.values())
				.create(x, y + 24, w, 20, Component.translatable("gui.luna_npc.combat.action.type"), (button, value) -> {
					type = value;
					rebuildControls();
				}));

		// Splits the row into two buttons with a 6 px gap, e.g. w = 228 gives (228 - 6) / 2 = 111
		// each.
		int half = (w - 6) / 2;
		int actionsY = y + PANEL_HEIGHT - 26;
		addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> Minecraft.getInstance().setScreenAndShow(parent))
				.bounds(x, actionsY, half, 20).build());
		addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> save())
				.bounds(x + half + 6, actionsY, half, 20).build());

		// Runs after the fixed widgets exist, and clears the dynamic list first, so a repeated
		// init leaves no stale entries in it.
		rebuildControls();
	}

	// Removes the type-dependent controls and rebuilds them for the current type.
	private void rebuildControls() {
		// The old rows must be removed before new ones are added, otherwise switching type would
		// stack both sets of controls.
		for (AbstractWidget widget : dynamic) {
			removeWidget(widget);
		}
		dynamic.clear();
		labels.clear();

		int x = panelX() + 12;
		int w = PANEL_WIDTH - 24;
		// Rows advance by 22: a 20 px widget plus a 2 px gap.
		int y = panelY() + 50;

		if (usesTarget()) {
			add(CycleButton.builder(CombatLabels::target, target)
					.withValues(NpcTargetSelector.values())
					.create(x, y, w, 20, Component.translatable("gui.luna_npc.combat.action.target"),
							(button, value) -> target = value));
			y += 22;
		}

		// A type has at most one argument control, chosen by argKind; NONE adds no row.
		ArgKind kind = argKind();
		if (kind == ArgKind.ATTACK) {
			y = addAttackControl(x, y, w);
		} else if (kind == ArgKind.NAV) {
			add(CycleButton.builder(CombatLabels::navMode, navFromArg())
					.withValues(NpcNavMode.values())
					.create(x, y, w, 20, Component.translatable("gui.luna_npc.combat.action.nav_mode"),
							(button, value) -> stringArg = value.getSerializedName()));
			y += 22;
		} else if (kind == ArgKind.PARTICLE || kind == ArgKind.SOUND) {
			add(Button.builder(pickLabel(kind), button -> openPicker(kind)).bounds(x, y, w, 20).build());
			y += 22;
		} else if (kind == ArgKind.TEXT || kind == ArgKind.ENTITY) {
			// Starts LABEL_W to the right so the label drawn at panelX() + 12 fits to its left.
			EditBox box = new EditBox(font, x + LABEL_W, y, w - LABEL_W, 20, Component.empty());
			box.setMaxLength(256);
			box.setValue(stringArg);
			box.setResponder(value -> stringArg = value);
			add(box);
			labels.add(new LabelDraw(stringArgLabelKey(), y));
			y += 22;
		}

		if (usesAmount()) {
			add(Button.builder(summaryLabel(amountLabelKey(), CombatLabels.valueSourceSummary(amount)), button -> openAmount())
					.bounds(x, y, w, 20).build());
			y += 22;
		}

		if (usesPlacement()) {
			add(Button.builder(summaryLabel("gui.luna_npc.combat.action.placement", CombatLabels.placementSummary(placement)), button -> openPlacement())
					.bounds(x, y, w, 20).build());
			y += 22;
		}

		if (usesEffects()) {
			add(Button.builder(Component.translatable("gui.luna_npc.combat.action.effects", effects.size()), button -> openEffects())
					.bounds(x, y, w, 20).build());
			y += 22;
		}

		if (usesDuration()) {
			// Parsed as a float, rounded and clamped to at least 0, e.g. "12.6" gives 13 and "-5"
			// gives 0.
			add(numeric(x + LABEL_W, y, w - LABEL_W, durationTicks, value -> durationTicks = Math.max(0, Math.round(value))));
			labels.add(new LabelDraw("gui.luna_npc.combat.action.duration", y));
			y += 22;
		}

		// Every type gets a delay row, whatever the other uses* checks say.
		add(numeric(x + LABEL_W, y, w - LABEL_W, delayTicks, value -> delayTicks = Math.max(0, Math.round(value))));
		labels.add(new LabelDraw("gui.luna_npc.combat.action.delay", y));
		y += 22;

		// The flag row is always last, so y needs no further increment.
		if (usesFlag()) {
			add(CycleButton.booleanBuilder(CommonComponents.GUI_YES, CommonComponents.GUI_NO, flag)
					.create(x, y, w, 20, Component.translatable(flagLabelKey()), (button, value) -> flag = value));
		}
	}

	// Shows a disabled placeholder when there are no attacks, otherwise the attack cycle control.
	// Returns the next free y.
	private int addAttackControl(int x, int y, int w) {
		// With no attacks, stringArg is left unchanged and only a disabled placeholder is shown.
		if (attackNames.isEmpty()) {
			Button empty = Button.builder(Component.translatable("gui.luna_npc.combat.action.no_attacks"), button -> {
			}).bounds(x, y, w, 20).build();
			empty.active = false;
			add(empty);
			return y + 22;
		}
		// Falls back to the first attack name and writes it back. Saving without touching the
		// cycler then stores a name that is in the list.
		String initial = attackNames.contains(stringArg) ? stringArg : attackNames.get(0);
		stringArg = initial;
		add(CycleButton.builder(Component::literal, initial)
				.withValues(attackNames)
				.create(x, y, w, 20, Component.translatable("gui.luna_npc.combat.action.attack"), (button, value) -> stringArg = value));
		return y + 22;
	}

	private <T extends AbstractWidget> void add(T widget) {
		addRenderableWidget(widget);
		dynamic.add(widget);
	}

	private EditBox numeric(int x, int y, int w, float initial, Consumer<Float> onValue) {
		EditBox box = new EditBox(font, x, y, w, 20, Component.empty());
		box.setValue(CombatText.number(initial));
		// Text that does not parse never calls onValue, so the field keeps its last parsed value
		// while the box shows the raw text.
		box.setResponder(text -> CombatText.parse(text).ifPresent(onValue));
		return box;
	}

	private NpcNavMode navFromArg() {
		for (NpcNavMode mode : NpcNavMode.values()) {
			if (mode.getSerializedName().equals(stringArg)) {
				return mode;
			}
		}
		// Only sets the cycler's starting value. stringArg is rewritten only when the user cycles
		// the mode.
		return NpcNavMode.GROUND;
	}

	// "Sound: minecraft:block.note_block.bell" style button label for the picker controls.
	private Component pickLabel(ArgKind kind) {
		String key = kind == ArgKind.SOUND ? "gui.luna_npc.combat.action.sound" : "gui.luna_npc.combat.action.particle";
		// A blank argument is shown as a dash, not as an empty label.
		return summaryLabel(key, Component.literal(stringArg.isBlank() ? "—" : stringArg));
	}

	private Component summaryLabel(String key, Component value) {
		return Component.translatable(key).copy().append(": ").append(value);
	}

	private void openPicker(ArgKind kind) {
		if (kind == ArgKind.SOUND) {
			Minecraft.getInstance().setScreenAndShow(new SoundPickerScreen(this, stringArg, value -> stringArg = value));
		} else {
			Minecraft.getInstance().setScreenAndShow(new ParticlePickerScreen(this, stringArg, value -> stringArg = value));
		}
	}

	private void openAmount() {
		Minecraft.getInstance().setScreenAndShow(new CombatValueSourceScreen(this, amount, value -> amount = value));
	}

	private void openPlacement() {
		Minecraft.getInstance().setScreenAndShow(new CombatPlacementScreen(this, placement, value -> placement = value));
	}

	private void openEffects() {
		// The list passed is this screen's working copy, the same one save snapshots.
		Minecraft.getInstance().setScreenAndShow(new TargetEffectScreen(this,
				CombatLabels.action(type),
				effects,
				NpcValidation.ENCHANT_EFFECTS));
	}

	// The action types that act against / on a target, so they show the target selector.
	private boolean usesTarget() {
		return switch (type) {
			// Only these seven types get a target row; every other type keeps the stored target
			// without showing it.
			case USE_ATTACK, APPLY_STATUS, CLEANSE, KNOCKBACK, PULL, TAUNT, SWITCH_AGGRO -> true;
			default -> false;
		};
	}

	private boolean usesPlacement() {
		return switch (type) {
			// These types get a button that opens the placement editor.
			case SUMMON, TELEPORT, MOVE_TO, TELEGRAPH, PLACE_HAZARD, EXPLOSION, PARTICLE -> true;
			default -> false;
		};
	}

	private boolean usesAmount() {
		return switch (type) {
			case HEAL, SHIELD, GUARD, KNOCKBACK, PULL, INC_COUNTER, SET_FLAG, ENRAGE, PLACE_HAZARD, EXPLOSION, SWITCH_NAV_MODE -> true;
			default -> false;
		};
	}

	private boolean usesDuration() {
		return switch (type) {
			case SHIELD, GUARD, ENRAGE, WAIT, TELEGRAPH, PLACE_HAZARD, UNTARGETABLE, INVULN, START_TIMER, SWITCH_NAV_MODE -> true;
			default -> false;
		};
	}

	private boolean usesEffects() {
		return switch (type) {
			case APPLY_STATUS, BUFF_SELF, PLACE_HAZARD, EXPLOSION -> true;
			default -> false;
		};
	}

	private boolean usesFlag() {
		// Only these three types show the yes/no flag row; flagLabelKey picks its caption.
		return type == NpcCombatActionType.SET_FLAG || type == NpcCombatActionType.EXPLOSION || type == NpcCombatActionType.SWITCH_NAV_MODE;
	}

	private ArgKind argKind() {
		return switch (type) {
			// The argument kind decides the widget: a text box for TEXT and ENTITY, a picker
			// button for SOUND and PARTICLE, and cyclers for NAV and ATTACK.
			case SET_FLAG, CLEAR_FLAG, INC_COUNTER, START_TIMER, RUN_COMMAND, CUSTOM_EVENT, BOSS_BAR -> ArgKind.TEXT;
			case SOUND -> ArgKind.SOUND;
			case PARTICLE, TELEGRAPH -> ArgKind.PARTICLE;
			case SUMMON -> ArgKind.ENTITY;
			case SWITCH_NAV_MODE -> ArgKind.NAV;
			case USE_ATTACK -> ArgKind.ATTACK;
			default -> ArgKind.NONE;
		};
	}

	private String stringArgLabelKey() {
		return switch (type) {
			case START_TIMER -> "gui.luna_npc.combat.action.timer_key";
			case SET_FLAG, CLEAR_FLAG -> "gui.luna_npc.combat.action.flag_key";
			case INC_COUNTER -> "gui.luna_npc.combat.action.counter_key";
			case RUN_COMMAND -> "gui.luna_npc.combat.action.command";
			case SUMMON -> "gui.luna_npc.combat.action.entity";
			case BOSS_BAR -> "gui.luna_npc.combat.action.boss_bar_text";
			case CUSTOM_EVENT -> "gui.luna_npc.combat.action.event_key";
			default -> "gui.luna_npc.combat.action.arg";
		};
	}

	private String flagLabelKey() {
		return switch (type) {
			case EXPLOSION -> "gui.luna_npc.combat.action.flag_terrain";
			case SWITCH_NAV_MODE -> "gui.luna_npc.combat.action.flag_fixed_height";
			default -> "gui.luna_npc.combat.action.flag_value";
		};
	}

	private String amountLabelKey() {
		// SWITCH_NAV_MODE reuses the amount value source, labelled as a height.
		return type == NpcCombatActionType.SWITCH_NAV_MODE ? "gui.luna_npc.combat.action.height" : "gui.luna_npc.combat.action.amount";
	}

	private void save() {
		// Every field is passed, including those whose rows the current type hides. List.copyOf
		// gives an unmodifiable snapshot, so later edits to effects don't reach the saved action.
		onDone.accept(new NpcCombatAction(type, target, placement, amount, durationTicks, delayTicks, stringArg, List.copyOf(effects), flag));
		Minecraft.getInstance().setScreenAndShow(parent);
	}

	@Override
	public void onClose() {
		Minecraft.getInstance().setScreenAndShow(parent);
	}

	@Override
	protected void extractPanels(GuiGraphicsExtractor graphics) {
		titledPanel(graphics, panelX(), panelY(), PANEL_WIDTH, PANEL_HEIGHT, title);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		for (LabelDraw label : labels) {
			// The + 6 offset places the text roughly in the middle of the 20 px row it labels.
			graphics.text(font, Component.translatable(label.key()), panelX() + 12, label.y() + 6, 0xFFC8C8D0);
		}
		// Drawn 46 px above the panel bottom, just over the Cancel/Done row, only for SUMMON with
		// an argument starting with "luna:".
		if (type == NpcCombatActionType.SUMMON && stringArg.startsWith("luna:")) {
			graphics.textWithWordWrap(font, Component.translatable("gui.luna_npc.combat.action.summon_warning"),
					panelX() + 12, panelY() + PANEL_HEIGHT - 46, PANEL_WIDTH - 24, 0xFFE0A040);
		}
	}

	/**
	 * Decides which single argument control rebuildControls adds for the current type.
	 */
	private enum ArgKind {
		NONE, TEXT, ENTITY, PARTICLE, SOUND, NAV, ATTACK
	}

	private record LabelDraw(String key, int y) {
	}
}
