/*
 * Shows a scrollable permission log whose rows are fetched in fixed pages of 100 entries.
 * Rendering asks entryAt for each visible row. A missing page is requested once through the
 * WindowRequester and tracked in pending. The answer comes back through acceptWindow, which stores
 * the page, updates the total and records actor profiles for face icons. Rows show an ellipsis
 * until their page arrives. The constructor requests nothing, and an empty list never calls
 * entryAt, so loading starts with reset or an acceptWindow call.
 */
package net.syredor.luna_npc.client.widget;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.syredor.luna_npc.api.LunaStick;
import net.syredor.luna_npc.api.PermissionLogEntry;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.component.ResolvableProfile;

/**
 * 虚列表 + 分页取页.
 *
 * <p>只持有总数和已取到的分页，滚到未持有的分页时通过 {@link WindowRequester} 请求.
 *
 * <p>已持有的分页只保留最近的 {@value #MAX_CACHED_WINDOWS} 个（访问序 LRU，{@link LinkedHashMap#get} 刷新次序）.
 */
public class PagedLogList extends AbstractWidget {
    /**
     * 两行：第一行操作者名与动作，第二行 UUID 与时间.
     */
    private static final int ROW_HEIGHT = 22;
    /**
     * Entries per page; a page whose list is shorter than this leaves the rest of its rows as
     * placeholders.
     */
    private static final int PAGE = 100;
    private static final int MAX_CACHED_WINDOWS = 6;
    /**
     * 动作列相对列表左缘的偏移.
     */
    private static final int NAME_COLUMN = 152;
    private static final int FACE_SIZE = 16;
    private static final int TEXT_LEFT = 4 + FACE_SIZE + 4;
    private static final DateTimeFormatter TIME_FORMAT =
        DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(ZoneId.systemDefault());
    private static final int NAME_COLOR = 0xFFFFFFFF;
    private static final int UUID_COLOR = 0xFF8A8A96;
    private static final int ACTION_COLOR = 0xFFD8D8E0;
    private static final int TIME_COLOR = 0xFF7A7A86;
    private static final int HINT_COLOR = 0xFFC8C8D0;
    private static final int ROW_STRIPE = 0x11FFFFFF;
    private static final int SCROLL_TRACK = 0x33000000;
    private static final int SCROLL_THUMB = 0xFF5A5A68;

    private final WindowRequester requester;
    /**
     * Access order (third constructor argument true) makes iteration start at the page least
     * recently read or written, which acceptWindow evicts first.
     */
    private final Map<Integer, List<PermissionLogEntry>> windows = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Offsets requested but not yet answered; an entry leaves only through acceptWindow or reset,
     * so an unanswered request is never repeated.
     */
    private final Set<Integer> pending = new HashSet<>();
    /**
     * 键为操作者 UUID.
     */
    private final Map<UUID, ResolvableProfile> faces = new HashMap<>();
    /**
     * Overwritten by every acceptWindow call, so the latest page decides how far the list scrolls.
     */
    private int total;
    /**
     * The first visible row, kept fractional for wheel steps and floored when rendering.
     */
    private double scrollRow;

    public PagedLogList(int x, int y, int width, int height, WindowRequester requester) {
        super(x, y, width, height, Component.empty());
        this.requester = requester;
    }

    /**
     * 丢弃已缓存的分页，回到首页重新请求.
     */
    public void reset() {
        this.windows.clear();
        this.pending.clear();
        this.total = 0;
        this.scrollRow = 0;
        // Marking page 0 pending keeps entryAt from asking for it again before the answer arrives;
        // the faces map is not cleared here.
        this.pending.add(0);
        this.requester.request(0);
    }

    public void acceptWindow(int offset, int total, List<PermissionLogEntry> entries, List<ResolvableProfile> actors) {
        this.total = total;
        for (ResolvableProfile actor : actors) {
            // Keyed by profile id so renderRows can match each entry's actor UUID to a face.
            this.faces.put(actor.partialProfile().id(), actor);
        }
        this.pending.remove(offset);
        this.windows.put(offset, entries);
        // 超出上限时淘汰最久未访问的分页.
        while (this.windows.size() > MAX_CACHED_WINDOWS) {
            // The iterator's first key is the least recently accessed page, so adding a seventh
            // page drops one.
            this.windows.remove(this.windows.keySet().iterator().next());
        }
    }

