/*
 * Shows the permission log as a scrollable list of two-line rows while keeping only part of it in
 * memory. The screen calls reset to start, then passes each server reply to acceptWindow, which
 * records the total row count and stores that window of up to PAGE entries under its starting
 * offset. While drawing, entryAt looks up each visible row; a row whose window is missing is drawn
 * as a placeholder, and its window is requested once through the WindowRequester. The windows and
 * pending collections are shared by these paths, and scrollRow is limited by the most recent
 * total.
 */
package net.syredor.luna_npc.client.widget;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.syredor.luna_npc.api.LunaStick;
import net.syredor.luna_npc.api.PermissionLogEntry;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

/**
 * Virtualized, windowed view over the server-side permission log. Entries are
 * requested in windows of {@link #PAGE} rows as they scroll into view, and only a
 * bounded number of windows is kept cached.
 */
public class PagedLogList extends AbstractWidget {
  private static final int ROW_HEIGHT = 22;
  /** Rows per window request. */
  private static final int PAGE = 100;
  /** Maximum number of cached windows. */
  private static final int MAX_CACHED_WINDOWS = 6;
  private static final int NAME_COLUMN = 132;
  private static final DateTimeFormatter TIME_FORMAT =
      DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(ZoneId.systemDefault());
  private static final int NAME_COLOR = 0xFFFFFFFF;
  private static final int UUID_COLOR = 0xFF8A8A96;
  private static final int ACTION_COLOR = 0xFFD8D8E0;
  private static final int TIME_COLOR = 0xFF7A7A86;
  private static final int HINT_COLOR = 0xFFC8C8D0;


  /** Hands a window request to whichever screen owns the network channel. */
  public interface WindowRequester {
    void request(int offset);
  }
  private static final int ROW_STRIPE = 0x11FFFFFF;
  private static final int SCROLL_TRACK = 0x33000000;
  private static final int SCROLL_THUMB = 0xFF5A5A68;

  /** offset -> entries, least-recently-used order, capped at MAX_CACHED_WINDOWS. */
  private final Map<Integer, List<PermissionLogEntry>> windows = new LinkedHashMap<>(16, 0.75F, true);
  /**
   * Offsets already requested but not yet answered; used so a window missing over many frames is
   * requested only once.
   */
  private final Set<Integer> pending = new HashSet<>();
  private final WindowRequester requester;
  /**
   * Row count from the latest server reply; zero until the first window arrives, which shows the
   * empty-log hint.
   */
  private int total;
  /** Row offset of the top visible row; fractional remainder is sub-row scrolling. */
  private double scrollRow;

  public PagedLogList(final int x, final int y, final int width, final int height, final WindowRequester requester) {
    super(x, y, width, height, Component.empty());
    this.requester = requester;
  }

  /** Drops all cached windows, scrolls to the top and requests the first window. */
  public void reset() {
    windows.clear();
    pending.clear();
    total = 0;
    scrollRow = 0;
    // Marking offset 0 pending before the request stops the first render from asking for the same
    // window again.
    pending.add(0);
    requester.request(0);
  }

  public void acceptWindow(final int offset, final int totalRows, final List<PermissionLogEntry> entries) {
    total = totalRows;
    // Clearing the pending mark here means a window that is later evicted can be requested again
    // when its rows come back into view.
    pending.remove(offset);
    windows.put(offset, entries);
    while (windows.size() > MAX_CACHED_WINDOWS) {
      // The first key in an access-ordered map is the window touched longest ago, so each pass
      // removes one of these until only MAX_CACHED_WINDOWS remain.
      windows.remove(windows.keySet().iterator().next()); // least recently used
    }
  }

  private int visibleRows() {
    // At least one row, even when the widget is shorter than a row.
    return Math.max(1, getHeight() / ROW_HEIGHT);
  }

  /**
   * The entry at a row, or null if its window is not cached; a missing window is
   * requested only once while it is pending.
   */
  private PermissionLogEntry entryAt(final int row) {
    // Rounds down to the start of the window, e.g. row 250 maps to offset 200 and index 50.
    final int offset = row / PAGE * PAGE;
    final List<PermissionLogEntry> window = windows.get(offset);
    if (window != null) {
      final int index = row - offset;
      // A cached window shorter than the index gives null and is not requested again, because its
      // offset is not added to pending.
      return index < window.size() ? window.get(index) : null;
    }
    if (pending.add(offset)) {
      requester.request(offset);
    }
    return null;
  }

