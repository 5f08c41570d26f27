/*
 * Tests the item slots and item picker, the trade editor's stacks and importing a Blockbench model
 * for the model picker, reusing EditorTest's helpers to open the editor and read NPCs back. Slot
 * buttons are found by type among the visible children and clicked near their corner, and the
 * stack a slot shows is read by reflection. The model test writes a model file and a blank texture
 * to a temp folder and imports them through CustomModelStore before choosing the model in the GUI.
 * The GUI size is raised before each test and restored after.
 */
package net.syredor.luna_npc.editor;

import static net.syredor.luna_npc.editor.EditorTest.newNpc;
import static net.syredor.luna_npc.editor.EditorTest.npc;
import static net.syredor.luna_npc.editor.EditorTest.openTab;
import static net.syredor.luna_npc.editor.EditorTest.press;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.ScreenHost;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.syredor.luna_npc.TestGame;
import net.syredor.luna_npc.api.NpcEquipmentSettings;
import net.syredor.luna_npc.api.NpcItemEnchant;
import net.syredor.luna_npc.api.NpcModelSettings;
import net.syredor.luna_npc.api.NpcStockScope;
import net.syredor.luna_npc.api.NpcTrade;
import net.syredor.luna_npc.api.NpcTradeStack;
import net.syredor.luna_npc.client.render.CustomModelStore;
import net.syredor.luna_npc.client.screen.CreateNpcScreen;
import net.syredor.luna_npc.client.screen.EditTradeScreen;
import net.syredor.luna_npc.client.screen.ItemPickerScreen;
import net.syredor.luna_npc.client.screen.ModelPickerScreen;
import net.syredor.luna_npc.client.widget.ItemSlotButton;

/** Item slots and the item picker's fuzzy search, trade stacks, the model picker (K3). */
class PickerTest {
    @BeforeEach
    void bigWindow() {
        Minecraft.getInstance().getWindow().setGuiScaledSize(640, 360);
    }

    @AfterEach
    void defaultWindow() {
        Minecraft.getInstance().getWindow().setGuiScaledSize(427, 240);
    }

    /** One bone with one 8 x 12 x 4 pixel cube standing on the feet. */
    static final String BBMODEL = """
            {"meta": {"box_uv": true}, "resolution": {"width": 16, "height": 16},
             "elements": [{"type": "cube", "uuid": "c1", "from": [-4, 0, -2], "to": [4, 12, 2], "origin": [0, 0, 0]}],
             "outliner": [{"name": "body", "uuid": "g1", "origin": [0, 0, 0], "children": ["c1"]}]}""";

    static List<ItemSlotButton> slots(Screen screen) {
        // Visible ItemSlotButtons in children order, so an index is a slot's place on the current
        // tab.
        return screen.children().stream().filter(w -> w.visible && w instanceof ItemSlotButton)
                .map(ItemSlotButton.class::cast).toList();
    }

    static void clickSlot(Screen screen, int index, int button) {
        AbstractWidget slot = slots(screen).get(index);
        // Clicks 9 pixels in from the slot's top-left corner with the given mouse button.
        ScreenHost.clickAt(screen, slot.getX() + 9, slot.getY() + 9, button);
    }

    /** In the item picker: types the search and takes the best match. */
    static void pick(TestGame game, String search) {
        Screen picker = game.screen();
        assertInstanceOf(ItemPickerScreen.class, picker);
        // The search is typed straight into the picker and slot 0 is taken as the best match, so a
        // misspelt name still picks when it ranks first.
        game.type(search);
        clickSlot(picker, 0, MouseButtonInfo.LEFT);
    }

    static ItemStack stackOf(ItemSlotButton slot) throws ReflectiveOperationException {
        // Reads the private stack field directly to get the exact ItemStack, enchantments
        // included.
        var field = ItemSlotButton.class.getDeclaredField("stack");
        field.setAccessible(true);
        return (ItemStack) field.get(slot);
    }

    static Path png(Path file) throws IOException {
        // A blank 16 by 16 transparent image, used as the model's skin file.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
        return file;
    }

