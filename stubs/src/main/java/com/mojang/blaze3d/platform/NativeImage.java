// Stand-in for Blaze3D's NativeImage: only the members Fenvilia uses.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** An image in memory as ARGB pixels, decoded from PNG data. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    /**
     * The zero flag is ignored: pixels always start as 0, while Blaze3D's NativeImage leaves its
     * memory uninitialised unless the flag is true.
     */
    public NativeImage(int width, int height, boolean zero) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage decoded = ImageIO.read(stream);
        if (decoded == null) throw new IOException("Not a readable image");
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        decoded.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public static NativeImage read(byte[] data) throws IOException {
        return read(new ByteArrayInputStream(data));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The ARGB colour at x, y. */
    public int getPixel(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("Pixel out of bounds: " + x + ", " + y);
        return pixels[y * width + x];
    }

    public void setPixel(int x, int y, int argb) {
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("Pixel out of bounds: " + x + ", " + y);
        pixels[y * width + x] = argb;
    }

    /** A copy of all pixels, row by row, ARGB. */
    public int[] getPixels() {
        return pixels.clone();
    }

    /**
     * Frees nothing and the pixels stay readable afterwards, whereas Blaze3D's NativeImage
     * releases its native memory here.
     */
    @Override
    public void close() {
    }
}
