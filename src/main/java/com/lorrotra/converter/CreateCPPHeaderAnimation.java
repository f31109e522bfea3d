/*
 * Converts either a set of same-sized still images or the frames of one GIF into a C header. The
 * header stores every frame's pixels as 16-bit 5-6-5 values and ends with an Animation initializer
 * giving width, height, frame count and the pixel data. The two image-list methods work in two
 * passes: a first loop checks that every file exists and that all share the first file's size,
 * then a second loop rereads each file and writes its rows. Every path prints a matching struct
 * Animation declaration to standard output once the header is written. A pixel with zero alpha is
 * written as 1, so an opaque color that would encode to 1 is forced to 0.
 */
package com.lorrotra.converter;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

public class CreateCPPHeaderAnimation
{
    /**
     * Writes the frames as a two-dimensional array data[][w*h], with one brace block per image. It
     * then writes a Pixels array named combined that lists data[0] to data[n-1], and a const
     * Animation named after the output file without its extension (for example "walk.h" gives
     * "walk"). An output name without a dot makes substring throw, and the catch block prints the
     * stack trace.
     */
    @Deprecated
    static void createAs2dArray(String[] images, String output)
    {
        // Filled during the check pass; its length later becomes the frame count in the Animation
        // initializer.
        File[] imageFiles = new File[images.length];
        File outputFile = Paths.get(output).toFile();
        String outputName = outputFile.getName();

        try {
            if (!outputFile.exists()) {
                System.out.println("Output file does not exist. Creating!");
                outputFile.createNewFile();
            }

            /* check that all images exist and share the same dimensions */
            int w = 0;
            // Zero stands for "not yet set" until the first image supplies the reference size.
            int h = 0;

            for (int i = 0; i < images.length; i++) {
                File imageFile = Paths.get(images[i]).toFile();

                if (!imageFile.exists()) {
                    System.out.println("Image " + imageFile.getName() + " does not exist.");
                    System.out.println("Aborting.");

                    return;
                }

                System.out.println("Checking " + images[i]);

                // ImageIO.read returns null for a format it cannot decode, and the getWidth call
                // after it then throws into the catch block.
                BufferedImage image = ImageIO.read(imageFile);

                // Only the first image sets w and h, because a decoded image always has a positive
                // width and height.
                if (w == 0 || h == 0) {
                    w = image.getWidth();
                    h = image.getHeight();
                }

                // Each later image must match exactly: 16x16 followed by 16x17 aborts here, before
                // any header text is written.
                if (w != image.getWidth() || h != image.getHeight()) {
                    System.out.println("A fatal error has occurred (images are not of the same dimensions).");
                    System.out.println("Aborting animation conversion.");

                    return;
                }

                imageFiles[i] = imageFile;
            }

            // Passing false to FileWriter truncates any earlier content instead of appending to
            // it.
            BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile, false));

            // Preamble
            writer.append("#include <stdint.h>").append("\n")
                    .append("#include \"../lib/gl2d.h\"").append("\n")
                    .append("\n");

            // Create data array
            // static const uint16_t data[][WIDTH*HEIGHT] = { {}, {} }
            writer.append("static const uint16_t data[][")
                    .append(String.valueOf(w * h))
                    .append("] = {\n");

            // The inner dimension is w*h, so 16x16 frames give 256 values each. This line opens
            // the first frame's brace, and each later frame opens with the "}, {" separator.
            writer.append("    {\n");