    @Test // K1 inventory tab, K9: left click picks through a misspelt search, right click clears
    void equipmentSlotsPickByMisspeltSearchAndClearOnRightClick() {
        TestGame game = TestGame.start();
        Screen editor = newNpc(game, "Porter");
        openTab(editor, "Inventory");
        clickSlot(editor, 4, MouseButtonInfo.LEFT); // main hand
        // "ecnhanted" must rank enchanted_book first, as asserted below.
        pick(game, "ecnhanted");
        clickSlot(editor, 6, MouseButtonInfo.LEFT); // off hand
        // The arrow picked here is cleared by the right click that follows, so the off hand is
        // saved as an empty id.
        pick(game, "arow");
        assertEquals(editor, game.screen());
        clickSlot(editor, 6, MouseButtonInfo.RIGHT);
        press(editor, "Create");

        NpcEquipmentSettings gear = npc(game, "Porter").equipment();
        assertEquals("minecraft:enchanted_book", gear.mainHandId());
        assertEquals("", gear.offHandId());
        game.stop();
    }

    @Test // K6: the trade editor decodes its stacks with their enchantments through ClientRegistries.lookup()
    void tradeEditorShowsEnchantedStacks() throws ReflectiveOperationException {
        TestGame game = TestGame.start();
        NpcTradeStack bolt = new NpcTradeStack("minecraft:arrow", 3, List.of(new NpcItemEnchant("minecraft:multishot", 1)));
        // The trade's first stack, three arrows with multishot 1, lands in the first visible slot;
        // the other values are zeros, false and the first stock scope.
        NpcTrade trade = new NpcTrade(List.of(bolt), List.of(new NpcTradeStack("minecraft:enchanted_book", 1, List.of())),
                0, 0, false, 0, 0, NpcStockScope.values()[0]);
        // Opened directly with a new CreateNpcScreen as parent and a callback that does nothing,
        // without going through the editor.
        game.client.setScreen(new EditTradeScreen(new CreateNpcScreen(), trade, done -> { }));
        ItemStack shown = stackOf(slots(game.screen()).get(0));
        // The enchantment holder is looked up in the server's registries to read its level off the
        // shown stack.
        var multishot = game.server.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.MULTISHOT);
        assertEquals("minecraft:arrow x3", shown.getItem() + " x" + shown.getCount());
        assertEquals(1, shown.getEnchantmentLevel(multishot));
        game.stop();
    }

    @Test // K3: a .bbmodel is imported (measured), listed by the model picker, chosen and saved on the NPC
    void importedBlockbenchModelIsMeasuredListedAndChosen() throws IOException {
        TestGame game = TestGame.start();
        CustomModelStore.removeCategory("robot"); // a game folder kept from an earlier run
        Path dir = Files.createTempDirectory("bb");
        Path model = Files.writeString(dir.resolve("Robot.bbmodel"), BBMODEL);
        StringBuilder failure = new StringBuilder();
        // failure collects the error key when the import is refused; the skin is the blank PNG
        // written beside the model.
        Optional<CustomModelStore.CategoryMeta> meta = CustomModelStore.importModel(model, png(dir.resolve("Skin.png")),
                "robot", "Robot", failure);
        assertTrue(meta.isPresent(), failure.toString());
        assertArrayEquals(new float[] {0.5F, 0.75F}, new float[] {meta.get().width(), meta.get().height()});
        assertTrue(CustomModelStore.listCategories().contains("robot"));
        // Importing into the existing villager category, with no skin file, fails and leaves the
        // category_exists key in a new builder.
        assertTrue(CustomModelStore.importModel(model, null, "villager", "V", failure = new StringBuilder()).isEmpty());
        assertEquals("gui.luna_npc.model_picker.category_exists", failure.toString());

        Screen editor = newNpc(game, "Bolt");
        press(editor, "Change Model");
        Screen picker = game.screen();
        assertInstanceOf(ModelPickerScreen.class, picker);
        assertTrue(ScreenHost.click(picker, "Robot"), game.shown());
        press(picker, "Done");
        press(editor, "Create");
        NpcModelSettings chosen = npc(game, "Bolt").modelSettings();
        // The chosen model is saved as type robot and id skin, and its custom height is the 0.75
        // measured on import.
        assertEquals("robot/skin", chosen.modelType() + "/" + chosen.modelId());
        assertEquals(meta.get().height(), chosen.customHeight());
        game.stop();
    }
}
