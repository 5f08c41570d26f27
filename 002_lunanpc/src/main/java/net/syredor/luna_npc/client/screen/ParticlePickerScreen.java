/*
 * Lets the user choose a particle id, either by typing it or by picking a registered simple
 * particle type from a list. The text field holds the current value, mirrored in path, and also
 * serves as the filter. Each edit reruns FuzzySearch over the sorted ids and reorders the matches
 * by score. Clicking an entry writes its id into the field with filtering suppressed, so the list
 * does not change. Select passes the trimmed field text to onSelected, even if no listed particle
 * has that text. Cancel only returns to the parent.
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
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** Searchable list of simple particle types; free text is accepted as an id. */
public class ParticlePickerScreen extends LunaScreen {

    /**
     * The list starts below the path field, which spans y 28 to 48.
     */
    private static final int LIST_TOP = 54;

    private final Screen parent;
    private final Consumer<String> onSelected;
    private final List<String> allParticleIds;
    private SimpleSelectionList particleList;
    private EditBox pathField;
    /**
     * Copied back into the field on every init, so typed text survives a resize.
     */
    private String path;
    /**
     * Set only while selectParticle writes into the field, so the responder skips refiltering.
     */
    private boolean suppressFilterUpdate;

    public ParticlePickerScreen(Screen parent, String currentParticleId, Consumer<String> onSelected) {
        super(Component.translatable("gui.luna_npc.particle_picker.title"));
        this.parent = parent;
        this.onSelected = onSelected;
        this.path = currentParticleId;
        // Simple particle types only.
        this.allParticleIds = BuiltInRegistries.PARTICLE_TYPE.stream()
            .filter(SimpleParticleType.class::isInstance)
            .map(type -> String.valueOf(BuiltInRegistries.PARTICLE_TYPE.getKey(type)))
            .sorted()
            .toList();
    }

    @Override
    protected void init() {
        int centerX = width / 2;
        pathField = addRenderableWidget(new EditBox(font, centerX - 110, 28, 220, 20, title));
        pathField.setMaxLength(200);
        pathField.setHint(Component.translatable("gui.luna_npc.particle_picker.none_hint"));
        // The value is set before the responder is attached, so this does not trigger a rebuild;
        // the list is filled by the rebuildList call at the end of init.
        pathField.setValue(path);
        pathField.setResponder(value -> {
            path = value;
            if (!suppressFilterUpdate) {
                rebuildList();
            }
        });

        particleList = addRenderableWidget(new SimpleSelectionList(220, height - LIST_TOP - 40, LIST_TOP));
        particleList.setX(centerX - 110);

        addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.sound_picker.select"), button -> {
                onSelected.accept(path.trim());
                onClose();
            })
            .bounds(centerX - 102, height - 28, 100, 20)
            .build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
            .bounds(centerX + 2, height - 28, 100, 20)
            .build());
        rebuildList();
    }

    private void rebuildList() {
        List<ParticleScored> scored = new ArrayList<>();
        SimpleSelectionList.Entry selected = null;
        for (String particleId : allParticleIds) {
            // The current field text is the query. Ids that FuzzySearch scores as negative are
            // left out.
            int rank = FuzzySearch.score(path, particleId);
            if (rank < 0) {
                continue;
            }
            SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(
                particleId, Component.literal(particleId), this::selectParticle);
            scored.add(new ParticleScored(entry, rank));
            // Highlights the entry whose id exactly equals the field text, if there is one.
            if (particleId.equals(path)) {
                selected = entry;
            }
        }
        // Sorts by descending score. The sort is stable, so ids with equal scores stay in
        // alphabetical order.
        scored.sort((a, b) -> Integer.compare(b.score(), a.score()));
        List<SimpleSelectionList.Entry> entries = new ArrayList<>(scored.size());
        for (ParticleScored s : scored) {
            entries.add(s.entry());
        }
        particleList.fill(entries, selected);
    }

    private void selectParticle(String particleId) {
        path = particleId;
        // Without the flag, setValue would fire the responder and refilter the list against the
        // full clicked id. That would narrow and reorder the list under the user's cursor.
        suppressFilterUpdate = true;
        pathField.setValue(particleId);
        suppressFilterUpdate = false;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        if (particleList == null) {
            return;
        }
        int top = pathField.getY() - 5;
        int bottom = particleList.getY() + particleList.getHeight() + 5;
        panel(graphics, particleList.getX() - 5, top, particleList.getWidth() + 10, bottom - top);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        screenTitle(graphics);
        // Shows a message when the query matches no particle id.
        if (particleList.children().isEmpty()) {
            graphics.centeredText(font, Component.translatable("gui.luna_npc.npc_list.empty"),
                width / 2, LIST_TOP + 40, 0xFFC8C8D0);
        }
    }
}
