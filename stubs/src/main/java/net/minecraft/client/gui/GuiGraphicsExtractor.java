// Stand-in for the host's GuiGraphicsExtractor: written from luna_npc's calls, not the real class.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Draws nothing. Records each piece of text drawn (and the names of items drawn) with its position
 * after the pose, leaving out what a scissor area clips, so a screen can be listed as text.
 */
public class GuiGraphicsExtractor {
    /** One piece of text drawn at x, y (GUI pixels). */
    public record DrawnText(int x, int y, String text) {
    }

    private final List<DrawnText> drawn = new ArrayList<>();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private Component tooltip;

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void text(Font font, String text, int x, int y, int color) {
        record(x, y, font.width(text), text);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text.getString(), x, y, color);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text.getString(), x, y, color);
    }

    public void centeredText(Font font, String text, int centerX, int y, int color) {
        text(font, text, centerX - font.width(text) / 2, y, color);
    }

    public void centeredText(Font font, Component text, int centerX, int y, int color) {
        centeredText(font, text.getString(), centerX, y, color);
    }

    public void centeredText(Font font, FormattedCharSequence text, int centerX, int y, int color) {
        centeredText(font, text.getString(), centerX, y, color);
    }

    /** Wrapped text is recorded line by line, as it would show. */
    public void textWithWordWrap(Font font, Component text, int x, int y, int width, int color) {
        int lineY = y;
        for (String line : font.wrap(text.getString(), width)) {
            text(font, line, x, lineY, color);
            lineY += font.lineHeight;
        }
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void outline(int x, int y, int width, int height, int color) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
    }

    public void item(ItemStack stack, int x, int y) {
        if (stack != null && !stack.isEmpty()) {
            record(x, y, 16, "[" + stack.getHoverName().getString() + "]");
        }
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y, String text) {
        if (stack != null && !stack.isEmpty() && text != null && !text.isEmpty()) {
            record(x + 17 - font.width(text), y + 9, font.width(text), text);
        }
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        this.tooltip = text;
    }

    /** Only what falls inside this area (and every enclosing one) is recorded until disableScissor. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Vector2f a = pose.transformPosition(new Vector2f(x1, y1));
        Vector2f b = pose.transformPosition(new Vector2f(x2, y2));
        int[] area = {Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y)};
        int[] outer = scissors.peek();
        if (outer != null) {
            area = new int[] {Math.max(area[0], outer[0]), Math.max(area[1], outer[1]),
                Math.min(area[2], outer[2]), Math.min(area[3], outer[3])};
        }
        scissors.push(area);
    }

    public void disableScissor() {
        scissors.poll();
    }

    private void record(int x, int y, int width, String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        Vector2f at = pose.transformPosition(new Vector2f(x, y));
        int px = Math.round(at.x);
        int py = Math.round(at.y);
        int[] area = scissors.peek();
        if (area != null && (py + 8 <= area[1] || py >= area[3] || px >= area[2] || px + width <= area[0])) {
            return;
        }
        drawn.add(new DrawnText(px, py, text));
    }

    /** Everything recorded, in drawing order. */
    public List<DrawnText> drawnText() {
        return List.copyOf(drawn);
    }

    /** The recorded text as lines, top to bottom: pieces on the same row (within 4 px) joined left to right. */
    public List<String> textLines() {
        List<DrawnText> sorted = new ArrayList<>(drawn);
        sorted.sort((a, b) -> a.y() != b.y() ? Integer.compare(a.y(), b.y()) : Integer.compare(a.x(), b.x()));
        List<String> lines = new ArrayList<>();
        List<DrawnText> row = new ArrayList<>();
        for (DrawnText piece : sorted) {
            if (!row.isEmpty() && piece.y() - row.getFirst().y() > 4) {
                lines.add(joinRow(row));
                row.clear();
            }
            row.add(piece);
        }
        if (!row.isEmpty()) {
            lines.add(joinRow(row));
        }
        return lines;
    }

    private static String joinRow(List<DrawnText> row) {
        row.sort((a, b) -> Integer.compare(a.x(), b.x()));
        StringBuilder line = new StringBuilder();
        for (DrawnText piece : row) {
            if (!line.isEmpty()) {
                line.append("  ");
            }
            line.append(piece.text());
        }
        return line.toString();
    }

    /** The tooltip asked for during this frame, or null. */
    public Component tooltip() {
        return tooltip;
    }
}
