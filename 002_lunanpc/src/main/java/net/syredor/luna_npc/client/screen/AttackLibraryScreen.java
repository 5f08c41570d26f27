/*
 * Edits a working copy of the caller's attack list and gives an immutable snapshot back through
 * onDone only when Done is pressed; Cancel drops all changes. Each attack is shown as a row whose
 * id is its index, and clicking a row stores that index in `selected`. The add, edit and remove
 * buttons read `selected`, and rebuild turns it back into a highlighted row or clears it when it
 * no longer points at an entry. Add and edit open EditCombatAttackScreen, and their callbacks give
 * each name a numeric suffix when it clashes with another entry. The list is capped at MAX_ATTACKS
 * entries.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.syredor.luna_npc.api.NpcCombatAttack;
import net.syredor.luna_npc.api.NpcCombatAttackKind;
import net.syredor.luna_npc.api.NpcCombatPlacement;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * The editor's library of named {@link NpcCombatAttack attacks}.
 * "Done" hands the edited list back to the caller.
 */
public class AttackLibraryScreen extends LunaScreen {

    private static final int PANEL_WIDTH = 264;
    private static final int LIST_TOP = 54;
    private static final int LIST_HEIGHT = 150;
    private static final int ROW_HEIGHT = 18;
    private static final int PANEL_HEIGHT = 266;
    private static final int MAX_ATTACKS = 32;

    private final Screen parent;
    private final Consumer<List<NpcCombatAttack>> onDone;
    private final List<NpcCombatAttack> attacks;

    /**
     * -1 means no row is selected; row click callbacks set it to the row's index.
     */
    private int selected = -1;
    private SimpleSelectionList list;
    private Button addButton;
    private Button editButton;
    private Button removeButton;

    public AttackLibraryScreen(Screen parent, List<NpcCombatAttack> current,
            Consumer<List<NpcCombatAttack>> onDone) {
        super(Component.translatable("gui.luna_npc.combat.library.title"));
        this.parent = parent;
        this.onDone = onDone;
        // Working on a copy keeps the caller's list untouched if the user cancels.
        this.attacks = new ArrayList<>(current);
    }

    private int panelX() {
        return width / 2 - PANEL_WIDTH / 2;
    }

    private int panelY() {
        return height / 2 - PANEL_HEIGHT / 2;
    }