    /**
     * Floors the height over ROW_HEIGHT with at least one row, e.g. height 100 gives 4 rows.
     */
    private int visibleRows() {
        // 只算整行，底部余量留空.
        return Math.max(1, this.height / ROW_HEIGHT);
    }

    /**
     * @return 尚在加载的分页返回 {@code null}，首次碰到于此自行发起请求
     */
    private PermissionLogEntry entryAt(int index) {
        // Integer division rounds down to the page start: index 257 gives offset 200 and inner
        // position 57.
        int offset = index / PAGE * PAGE;
        List<PermissionLogEntry> window = this.windows.get(offset);
        if (window != null) {
            int inner = index - offset;
            // A short page gives null without a new request, so those rows keep the placeholder
            // until reset.
            return inner < window.size() ? window.get(inner) : null;
        }
        // Set.add returns false for an offset already pending, so each missing page is requested
        // once however many frames ask for it.
        if (this.pending.add(offset)) {
            this.requester.request(offset);
        }
        return null;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (this.visible && this.isMouseOver(mouseX, mouseY)) {
            // Positive scrollY moves toward row 0; the upper bound keeps the last screen full,
            // e.g. 250 entries in 10 visible rows stop at row 240.
            this.scrollRow = Mth.clamp(this.scrollRow - scrollY, 0, Math.max(0, this.total - visibleRows()));
            return true;
        }
        return false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        graphics.enableScissor(this.getX(), this.getY(), this.getX() + this.getWidth(), this.getY() + this.getHeight());
        // total stays 0 after reset until the first page arrives, so the empty hint also shows
        // while that request is outstanding.
        if (this.total == 0) {
            graphics.centeredText(font, Component.translatable("gui.luna_npc.manage_permissions.log.empty"),
                this.getX() + this.getWidth() / 2, this.getY() + this.getHeight() / 2 - 4, HINT_COLOR);
        } else {
            renderRows(graphics, font);
        }
        graphics.disableScissor();
        renderScrollbar(graphics);
    }

    private void renderRows(GuiGraphicsExtractor graphics, Font font) {
        int first = (int) Math.floor(this.scrollRow);
        for (int row = 0; row < visibleRows(); row++) {
            int index = first + row;
            if (index >= this.total) {
                break;
            }
            int rowTop = this.getY() + row * ROW_HEIGHT;
            // 隔行条带.
            if ((index & 1) == 1) {
                // 给滚动条留出位置.
                graphics.fill(this.getX(), rowTop, this.getX() + this.getWidth() - 4, rowTop + ROW_HEIGHT, ROW_STRIPE);
            }
            // Reading the entry also refreshes its page in the LRU order and may send a page
            // request.
            PermissionLogEntry entry = entryAt(index);
            if (entry == null) {
                graphics.text(font, Component.literal("…"), this.getX() + 4, rowTop + 7, TIME_COLOR);
                continue;
            }
            ResolvableProfile skin = this.faces.get(entry.actor());
            if (skin != null) {
                PlayerFaceExtractor.extractRenderState(graphics, skin, this.getX() + 4, rowTop + 3, FACE_SIZE);
            }
            // Width of the name and UUID lines: 152 - 16 - 4 - 6 = 126 pixels, ending before the
            // action column.
            int textWidth = NAME_COLUMN - FACE_SIZE - 4 - 6;
            // An empty actor name falls back to the UUID, so that row shows the UUID on both
            // lines.
            String who = entry.actorName().isEmpty() ? entry.actor().toString() : entry.actorName();
            graphics.text(font, Component.literal(clip(font, who, textWidth)).withStyle(ChatFormatting.BOLD),
                this.getX() + TEXT_LEFT, rowTop + 3, NAME_COLOR);
            graphics.text(font, clip(font, entry.actor().toString(), textWidth),
                this.getX() + TEXT_LEFT, rowTop + 12, UUID_COLOR);
            // 操作与时间跟在其后.
            int detailX = this.getX() + NAME_COLUMN;
            // Runs from the action column to 6 pixels short of the right edge, leaving room for
            // the scrollbar.
            int detailWidth = this.getX() + this.getWidth() - 6 - detailX;
            graphics.text(font, clipComponent(font, actionText(entry), detailWidth), detailX, rowTop + 3, ACTION_COLOR);
            // Timestamps use the system default time zone and omit the year.
            graphics.text(font, TIME_FORMAT.format(Instant.ofEpochMilli(entry.timestampMillis())),
                detailX, rowTop + 12, TIME_COLOR);
        }
    }

