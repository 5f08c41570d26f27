package net.syredor.luna_npc.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Base for the mod's screens, with the shared colours and panel helpers.
 */
public abstract class LunaScreen extends Screen {
    /**
     * These alias the LunaPanels palette, so a colour is changed there, not here.
     */
    protected static final int PANEL_SURFACE = LunaPanels.SURFACE;
    protected static final int PANEL_HEADER = LunaPanels.HEADER;
    protected static final int PANEL_BORDER = LunaPanels.BORDER;
    protected static final int TITLE_COLOR = 0xFFFFFFFF;
    protected static final int LABEL_COLOR = 0xFFC8C8D0;
    protected static final int SECTION_COLOR = LunaPanels.SECTION;
    protected static final int STAR_EMPTY_COLOR = 0xFF4A4A55;

    protected LunaScreen(Component title) {
        super(title);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The default background goes first, so panels land between it and the widgets.
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        extractPanels(graphics);
    }

    /**
     * Panels that must sit behind the widgets. Widgets are rendered after the background, so panels
     * drawn from {@link #extractRenderState} would paint over them.
     */
    protected void extractPanels(GuiGraphicsExtractor graphics) {
    }

    protected void panel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        LunaPanels.panel(graphics, x, y, width, height);
    }

    protected void titledPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
                               Component title) {
        LunaPanels.titledPanel(graphics, font, x, y, width, height, title);
    }

    protected void sectionTitle(GuiGraphicsExtractor graphics, Component text, int x, int y) {
        LunaPanels.sectionTitle(graphics, font, text, x, y);
    }

    /** A column's caption, left-aligned with the field under it, wrapping over two lines when it must. */
    protected void columnLabel(GuiGraphicsExtractor graphics, Component label, int x, int rowTop, int maxWidth) {
        // A label that fits is drawn 6 px below rowTop. A wider one starts higher, at rowTop + 1,
        // to leave room for its second line.
        if (font.width(label) <= maxWidth) {
            graphics.text(font, label, x, rowTop + 6, LABEL_COLOR);
        } else {
            graphics.textWithWordWrap(font, label, x, rowTop + 1, maxWidth, LABEL_COLOR);
        }
    }

    protected void screenTitle(GuiGraphicsExtractor graphics) {
        // Drawn at y = 12, which clears the tab buttons that ManagePermissionsScreen places at y =
        // 28.
        graphics.centeredText(font, title, width / 2, 12, TITLE_COLOR);
    }
}
