/*
 * Static helpers for packing 24-bit colors into 16-bit 5-6-5 values and expanding them back, for
 * mapping a flat pixel index to coordinates, and for building an image's C array text.
 */
package com.lorrotra.converter;

import java.awt.Color;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class Util
{
    /**
     * Converts a row-major index into (x, y) using the width, so with w = 16, pitch 37 gives (5,
     * 2). Index 0 gives (0, 0) either way.
     */
    static Point getPointFromPitch(int pitch, int w, int h)
    {
        if (pitch != 0)
            return new Point(pitch % w, pitch / w);
        return new Point(0, 0);
    }

    /**
     * Expands a 5-6-5 value by shifting each field back up, which leaves the low bits zero: 0xffff
     * becomes (248, 252, 248).
     */
    static int[] RGB16ToRGB24(int i)
    {
        return new int[] {(((i >> 11) & 0x1f) << 3), (((i >> 5) & 0x3f) << 2), ((i & 0x1f) << 3) };
    }

    /**
     * Drops the low 3 bits of red and blue and the low 2 bits of green, then packs the result as
     * 5-6-5. For example, (255, 128, 8) gives r = 31, g = 32, b = 1, which packs to 63488 | 1024 |
     * 1 = 64513.
     */
    static int RGB24ToRGB16(int red, int green, int blue)
    {
        int r = red >> 3;
        int g = green >> 2;
        int b = blue >> 3;

        return (r << 11) | (g << 5) | b;
    }

    /**
     * Builds only the data array declaration, with values in decimal, a trailing "};" and a blank
     * line, and without a Texture initializer. Any failure, including an unreadable file or a name
     * without a dot, returns null.
     */
    static String getAsCPPArray(File file)
    {
        try {
            String name = file.getName();
            StringBuilder builder = new StringBuilder();

            BufferedImage image = ImageIO.read(file);

            builder.append("static uint16_t ").append(name, 0, name.indexOf(".")).append("_data[] = {\n");


            for (int y = 0; y < image.getHeight(); y++) {
                StringBuilder row = new StringBuilder();
                // do columns
                for (int x = 0; x < image.getWidth(); x++) {
                    Color color = new Color(image.getRGB(x, y), true);

                    int shortColor = RGB24ToRGB16(color.getRed(), color.getGreen(), color.getBlue());

                    if (shortColor == 1) {
                        System.out.println("Pixel at (" + x + ", " + y + ") was truncated to black");
                        shortColor = 0;
                    }
                    if (color.getTransparency() == Transparency.TRANSLUCENT) {
                        System.out.println("Partial transparent pixel at (" + x + ", " + y + ")");
                    }
                    if (color.getTransparency() == Transparency.BITMASK) {
                        row.append(1);
                    }
                    else {
                        row.append(shortColor);
                    }

                    if (!((y == image.getHeight() - 1) && (x == image.getWidth() - 1))) {
                        row.append(", ");
                    }
                }

                builder.append("  ").append(row.toString()).append("\n");
            }

            builder.append("};");

            builder.append("\n\n");

            return builder.toString();

        } catch (Exception e) {
            return null;
        }
    }
}
