/*
 * Lets an operator edit which players and alliances may use each tool stick, and page through an
 * access log filtered by category. The server payload is copied into `playerGrants`,
 * `allianceGrants` and `knownPlayers` by `applyState`. The widgets read from those maps, and each
 * toggle sends an update packet and changes the maps at once; the next `applyState` replaces those
 * local changes. Only one tab's widgets exist at a time: switching tabs sets `tab` and rebuilds
 * the widgets through `init`. Log pages are requested through the `requestLog` callback and arrive
 * in `applyLog`, which drops pages for any category other than the current one.
 */
package net.syredor.luna_npc.client.screen;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.syredor.luna_npc.api.LunaStick;
import net.syredor.luna_npc.api.NpcAlliance;
import net.syredor.luna_npc.client.ClientAlliances;
import net.syredor.luna_npc.client.widget.PagedLogList;
import net.syredor.luna_npc.client.widget.SimpleSelectionList;
import net.syredor.luna_npc.item.LunaNpcItems;
import net.syredor.luna_npc.network.KnownPlayer;
import net.syredor.luna_npc.network.PermissionGrantDto;
import net.syredor.luna_npc.network.PermissionLogPayload;
import net.syredor.luna_npc.network.PermissionsStatePayload;
import net.syredor.luna_npc.network.RequestPermissionLogPayload;
import net.syredor.luna_npc.network.UpdatePermissionsPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Per-stick access grants. Two tabs: <em>sticks</em> (grant players or alliances access to each
 * stick) and <em>log</em> (the paged audit trail, filtered by category). Local copies are edited
 * optimistically and replaced when the server sends a fresh state.
 */
public class ManagePermissionsScreen extends LunaScreen {
    /**
     * Prefix for every translation key on this screen; keys are built by appending a suffix such
     * as "title" or "tab.log".
     */
    private static final String GUI = "gui.luna_npc.manage_permissions.";
    private static final int WARNING_COLOR = 0xFFE33B3B;
    private static final int HINT_COLOR = 0xFFC8C8D0;

    private static final int TOP = 54;
    private static final int LEFT_WIDTH = 128;
    private static final int RIGHT_WIDTH = 232;
    private static final int GAP = 12;

    /**
     * Kept in parallel with CATEGORY_KEYS by index. The empty string is sent as the category of
     * the "all" button, and it is also the starting value of logCategory.
     */
    private static final String[] CATEGORIES = {"", "npcs", "alliances", "zones", "permissions"};
    private static final String[] CATEGORY_KEYS = {"all", "npcs", "alliances", "zones", "permissions"};

    private enum Tab {STICKS, LOG}

    private enum GrantMode {PLAYERS, ALLIANCES}

    /**
     * Keyed by stick. A stick with no grant from the server has no entry here until a toggle
     * creates one with computeIfAbsent.
     */
    private final Map<LunaStick, Set<UUID>> playerGrants = new EnumMap<>(LunaStick.class);
    private final Map<LunaStick, Set<String>> allianceGrants = new EnumMap<>(LunaStick.class);
    private final List<KnownPlayer> knownPlayers = new ArrayList<>();
    /** Whether the server reports offline mode; filled by {@link #applyState}. */
    private boolean offlineMode;

    /**
     * These view settings survive rebuildWidgets, because init reads them back to pick the tab,
     * mode and selection.
     */
    private Tab tab = Tab.STICKS;
    private GrantMode grantMode = GrantMode.PLAYERS;
    private LunaStick selectedStick = LunaStick.CREATE_NPC;
    private String logCategory = "";

    private Button sticksTab;
    private Button logTab;
    private Button playersTab;
    private Button alliancesTab;
    private SimpleSelectionList stickList;
    private SimpleSelectionList grantList;
    private EditBox addPlayerField;
    private Button addPlayerButton;
    private final List<Button> categoryButtons = new ArrayList<>();
    private PagedLogList logList;
    /** The player ids the grant list was last built with. */
    private final Set<UUID> shownPlayers = new LinkedHashSet<>();

