package net.syredor.luna_npc.client.util;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

import org.lwjgl.sdl.SDLDialog;
import org.lwjgl.sdl.SDLHints;
import org.lwjgl.sdl.SDLProperties;
import org.lwjgl.sdl.SDL_DialogFileCallback;
import org.lwjgl.sdl.SDL_DialogFileFilter;
import org.lwjgl.system.MemoryUtil;

// Opens a native OS file-open dialog through SDL. The returned future completes
// on the main thread.
public final class NativeFileDialog {
    private NativeFileDialog() {
    }

    // extensions is SDL's semicolon-separated pattern list, without the leading dot: "png"
    public static CompletableFuture<String> open(String title, String filterName, String extensions) {
        CompletableFuture<String> chosen = new CompletableFuture<>();
        // The dialog answers asynchronously, so these native strings must outlive this method.
        // They are freed only after completion.
        ByteBuffer name = MemoryUtil.memUTF8(filterName);
        ByteBuffer pattern = MemoryUtil.memUTF8(extensions);
        SDL_DialogFileFilter.Buffer filters = SDL_DialogFileFilter.calloc(1);
        filters.get(0).set(name, pattern);

        SDL_DialogFileCallback callback = SDL_DialogFileCallback.create((userdata, fileList, pickedFilter) ->
                chosen.complete(fileList == 0 ? null : MemoryUtil.memUTF8Safe(MemoryUtil.memGetAddress(fileList))));

        // The hint is global, so it is restored once the dialog has closed.
        String previousHint = SDLHints.SDL_GetHint("SDL_VIDEO_MINIMIZE_ON_FOCUS_LOSS");
        // Keeps the game window from minimising when the native dialog takes focus.
        SDLHints.SDL_SetHint("SDL_VIDEO_MINIMIZE_ON_FOCUS_LOSS", "0");

        int props = SDLProperties.SDL_CreateProperties();
        SDLProperties.SDL_SetStringProperty(props, "SDL.filedialog.title", title);
        SDLProperties.SDL_SetPointerProperty(props, "SDL.filedialog.filters", filters.address());
        SDLProperties.SDL_SetNumberProperty(props, "SDL.filedialog.nfilters", 1);
        // Parent the dialog to the game window.
        SDLProperties.SDL_SetPointerProperty(props, "SDL.filedialog.window",
                Minecraft.getInstance().getWindow().handle());

        SDLDialog.SDL_ShowFileDialogWithProperties(0, callback, 0, props);
        SDLProperties.SDL_DestroyProperties(props);

        // Free the native buffers and the callback only once the dialog has
        // answered, and do it on the main thread.
        return chosen.whenCompleteAsync((path, failure) -> {
            // A null previous value means the hint was never set, so it is reset rather than set.
            if (previousHint == null) {
                SDLHints.SDL_ResetHint("SDL_VIDEO_MINIMIZE_ON_FOCUS_LOSS");
            } else {
                SDLHints.SDL_SetHint("SDL_VIDEO_MINIMIZE_ON_FOCUS_LOSS", previousHint);
            }
            callback.free();
            filters.free();
            MemoryUtil.memFree(name);
            MemoryUtil.memFree(pattern);
        }, Minecraft.getInstance());
    }
}
