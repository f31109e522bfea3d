/*
 * Writes one image as a C header in the working directory. The header holds a uint16_t array of
 * 5-6-5 pixel values in hexadecimal, one line per image row, followed by a Texture initializer
 * with width, height and the array. DisplayCPPHeaderImage parses this exact layout back.
 */
package com.lorrotra.converter;

import java.awt.Color;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

class CreateCPPHeaderImage
{
    static void create(File file)
    {
        try {
            String name = file.getName();
            BufferedImage image = ImageIO.read(file);

            // The header is named after the whole input name and is resolved against the working
            // directory: "logo.png" becomes "logo.png.h".
            File output = Paths.get(name + ".h").toFile();
            output.createNewFile();

            BufferedWriter writer = new BufferedWriter(new FileWriter(output, false));

            writer.append("#include \"../lib/gl2d.h\"").append("\n")
                    .append("\n");

            // The C identifier is the name up to its first dot, so "logo.png" gives the array
            // logo_data and the Texture logo. A name without a dot makes substring throw into the
            // catch block.
            writer.append("static uint16_t ").append(name.substring(0, name.indexOf("."))).append("_data[] = {\n");

            // do rows
            for (int y = 0; y < image.getHeight(); y++) {
                StringBuilder row = new StringBuilder();
                // do columns
                for (int x = 0; x < image.getWidth(); x++) {
                    Color color = new Color(image.getRGB(x, y), true);

                    int shortColor = Util.RGB24ToRGB16(color.getRed(), color.getGreen(), color.getBlue());

                    // Keeps 1 free for the transparency marker written below.
                    if (shortColor == 1) {
                        System.out.println("Pixel at (" + x + ", " + y + ") was truncated to black");
                        shortColor = 0;
                    }
                    if (color.getTransparency() == Transparency.TRANSLUCENT) {
                        System.out.println("Partial transparent pixel at (" + x + ", " + y + ")");
                    }
                    if (color.getTransparency() == Transparency.BITMASK) {
                        // Fully transparent pixels are written as the marker 0x1.
                        row.append("0x1");
                    }
                    else {
                        // Values are written in hexadecimal without padding, so 0 becomes "0x0"
                        // and 65535 becomes "0xffff".
                        row.append("0x").append(Integer.toHexString(shortColor));
                    }

                    if (!((y == image.getHeight() - 1) && (x == image.getWidth() - 1))) {
                        row.append(", ");
                    }
                }

                writer.append("  ").append(row.toString()).append("\n");
            }

            writer.append("};");

            writer.append("\n\n");

            writer.append("static Texture " + name.substring(0, name.indexOf(".")) + " {\n");
            writer.append("  " + image.getWidth() + ",\n");
            writer.append("  " + image.getHeight() + ",\n");
            writer.append("  " + name.substring(0, name.indexOf(".")) + "_data\n");
            writer.append("};");

            writer.close();

        } catch (Exception e) {
            System.out.println("Couldn't convert file");
            // Prints the cause's message when there is one, and otherwise the exception's own
            // message.
            System.out.println(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
        }
    }
}