    public ManagePermissionsScreen(PermissionsStatePayload state) {
        super(Component.translatable(GUI + "title"));
        applyState(state);
    }

    /** Called on open and again whenever the server sends a new grant state. */
    public void applyState(PermissionsStatePayload state) {
        // Every call clears and refills all three collections, so any optimistic edit made by a
        // toggle is replaced by the server's view.
        this.offlineMode = state.offlineMode();
        playerGrants.clear();
        allianceGrants.clear();
        for (PermissionGrantDto grant : state.grants()) {
            playerGrants.put(grant.stick(), new LinkedHashSet<>(grant.players()));
            allianceGrants.put(grant.stick(), new LinkedHashSet<>(grant.alliances()));
        }
        knownPlayers.clear();
        knownPlayers.addAll(state.knownPlayers());
        // The rebuild is skipped when the row ids are unchanged. Grant checkmarks need no rebuild
        // because each row's supplier reads playerGrants live. grantList is null before init and
        // while the log tab is open.
        if (tab == Tab.STICKS && grantList != null && grantMode == GrantMode.PLAYERS
            && !visiblePlayers().equals(shownPlayers)) {
            rebuildGrantList();
        }
    }

    /** The ids the player grant list shows: every known player plus any unknown id already granted. */
    private Set<UUID> visiblePlayers() {
        // Builds the same ids in the same order as rebuildGrantList: known players first, then
        // granted ids that are not yet present. The two must stay in step, or the equality test in
        // applyState goes wrong.
        Set<UUID> keys = new LinkedHashSet<>();
        for (KnownPlayer known : knownPlayers) {
            keys.add(known.id());
        }
        keys.addAll(grantedPlayers(selectedStick));
        return keys;
    }

    /** Delivers one server-sent log page to the list (ignored if the view has moved on). */
    public void applyLog(PermissionLogPayload payload) {
        // A page is kept only if the log tab is built and its category equals logCategory. A late
        // reply to a previous category is therefore discarded.
        if (logList != null && payload.category().equals(logCategory)) {
            logList.acceptWindow(payload.offset(), payload.total(), payload.entries(), payload.actors());
        }
    }

    private int totalWidth() {
        // 128 + 12 + 232 = 372 pixels. leftX centres that block, so on a 480-wide screen left is
        // 54 and right is 54 + 128 + 12 = 194.
        return LEFT_WIDTH + GAP + RIGHT_WIDTH;
    }

    private int leftX() {
        return this.width / 2 - totalWidth() / 2;
    }

    private int rightX() {
        return leftX() + LEFT_WIDTH + GAP;
    }

    private int listBottom() {
        // Leaves 64 pixels under the lists. The offline warning, the admin note (height - 40) and
        // the Done button (height - 28) are drawn there.
        return this.height - 64;
    }

    private int grantListTop() {
        // The grant list starts 44 pixels below TOP, under the mode tabs (TOP, height 18) and the
        // add-player row (TOP + 22, height 18).
        return TOP + 44;
    }

    private int logListTop() {
        return TOP + 26;
    }

    @Override
    protected void init() {
        // init runs again on every rebuild, and only one tab's widgets are recreated. Nulling the
        // other tab's references keeps applyState and applyLog from touching widgets that are no
        // longer on screen.
        this.stickList = null;
        this.grantList = null;
        this.addPlayerField = null;
        this.addPlayerButton = null;
        this.logList = null;
        this.categoryButtons.clear();

        int tabWidth = 100;
        this.sticksTab = addRenderableWidget(Button
            .builder(Component.translatable(GUI + "tab.sticks"), b -> switchTab(Tab.STICKS))
            .bounds(this.width / 2 - tabWidth - 2, 28, tabWidth, 20)
            .build());
        this.logTab = addRenderableWidget(Button
            .builder(Component.translatable(GUI + "tab.log"), b -> switchTab(Tab.LOG))
            .bounds(this.width / 2 + 2, 28, tabWidth, 20)
            .build());
        // The button for the open tab is disabled, so it reads as selected and cannot be clicked
        // again.
        this.sticksTab.active = tab != Tab.STICKS;
        this.logTab.active = tab != Tab.LOG;

        if (tab == Tab.STICKS) {
            initSticksTab();
        } else {
            initLogTab();
        }
        addRenderableWidget(Button
            .builder(CommonComponents.GUI_DONE, b -> this.onClose())
            .bounds(this.width / 2 - 50, this.height - 28, 100, 20)
            .build());
    }

