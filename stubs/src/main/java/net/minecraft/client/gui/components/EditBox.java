// Stand-in for the host's EditBox: written from luna_npc's calls, not the real class.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * A one-line text field. Keeps its text (at most maxLength characters, and only text its filter
 * accepts) and tells its responder on each change. Typing inserts at the cursor; backspace removes
 * the character before it. Setting the text puts the cursor at its end.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int cursor;
    private int maxLength = 32;
    private boolean editable = true;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = text -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        if (!filter.test(text)) {
            return;
        }
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    /** Adds text where the cursor is, as typing does. */
    public void insertText(String text) {
        if (!editable) {
            return;
        }
        String next = value.substring(0, cursor) + text + value.substring(cursor);
        if (next.length() > maxLength) {
            next = next.substring(0, maxLength);
        }
        if (filter.test(next)) {
            value = next;
            cursor = Math.min(cursor + text.length(), value.length());
            changed();
        }
    }

    public int getCursorPosition() {
        return cursor;
    }

    public void setCursorPosition(int position) {
        cursor = Math.clamp(position, 0, value.length());
    }

    private void changed() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursor = Math.min(cursor, value.length());
            changed();
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public Component getHint() {
        return hint;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!visible || !isFocused() || !editable) {
            return false;
        }
        insertText(Character.toString(event.codepoint()));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only backspace (259) is handled in this stub; the game's EditBox also handles other
        // keys, such as delete, the arrow keys, home and end.
        if (!visible || !isFocused() || !editable || event.key() != 259 || cursor == 0) {
            return false;
        }
        int start = value.offsetByCodePoints(cursor, -1);
        String next = value.substring(0, start) + value.substring(cursor);
        if (filter.test(next)) {
            value = next;
            cursor = start;
            changed();
        }
        return true;
    }

    /**
     * This stub draws nothing, so the field's value never shows up as drawn text; the game's
     * EditBox draws its value and its cursor.
     */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