            // The second pass reads each file from disk again, because the images decoded during
            // the check pass are not kept.
            for (int i = 0; i < images.length; i++) {
                File imageFile = Paths.get(images[i]).toFile();

                BufferedImage image = ImageIO.read(imageFile);

                System.out.println("Rereading " + imageFile.getName());

                // Do rows
                for (int y = 0; y < image.getHeight(); y++) {
                    StringBuilder row = new StringBuilder();

                    // Do columns
                    for (int x = 0; x < image.getWidth(); x++) {
                        // Passing true keeps the alpha byte, which the transparency checks below
                        // depend on.
                        Color color = new Color(image.getRGB(x, y), true);

                        int shortColor = Util.RGB24ToRGB16(color.getRed(), color.getGreen(), color.getBlue());

                        // The value 1 marks transparent pixels in the output, so an opaque color
                        // that packs to 1 (for example 0,0,8) is written as 0 to keep it apart
                        // from that marker.
                        if (shortColor == 1) {
                            System.out.println("Pixel at (" + x + ", " + y + ") was truncated to black");
                            shortColor = 0;
                        }
                        // A partly transparent pixel is only reported: it falls through to the
                        // else branch, and its color is written as if it were opaque.
                        if (color.getTransparency() == Transparency.TRANSLUCENT) {
                            System.out.println("Partial transparent pixel at (" + x + ", " + y + ")");
                        }
                        // Color.getTransparency returns BITMASK only when alpha is 0, so only
                        // fully transparent pixels become 1.
                        if (color.getTransparency() == Transparency.BITMASK) {
                            row.append(1);
                        }
                        else {
                            row.append(shortColor);
                        }

                        // Every value gets a trailing comma except the last pixel of the last
                        // image. With two 2x2 frames, values one to seven get commas and the
                        // eighth does not.
                        if (!((y == image.getHeight() - 1) && (x == image.getWidth() - 1) && (i == images.length - 1))) {
                            row.append(", ");
                        }
                    }

                    // Each image row becomes one indented output line.
                    writer.append("        ").append(row.toString()).append("\n");
                }

                // Blocks between frames are joined with "}, {", and the last block closes the
                // whole array with "};".
                if (i < images.length - 1) {
                    writer.append("    }, {\n");
                }
                else {
                    writer.append("    }\n};");
                }
            }

            writer.append("\n\n");

            if (w == 0 || h == 0) {
                System.out.println("Width and height are still 0. Weird...");
                System.out.println("Aborting.");

                return;
            }

            // static const Pixels combined[] = { data[0], data[1] ... data[n] }
            writer.append("static const Pixels combined[] = {\n    ");

            // Lists the frame rows in file order, for example "data[0], data[1], data[2]" for
            // three images.
            for (int i = 0; i < imageFiles.length; i++) {
                writer.append("data[" + i + "]");

                if (i < imageFiles.length - 1) {
                    writer.append(", ");
                }
                else {
                    writer.append("\n};\n\n");
                }
            }

            // static const Animation ... {}
            writer.append("static const Animation " + outputName.substring(0, outputName.lastIndexOf(".")) + " {\n");
            // (properties)
            writer.append("    " + w + ",\n");
            // The field order must match the printed struct: width, height, count, then the frames
            // pointer.
            writer.append("    " + h + ",\n");
            writer.append("    " + imageFiles.length + ",\n");
            // (data pointer)
            writer.append("    combined");

            // end Animation declaration
            writer.append("\n};");

            // Closing flushes the buffered text; nothing reaches the file until this point or
            // until the buffer fills.
            writer.close();

            // Prints the struct the generated initializer expects, for the user to place in their
            // own code.
            System.out.println("Accompanying ANIMATION struct : ");
            System.out.println();
            System.out.println("struct Animation\n" +
                    "{\n" +
                    "    uint16_t width;\n" +
                    "    uint16_t height;\n" +
                    "    uint16_t count;\n" +
                    "    Pixels *frames;\n" +
                    "};\n"
            );

        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Composites every GIF frame onto one canvas and writes count*w*h values into a single flat
     * array named after the output file plus "Data". The output is wrapped in an include guard:
     * "spin.h" gives the guard SPIN_H, the array spinData and the Animation spin.
     */
    static void createFromGIF(String input, String output)
    {
        try {
            // Uses the first reader ImageIO offers for the "gif" format.
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            File file = new File(input);
            ImageInputStream stream = ImageIO.createImageInputStream(file);
            reader.setInput(stream);

            // Passing true lets the reader scan the whole stream to count the frames.
            int count = reader.getNumImages(true);
            // Frame 0's stored size, not the GIF's logical screen size, sets the canvas size and
            // the dimensions written to the header.
            int w = reader.getWidth(0);
            int h = reader.getHeight(0);

            File outputFile = Paths.get(output).toFile();
            String outputName = outputFile.getName();

            BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile, false));

            // Both the guard and the array names are derived from the output name up to its last
            // dot.
            writer.append("#ifndef " + outputName.substring(0, outputName.lastIndexOf(".")).toUpperCase() + "_H\n");
            writer.append("#define " + outputName.substring(0, outputName.lastIndexOf(".")).toUpperCase() + "_H\n\n");

            writer.append("#include \"../lib/gl2d.h\"").append("\n")
                    .append("\n");

            writer.append("static uint16_t " + outputName.substring(0, outputName.lastIndexOf(".")) + "Data[] = {\n");

            // A frame may store only the region that changed, so each one is drawn at its offset
            // over what the earlier frames and their disposal methods left on this canvas.
            BufferedImage canvas = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