    private void initSticksTab() {
        int left = leftX();
        int right = rightX();

        stickList = addRenderableWidget(new SimpleSelectionList(LEFT_WIDTH, listBottom() - TOP, TOP, 18));
        stickList.setX(left);

        // (232 - 4) / 2 = 114 per tab, with a 4-pixel gap between them, which fills the 232-pixel
        // column exactly.
        int tabWidth = (RIGHT_WIDTH - 4) / 2;
        boolean players = grantMode == GrantMode.PLAYERS;
        playersTab = addRenderableWidget(Button
            .builder(Component.translatable(GUI + "grant.players"), b -> switchGrantMode(GrantMode.PLAYERS))
            .bounds(right, TOP, tabWidth, 18)
            .build());
        alliancesTab = addRenderableWidget(Button
            .builder(Component.translatable(GUI + "grant.alliances"), b -> switchGrantMode(GrantMode.ALLIANCES))
            .bounds(right + tabWidth + 4, TOP, tabWidth, 18)
            .build());
        playersTab.active = !players;
        alliancesTab.active = players;

        // The field is 60 pixels narrower than the column, so the 60-wide Add button at right +
        // 172 sits flush against its right edge.
        addPlayerField = addRenderableWidget(new EditBox(this.font, right, TOP + 22, RIGHT_WIDTH - 60, 18,
                                                         Component.translatable(GUI + "grant.add_player_prompt")));
        addPlayerField.setMaxLength(48);
        addPlayerField.setHint(Component.translatable(GUI + "grant.add_player_prompt"));
        addPlayerButton = addRenderableWidget(Button
            .builder(Component.translatable(GUI + "grant.add_player"), b -> addPlayer())
            .bounds(right + RIGHT_WIDTH - 60, TOP + 22, 60, 18)
            .build());
        // The add-player row is hidden rather than removed in alliance mode, so switchGrantMode
        // can toggle it without rebuilding.
        addPlayerField.visible = players;
        addPlayerButton.visible = players;

        grantList = addRenderableWidget(new SimpleSelectionList(RIGHT_WIDTH, listBottom() - grantListTop(),
                                                                grantListTop()));
        grantList.setX(right);

        // The stick list must be filled first because rebuildGrantList reads selectedStick's
        // grants.
        rebuildStickList();
        rebuildGrantList();
    }

    private void initLogTab() {
        int left = leftX();
        // Five buttons with four 4-pixel gaps: (372 - 16) / 5 = 71 by integer division. Buttons
        // start at left + i * 75, so the last one ends at left + 371.
        int catWidth = (totalWidth() - 4 * (CATEGORIES.length - 1)) / CATEGORIES.length;
        for (int i = 0; i < CATEGORIES.length; i++) {
            // Copied to a local so each button's lambda captures its own category rather than the
            // loop index.
            String category = CATEGORIES[i];
            Button button = addRenderableWidget(Button
                .builder(Component.translatable(GUI + "log.category." + CATEGORY_KEYS[i]),
                         b -> setCategory(category))
                .bounds(left + i * (catWidth + 4), TOP, catWidth, 18)
                .build());
            // The button for the current category is disabled, matching how the tab buttons mark
            // their selection.
            button.active = !category.equals(logCategory);
            categoryButtons.add(button);
        }
        logList = addRenderableWidget(new PagedLogList(left, logListTop(), totalWidth(), listBottom() - logListTop(),
                                                       this::requestLog));
        logList.reset();
    }

    private void switchTab(Tab newTab) {
        this.tab = newTab;
        rebuildWidgets();
    }