    private void renderScrollbar(GuiGraphicsExtractor graphics) {
        int rows = visibleRows();
        // Also guards the division below, since total minus rows is then at least 1.
        if (this.total <= rows) {
            return;
        }
        int x = this.getX() + this.getWidth() - 3;
        graphics.fill(x, this.getY(), x + 2, this.getY() + this.getHeight(), SCROLL_TRACK);
        // Thumb height scales with the visible share but is at least 12: height 220, 10 rows and
        // 250 entries give 8, raised to 12.
        int barHeight = Math.max(12, this.getHeight() * rows / this.total);
        int travel = this.getHeight() - barHeight;
        // Maps scrollRow over its range 0 to total - rows onto the free track; in that example row
        // 120 of 240 puts the thumb 104 pixels down.
        int barY = this.getY() + (int) (travel * (this.scrollRow / (this.total - rows)));
        graphics.fill(x, barY, x + 2, barY + barHeight, SCROLL_THUMB);
    }

    private static Component actionText(PermissionLogEntry entry) {
        String key = "gui.luna_npc.manage_permissions.log." + entry.action().getSerializedName();
        // A switch expression over an enum with no default must cover every constant, so a new
        // action needs a case here; the groups differ only in the arguments given to the
        // translation.
        return switch (entry.action()) {
            case NPC_CREATED, NPC_EDITED, NPC_SPAWNED, NPC_REMOVED ->
                Component.translatable(key, entry.targetName(), entry.targetId());
            case ALLIANCES_EDITED, ZONES_EDITED, ROUTES_EDITED ->
                Component.translatable(key);
            case SKIN_DOWNLOADED, SKIN_EDITED, SKIN_DELETED ->
                Component.translatable(key, entry.targetName());
            // For permission changes targetId is read as a LunaStick ordinal and turned into a
            // translated item name by stickName.
            case PERMISSION_GRANTED, PERMISSION_REVOKED ->
                Component.translatable(key, stickName(entry.targetId()), entry.targetName());
        };
    }

    /**
     * 序号越界时显示 {@code ?}.
     */
    private static Component stickName(long code) {
        LunaStick[] sticks = LunaStick.values();
        return code >= 0 && code < sticks.length
            ? Component.translatable("item.luna_npc." + sticks[(int) code].getSerializedName())
            : Component.literal("?");
    }

    private static Component clipComponent(Font font, Component component, int width) {
        // Flattens the component to plain text, so any styling it carried is lost in the clipped
        // result.
        return Component.literal(clip(font, component.getString(), width));
    }

    /**
     * 按字符截断，超宽时加省略号.
     */
    private static String clip(Font font, String text, int maxWidth) {
        // A non-positive width turns clipping off and returns the text whole.
        if (maxWidth <= 0 || font.width(text) <= maxWidth) {
            return text;
        }
        // Drops one char at a time until the text plus the ellipsis fits; text too wide for even
        // one char plus the ellipsis ends as the ellipsis alone.
        while (!text.isEmpty() && font.width(text + "…") > maxWidth) {
            text = text.substring(0, text.length() - 1);
        }
        return text + "…";
    }

    /**
     * Clicks do nothing, and playDownSound below is empty, so they also make no sound.
     */
    @Override
    public void onClick(MouseButtonEvent event, boolean isHeldDown) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }

    @Override
    public void playDownSound(SoundManager soundManager) {
    }

    /**
     * 请求从 offset 开始的一页.
     */
    @FunctionalInterface
    public interface WindowRequester {
        /**
         * The answer is expected through acceptWindow with the same offset, which clears the
         * pending mark.
         */
        void request(int offset);
    }
}