            for (int i = 0; i < count; i++) {

                // Each frame is read at its own stored size, which can differ from frame 0's.
                BufferedImage image = reader.read(i);

                // Prints each frame's stored size, which can differ from frame 0's.
                System.out.println(image.getWidth() + " " + image.getHeight());

                // Uses the standard GIF image metadata tree. ImageDescriptor gives the frame's
                // offset, and GraphicControlExtension may be absent, in which case item(0) is
                // null.
                IIOMetadataNode metadata = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode descriptor = (IIOMetadataNode) metadata.getElementsByTagName("ImageDescriptor").item(0);
                IIOMetadataNode control = (IIOMetadataNode) metadata.getElementsByTagName("GraphicControlExtension").item(0);
                int left = Integer.parseInt(descriptor.getAttribute("imageLeftPosition"));
                int top = Integer.parseInt(descriptor.getAttribute("imageTopPosition"));
                // A snapshot of the canvas taken before this frame is drawn, so restoreToPrevious
                // can return the canvas to this state.
                Raster previous = canvas.getData();
                // This Graphics object stays open after drawing because the disposal step below
                // uses it.
                Graphics2D graphics = canvas.createGraphics();
                // drawImage uses the default source-over composite, so transparent pixels in the
                // frame leave earlier canvas content showing through.
                graphics.drawImage(image, left, top, null);


                // Loops over the whole canvas, so each frame writes w*h values; ten 32x32 frames
                // give 10240 values.
                for (int y = 0; y < h; y++) {
                    StringBuilder row = new StringBuilder();
                    for (int x = 0; x < w; x++) {


                        // The canvas has frame 0's size, so frames larger than frame 0 are cropped.
                        Color color = new Color(canvas.getRGB(x, y), true);

                        int shortColor = Util.RGB24ToRGB16(color.getRed(), color.getGreen(), color.getBlue());

                        // Reserves 1 for transparent pixels, as in the other converters.
                        if (shortColor == 1) {
                            shortColor = 0;
                        }
                        if (color.getTransparency() == Transparency.BITMASK) {
                            row.append(1);
                        }
                        else {
                            row.append(shortColor);
                        }

                        // Only the last pixel of the last frame is written without a trailing
                        // comma.
                        if (!((y == h - 1) && (x == w - 1) && (i == count - 1))) {
                            row.append(", ");
                        }
                    }

                    writer.append("    ").append(row.toString()).append("\n");
                }

                // Without a control extension the frame stays, as with "none" or "doNotDispose".
                String disposal = control == null ? "none" : control.getAttribute("disposalMethod");
                if (disposal.equals("restoreToBackgroundColor")) {
                    // The Clear composite sets the frame's rectangle to alpha 0, and those pixels
                    // are then written as 1 in later frames.
                    graphics.setComposite(AlphaComposite.Clear);
                    graphics.fillRect(left, top, image.getWidth(), image.getHeight());
                }
                else if (disposal.equals("restoreToPrevious")) {
                    // Puts back the snapshot taken before this frame was drawn.
                    canvas.setData(previous);
                }
                // A new Graphics object is created for each frame, so each one is released here.
                graphics.dispose();
            }

            // Frees the reader and closes the input stream once all frames have been read.
            reader.dispose();
            stream.close();

            // Closes the flat data array before the Animation initializer is written.
            writer.append("};\n\n");

            // static Animation ... {}
            writer.append("static Animation " + outputName.substring(0, outputName.lastIndexOf(".")) + " {\n");
            // (properties)
            writer.append("    " + w + ",\n");
            writer.append("    " + h + ",\n");
            // The frame count comes from the reader, not from the number of files.
            writer.append("    " + count + ",\n");
            // (data pointer)
            writer.append("    " + outputName.substring(0, outputName.lastIndexOf(".")) + "Data");

            // end Animation declaration
            writer.append("\n};\n\n");

            // Closes the include guard opened at the top of the file.
            writer.append("#endif");

            writer.close();

