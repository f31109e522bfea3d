/*
 * Drives Main.main with the arguments a user would type for the -convert modes (-i, -a, -ag) and
 * for -display. Inputs are PNG and GIF files written into a per-test temporary directory. Each
 * test checks both the captured console text and the C header text produced. run swaps System.out
 * for a buffer so a test can read what a mode printed. values cuts one array initializer out of a
 * header so single pixels can be compared as strings. Single-image conversion writes its header
 * into the working directory, so those tests delete it in finally.
 */
package com.lorrotra.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program's modes through Main.main, as a user types them, on images written here.
 */
class MainTest
{
    /**
     * JUnit injects a fresh directory for each test, and the nested classes reach it through the
     * outer instance, so every test starts from an empty folder.
     */
    @TempDir
    Path dir;

    /** Runs Main.main and returns what it printed. */
    static String run(String... args)
    {
        // The original stream is kept so finally can restore it even if main throws; otherwise
        // later tests would keep printing into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer before toString reads it.
        System.setOut(new PrintStream(printed, true));
        try {
            Main.main(args);
        }
        finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    /** A w x h image in which every pixel is argb. */
    static BufferedImage image(int w, int h, int argb)
    {
        // TYPE_INT_ARGB keeps alpha, so tests can place fully transparent and half-transparent
        // pixels.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, argb);
            }
        }
        return image;
    }

    String png(String name, int w, int h, int argb) throws Exception
    {
        return write(image(w, h, argb), name);
    }

    String write(BufferedImage image, String name) throws Exception
    {
        // PNG keeps alpha, so the converter sees the exact argb values; the returned path string
        // is what gets passed to main.
        File file = dir.resolve(name).toFile();
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    /** The values of the array that starts at the given declaration, trimmed. */
    static String[] values(String header, String declaration)
    {
        // The 5 skips the " = {" and newline that follow the declaration, so start lands on the
        // first value; the slice ends at the next "};" and is split on commas.
        int start = header.indexOf(declaration + " = {\n") + declaration.length() + 5;
        String[] values = header.substring(start, header.indexOf("};", start)).split(",");
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].trim();
        }
        return values;
    }

    @Nested
    class ConvertImage
    {
        @Test
        void writesTextureHeaderWithTransparencyMarker() throws Exception
        {
            // Pixel (0,0) is fully transparent, (1,0) is half-transparent red and (2,0) is opaque
            // 0xff8040; the other nine pixels are opaque black.
            BufferedImage image = image(4, 3, 0xff000000);
            image.setRGB(0, 0, 0x00000000);
            image.setRGB(1, 0, 0x80ff0000);
            image.setRGB(2, 0, 0xffff8040);
            String input = write(image, "probe.png");
            // The header is expected in the working directory, named after the input file plus .h,
            // not in the temporary directory.
            File header = new File("probe.png.h");
            try {
                String printed = run("-convert", "-i", input);
                assertTrue(printed.contains("Partial transparent pixel at (1, 0)"), printed);
                String text = Files.readString(header.toPath());

                // The array is named after the file without its extension plus _data; 4 x 3 pixels
                // give 12 entries in row order.
                String[] data = values(text, "static uint16_t probe_data[]");
                assertEquals(12, data.length);
                // A fully transparent pixel becomes 1, a marker distinct from opaque black, which
                // is 0x0 at index 11.
                assertEquals("0x1", data[0]);
                // 0xff8040 in 5-6-5: 0xff>>3=31 gives 0xf800, 0x80>>2=32 gives 0x400, 0x40>>3=8;
                // together 0xfc08.
                assertEquals("0xfc08", data[2]);
                assertEquals("0x0", data[11]);
                // The struct holds width, height and the array name.
                assertTrue(text.contains("static Texture probe {\n  4,\n  3,\n  probe_data\n};"), text);
            }
            finally {
                header.delete();
            }
        }

        @Test
        void refusesNameStartingWithDigit() throws Exception
        {
            String input = png("1probe.png", 2, 2, 0xffffffff);
            assertTrue(run("-convert", "-i", input).contains("File name must not start with a number."));
            // A refused name must leave no header behind.
            assertFalse(new File("1probe.png.h").exists());
        }
    }

    @Nested
    class ConvertFrames
    {
        @Test
        void writesFramesIntoOneFlatArray() throws Exception
        {
            String first = png("f1.png", 4, 3, 0xffff0000);
            String second = png("f2.png", 4, 3, 0xff0000ff);
            Path output = dir.resolve("walk.h");

            // -a takes the frame files, then the output path as the last argument.
            run("-convert", "-a", first, second, output.toString());
            String text = Files.readString(output);

            // Frames are laid end to end, entries 0-11 then 12-23, in decimal rather than the hex
            // of single-image mode.
            String[] data = values(text, "static uint16_t walkData[]");
            assertEquals(24, data.length);
            // Red 0xf800 is 63488 and blue is 31; index 11 is the last pixel of frame one, 12 the
            // first of frame two.
            assertEquals("63488", data[11]);
            assertEquals("31", data[12]);
            assertEquals("31", data[23]);
            // Width, height, frame count, then the array name.
            assertTrue(text.contains("static Animation walk {\n    4,\n    3,\n    2,\n    walkData\n};"), text);
        }

        @Test
        void refusesFramesOfDifferentSizes() throws Exception
        {
            String first = png("f1.png", 4, 3, 0xffff0000);
            String second = png("f2.png", 3, 3, 0xffff0000);
            Path output = dir.resolve("walk.h");

            String printed = run("-convert", "-a", first, second, output.toString());
            assertTrue(printed.contains("images are not of the same dimensions"), printed);
            // length() is 0 both for an empty file and for one never created, so either outcome
            // passes.
            assertEquals(0, output.toFile().length());
        }
    }

    @Nested
    class Display
    {
        @Test
        void drawsEveryPixelOfConvertedImage() throws Exception
        {
            // 90 wide, so the window must grow past its 100-pixel minimum to hold the margins.
            BufferedImage image = new BufferedImage(90, 4, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 4; y++) {
                for (int x = 0; x < 90; x++) {
                    // Red rises 2 per column and green 80 per row, so a misplaced or dropped pixel
                    // fails the check.
                    image.setRGB(x, y, (x * 2) << 16 | (y * 80) << 8 | 0x40);
                }
            }
            run("-convert", "-i", write(image, "shown.png"));
            File header = new File("shown.png.h");
            Frame frame = null;
            try {
                // The newest window in Frame.getFrames() is painted into an offscreen image, so
                // the check reads the window's own drawing.
                assertTrue(run("-display", header.getPath()).contains("Displayed header as image."));
                frame = Frame.getFrames()[Frame.getFrames().length - 1];
                BufferedImage shot = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
                frame.paint(shot.getGraphics());

                for (int y = 0; y < 4; y++) {
                    // Each source pixel is expected at (20 + x, 40 + y) in the window; for
                    // example, x=3, y=1 is 0x065040, which masks to 0x005040 because red 6 loses
                    // its low three bits.
                    for (int x = 0; x < 90; x++) {
                        // 5-6-5 keeps the top 5, 6 and 5 bits of each channel.
                        assertEquals(image.getRGB(x, y) & 0xf8fcf8, shot.getRGB(20 + x, 40 + y) & 0xffffff, "pixel " + x + ", " + y);
                    }
                }
            }
            finally {
                header.delete();
                // frame stays null if display failed before a window was found; dispose closes the
                // window so it does not outlive the test.
                if (frame != null) frame.dispose();
            }
        }

        @Test
        void reportsMissingFile()
        {
            assertTrue(run("-display", dir.resolve("missing.h").toString()).contains("File does not exist."));
        }
    }

    @Nested
    class ConvertGif
    {
        /**
         * Writes the frames as one GIF with ImageIO's GIF writer. Placement i is "left top disposal"
         * for frame i.
         */
        String gif(String name, BufferedImage[] frames, String... placements) throws Exception
        {
            File file = dir.resolve(name).toFile();
            // The first registered GIF writer is used; prepareWriteSequence makes each
            // writeToSequence append one frame to the same file.
            ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
            try (ImageOutputStream stream = ImageIO.createImageOutputStream(file)) {
                writer.setOutput(stream);
                writer.prepareWriteSequence(null);
                for (int i = 0; i < frames.length; i++) {
                    // placements needs one entry per frame, or indexing fails.
                    String[] placement = placements[i].split(" ");
                    IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frames[i]), null);
                    // The native GIF tree carries the frame position and disposal method; they are
                    // edited there and written back with setFromTree before the frame is added.
                    IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree("javax_imageio_gif_image_1.0");
                    IIOMetadataNode descriptor = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
                    descriptor.setAttribute("imageLeftPosition", placement[0]);
                    descriptor.setAttribute("imageTopPosition", placement[1]);
                    ((IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0)).setAttribute("disposalMethod", placement[2]);
                    metadata.setFromTree("javax_imageio_gif_image_1.0", root);
                    writer.writeToSequence(new IIOImage(frames[i], null, metadata), null);
                }
                writer.endWriteSequence();
            }
            return file.getPath();
        }

        @Test
        void writesEveryFrameInOrder() throws Exception
        {
            String input = gif("walk.gif", new BufferedImage[] {image(3, 2, 0xffff0000), image(3, 2, 0xff00ff00)}, "0 0 none", "0 0 none");
            Path output = dir.resolve("walk.h");

            // -ag takes one GIF and then the output path.
            run("-convert", "-ag", input, output.toString());
            String text = Files.readString(output);

            // The include guard is derived from the output file name walk.h.
            assertTrue(text.startsWith("#ifndef WALK_H\n#define WALK_H\n"), text);
            String[] data = values(text, "static uint16_t walkData[]");
            assertEquals(12, data.length);
            // Index 5 ends the red frame (0xf800 = 63488) and index 6 starts the green one (0x07e0
            // = 2016).
            assertEquals("63488", data[5]);
            assertEquals("2016", data[6]);
            assertTrue(text.contains("static Animation walk {\n    3,\n    2,\n    2,\n    walkData\n};"), text);
        }

        @Test
        void drawsSmallerFramesAtTheirOffsetsAfterDisposal() throws Exception
        {
            // Frame 0 fills the 3 x 3 canvas, frame 1 covers columns and rows 1-2, and frame 2
            // covers only (0, 0).
            BufferedImage[] frames = {image(3, 3, 0xffff0000), image(2, 2, 0xff00ff00), image(1, 1, 0xff0000ff)};
            String input = gif("shrink.gif", frames, "0 0 none", "1 1 restoreToBackgroundColor", "0 0 none");
            Path output = dir.resolve("shrink.h");

            run("-convert", "-ag", input, output.toString());

            // Frame 1 lies over frame 0 at (1, 1); its area is cleared to transparent (1) before
            // frame 2. The last frame is smaller than frame 0, yet every value stays separate.
            String[] data = values(Files.readString(output), "static uint16_t shrinkData[]");
            // Every frame is emitted at the 3 x 3 canvas size, even when the GIF frame is smaller:
            // 3 x 9 = 27.
            assertEquals(27, data.length);
            String[] expected = {"63488", "63488", "63488", "63488", "2016", "2016", "63488", "2016", "2016",
                                 "31", "63488", "63488", "63488", "1", "1", "63488", "1", "1"};
            // Values 9-17 are frame 1, red with green in the lower-right 2 x 2. Values 18-26 are
            // frame 2: blue first, red where only frame 0 drew, and 1 where frame 1 was disposed.
            for (int i = 0; i < 18; i++) {
                assertEquals(expected[i], data[9 + i], "value " + (9 + i));
            }
        }
    }
}