    private void switchGrantMode(GrantMode mode) {
        // This updates the existing widgets in place instead of calling rebuildWidgets, so the
        // stick list keeps its state.
        this.grantMode = mode;
        boolean players = mode == GrantMode.PLAYERS;
        playersTab.active = !players;
        alliancesTab.active = players;
        addPlayerField.visible = players;
        addPlayerButton.visible = players;
        rebuildGrantList();
    }

    private void setCategory(String category) {
        this.logCategory = category;
        for (int i = 0; i < categoryButtons.size(); i++) {
            categoryButtons.get(i).active = !CATEGORIES[i].equals(category);
        }
        logList.reset();
    }

    private void rebuildStickList() {
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        SimpleSelectionList.Entry selected = null;
        for (LunaStick stick : LunaStick.values()) {
            // One ItemStack per stick is made here and reused by the icon lambda on every frame.
            // The icon is drawn 8 pixels above the row's given y.
            ItemStack iconStack = new ItemStack(itemFor(stick));
            SimpleSelectionList.IconRenderer icon =
                (graphics, ix, iy) -> graphics.item(iconStack, ix, iy - 8);
            SimpleSelectionList.Entry entry = new SimpleSelectionList.Entry(
                stick.getSerializedName(), Component.translatable("item.luna_npc." + stick.getSerializedName()),
                id -> selectStick(stick), icon, -1);
            entries.add(entry);
            if (stick == selectedStick) {
                selected = entry;
            }
        }
        stickList.fill(entries, selected);
    }

    private static Item itemFor(LunaStick stick) {
        // This switch expression has no default, so it must name every LunaStick constant. Adding
        // a stick fails to compile until a case is added here.
        return switch (stick) {
            case CREATE_NPC -> LunaNpcItems.CREATE_NPC;
            case EDIT_NPC -> LunaNpcItems.EDIT_NPC;
            case SPAWN_NPC -> LunaNpcItems.SPAWN_NPC;
            case REMOVE_NPC -> LunaNpcItems.REMOVE_NPC;
            case EDIT_ALLIANCES -> LunaNpcItems.EDIT_ALLIANCES;
            case ZONE_WAND -> LunaNpcItems.ZONE_WAND;
            case ROUTE_CREATOR -> LunaNpcItems.ROUTE_CREATOR;
        };
    }

    private void selectStick(LunaStick stick) {
        this.selectedStick = stick;
        rebuildGrantList();
    }

    private void rebuildGrantList() {
        List<SimpleSelectionList.Entry> entries = new ArrayList<>();
        if (grantMode == GrantMode.PLAYERS) {
            // Every known player, plus any id that is already granted but unknown, so every
            // grant stays visible and can be revoked.
            Map<UUID, String> shown = new LinkedHashMap<>();
            for (KnownPlayer known : knownPlayers) {
                // putIfAbsent keeps the first name if the same id is listed twice. Granted ids
                // that no known player has are then shown by their UUID text.
                shown.putIfAbsent(known.id(), known.name());
            }
            for (UUID granted : grantedPlayers(selectedStick)) {
                shown.putIfAbsent(granted, granted.toString());
            }
            // Updated on each rebuild, in the order the rows are added, so applyState's comparison
            // sees what is actually displayed.
            shownPlayers.clear();
            shownPlayers.addAll(shown.keySet());
            for (Map.Entry<UUID, String> row : shown.entrySet()) {
                UUID uuid = row.getKey();
                entries.add(new SimpleSelectionList.Entry(
                    uuid.toString(), Component.literal(row.getValue()),
                    id -> togglePlayer(uuid), null, () -> grantedPlayers(selectedStick).contains(uuid)));
            }
        } else {
            for (NpcAlliance alliance : ClientAlliances.all()) {
                String id = alliance.id();
                entries.add(new SimpleSelectionList.Entry(
                    id, Component.literal(alliance.name()),
                    ignored -> toggleAlliance(id), null, () -> grantedAlliances(selectedStick).contains(id)));
            }
        }
        grantList.fill(entries, null);
    }