    @Override
    protected void init() {
        int cx = panelX() + 12;
        int listWidth = PANEL_WIDTH - 24;
        int top = panelY();
        list = addRenderableWidget(
                new SimpleSelectionList(listWidth, LIST_HEIGHT, top + LIST_TOP, ROW_HEIGHT));
        list.setX(cx);

        // The three buttons share the list width with two 2-pixel gaps; a list width of 240 gives
        // 78 pixels each.
        int thirdWidth = (listWidth - 4) / 3;
        int buttonY = top + LIST_TOP + LIST_HEIGHT + 4;
        addButton = addRenderableWidget(Button.builder(
                        Component.translatable("gui.luna_npc.combat.library.add"),
                        b -> addAttack())
                .bounds(cx, buttonY, thirdWidth, 18).build()); // add
        editButton = addRenderableWidget(Button.builder(
                        Component.translatable("gui.luna_npc.combat.library.edit"),
                        b -> editAttack())
                .bounds(cx + thirdWidth + 2, buttonY, thirdWidth, 18).build()); // edit
        removeButton = addRenderableWidget(Button.builder(
                        Component.translatable("gui.luna_npc.combat.library.remove"),
                        b -> removeAttack())
                .bounds(cx + 2 * (thirdWidth + 2), buttonY, thirdWidth, 18).build()); // remove

        // The two bottom buttons are split by a 6-pixel gap: (240 - 6) / 2 = 117 pixels each.
        int halfWidth = (listWidth - 6) / 2;
        int bottomY = top + PANEL_HEIGHT - 26;
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL,
                        b -> onClose())
                .bounds(cx, bottomY, halfWidth, 20).build()); // cancel
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE,
                        b -> save())
                .bounds(cx + halfWidth + 6, bottomY, halfWidth, 20).build()); // done

        // The add and edit callbacks only change the list and `selected`; the rows are rebuilt
        // here when this screen is shown again.
        rebuild();
    }

    private void addAttack() {
        if (attacks.size() >= MAX_ATTACKS) {
            return;
        }
        // Passing -1 checks against every entry, so the default name becomes the first free one of
        // "attack", "attack2", "attack3" and so on.
        NpcCombatAttack fresh = new NpcCombatAttack(uniqueName("attack", -1),
                NpcCombatAttackKind.MELEE, 5.0f, 3.0f, 20.0f, "minecraft:arrow",
                false, false, 1, 0.0f, List.of(), NpcCombatPlacement.atTarget());
        Minecraft.getInstance().setScreenAndShow(new EditCombatAttackScreen(this, fresh,
                added -> {
                    // The name is checked again because the user may have typed one already in
                    // use; -1 is used because the new attack is not in the list yet.
                    attacks.add(withUniqueName(added, -1));
                    // Pointing the selection at the new last index makes rebuild highlight the
                    // added row.
                    selected = attacks.size() - 1;
                }));
    }

    private void editAttack() {
        if (selected < 0 || selected >= attacks.size()) {
            return;
        }
        // The index is captured now, because `selected` may change before the editor's callback
        // runs.
        final int index = selected;
        Minecraft.getInstance().setScreenAndShow(new EditCombatAttackScreen(this,
                attacks.get(index),
                edited -> attacks.set(index, withUniqueName(edited, index))));
    }

    private void removeAttack() {
        if (selected < 0 || selected >= attacks.size()) {
            return;
        }
        attacks.remove(selected);
        // Later entries shift down by one after a removal, so the old index no longer names the
        // same row and the selection is cleared.
        selected = -1;
        rebuild();
    }

    /** Returns the attack, renamed if its name clashes with another entry. */
    private NpcCombatAttack withUniqueName(NpcCombatAttack attack, int excludeIndex) {
        // A blank name is replaced with the base "attack" before suffixes are tried.
        String name = uniqueName(attack.name().isBlank() ? "attack" : attack.name(), excludeIndex);
        if (name.equals(attack.name())) {
            return attack;
        }
        return new NpcCombatAttack(name, attack.kind(), attack.damage(), attack.range(),
                attack.speedBps(), attack.projectileItemId(), attack.homing(), attack.curve(),
                attack.projectileCount(), attack.spreadDegrees(), attack.effects(),
                attack.placement());
    }

    /**
     * Suffixes start at 2 and are appended to the base each time, never stacked: with "slash" and
     * "slash2" taken, base "slash" yields "slash3".
     */
    private String uniqueName(String base, int excludeIndex) {
        String name = base;
        int suffix = 2;
        while (taken(name, excludeIndex)) {
            name = base + suffix++;
        }
        return name;
    }

    private boolean taken(String name, int excludeIndex) {
        for (int i = 0; i < attacks.size(); i++) {
            if (i != excludeIndex && attacks.get(i).name().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private void rebuild() {
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        SimpleSelectionList.Entry chosen = null;
        for (int i = 0; i < attacks.size(); i++) {
            NpcCombatAttack attack = attacks.get(i);
            SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(
                    String.valueOf(i), entryLabel(attack), id -> selected = Integer.parseInt(id));
            entries.add(entry);
            if (i == selected) {
                chosen = entry;
            }
        }
        // If `selected` matched no row, for example after the list shrank, it is reset so the edit
        // and remove buttons switch off.
        if (chosen == null) {
            selected = -1;
        }
        list.fill(entries, chosen);
        // Adding is disabled once the list holds MAX_ATTACKS entries, which matches the guard in
        // addAttack.
        addButton.active = attacks.size() < MAX_ATTACKS;
    }

    private static Component entryLabel(NpcCombatAttack attack) {
        return Component.literal(attack.name() + "  ")
                .append(CombatLabels.attackKind(attack.kind()));
    }

    private void save() {
        // List.copyOf gives the caller an unmodifiable snapshot, so later changes on this screen
        // cannot reach it.
        onDone.accept(List.copyOf(attacks));
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        int x = panelX();
        int y = panelY();
        titledPanel(graphics, x, y, PANEL_WIDTH, PANEL_HEIGHT, title);
        // The outline marks the list's area inside the titled panel.
        graphics.outline(x + 12, y + LIST_TOP, PANEL_WIDTH - 24, LIST_HEIGHT, 0xFF5A5A68);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Edit and remove are switched on or off every frame from the current selection, so they
        // follow row clicks without a rebuild.
        boolean any = selected >= 0;
        editButton.active = any;
        removeButton.active = any;

        graphics.text(font, Component.translatable("gui.luna_npc.combat.library.count",
                        attacks.size()), panelX() + 12, panelY() + 42, 0xFFE0C060);
    }
}
