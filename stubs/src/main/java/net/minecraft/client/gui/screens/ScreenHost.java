// Stand-in only (no such class in the host): lets a text host see and drive the open screen.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

/**
 * Text access to screens: render once and read the text drawn, list the widgets, click what shows a
 * text, type into the focused text field, press a key. Every action goes through the screen's own
 * input methods, as a mouse or keyboard would.
 */
public final class ScreenHost {
    private ScreenHost() {
    }

    /** The open screen, or null. */
    public static Screen current() {
        return Minecraft.getInstance().screen;
    }

    /** The screen's title as text. */
    public static String title(Screen screen) {
        return screen.title.getString();
    }

    /** Renders the screen once (mouse outside it) into a recording extractor. */
    public static GuiGraphicsExtractor render(Screen screen) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, -1, -1, 0.0F);
        return graphics;
    }

    /** The text the screen draws, top to bottom. */
    public static List<String> text(Screen screen) {
        return render(screen).textLines();
    }

    /** One line per visible widget: its kind, its shown text and state; list rows are indented. */
    public static List<String> widgets(Screen screen) {
        List<String> lines = new ArrayList<>();
        for (AbstractWidget widget : screen.children()) {
            if (!widget.visible) {
                continue;
            }
            StringBuilder line = new StringBuilder("[").append(kind(widget));
            if (!widget.active) {
                line.append(", inactive");
            }
            if (widget.isFocused()) {
                line.append(", focused");
            }
            line.append("] ");
            if (widget instanceof EditBox box) {
                String label = box.getMessage().getString();
                line.append(label.isEmpty() ? "" : label + ": ").append('"').append(box.getValue()).append('"');
                if (box.getValue().isEmpty() && box.getHint() != null) {
                    line.append(" (").append(box.getHint().getString()).append(')');
                }
            } else if (widget instanceof Checkbox box) {
                line.append(box.selected() ? "[x] " : "[ ] ").append(box.getMessage().getString());
            } else {
                line.append(widget.getMessage().getString());
            }
            lines.add(line.toString().stripTrailing());
            if (widget instanceof ObjectSelectionList<?> list) {
                for (ObjectSelectionList.Entry<?> entry : list.children()) {
                    lines.add((entry == list.getSelected() ? "  > " : "    ") + entry.getNarration().getString());
                }
            }
        }
        return lines;
    }

    private static String kind(AbstractWidget widget) {
        Class<?> type = widget.getClass();
        while (type.getSimpleName().isEmpty()) {
            type = type.getSuperclass();
        }
        return type.getSimpleName();
    }

    /**
     * Clicks (left button) the visible, active widget or list row showing this text: an exact match
     * first (ignoring case), then one that contains it; failing both, the drawn text. False when
     * nothing shows it.
     */
    public static boolean click(Screen screen, String text) {
        String wanted = text.trim().toLowerCase(Locale.ROOT);
        for (boolean exact : new boolean[] {true, false}) {
            for (AbstractWidget widget : screen.children()) {
                if (!widget.visible) {
                    continue;
                }
                if (widget.active && matches(widget.getMessage().getString(), wanted, exact)) {
                    return clickAt(screen, widget.getX() + widget.getWidth() / 2.0,
                            widget.getY() + widget.getHeight() / 2.0);
                }
                if (widget instanceof ObjectSelectionList<?> list && clickRow(screen, list, wanted, exact)) {
                    return true;
                }
            }
        }
        for (boolean exact : new boolean[] {true, false}) {
            for (GuiGraphicsExtractor.DrawnText drawn : render(screen).drawnText()) {
                if (matches(drawn.text(), wanted, exact)) {
                    return clickAt(screen, drawn.x() + 1, drawn.y() + 4);
                }
            }
        }
        return false;
    }

    private static boolean clickRow(Screen screen, ObjectSelectionList<?> list, String wanted, boolean exact) {
        List<? extends ObjectSelectionList.Entry<?>> rows = list.children();
        for (int i = 0; i < rows.size(); i++) {
            if (matches(rows.get(i).getNarration().getString(), wanted, exact)) {
                int rowHeight = list.getRowTop(1) - list.getRowTop(0);
                if (list.getRowTop(i) < list.getY() || list.getRowTop(i) + rowHeight > list.getY() + list.getHeight()) {
                    list.setScrollAmount(list.scrollAmount() + list.getRowTop(i) - list.getY());
                }
                return clickAt(screen, list.getRowLeft() + list.getRowWidth() / 2.0,
                        list.getRowTop(i) + rowHeight / 2.0);
            }
        }
        return false;
    }

    private static boolean matches(String shown, String wanted, boolean exact) {
        String text = shown.trim().toLowerCase(Locale.ROOT);
        return !wanted.isEmpty() && (exact ? text.equals(wanted) : text.contains(wanted));
    }

    /** The tooltip of the visible widget showing this text (contained, ignoring case), or null. */
    public static String tooltip(Screen screen, String text) {
        String wanted = text.trim().toLowerCase(Locale.ROOT);
        for (AbstractWidget widget : screen.children()) {
            if (widget.visible && widget.getTooltip() != null && matches(widget.getMessage().getString(), wanted, false)) {
                return widget.getTooltip().message().getString();
            }
        }
        return null;
    }

    /** Presses and releases the left button at x, y. */
    public static boolean clickAt(Screen screen, double x, double y) {
        return clickAt(screen, x, y, MouseButtonInfo.LEFT);
    }

    /** Presses and releases a mouse button (1 left, 3 right) at x, y. */
    public static boolean clickAt(Screen screen, double x, double y, int button) {
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0));
        boolean taken = screen.mouseClicked(event, false);
        screen.mouseReleased(event);
        return taken;
    }

    /** Moves the slider showing this text to a position 0..1 by clicking there. */
    public static boolean slide(Screen screen, String text, double position) {
        String wanted = text.trim().toLowerCase(Locale.ROOT);
        for (boolean exact : new boolean[] {true, false}) {
            for (AbstractWidget widget : screen.children()) {
                if (widget instanceof AbstractSliderButton && widget.visible && widget.active
                        && matches(widget.getMessage().getString(), wanted, exact)) {
                    return clickAt(screen, widget.getX() + 4 + position * (widget.getWidth() - 8),
                            widget.getY() + widget.getHeight() / 2.0);
                }
            }
        }
        return false;
    }

    /**
     * Types the text into the focused widget; with none focused, into the first visible editable
     * text field, which gets the focus. False when there is none.
     */
    public static boolean type(Screen screen, String text) {
        if (!(screen.getFocused() instanceof EditBox)) {
            for (AbstractWidget widget : screen.children()) {
                if (widget instanceof EditBox box && box.visible && box.active && box.isEditable()) {
                    screen.setFocused(box);
                    break;
                }
            }
        }
        if (screen.getFocused() == null) {
            return false;
        }
        text.codePoints().forEach(codepoint -> screen.charTyped(new CharacterEvent(codepoint, 0)));
        return true;
    }

    /** Focuses the text field whose label or hint shows this text (a click on it does the same). */
    public static boolean focus(Screen screen, String text) {
        String wanted = text.trim().toLowerCase(Locale.ROOT);
        for (AbstractWidget widget : screen.children()) {
            if (widget instanceof EditBox box && box.visible && (matches(box.getMessage().getString(), wanted, false)
                    || box.getHint() != null && matches(box.getHint().getString(), wanted, false))) {
                screen.setFocused(box);
                return true;
            }
        }
        return false;
    }

    /** Presses a key (GLFW key code, e.g. 256 escape, 257 enter, 259 backspace). */
    public static boolean key(Screen screen, int key) {
        return screen.keyPressed(new KeyEvent(key, 0, 0));
    }
}