    private Set<UUID> grantedPlayers(LunaStick stick) {
        // The empty default is immutable and only suitable for reading. togglePlayer and
        // toggleAlliance use computeIfAbsent to get a set they can modify.
        return playerGrants.getOrDefault(stick, Set.of());
    }

    private Set<String> grantedAlliances(LunaStick stick) {
        return allianceGrants.getOrDefault(stick, Set.of());
    }

    private void togglePlayer(UUID uuid) {
        Set<UUID> set = playerGrants.computeIfAbsent(selectedStick, key -> new LinkedHashSet<>());
        // The direction comes from the local state: a player already in the set is revoked,
        // otherwise granted. The boolean before it is false here and true in toggleAlliance.
        boolean grant = !set.contains(uuid);
        ClientPlayNetworking.send(new UpdatePermissionsPayload(selectedStick, false, grant, uuid.toString()));
        // Optimistic local update.
        if (grant) {
            set.add(uuid);
        } else {
            set.remove(uuid);
        }
    }

    private void toggleAlliance(String allianceId) {
        Set<String> set = allianceGrants.computeIfAbsent(selectedStick, key -> new LinkedHashSet<>());
        boolean grant = !set.contains(allianceId);
        ClientPlayNetworking.send(new UpdatePermissionsPayload(selectedStick, true, grant, allianceId));
        if (grant) {
            set.add(allianceId);
        } else {
            set.remove(allianceId);
        }
    }

    /**
     * Sends the typed name instead of a UUID and makes no local change. The row appears only once
     * a server state lists the player, at which point the changed id set makes applyState rebuild
     * the list.
     */
    private void addPlayer() {
        String name = addPlayerField.getValue().trim();
        // Input that is blank after trimming is ignored. The field accepts at most 48 characters,
        // as set in initSticksTab.
        if (name.isEmpty()) {
            return;
        }
        ClientPlayNetworking.send(new UpdatePermissionsPayload(selectedStick, false, true, name));
        addPlayerField.setValue("");
    }

    private void requestLog(int offset) {
        ClientPlayNetworking.send(new RequestPermissionLogPayload(offset, logCategory));
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        if (tab == Tab.STICKS) {
            // The right frame has 6 pixels of padding instead of 5, which makes its inner gap
            // wider than the left frame's.
            panel(graphics, leftX() - 5, TOP - 5, LEFT_WIDTH + 10, listBottom() - TOP + 10);
            panel(graphics, rightX() - 6, TOP - 5, RIGHT_WIDTH + 12, listBottom() - TOP + 10);
            // Thin frames around the two lists, so they read as panes of the same window.
            graphics.outline(leftX(), TOP, LEFT_WIDTH, listBottom() - TOP, PANEL_BORDER);
            graphics.outline(rightX(), grantListTop(), RIGHT_WIDTH, listBottom() - grantListTop(), PANEL_BORDER);
        } else {
            panel(graphics, leftX() - 5, TOP - 5, totalWidth() + 10, listBottom() - TOP + 10);
            graphics.outline(leftX(), logListTop(), totalWidth(), listBottom() - logListTop(), PANEL_BORDER);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        screenTitle(graphics);
        if (tab == Tab.STICKS) {
            // The alliance hint at TOP + 24 uses the row where the hidden add-player field sits in
            // player mode. The offline warning is shown only in player mode.
            if (grantMode == GrantMode.ALLIANCES) {
                graphics.textWithWordWrap(font, Component.translatable(GUI + "grant.alliances_hint"),
                                          rightX() + 2, TOP + 24, RIGHT_WIDTH - 4, HINT_COLOR);
            } else if (offlineMode) {
                // Offline-mode warning under the lists.
                graphics.textWithWordWrap(
                    font, Component.literal("⚠ ").append(Component.translatable(GUI + "offline_warning")),
                    leftX(), listBottom() + 4, totalWidth(), WARNING_COLOR);
            }
        }
        // Drawn on both tabs, between the warning line and the Done button.
        graphics.centeredText(font, Component.translatable(GUI + "grant.admin_note"),
                              this.width / 2, this.height - 40, HINT_COLOR);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreenAndShow(null);
    }
}
