/*
 * Lets the user choose a sound id from the sound manager's available sounds, ranked by fuzzy match
 * against the text in the path box. The field, the list rows and the Select button all share the
 * `path` string. Typing sets it and refilters. Clicking a row writes it back into the field
 * without refiltering and plays it. Select passes it to the callback and returns to the parent
 * screen. The id list is built and sorted once, at construction; each rebuild only scores and
 * reorders it.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.syredor.luna_npc.client.util.FuzzySearch;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * Searchable picker over the sounds currently registered with Minecraft's sound engine
 * (so modded sounds appear too). Typing filters the list live; clicking a row previews
 * the sound, and the Select button commits it back to the editor.
 */
public class SoundPickerScreen extends LunaScreen {

    /**
     * Top edge of the list; the empty-list message is placed relative to it.
     */
    private static final int LIST_TOP = 54;

    private final Screen parent;
    private final Consumer<String> onSelected;
    /**
     * Alphabetical snapshot of every id, so ties in fuzzy score keep this order after the stable
     * sort in rebuildList.
     */
    private final List<String> allSoundIds;

    private SimpleSelectionList soundList;
    private EditBox pathField;
    /**
     * Current text of the path box, used for preview, Select and filtering; it starts as the id
     * passed in and survives re-init.
     */
    private String path;
    /** While true the path box's responder leaves the current list (and its selection) untouched. */
    private boolean suppressFilterUpdate;

    public SoundPickerScreen(Screen parent, String currentSoundId, Consumer<String> onSelected) {
        super(Component.translatable("gui.luna_npc.sound_picker.title"));
        this.parent = parent;
        this.onSelected = onSelected;
        this.path = currentSoundId;

        allSoundIds = Minecraft.getInstance().getSoundManager().getAvailableSounds().stream()
                .map(Identifier::toString)
                .sorted()
                .toList();
    }

    @Override
    protected void init() {
        var centerX = this.width / 2;

        pathField = addRenderableWidget(new EditBox(this.font, centerX - 110, 28, 196, 20, this.title));
        pathField.setMaxLength(200);
        // The responder is attached only after this, so the initial value triggers no rebuild
        // while soundList is still null.
        pathField.setValue(path);
        pathField.setResponder(value -> {
            path = value;
            if (!suppressFilterUpdate) {
                rebuildList();
            }
        });
        // Previews whatever is typed, even an id that is not in the list; playSound quietly
        // ignores ids it cannot use.
        addRenderableWidget(Button.builder(Component.literal("▶"), button -> playSound(path))
                .bounds(centerX + 90, 28, 20, 20)
                .build());

        // Fills the screen between LIST_TOP and 40 px reserved for the bottom buttons; a 240 px
        // tall screen gives 240 - 54 - 40 = 146.
        soundList = addRenderableWidget(new SimpleSelectionList(220, this.height - LIST_TOP - 40, LIST_TOP));
        soundList.setX(centerX - 110);

        addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.sound_picker.select"), button -> {
            // Commits the typed text as is, so it may name no listed sound.
            onSelected.accept(path);
            onClose();
        }).bounds(centerX - 102, this.height - 28, 100, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
                .bounds(centerX + 2, this.height - 28, 100, 20).build());

        rebuildList();
    }

    /** Rebuilds the list from the search text, best fuzzy match first, then alphabetical. */
    private void rebuildList() {
        List<ScoredSound> scored = new ArrayList<>();
        SimpleSelectionList.Entry selected = null;
        for (String id : allSoundIds) {
            // A negative score means the id does not match the search and gets no row; higher
            // scores sort earlier.
            int score = FuzzySearch.score(path, id);
            if (score < 0) {
                continue;
            }
            var entry = new SimpleSelectionList.Entry(id, Component.literal(id), this::selectSound);
            scored.add(new ScoredSound(entry, score));
            // Keeps the current sound selected while the field holds its exact id.
            if (id.equals(path)) {
                selected = entry;
            }
        }
        // List.sort is stable, so equal scores keep the alphabetical order of allSoundIds.
        scored.sort((a, b) -> Integer.compare(b.score, a.score));
        List<SimpleSelectionList.Entry> entries = new ArrayList<>(scored.size());
        for (ScoredSound sound : scored) {
            entries.add(sound.entry);
        }
        // selected stays null when no row holds the exact id, leaving nothing highlighted.
        soundList.fill(entries, selected);
    }

    /** A list row plus its fuzzy score for ordering. */
    private static record ScoredSound(SimpleSelectionList.Entry entry, int score) {
    }

    /** Picks a row: syncs the path field (without refiltering) and previews the sound. */
    private void selectSound(String soundId) {
        // Clicking the row that is already current neither rewrites the field nor replays the
        // sound.
        if (soundId.equals(path)) {
            return;
        }
        path = soundId;
        // The flag brackets setValue so the responder still updates path but skips rebuildList;
        // otherwise clicking a row would reorder the list around it.
        suppressFilterUpdate = true;
        pathField.setValue(soundId);
        suppressFilterUpdate = false;
        playSound(soundId);
    }

    private void playSound(String soundId) {
        // Trimming tolerates surrounding spaces; tryParse yields null for malformed text, which is
        // skipped.
        Identifier id = Identifier.tryParse(soundId.trim());
        if (id == null) {
            return;
        }
        SoundManager soundManager = Minecraft.getInstance().getSoundManager();
        // Only ids the sound manager knows are played, as a UI sound at pitch 1.0.
        if (soundManager.getSoundEvent(id) != null) {
            soundManager.play(SimpleSoundInstance.forUI(SoundEvent.createVariableRangeEvent(id), 1.0f));
        }
    }

    @Override
    public void onClose() {
        // Returns without calling onSelected, so Cancel and closing both discard the choice.
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        // Guards against drawing before init has created the widgets.
        if (soundList == null) {
            return;
        }
        // The frame runs from 5 px above the path box to 5 px below the list, with a 5 px margin
        // on each side.
        int panelTop = pathField.getY() - 5;
        int panelBottom = soundList.getY() + soundList.getHeight() + 5;
        panel(graphics, soundList.getX() - 5, panelTop, soundList.getWidth() + 10, panelBottom - panelTop);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        screenTitle(graphics);

        // Shown when the filter leaves no rows.
        if (soundList.children().isEmpty()) {
            graphics.centeredText(this.font, Component.translatable("gui.luna_npc.npc_list.empty"), this.width / 2,
                    LIST_TOP + 40, 0xFFC8C8D0);
        }
    }

}
