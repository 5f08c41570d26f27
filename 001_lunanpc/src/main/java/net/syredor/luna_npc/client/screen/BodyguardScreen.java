/*
 * Builds one of two layouts from the BodyguardMenuPayload it was created with, chosen by its hirer
 * flag: an orders layout (order buttons, dismiss and done) or a hire layout (price stacks,
 * duration, hire and cancel). The two layouts have different panel heights, so init, the panel
 * drawing and the text drawing all take their positions from panelX and panelY, which depend on
 * panelHeight. Every action button sends a BodyguardActionPayload with the NPC's entity id and
 * closes the screen at once. Every value shown is read each frame from the payload this screen
 * holds.
 */
package net.syredor.luna_npc.client.screen;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.syredor.luna_npc.api.NpcBodyguardMode;
import net.syredor.luna_npc.api.NpcTradeStack;
import net.syredor.luna_npc.client.util.ClientRegistries;
import net.syredor.luna_npc.job.QuestEvents;
import net.syredor.luna_npc.network.BodyguardActionPayload;
import net.syredor.luna_npc.network.BodyguardMenuPayload;
import net.syredor.luna_npc.npc.NpcEquipment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * The bodyguard panel. As the hirer it shows the bodyguard's current order and the time left, and
 * lets you change the order ({@link NpcBodyguardMode}) or dismiss the bodyguard. Otherwise it shows
 * the price and duration of the hire and offers to hire.
 */
public class BodyguardScreen extends LunaScreen {
    private static final int PANEL_WIDTH = 220;
    /**
     * Height of the hire layout; ORDERS_HEIGHT is the taller orders layout, and panelHeight picks
     * between the two.
     */
    private static final int HIRE_HEIGHT = 96;
    private static final int ORDERS_HEIGHT = 116;
    /**
     * Side of one cost slot in pixels; the item is drawn 1px inside it, so a 16px item fits inside
     * the border.
     */
    private static final int SLOT = 18;

    private final BodyguardMenuPayload menu;

    public BodyguardScreen(final BodyguardMenuPayload menu) {
        super(Component.translatable(
                menu.hirer() ? "gui.luna_npc.bodyguard.orders_title" : "gui.luna_npc.bodyguard.hire_title",
                menu.npcName()));
        this.menu = menu;
    }

    private int panelHeight() {
        return this.menu.hirer() ? ORDERS_HEIGHT : HIRE_HEIGHT;
    }

    private int panelX() {
        return this.width / 2 - PANEL_WIDTH / 2;
    }

    private int panelY() {
        // Centres the panel vertically, so the panel's top shifts with the layout's height.
        return this.height / 2 - panelHeight() / 2;
    }

    @Override
    protected void init() {
        // A 10px inset on each side gives a 200px content width inside the 220px panel.
        final int left = panelX() + 10;
        final int width = PANEL_WIDTH - 20;

        if (!this.menu.hirer()) {
            // Hire and cancel are two 100px buttons centred with a 4px gap, placed 6px below the
            // panel's bottom edge.
            addRenderableWidget(Button
                    .builder(Component.translatable("gui.luna_npc.bodyguard.hire"), b -> send(BodyguardActionPayload.Action.HIRE))
                    .bounds(this.width / 2 - 102, panelY() + panelHeight() + 6, 100, 20).build());
            addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                    .bounds(this.width / 2 + 2, panelY() + panelHeight() + 6, 100, 20).build());
            return;
        }

        // Splits the content width into two columns with a 4px gap: (200 - 4) / 2 = 98, so the
        // right column starts at left + 102.
        final int half = (width - 4) / 2;
        // Leaves room for the order and time-left lines, which are drawn at panelY + 22 and panelY
        // + 34.
        final int top = panelY() + 46;

