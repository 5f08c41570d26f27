/*
 * Lets the player rename an uploaded library skin and switch its arm model, then sends the change
 * to the server. Edits are kept in the name and arms fields until Done is pressed. If nothing
 * changed, the screen just closes. Otherwise an EditSkinPayload goes out, and the answer comes
 * back through the listener registered with ClientSkins in init. A success returns to the parent
 * screen, while a failure stays open and shows the failure text.
 */
package net.syredor.luna_npc.client.screen;

import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.syredor.luna_npc.api.NpcSkin;
import net.syredor.luna_npc.api.NpcSkinArms;
import net.syredor.luna_npc.client.ClientSkins;
import net.syredor.luna_npc.network.EditSkinPayload;
import net.syredor.luna_npc.network.SkinResultPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Edits an uploaded library skin: its name and arm model. Saving reports
 * back through {@link ClientSkins}; on success the screen returns to its parent.
 */
public class EditSkinScreen extends LunaScreen {
    private static final int PANEL_WIDTH = 260;
    private static final int PANEL_HEIGHT = 140;
    private static final int STATUS_ERROR = 0xFFFF5555;

    private final Screen parent;
    private final NpcSkin skin;
    private String name;
    private NpcSkinArms arms;
    private Component status = Component.empty();

    private int panelX;
    private int panelY;

    public EditSkinScreen(Screen parent, NpcSkin skin) {
        super(Component.translatable("gui.luna_npc.edit_skin.title"));
        this.parent = parent;
        this.skin = skin;
        this.name = skin.name();
        this.arms = skin.arms();
    }

    @Override
    protected void init() {
        // Centres the panel; init runs again when the window is resized, so the positions follow
        // the new size.
        panelX = (width - PANEL_WIDTH) / 2;
        panelY = (height - PANEL_HEIGHT) / 2;
        int inner = 220;

        EditBox nameField = addRenderableWidget(new EditBox(font, panelX + 20, panelY + 36, inner, 20,
                Component.translatable("gui.luna_npc.edit_skin.name")));
        nameField.setMaxLength(64);
        nameField.setValue(name);
        nameField.setResponder(value -> {
            // Lower-cases the input first and then strips every character outside a-z, 0-9,
            // underscore, dot and dash, so "My Skin.PNG" becomes "myskin.png". Writing the cleaned
            // text back fires this responder again with text that already matches, and that second
            // pass stores it in name.
            String cleaned = value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "");
            if (!cleaned.equals(value)) {
                nameField.setValue(cleaned);
                return;
            }
            name = cleaned;
        });
        setInitialFocus(nameField);

        // The arm label key ends in 2 for SLIM and 1 for any other value, so it can reuse the
        // download screen's texts.
        addRenderableWidget(CycleButton.builder(value -> Component.translatable(
                        "gui.luna_npc.download_skin.arms." + (value == NpcSkinArms.SLIM ? 2 : 1)), arms)
                .withValues(NpcSkinArms.values())
                .create(panelX + 20, panelY + 64, inner, 20,
                        Component.translatable("gui.luna_npc.download_skin.arms"),
                        (button, value) -> arms = value));

        int buttonWidth = 115;
        int buttonsY = panelY + PANEL_HEIGHT - 26;
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> save())
                .bounds(panelX + 10, buttonsY, buttonWidth, 20)
                .build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
                .bounds(panelX + PANEL_WIDTH - 10 - buttonWidth, buttonsY, buttonWidth, 20)
                .build());

        // Results are delivered only to the listener set here, and onClose removes it again.
        ClientSkins.setResultListener(this::onResult);
    }

    private void save() {
        // With no change made, nothing is sent and the screen closes at once.
        if (name.equals(skin.name()) && arms == skin.arms()) {
            onClose();
            return;
        }
        ClientPlayNetworking.send(new EditSkinPayload(skin.id(), name, arms, false));
    }

    private void onResult(SkinResultPayload result) {
        // An empty skinId marks a failed save: its failureKey becomes the status text and the
        // screen stays open so the player can retry.
        if (result.skinId().isEmpty()) {
            status = Component.translatable(result.failureKey());
            return;
        }
        onClose();
    }

    @Override
    public void onClose() {
        // Removes the listener first, so a result that arrives after leaving does not call back
        // into this closed screen.
        ClientSkins.setResultListener(null);
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    @Override
    protected void extractPanels(GuiGraphicsExtractor graphics) {
        titledPanel(graphics, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT, title);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.text(font, Component.translatable("gui.luna_npc.edit_skin.name"),
                panelX + 20, panelY + 24, 0xFFC8C8D0);
        // The status is empty until a failure arrives and is wrapped to the 220-pixel inner width.
        graphics.textWithWordWrap(font, status, panelX + 20, panelY + 90, 220, STATUS_ERROR);
    }
}
