// Stand-in for the host's NativeImage: written from luna_npc's calls, not the real class.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** An image decoded through javax.imageio; keeps its size. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private boolean closed;

    public NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Only the width and height are kept; NativeImage itself holds the decoded pixels.
     */
    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage decoded = ImageIO.read(stream);
        if (decoded == null) {
            throw new IOException("Not a readable image");
        }
        return new NativeImage(decoded.getWidth(), decoded.getHeight());
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        return read(new ByteArrayInputStream(bytes));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public void close() {
        closed = true;
    }
}