            System.out.println("Accompanying ANIMATION struct : ");
            System.out.println();
            // Here the frames field is uint16_t*, which matches the flat array this method writes.
            System.out.println("struct Animation\n" +
                    "{\n" +
                    "    uint16_t width;\n" +
                    "    uint16_t height;\n" +
                    "    uint16_t count;\n" +
                    "    uint16_t *frames;\n" +
                    "};"
            );
        } catch (IOException ex) {
            // Only IOException is caught here.
            ex.printStackTrace();
        }
    }

    /**
     * Runs the same existence and size checks as createAs2dArray, then writes every frame one
     * after another into a single flat NameData[] array with a non-const Animation. Frame k starts
     * at index k*w*h: four 8x8 frames give 256 values, and frame 2 starts at index 128.
     */
    static void createAsSingle(String[] images, String output)
    {
        File[] imageFiles = new File[images.length];
        File outputFile = Paths.get(output).toFile();
        String outputName = outputFile.getName();

        try {
            if (!outputFile.exists()) {
                System.out.println("Output file does not exist. Creating!");
                outputFile.createNewFile();
            }

            /* check that all images exist and share the same dimensions */
            int w = 0;
            int h = 0;

            for (int i = 0; i < images.length; i++) {
                File imageFile = Paths.get(images[i]).toFile();

                // A missing image stops the method before the header is written, although the
                // output file may already have been created above.
                if (!imageFile.exists()) {
                    System.out.println("Image " + imageFile.getName() + " does not exist.");
                    System.out.println("Aborting.");

                    return;
                }

                System.out.println("Checking " + images[i]);

                BufferedImage image = ImageIO.read(imageFile);

                if (w == 0 || h == 0) {
                    w = image.getWidth();
                    h = image.getHeight();
                }

                // The output is built from this size check alone, so all frames must have the
                // first image's width and height.
                if (w != image.getWidth() || h != image.getHeight()) {
                    System.out.println("A fatal error has occurred (images are not of the same dimensions).");
                    System.out.println("Aborting animation conversion.");

                    return;
                }

                imageFiles[i] = imageFile;
            }

            // The blank line separates the check-pass messages from the reread messages.
            System.out.println();

            BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile, false));

            // preamble
            writer.append("#include \"../lib/gl2d.h\"").append("\n")
                    .append("\n");

            // static uint16_t [Name]Data[] = ...
            writer.append("static uint16_t " + outputName.substring(0, outputName.lastIndexOf(".")) + "Data[] = {\n");

            // Frames are appended in the order they appear in images, and that order decides where
            // each frame sits in the flat array.
            for (int i = 0; i < images.length; i++) {
                File imageFile = Paths.get(images[i]).toFile();
                BufferedImage image = ImageIO.read(imageFile);

                System.out.println("Rereading " + imageFile.getName());

                // do rows
                for (int y = 0; y < image.getHeight(); y++) {
                    StringBuilder row = new StringBuilder();
                    // do columns
                    for (int x = 0; x < image.getWidth(); x++) {
                        Color color = new Color(image.getRGB(x, y), true);

                        int shortColor = Util.RGB24ToRGB16(color.getRed(), color.getGreen(), color.getBlue());

                        // Reserves 1 for transparent pixels, as in the other converters.
                        if (shortColor == 1) {
                            System.out.println("Pixel at (" + x + ", " + y + ") was truncated to black");
                            shortColor = 0;
                        }
                        if (color.getTransparency() == Transparency.TRANSLUCENT) {
                            // The message also shows the Color, including its alpha value.
                            System.out.println("Partial transparent pixel at (" + x + ", " + y + "), " + color);
                        }
                        if (color.getTransparency() == Transparency.BITMASK) {
                            row.append(1);
                        }
                        else {
                            row.append(shortColor);
                        }

                        // Frames run straight on into one another, and only the very last value
                        // has no trailing comma.
                        if (!((y == image.getHeight() - 1) && (x == image.getWidth() - 1) && (i == images.length - 1))) {
                            row.append(", ");
                        }
                    }

                    writer.append("    ").append(row.toString()).append("\n");
                }
            }

            // Closes the single data array that holds all the frames.
            writer.append("};\n\n");

            writer.append("static Animation " + outputName.substring(0, outputName.lastIndexOf(".")) + " {\n");
            writer.append("    " + w + ",\n");
            writer.append("    " + h + ",\n");
            // The count is the number of input files, which the flat data array depends on.
            writer.append("    " + imageFiles.length + ",\n");
            writer.append("    " + outputName.substring(0, outputName.lastIndexOf(".")) + "Data");

            writer.append("\n};");

            // Closing the writer flushes the header to disk.
            writer.close();

            System.out.println("Accompanying ANIMATION struct : ");
            System.out.println();
            System.out.println("struct Animation\n" +
                    "{\n" +
                    "    uint16_t width;\n" +
                    "    uint16_t height;\n" +
                    "    uint16_t count;\n" +
                    "    uint16_t *frames;\n" +
                    "};"
            );

        } catch(Exception e) {
            // Any exception, including a null image or an output name without a dot, ends here
            // after its stack trace is printed.
            e.printStackTrace();
        }
    }
}
