package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.syredor.luna_npc.pathfinding.PathfindingType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Modal pathfinding-strategy chooser: a left column listing every {@link PathfindingType},
 * and a right panel describing the highlighted strategy - a short description plus
 * quality/cost scores drawn as five-star rows. "Cancel" closes without changing anything,
 * "Select" hands the highlighted type's id back via {@code onSelected} and
 * then closes.
 */
public class PathfindingPickerScreen extends LunaScreen {

	private static final int LIST_TOP = 54;
	/** Width of the type column. */
	private static final int LIST_WIDTH = 130;
	/** Width of the description panel. */
	private static final int INFO_WIDTH = 178;
	private static final int INFO_HEIGHT = 132;
	private static final int GAP = 8;

	private final Screen parent;
	private final Consumer<String> onSelected;
	/** Id of the highlighted type; opens on the given current strategy, or vanilla if unknown. */
	private String selectedId;
	private SimpleSelectionList typeList;

	public PathfindingPickerScreen(Screen parent, String currentId, Consumer<String> onSelected) {
		super(Component.translatable("gui.luna_npc.pathfinding_picker.title"));
		this.parent = parent;
		this.onSelected = onSelected;
		// An unrecognised id falls back to vanilla, so the picker always opens with a concrete
		// type highlighted.
		this.selectedId = PathfindingType.byId(currentId) == null ? PathfindingType.VANILLA.id() : currentId;
	}

	private int leftX() {
		// Centres the list, gap and panel as one block: 130 + 8 + 178 = 316 wide, so on a 400-wide
		// screen this returns 200 - 158 = 42.
		return this.width / 2 - (LIST_WIDTH + GAP + INFO_WIDTH) / 2;
	}

	private int infoX() {
		return this.leftX() + LIST_WIDTH + GAP;
	}

	@Override
	protected void init() {
		int cx = this.width / 2;

		// The list is rebuilt on every init, including resizes, so its x is taken from the current
		// width each time.
		this.typeList = this.addRenderableWidget(
				new SimpleSelectionList(LIST_WIDTH, INFO_HEIGHT, LIST_TOP));
		this.typeList.setX(this.leftX());
		List<SimpleSelectionList.Entry> entries = new ArrayList<>();
		SimpleSelectionList.Entry selected = null;
		for (PathfindingType type : PathfindingType.values()) {
			SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(
					type.id(), typeName(type.id()), id -> this.selectedId = id);
			entries.add(entry);
			if (type.id().equals(this.selectedId)) {
				selected = entry;
			}
		}
		// selected stays null if no type id matches selectedId.
		this.typeList.fill(entries, selected);

		// Buttons sit 12 px below the panels: 54 + 132 + 12 = 198.
		int buttonY = LIST_TOP + INFO_HEIGHT + 12;
		this.addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.pathfinding_picker.select"), button -> {
			// The callback runs before onClose, so the parent gets the id before it is shown
			// again.
			this.onSelected.accept(this.selectedId);
			this.onClose();
		}).bounds(cx - 102, buttonY, 100, 20).build());
		this.addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> this.onClose())
				.bounds(cx + 2, buttonY, 100, 20).build());
	}

	/** Translated display name of a strategy id - used both as the column label and the panel title. */
	private static Component typeName(String id) {
		return Component.translatable("gui.luna_npc.pathfinding." + id);
	}

	@Override
	protected void extractPanels(GuiGraphicsExtractor graphics) {
		// The list frame pads the list by 5 px on every side.
		panel(graphics, this.leftX() - 5, LIST_TOP - 5, LIST_WIDTH + 10, INFO_HEIGHT + 10);
		titledPanel(graphics, this.infoX(), LIST_TOP, INFO_WIDTH, INFO_HEIGHT, typeName(this.selectedId));
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		screenTitle(graphics);
		// The description is skipped when selectedId names no known type.
		PathfindingType type = PathfindingType.byId(this.selectedId);
		if (type == null) {
			return;
		}
		int x = this.infoX() + 8;
		starRow(graphics, Component.translatable("gui.luna_npc.pathfinding_picker.quality"), type.qualityStars(), x, LIST_TOP + 22);
		starRow(graphics, Component.translatable("gui.luna_npc.pathfinding_picker.cost"), type.costStars(), x, LIST_TOP + 38);
		graphics.textWithWordWrap(this.font, Component.translatable("gui.luna_npc.pathfinding.desc." + this.selectedId),
				x, LIST_TOP + 58, INFO_WIDTH - 16, 0xFFC8C8D0);
	}

	/** One labelled five-star row. */
	private void starRow(GuiGraphicsExtractor graphics, Component label, int filled, int x, int y) {
		graphics.text(this.font, label, x, y, 0xFFC8C8D0);
		stars(graphics, this.font, filled, x + 92, y);
	}

	/** Draws a five-star rating - filled stars tinted gold, the remainder dark grey. */
	static void stars(GuiGraphicsExtractor graphics, Font font, int filled, int x, int y) {
		for (int slot = 0; slot < 5; slot++) {
			// A filled value of 0 or less draws five grey stars, and 5 or more draws five gold
			// ones; stars are spaced 10 px apart.
			graphics.text(font, "\u2605", x + slot * 10, y, slot < filled ? 0xFFE0C060 : 0xFF4A4A55);
		}
	}

	@Override
	public void onClose() {
		// Returns to the screen that opened the picker instead of closing all screens.
		Minecraft.getInstance().setScreenAndShow(this.parent);
	}
}