  @Override
  public boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX, final double scrollY) {
    if (!visible || !isMouseOver(mouseX, mouseY)) {
      return false;
    }
    // Subtracting scrollY moves a positive wheel step toward earlier rows; e.g. with 250 rows and
    // 10 visible, scrollRow stays between 0 and 240.
    scrollRow = Mth.clamp(scrollRow - scrollY, 0, Math.max(0, total - visibleRows()));
    return true;
  }

  @Override
  protected void extractWidgetRenderState(
      final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
    final Font font = Minecraft.getInstance().font;
    // Text and stripes drawn below are clipped to the widget bounds; the scissor is turned off
    // before the scrollbar is drawn.
    graphics.enableScissor(getX(), getY(), getX() + getWidth(), getY() + getHeight());

    if (total == 0) {
      graphics.centeredText(font, Component.translatable("gui.luna_npc.manage_permissions.log.empty"),
          getX() + getWidth() / 2, getY() + getHeight() / 2 - 4, HINT_COLOR);
    } else {
      // Only whole rows are drawn, starting at the floor of scrollRow.
      final int first = (int) Math.floor(scrollRow);
      for (int row = 0; row < visibleRows(); row++) {
        final int index = first + row;
        if (index >= total) {
          break;
        }
        final int rowTop = getY() + row * ROW_HEIGHT;
        // Stripes follow the absolute row index, so each entry keeps its stripe while the list
        // scrolls.
        if ((index & 1) == 1) {
          graphics.fill(getX(), rowTop, getX() + getWidth() - 4, rowTop + ROW_HEIGHT, ROW_STRIPE);
        }
        final PermissionLogEntry entry = entryAt(index);
        if (entry == null) {
          graphics.text(font, Component.literal("…"), getX() + 4, rowTop + 7, TIME_COLOR);
          continue;
        }

        // Uses the UUID text when the name is empty, so the bold line always has content.
        final String actorLabel = entry.actorName().isEmpty() ? entry.actor().toString() : entry.actorName();
        // Row layout: actor name (bold) above its UUID, action text above the timestamp.
        graphics.text(font, Component.literal(clip(font, actorLabel, NAME_COLUMN - 6)).withStyle(ChatFormatting.BOLD),
            getX() + 4, rowTop + 3, NAME_COLOR);
        graphics.text(font, clip(font, entry.actor().toString(), NAME_COLUMN - 6),
            getX() + 4, rowTop + 12, UUID_COLOR);

        final int actionX = getX() + NAME_COLUMN;
        // Leaves a 6-pixel right margin so the action text stays clear of the scrollbar.
        final int actionWidth = (getX() + getWidth() - 6) - actionX;
        graphics.text(font, clipComponent(font, actionText(entry), actionWidth), actionX, rowTop + 3, ACTION_COLOR);
        graphics.text(font, TIME_FORMAT.format(Instant.ofEpochMilli(entry.timestampMillis())),
            actionX, rowTop + 12, TIME_COLOR);
      }
    }
    graphics.disableScissor();
    renderScrollbar(graphics);
  }

  private void renderScrollbar(final GuiGraphicsExtractor graphics) {
    final int visibleRows = visibleRows();
    if (total <= visibleRows) {
      return;
    }
    final int barX = getX() + getWidth() - 3;
    graphics.fill(barX, getY(), barX + 2, getY() + getHeight(), SCROLL_TRACK);
    // Thumb height is proportional but at least 12; e.g. height 220, 10 visible, 250 total gives
    // 8, so 12 is used.
    final int thumbHeight = Math.max(12, getHeight() * visibleRows / total);
    final int thumbTravel = getHeight() - thumbHeight;
    // Thumb position follows scrollRow over its full range; with 208 pixels of travel and
    // scrollRow 120 of 240, the thumb sits 104 pixels down.
    final int thumbY = getY() + (int) (thumbTravel * (scrollRow / (total - visibleRows)));
    graphics.fill(barX, thumbY, barX + 2, thumbY + thumbHeight, SCROLL_THUMB);
  }

  /** Localized description of an entry's action. */
  private static Component actionText(final PermissionLogEntry entry) {
    final String key = "gui.luna_npc.manage_permissions.log." + entry.action().getSerializedName();
    // A switch expression on an enum without a default must name every constant, so adding an
    // action means adding a case here.
    return switch (entry.action()) {
      case PERMISSION_GRANTED, PERMISSION_REVOKED ->
          Component.translatable(key, stickName(entry.targetId()), entry.targetName());
      case NPC_CREATED, NPC_EDITED, NPC_SPAWNED, NPC_REMOVED ->
          Component.translatable(key, entry.targetName(), entry.targetId());
      case ALLIANCES_EDITED, ZONES_EDITED -> Component.translatable(key);
    };
  }

  /** The stick an entry targets, by its ordinal; '?' for out-of-range values. */
  private static Component stickName(final long ordinal) {
    final LunaStick[] sticks = LunaStick.values();
    // The bounds check comes before the int cast, so large or negative long values show '?' and
    // never index the array.
    return ordinal >= 0 && ordinal < sticks.length
        ? Component.translatable("item.luna_npc." + sticks[(int) ordinal].getSerializedName())
        : Component.literal("?");
  }

  private static Component clipComponent(final Font font, final Component text, final int maxWidth) {
    return Component.literal(clip(font, text.getString(), maxWidth));
  }

  /**
   * Drops one trailing character per pass until the text plus an ellipsis fits; a non-positive
   * width returns the text unchanged.
   */
  private static String clip(final Font font, String text, final int maxWidth) {
    if (maxWidth <= 0 || font.width(text) <= maxWidth) {
      return text;
    }
    while (!text.isEmpty() && font.width(text + "…") > maxWidth) {
      text = text.substring(0, text.length() - 1);
    }
    return text + "…";
  }

  /**
   * Clicks do nothing: the list is read-only.
   */
  @Override
  public void onClick(final MouseButtonEvent click, final boolean doubleClick) {
  }

  @Override
  protected void updateWidgetNarration(final NarrationElementOutput output) {
    defaultButtonNarrationText(output);
  }

  @Override
  public void playDownSound(final SoundManager soundManager) {
    // no click sound
  }
}