        addOrder(left, top, half, NpcBodyguardMode.FOLLOW, BodyguardActionPayload.Action.FOLLOW, "gui.luna_npc.bodyguard.follow");
        addOrder(left + half + 4, top, half, NpcBodyguardMode.STAY, BodyguardActionPayload.Action.STAY, "gui.luna_npc.bodyguard.stay");
        // Fills a 2x2 grid: follow and stay on the first row, home and dismiss 24px lower.
        addOrder(left, top + 24, half, NpcBodyguardMode.HOME, BodyguardActionPayload.Action.HOME, "gui.luna_npc.bodyguard.home");
        addRenderableWidget(Button
                .builder(Component.translatable("gui.luna_npc.bodyguard.dismiss"), b -> send(BodyguardActionPayload.Action.DISMISS))
                .bounds(left + half + 4, top + 24, half, 20).build());

        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(this.width / 2 - 50, panelY() + panelHeight() + 6, 100, 20).build());
    }

    private void addOrder(final int x, final int y, final int w, final NpcBodyguardMode mode, final BodyguardActionPayload.Action action, final String key) {
        final Button button = addRenderableWidget(Button.builder(Component.translatable(key), b -> send(action)).bounds(x, y, w, 20).build());
        // The button for the order already in effect is disabled, so only a change of order can be
        // sent.
        button.active = this.menu.mode() != mode;
    }

    private void send(final BodyguardActionPayload.Action action) {
        ClientPlayNetworking.send(new BodyguardActionPayload(this.menu.npcEntityId(), action));
        // The screen closes as soon as the packet is sent; it does not wait for any answer from
        // the server.
        onClose();
    }

    @Override
    protected void extractPanels(final GuiGraphicsExtractor g) {
        titledPanel(g, panelX(), panelY(), PANEL_WIDTH, panelHeight(), this.title);
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float a) {
        super.extractRenderState(g, mouseX, mouseY, a);
        final int left = panelX() + 10;
        final int top = panelY() + 22;

        if (this.menu.hirer()) {
            g.text(this.font, Component.translatable("gui.luna_npc.bodyguard.current_order",
                    Component.translatable("gui.luna_npc.bodyguard." + this.menu.mode().getSerializedName())),
                    left, top, 0xFFC8C8D0);
            g.text(this.font, timeLeftLine(), left, top + 12, 0xFFC8C8D0);
            return;
        }

        g.text(this.font, Component.translatable("gui.luna_npc.bodyguard.price"), left, top + 5, 0xFFC8C8D0);
        // With no cost stacks, a "free" label takes the place of the slots, and the loop below
        // draws nothing.
        if (this.menu.cost().isEmpty()) {
            g.text(this.font, Component.translatable("gui.luna_npc.bodyguard.free"), left + 50, top + 5, 0xFFE0C060);
        }
        for (int i = 0; i < this.menu.cost().size(); i++) {
            // Slots sit 20px apart (an 18px slot plus a 2px gap), so the third stack starts at
            // left + 90.
            drawStack(g, this.menu.cost().get(i), left + 50 + i * 20, top, mouseX, mouseY);
        }

        // A positive hire length is shown formatted; zero or a negative value is shown as a hire
        // that never ends.
        final Component duration = this.menu.hireSeconds() > 0
                ? Component.translatable("gui.luna_npc.bodyguard.duration", QuestEvents.formatDuration(this.menu.hireSeconds()))
                : Component.translatable("gui.luna_npc.bodyguard.duration_forever");
        g.text(this.font, duration, left, top + 30, 0xFFC8C8D0);
        g.textWithWordWrap(this.font, Component.translatable("gui.luna_npc.bodyguard.hire_hint"), left, top + 44, PANEL_WIDTH - 20, 0xFFC8C8D0);
    }

    /** How long is left on the hire, or that it never lapses. */
    private Component timeLeftLine() {
        // A negative remaining time means the hire never lapses; zero still shows as a formatted
        // time left.
        if (this.menu.remainingSeconds() < 0L) {
            return Component.translatable("gui.luna_npc.bodyguard.duration_forever");
        }
        return Component.translatable("gui.luna_npc.bodyguard.time_left", QuestEvents.formatDuration(this.menu.remainingSeconds()));
    }

    private void drawStack(final GuiGraphicsExtractor g, final NpcTradeStack stack, final int x, final int y, final int mouseX, final int mouseY) {
        g.fill(x, y, x + SLOT, y + SLOT, 0xFF2A2A34);
        g.outline(x, y, SLOT, SLOT, 0xFF5A5A68);
        // A stack that does not resolve leaves an empty framed slot, with no count and no tooltip.
        final ItemStack rendered = NpcEquipment.resolve(stack.itemId(), stack.enchants(), ClientRegistries.lookup());
        if (rendered.isEmpty()) {
            return;
        }
        // The resolved stack takes the count from the payload; the count label is passed only when
        // it is above 1.
        rendered.setCount(stack.count());
        g.item(rendered, x + 1, y + 1);
        g.itemDecorations(this.font, rendered, x + 1, y + 1, stack.count() > 1 ? String.valueOf(stack.count()) : null);
        // The hit test uses half-open bounds, so a cursor on the slot's right or bottom edge shows
        // no tooltip.
        if (mouseX >= x && mouseX < x + SLOT && mouseY >= y && mouseY < y + SLOT) {
            g.setTooltipForNextFrame(this.font, rendered.getHoverName(), mouseX, mouseY);
        }
    }

    /** Opening this never pauses the world. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Closing clears the screen instead of returning to an earlier screen.
        Minecraft.getInstance().setScreenAndShow(null);
    }
}
