/*
 * Edits one comparison between two value sources, keeping working copies of both sides, the
 * comparator and the negate flag, and builds a new condition only on Done. Each side's button
 * opens the value-source editor with this screen as parent, and its callback writes the result
 * into left or right. The side buttons' text is reset from those fields every frame, so a side
 * changed in the sub-editor shows its new summary without rebuilding the widgets. Cancel and close
 * return to the parent without calling the callback.
 */
package net.syredor.luna_npc.client.screen;

import java.util.function.Consumer;

import net.syredor.luna_npc.api.NpcCombatComparator;
import net.syredor.luna_npc.api.NpcCombatCondition;
import net.syredor.luna_npc.api.NpcValueSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

// One condition's editor: pick each side's value source (opening the value-source screen for it), the
// comparator, and the negate toggle.
public class CombatConditionScreen extends LunaScreen {
	private static final int PANEL_WIDTH = 240;
	private static final int PANEL_HEIGHT = 168;

	private final LunaScreen parent;
	private final Consumer<NpcCombatCondition> onDone;
	private NpcValueSource left;
	private NpcCombatComparator comparator;
	private NpcValueSource right;
	private boolean negate;

	/**
	 * Held so extractRenderState can refresh their captions from left and right each frame.
	 */
	private Button leftButton;
	private Button rightButton;

	public CombatConditionScreen(LunaScreen parent, NpcCombatCondition current, Consumer<NpcCombatCondition> onDone) {
		super(Component.translatable("gui.luna_npc.combat.condition.title"));
		this.parent = parent;
		this.onDone = onDone;
		this.left = current.left();
		this.comparator = current.comparator();
		this.right = current.right();
		this.negate = current.negate();
	}

	private int panelX() {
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

		// The side buttons sit at y + 36 and y + 96, under the "left" and "right" captions drawn
		// at y + 26 and y + 86.
		leftButton = addRenderableWidget(Button.builder(sideLabel(left), button -> editSide(true))
				.bounds(x, y + 36, w, 20).build());

		addRenderableWidget(CycleButton.builder(CombatLabels::comparatorText, comparator)
				.withValues(NpcCombatComparator.values())
				.create(x, y + 62, w, 20, Component.translatable("gui.luna_npc.combat.condition.comparator"),
						(button, value) -> comparator = value));

		rightButton = addRenderableWidget(Button.builder(sideLabel(right), button -> editSide(false))
				.bounds(x, y + 96, w, 20).build());

		addRenderableWidget(CycleButton.booleanBuilder(CommonComponents.GUI_YES, CommonComponents.GUI_NO, negate)
				.create(x, y + 118, w, 20, Component.translatable("gui.luna_npc.combat.condition.negate"),
						(button, value) -> negate = value));

		int half = (w - 6) / 2;
		int actionsY = y + PANEL_HEIGHT - 26;
		addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> Minecraft.getInstance().setScreenAndShow(parent))
				.bounds(x, actionsY, half, 20).build());
		addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> save())
				.bounds(x + half + 6, actionsY, half, 20).build());
	}

	private Component sideLabel(NpcValueSource source) {
		// Shown as "<source type> — <summary>".
		return CombatLabels.valueSource(source.type()).copy().append(" — ").append(CombatLabels.valueSourceSummary(source));
	}

	private void editSide(boolean isLeft) {
		NpcValueSource current = isLeft ? left : right;
		// isLeft is captured in the callback, so the result lands in the side that was opened.
		Minecraft.getInstance().setScreenAndShow(new CombatValueSourceScreen(this, current, value -> {
			if (isLeft) {
				left = value;
			} else {
				right = value;
			}
		}));
	}

	private void save() {
		// The condition is built from the fields as they are when Done is pressed, then the parent
		// screen is shown.
		onDone.accept(new NpcCombatCondition(left, comparator, right, negate));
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
		// Reset each frame because the value-source editor changes left or right through its
		// callback, not through these buttons.
		leftButton.setMessage(sideLabel(left));
		rightButton.setMessage(sideLabel(right));
		graphics.text(font, Component.translatable("gui.luna_npc.combat.condition.left"), panelX() + 12, panelY() + 26, 0xFFC8C8D0);
		graphics.text(font, Component.translatable("gui.luna_npc.combat.condition.right"), panelX() + 12, panelY() + 86, 0xFFC8C8D0);
	}
}
