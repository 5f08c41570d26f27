/*
 * Edits the client's copy of every alliance and sends the whole result to the server on save. The
 * constructor copies each known alliance into a mutable Draft and gathers member candidates once.
 * init lays out a left alliance list and a right pane whose item list shows members, enemies or
 * mates depending on the mode. Edits change the selected Draft in place. The rebuild methods
 * refill the lists, and refreshControls syncs the buttons and name field with the selection.
 * Built-in alliances stay visible but read-only, and closing without saving discards every draft.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.syredor.luna_npc.api.NpcAlliance;
import net.syredor.luna_npc.client.ClientAlliances;
import net.syredor.luna_npc.client.util.FuzzySearch;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.syredor.luna_npc.network.UpdateAlliancesPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class EditAlliancesScreen extends LunaScreen {
    private static final int WARNING_COLOR = 0xFFE33B3B; // red: an alliance with conflicting relations
    /** Non-player "MISC" mobs that may still be members. */
    private static final List<String> MISC_MOBS = List.of(
            "minecraft:iron_golem",
            "minecraft:snow_golem",
            "minecraft:copper_golem",
            "minecraft:armor_stand",
            "minecraft:villager",
            "minecraft:wandering_trader");
    /**
     * Top edge of both columns. The name field, tabs, friendly-fire button and search field stack
     * below it, and the item list starts 92 pixels lower.
     */
    private static final int TOP = 44;

    /** Which relation editor the right pane is showing. Enemies and Mates are mutually exclusive. */
    private enum Mode { MEMBERS, ATTACKS, PROTECTS }

    /**
     * One alliance's editable relations. Membership is split: {@code memberMobTypes} holds the mob
     * types whose NPCs belong; {@code memberPlayers} holds individual member players by UUID.
     */
    public static final class Draft {
        public final String id;
        public String name;
        /**
         * Each editing handler checks this flag, so built-in drafts keep their name, members,
         * relations and friendly-fire mode.
         */
        public final boolean builtin;
        public final List<String> memberMobTypes;
        public final List<String> memberPlayers;
        public final List<String> enemies;
        public final List<String> mates;
        public boolean matchAllPlayers;
        /**
         * One of per_npc, allow or block, as cycled by cycleFriendlyFire; new drafts start at
         * per_npc.
         */
        public String friendlyFire = "per_npc";

        /**
         * Copies each list into a new ArrayList, so edits stay local to this screen until save.
         */
        Draft(NpcAlliance a) {
            this(a.id(), a.name(), a.builtin(),
                    new ArrayList<>(a.memberMobTypes()), new ArrayList<>(a.memberPlayers()),
                    new ArrayList<>(a.enemies()), new ArrayList<>(a.mates()));
            this.matchAllPlayers = a.matchAllPlayers();
            this.friendlyFire = a.friendlyFire();
        }

        /**
         * Stores the given lists without copying; the New button passes fresh empty lists.
         */
        Draft(String id, String name, boolean builtin,
              List<String> memberMobTypes, List<String> memberPlayers,
              List<String> enemies, List<String> mates) {
            this.id = id;
            this.name = name;
            this.builtin = builtin;
            this.memberMobTypes = memberMobTypes;
            this.memberPlayers = memberPlayers;
            this.enemies = enemies;
            this.mates = mates;
        }

        NpcAlliance toAlliance() {
            // Hands this draft's own lists to the alliance rather than copies.
            return new NpcAlliance(id, name, builtin, memberMobTypes, memberPlayers, enemies, mates,
                    matchAllPlayers, friendlyFire);
        }

        /** True if the alliance is its own enemy or lists the same target as both enemy and mate. */
        boolean hasConflict() {
            if (enemies.contains(id)) return true;
            for (String v : enemies) if (mates.contains(v)) return true;
            return false;
        }
    }

    /** One row in the member picker. {@code player} marks a player (UUID key); else a mob-type key. */
    private record MemberRow(String key, Component label, String search, boolean player) {}

    /**
     * This order is both the order shown in the alliance list and the order sent on save.
     */
    private final List<Draft> drafts = new ArrayList<>();
    private final List<MemberRow> mobRows = new ArrayList<>();
    private final List<MemberRow> playerRows = new ArrayList<>();
    /**
     * Id of the draft being edited. When no draft has it, selected() returns null and the
     * right-pane inputs are hidden.
     */
    private String selectedId = "";
    private Mode mode = Mode.MEMBERS;
    /** Members mode only: whether the right pane shows the player sub-list (vs. the mob rows). */
    private boolean playerSublist;
    /**
     * Search text shared by all modes and sub-lists. It outlives init, so a resize keeps the
     * filter.
     */
    private String query = "";

    private SimpleSelectionList allianceList;
    private SimpleSelectionList itemList;
    private EditBox nameField;
    private EditBox searchField;
    private Button membersTab;
    private Button attacksTab;
    private Button protectsTab;
    private Button deleteButton;
    private Button friendlyFireButton;

    public EditAlliancesScreen() {
        super(Component.translatable("gui.luna_npc.alliances.title"));
        for (NpcAlliance a : ClientAlliances.all()) drafts.add(new Draft(a));
        if (!drafts.isEmpty()) selectedId = drafts.get(0).id;
        // Candidates are gathered once here rather than in init, so they survive resizes. Players
        // who join later are not listed until the screen is reopened.
        collectRows();
    }

    private void collectRows() {
        Minecraft mc = Minecraft.getInstance();
        // Without a connection there are no player rows, only mob types.
        if (mc.getConnection() != null) {
            mc.getConnection().getOnlinePlayers().stream()
                    .sorted(Comparator.comparing(p -> p.getProfile().name().toLowerCase(Locale.ROOT)))
                    .forEach(p -> playerRows.add(new MemberRow(p.getProfile().id().toString(),
                            Component.literal(p.getProfile().name()),
                            p.getProfile().name().toLowerCase(Locale.ROOT), true)));
        }
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
            // The player entity type is left out because players are picked individually in the
            // sub-list.
            if ("minecraft:player".equals(id)) continue;
            boolean misc = type.getCategory() == MobCategory.MISC;
            // MISC-category types are skipped unless listed in MISC_MOBS.
            if (misc && !MISC_MOBS.contains(id)) continue;
            Component label = Component.translatable(type.getDescriptionId());
            // The search text combines the registry id and the translated name, so either one can
            // be typed.
            mobRows.add(new MemberRow(id, label, id + " " + label.getString(), false));
        }
        // Mob rows are sorted by translated name, not by id.
        mobRows.sort(Comparator.comparing(r -> r.label().getString().toLowerCase(Locale.ROOT)));
    }

    /**
     * The columns span 118 + 12 + 210 = 340 pixels, so starting 170 left of center centers them.
     */
    private int leftX() { return this.width / 2 - 170; }
    private int rightX() { return leftX() + 118 + 12; }
    /**
     * Leaves room below the lists for the footer message and the Save/Cancel row.
     */
    private int listBottom() { return this.height - 56; }
    private int itemListTop() { return TOP + 92; }

    private Draft selected() {
        var s = selectedId;
        for (Draft d : drafts) if (d.id.equals(s)) return d;
        return null;
    }

    @Override
    protected void init() {
        int leftX = leftX();
        int rightX = rightX();
        final int btnW = 57;

        // left column: alliance list + new/delete
        allianceList = addRenderableWidget(new SimpleSelectionList(118, listBottom() - TOP - 24, TOP));
        allianceList.setX(leftX);
        addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.alliances.new"), b -> {
            // Caps the total at 50 drafts; beyond that the button does nothing.
            if (drafts.size() >= 50) return;
            String id = freshCustomId();
            drafts.add(new Draft(id, "Alliance", false, new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), new ArrayList<>()));
            selectedId = id;
            // The new draft is now selected, so rebuild shows it and refreshControls loads its
            // name into the field.
            rebuild();
        }).bounds(leftX, listBottom() - 20, btnW, 20).build());
        deleteButton = addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.alliances.delete"),
                b -> deleteSelected()).bounds(leftX + btnW + 4, listBottom() - 20, btnW, 20).build());

        // right column: name + tabs + search + item list
        nameField = addRenderableWidget(new EditBox(this.font, rightX, TOP, 210, 20,
                Component.translatable("gui.luna_npc.alliances.name")));
        nameField.setMaxLength(24);
        // Renames only editable drafts, and refills the left list so the new name shows at once.
        nameField.setResponder(v -> { var d = selected(); if (d != null && !d.builtin) { d.name = v; rebuildAllianceList(); } });

        // Three 67-pixel tabs with 4-pixel gaps fill 209 of the column's 210 pixels.
        int tabW = 67;
        membersTab = addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.alliances.tab.members"),
                b -> switchMode(Mode.MEMBERS)).bounds(rightX, TOP + 24, tabW, 20).build());
        attacksTab = addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.alliances.tab.attacks"),
                b -> switchMode(Mode.ATTACKS)).bounds(rightX + tabW + 4, TOP + 24, tabW, 20).build());
        protectsTab = addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.alliances.tab.protects"),
                b -> switchMode(Mode.PROTECTS)).bounds(rightX + (tabW + 4) * 2, TOP + 24, tabW, 20).build());

        friendlyFireButton = addRenderableWidget(Button.builder(Component.empty(),
                b -> cycleFriendlyFire()).bounds(rightX, TOP + 48, 210, 18).build());

        searchField = addRenderableWidget(new EditBox(this.font, rightX, TOP + 70, 210, 18,
                Component.translatable("gui.luna_npc.item_picker.search")));
        searchField.setMaxLength(100);
        searchField.setHint(Component.translatable("gui.luna_npc.item_picker.search"));
        // The query is restored before the responder is set, so restoring it does not try to
        // rebuild itemList before itemList is created below.
        searchField.setValue(query);
        searchField.setResponder(v -> { query = v; rebuildItemList(); });

        itemList = addRenderableWidget(new SimpleSelectionList(210, listBottom() - itemListTop(), itemListTop()));
        itemList.setX(rightX);

        addRenderableWidget(Button.builder(Component.translatable("gui.luna_npc.alliances.save"), b -> save())
                .bounds(this.width / 2 - 102, this.height - 28, 100, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(this.width / 2 + 2, this.height - 28, 100, 20).build());

        // Fills the newly created widgets from the drafts and the current selection.
        rebuild();
    }

    /**
     * Picks the lowest unused customN id; with custom1 and custom3 taken, it returns custom2.
     */
    private String freshCustomId() {
        int n = 1;
        String id = "custom" + n;
        while (containsDraft(id)) { n++; id = "custom" + n; }
        return id;
    }

    private boolean containsDraft(String id) {
        for (Draft d : drafts) if (d.id.equals(id)) return true;
        return false;
    }

    private void deleteSelected() {
        var d = selected();
        // Built-in alliances cannot be deleted, and the Delete button is inactive for them as
        // well.
        if (d == null || d.builtin) return;
        drafts.remove(d);
        // scrub removed alliance out of other drafts' relations
        for (Draft other : drafts) {
            other.enemies.remove(d.id);
            other.mates.remove(d.id);
        }
        // Selection falls back to the first remaining draft, or to none when no drafts remain.
        selectedId = drafts.isEmpty() ? "" : drafts.get(0).id;
        rebuild();
    }

    private void switchMode(Mode m) {
        this.mode = m;
        // Any mode change starts Members at the mob rows rather than the player sub-list.
        this.playerSublist = false;
        rebuildItemList();
        refreshControls();
    }

    private void cycleFriendlyFire() {
        var d = selected();
        if (d == null || d.builtin) return;
        // Cycles per_npc, allow, block and back to per_npc; any other stored value restarts at
        // per_npc.
        d.friendlyFire = switch (d.friendlyFire) {
            case "per_npc" -> "allow";
            case "allow" -> "block";
            default -> "per_npc";
        };
        refreshControls();
    }

    private static Component friendlyFireLabel(String value) {
        // Unknown values are labelled as per_npc, matching the cycle's default.
        String key = switch (value) {
            case "allow" -> "gui.luna_npc.alliances.ff.allow";
            case "block" -> "gui.luna_npc.alliances.ff.block";
            default -> "gui.luna_npc.alliances.ff.per_npc";
        };
        return Component.translatable("gui.luna_npc.alliances.friendly_fire")
                .append(": ").append(Component.translatable(key));
    }

    private void save() {
        List<NpcAlliance> out = new ArrayList<>();
        // Sends every draft, built-in ones included, as one list, then closes the screen.
        for (Draft d : drafts) out.add(d.toAlliance());
        ClientPlayNetworking.send(new UpdateAlliancesPayload(out));
        onClose();
    }

    private void rebuild() {
        rebuildAllianceList();
        rebuildItemList();
        refreshControls();
    }

    private void rebuildAllianceList() {
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        SimpleSelectionList.Entry selectedEntry = null;
        for (Draft d : drafts) {
            boolean conflict = d.hasConflict();
            // Drafts with a conflict get a warning-sign prefix and WARNING_COLOR.
            Component label = conflict ? Component.literal("\u26a0 " + d.name) : Component.literal(d.name);
            SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(d.id, label,
                    this::onAllianceSelected, null, conflict ? WARNING_COLOR : 0xFFFFFFFF);
            entries.add(entry);
            // Keeps the selected draft's entry so the list stays highlighted after refilling.
            if (d.id.equals(selectedId)) selectedEntry = entry;
        }
        allianceList.fill(entries, selectedEntry);
    }

    private void rebuildItemList() {
        Draft d = selected();
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        if (d != null) {
            // Captured once per rebuild. Built-in drafts still list their entries, but clicks on
            // them do nothing.
            final boolean editable = !d.builtin;
            if (mode == Mode.MEMBERS) {
                buildMemberEntries(d, editable, entries);
            } else {
                // The lambdas below mutate this draft's own lists. The checked state is a live
                // supplier, so a toggle needs no item-list rebuild.
                final List<String> ownRelation = mode == Mode.ATTACKS ? d.enemies : d.mates;
                // Attacks edits enemies and clears the same id from mates; Protects swaps the two
                // lists.
                final List<String> otherRelation = mode == Mode.ATTACKS ? d.mates : d.enemies;
                for (Draft other : drafts) {
                    // An alliance is never offered as its own enemy or mate.
                    if (other.id.equals(d.id)) continue;
                    // The query is matched against the display name only.
                    if (!FuzzySearch.matches(query, other.name)) continue;
                    entries.add(new SimpleSelectionList.Entry(other.id, Component.literal(other.name),
                            key -> { if (editable) toggleRelation(other.id, ownRelation, otherRelation); },
                            null, () -> ownRelation.contains(other.id)));
                }
            }
        }
        // No entry is passed as selected; rows show their checked state through suppliers instead.
        itemList.fill(entries, null);
    }

    /**
     * Members mode item list: an "Individual Players" row that opens the player sub-list, then the
     * mob-type rows. The player sub-list has a back row, the "All Players" toggle and the online
     * players by name.
     */
    private void buildMemberEntries(Draft d, boolean editable, List<SimpleSelectionList.Entry> entries) {
        if (playerSublist) {
            // Back only changes the view, so it works even for built-in drafts.
            entries.add(new SimpleSelectionList.Entry("__back",
                    Component.translatable("gui.luna_npc.alliances.back"), key -> { playerSublist = false; rebuildItemList(); }));
            entries.add(new SimpleSelectionList.Entry("__all_players",
                    Component.translatable("gui.luna_npc.alliances.all_players"),
                    key -> { if (editable) d.matchAllPlayers = !d.matchAllPlayers; },
                    null, () -> d.matchAllPlayers));
            for (MemberRow row : playerRows) {
                // Only player rows are filtered; the Back and All Players rows always stay.
                if (!FuzzySearch.matches(query, row.search())) continue;
                entries.add(new SimpleSelectionList.Entry(row.key(), row.label(),
                        key -> { if (editable) toggleMember(row); }, null, () -> d.memberPlayers.contains(row.key())));
            }
            return;
        }

        entries.add(new SimpleSelectionList.Entry("__players",
                Component.translatable("gui.luna_npc.alliances.individual_players", d.memberPlayers.size()),
                key -> { playerSublist = true; rebuildItemList(); }));
        for (MemberRow row : mobRows) {
            if (!FuzzySearch.matches(query, row.search())) continue;
            entries.add(new SimpleSelectionList.Entry(row.key(), row.label(),
                    key -> { if (editable) toggleMember(row); }, null, () -> d.memberMobTypes.contains(row.key())));
        }
    }

    /**
     * Toggles a member row in the selected alliance. Membership is exclusive across all drafts:
     * adding a key removes it from every other alliance's list first.
     */
    private void toggleMember(MemberRow row) {
        Draft d = selected();
        // Rechecks the current selection, so a built-in draft is never changed even if a stale row
        // fires.
        if (d == null || d.builtin) return;
        List<String> keys = row.player() ? d.memberPlayers : d.memberMobTypes;
        // A successful remove means the key was checked: this click unchecks it and leaves other
        // drafts alone.
        if (keys.remove(row.key())) return;
        for (Draft other : drafts) {
            if (other == d) continue;
            List<String> otherKeys = row.player() ? other.memberPlayers : other.memberMobTypes;
            // For example, checking zombie in B while A already lists it removes it from A first,
            // then adds it to B.
            otherKeys.remove(row.key());
        }
        keys.add(row.key());
    }

    private void toggleRelation(String otherId, List<String> ownRelation, List<String> otherRelation) {
        // Removing an existing id unchecks it; otherwise the id is added and dropped from the
        // opposite relation.
        if (!ownRelation.remove(otherId)) {
            ownRelation.add(otherId);
            otherRelation.remove(otherId); // enemies and mates are mutually exclusive
        }
        // Relations feed hasConflict, so the left list is refilled to update the warning markers.
        rebuildAllianceList();
    }

    private void onAllianceSelected(String id) {
        this.selectedId = id;
        // Switching alliance keeps the mode but returns Members to the mob rows.
        this.playerSublist = false;
        rebuildItemList();
        refreshControls();
    }

    private void refreshControls() {
        Draft d = selected();
        boolean any = d != null;

        // Without a selected draft the right-pane inputs are hidden, and the item list is simply
        // empty.
        nameField.visible = any;
        searchField.visible = any;
        membersTab.visible = any;
        attacksTab.visible = any;
        protectsTab.visible = any;
        friendlyFireButton.visible = any;
        // For built-in drafts the button stays visible with its current mode but is inactive.
        friendlyFireButton.active = any && !d.builtin;
        if (any) friendlyFireButton.setMessage(friendlyFireLabel(d.friendlyFire));
        deleteButton.active = any && !d.builtin;
        // disabled tab acts as the current-mode indicator
        membersTab.active = mode != Mode.MEMBERS;
        attacksTab.active = mode != Mode.ATTACKS;
        protectsTab.active = mode != Mode.PROTECTS;
        if (any) {
            nameField.setEditable(!d.builtin);
            // Sets the text only when it differs, so switching drafts loads the stored name while
            // matching text is left as it is.
            if (!nameField.getValue().equals(d.name)) nameField.setValue(d.name);
        }
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor g) {
        // The panels frame each column with a 5- or 6-pixel margin. The outlines match the bounds
        // given to the two lists in init.
        this.panel(g, leftX() - 5, TOP - 5, 128, listBottom() - TOP + 10);
        this.panel(g, rightX() - 6, TOP - 5, 222, listBottom() - TOP + 10);
        g.outline(leftX(), TOP, 118, listBottom() - TOP - 24, -10855832);
        g.outline(rightX(), itemListTop(), 210, listBottom() - itemListTop(), -10855832);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        this.screenTitle(g);
        Draft d = selected();
        // Shows a footer below the right list: a locked notice for built-in drafts, otherwise a
        // red warning when the draft has a conflict.
        if (d != null && d.builtin) {
            g.text(this.font, Component.translatable("gui.luna_npc.alliances.locked"), rightX() + 2, listBottom() + 8, -3618608);
        } else if (d != null && d.hasConflict()) {
            g.text(this.font, Component.translatable("gui.luna_npc.alliances.conflict"), rightX() + 2, listBottom() + 8, WARNING_COLOR);
        }
    }

    @Override
    public void onClose() {
        // Closing drops all drafts; only save sends changes to the server.
        Minecraft.getInstance().setScreenAndShow(null);
    }
}
