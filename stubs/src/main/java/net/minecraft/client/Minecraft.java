// Stand-in for the host's Minecraft client: written from luna_npc's calls, not the real class.
package net.minecraft.client;

import java.io.File;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;

import com.mojang.blaze3d.platform.Window;

/** One client: holds the player, its level, the open screen and the managers; nothing is drawn. */
public class Minecraft implements Executor {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode = new MultiPlayerGameMode();
    public GameRenderer gameRenderer = new GameRenderer();
    public HitResult hitResult;
    public Screen screen;
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private ClientPacketListener connection;
    private TextureManager textureManager = new TextureManager();
    private ResourceManager resourceManager = ResourceManager.ofClasspath("assets");

    protected Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
    }

    public static Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft(new File(System.getProperty("luna.gameDir", "run")));
        }
        return instance;
    }

    /** Closes the open screen (calling its removed()) and opens the new one, sized to the window. */
    public void setScreen(Screen screen) {
        Screen old = this.screen;
        if (old != null && old != screen) {
            old.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public void setScreenAndShow(Screen screen) {
        setScreen(screen);
    }

    /** One client tick: the open screen ticks. */
    public void tick() {
        if (screen != null) {
            screen.tick();
        }
    }

    /** Runs the task at once: the stand-in has a single thread for the client. */
    @Override
    public void execute(Runnable task) {
        task.run();
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }
}
