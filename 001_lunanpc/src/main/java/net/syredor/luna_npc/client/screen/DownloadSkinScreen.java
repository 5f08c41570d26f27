/*
 * Holds the entered source text and the arm choice in fields, so init can rebuild the widgets (for
 * example after a resize) without losing them. init also registers onResult with ClientSkins as
 * the result listener. download sets a waiting flag and sends a DownloadSkinPayload. onResult
 * either shows a red failure message and lets the player try again, or clears the listener, passes
 * the skin id to the callback and shows the parent screen. Cancelling also clears the listener
 * before showing the parent screen again.
 */
package net.syredor.luna_npc.client.screen;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.syredor.luna_npc.client.ClientSkins;
import net.syredor.luna_npc.network.DownloadSkinPayload;
import net.syredor.luna_npc.network.SkinResultPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Client popup for downloading a skin. The player enters where the skin comes from, picks an arm
 * model and presses Download. The server performs the download and answers with a stored skin id,
 * which is handed to the callback before the parent screen is shown again.
 */
public class DownloadSkinScreen extends LunaScreen {
    private static final int PANEL_WIDTH = 280;
    private static final int PANEL_HEIGHT = 180;
    /**
     * Grey is used for progress messages and red for failure keys sent by the server.
     */
    private static final int STATUS_INFO = 0xFFA0A0A0;
    private static final int STATUS_ERROR = 0xFFFF5555;

    private final Screen parent;
    private final Consumer<String> onDownloaded;

    private EditBox inputField;
    private Button downloadButton;

    /**
     * The text is kept here rather than only in the EditBox, so a rebuilt field can be filled with
     * it again.
     */
    private String input = "";
    /**
     * The arm choice is 0, 1 or 2, the values offered by the cycle button; it is sent to the
     * server as is.
     */
    private int arms;
    /**
     * True from sending a request until its result arrives; while it is true, the download button
     * stays disabled.
     */
    private boolean waiting;
    private Component status = Component.empty();
    private int statusColor = STATUS_INFO;
    private int panelX;
    private int panelY;

    public DownloadSkinScreen(final Screen parent, final Consumer<String> onDownloaded) {
        super(Component.translatable("gui.luna_npc.download_skin.title"));
        this.parent = parent;
        this.onDownloaded = onDownloaded;
    }

    @Override
    protected void init() {
        this.panelX = (this.width - PANEL_WIDTH) / 2;
        this.panelY = (this.height - PANEL_HEIGHT) / 2;
        final int inner = PANEL_WIDTH - 40;

        this.inputField = addRenderableWidget(new EditBox(this.font, this.panelX + 20, this.panelY + 36, inner, 20,
                Component.translatable("gui.luna_npc.download_skin.input")));
        this.inputField.setMaxLength(2048);
        this.inputField.setHint(Component.translatable("gui.luna_npc.download_skin.input.hint"));
        // Restores the text after a rebuild; the responder is attached only afterwards, so this
        // does not trigger it.
        this.inputField.setValue(this.input);
        // Every edit updates the stored text and re-checks whether the download button may be
        // enabled.
        this.inputField.setResponder(value -> {
            this.input = value;
            updateButton();
        });
        setInitialFocus(this.inputField);

        addRenderableWidget(CycleButton
                .builder((Integer value) -> Component.translatable("gui.luna_npc.download_skin.arms." + value), this.arms)
                .withValues(0, 1, 2)
                .withTooltip(value -> Tooltip.create(Component.translatable("gui.luna_npc.download_skin.arms.tooltip")))
                .create(this.panelX + 20, this.panelY + 66, inner, 20,
                        Component.translatable("gui.luna_npc.download_skin.arms"), (button, value) -> this.arms = value));

        final int buttonWidth = 125;
        final int buttonsY = this.panelY + PANEL_HEIGHT - 26;
        this.downloadButton = addRenderableWidget(Button
                .builder(Component.translatable("gui.luna_npc.download_skin.download"), b -> download())
                .bounds(this.panelX + 10, buttonsY, buttonWidth, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(this.panelX + PANEL_WIDTH - 10 - buttonWidth, buttonsY, buttonWidth, 20).build());

        // Hooks this screen up to receive the server's answer; the listener is cleared again on
        // success and on close, but not on failure.
        ClientSkins.setResultListener(this::onResult);
        // Sets the starting state: the button is disabled while the input is blank or a request is
        // still pending.
        updateButton();
    }

    private void updateButton() {
        // downloadButton is null until init has created it.
        if (this.downloadButton != null) {
            this.downloadButton.active = !this.waiting && !this.input.isBlank();
        }
    }

    /** Starts a server-side download. The button stays disabled until the server answers. */
    private void download() {
        this.waiting = true;
        this.status = Component.translatable("gui.luna_npc.download_skin.downloading");
        this.statusColor = STATUS_INFO;
        updateButton();
        // Leading and trailing whitespace is stripped before sending; input made only of
        // whitespace never gets this far, because isBlank keeps the button disabled.
        ClientPlayNetworking.send(new DownloadSkinPayload(this.input.strip(), this.arms));
    }

    private void onResult(final SkinResultPayload result) {
        this.waiting = false;
        // An empty skin id signals a failure: the failure key is shown in red, the button is
        // enabled again, and the listener stays registered for a retry.
        if (result.skinId().isEmpty()) {
            this.status = Component.translatable(result.failureKey());
            this.statusColor = STATUS_ERROR;
            updateButton();
            return;
        }
        // The listener is cleared before the callback runs and before the parent screen is shown.
        ClientSkins.setResultListener(null);
        this.onDownloaded.accept(result.skinId());
        Minecraft.getInstance().setScreenAndShow(this.parent);
    }

    @Override
    public void onClose() {
        ClientSkins.setResultListener(null);
        Minecraft.getInstance().setScreenAndShow(this.parent);
    }

    @Override
    protected void extractPanels(final GuiGraphicsExtractor g) {
        titledPanel(g, this.panelX, this.panelY, PANEL_WIDTH, PANEL_HEIGHT, this.title);
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float a) {
        super.extractRenderState(g, mouseX, mouseY, a);
        final int inner = PANEL_WIDTH - 40;
        g.text(this.font, Component.translatable("gui.luna_npc.download_skin.input"), this.panelX + 20, this.panelY + 24, 0xFFC8C8D0);
        g.textWithWordWrap(this.font, Component.translatable("gui.luna_npc.download_skin.hint"),
                this.panelX + 20, this.panelY + 92, inner, 0xFFC8C8D0);
        // The status text sits 48px above the panel's bottom edge, above the buttons at 26px, and
        // wraps to the inner width.
        g.textWithWordWrap(this.font, this.status, this.panelX + 20, this.panelY + PANEL_HEIGHT - 48, inner, this.statusColor);
    }
}
