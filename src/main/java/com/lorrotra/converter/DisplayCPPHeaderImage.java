/*
 * Reads a header in the layout CreateCPPHeaderImage writes and shows it in an AWT window. display
 * first parses all of the text into the static pixel list and the width and height fields. It then
 * opens a Screen whose paint method reads those same fields, so the data is in place before the
 * window becomes visible. Closing the window ends the process.
 */
package com.lorrotra.converter;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

class DisplayCPPHeaderImage
{
    /**
     * Pixel values in row-major order, exactly as they appear in the header; paint maps each index
     * back to coordinates using w.
     */
    private static ArrayList<Integer> pixels = new ArrayList<>();
    private static int w = 0;
    private static int h = 0;

    static void display(File file)
    {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));

            String line;
            ArrayList<String> lines = new ArrayList<>();
            boolean stopRecording = false;
            // Counts every line read, so the first three lines can be skipped.
            int at = 0;
            // Set once a line containing "Texture" is seen; texAt then counts the lines that
            // follow it.
            boolean isAtTex = false;
            int texAt = 0;

            while ((line = reader.readLine()) != null) {
                // Data lines are collected from the fourth line (after the include, a blank line
                // and the array declaration) up to the first line that is exactly "};". After
                // that, recording stops for good.
                if (at >= 3 && !line.equals("};") && !stopRecording) {
                    lines.add(line);
                }
                else if (line.equals("};")) {
                    stopRecording = true;
                }

                if (isAtTex) {
                    if (texAt == 0) {
                        // The width and height come from the two lines after the one containing
                        // "Texture", e.g. "  16," gives 16. The match is case-sensitive.
                        w = Integer.parseInt(line.substring(line.lastIndexOf(" ") + 1, line.lastIndexOf(",")));
                    }
                    else if (texAt == 1) {
                        h = Integer.parseInt(line.substring(line.lastIndexOf(" ") + 1, line.lastIndexOf(",")));
                    }

                    texAt++;
                }

                if (line.contains("Texture")) {
                    isAtTex = true;
                }

                at++;
            }

            reader.close();


            for (int i = 0; i < lines.size(); i++) {
                // A row such as "  0x1f, 0xffff, " splits into "  0x1f", " 0xffff" and " ".
                // Removing spaces leaves the last piece empty, so it is skipped. The other two are
                // parsed as hexadecimal after "0x" is removed, giving 31 and 65535.
                String[] split = lines.get(i).split(",");

                for (int s = 0; s < split.length; s++) {
                    split[s] = split[s].replaceAll(" ", "");
                }

                for (String n : split) {
                    if (n.isEmpty()) continue;

                    pixels.add(
                            Integer.parseInt(
                                    n.replaceAll("0x", ""), 16));
                }
            }

            // Created only after parsing is complete, because its paint method reads the static
            // fields.
            Screen frame = new Screen();

            int MIN_SIZE = 100;

            // The window adds margins (40 wide, 60 tall) around the 20,40 drawing offset, and
            // each side is at least 100.
            int xSize = w + 40 < MIN_SIZE ? MIN_SIZE : w + 40;
            // A 16x16 image gives a 100x100 window, because the margins only apply above that
            // minimum.
            int ySize = h + 60 < MIN_SIZE ? MIN_SIZE : h + 60;

            frame.setSize(xSize, ySize);
            frame.setVisible(true);

        } catch (Exception e) {
            System.out.println("Couldn't display header as image");
            System.out.println(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
        }
    }

    private static class Screen extends Frame {
        public Screen() {
            this.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent event) {
                    // Closing the window ends the whole JVM, not just this frame.
                    System.exit(0);
                }
            });
        }

        private void drawPixel(Graphics g, int x, int y, Paint color) {
            Graphics2D ga = (Graphics2D) g;

            ga.setPaint(color);
            // The 20,40 offset matches the margins added to the window size in display.
            ga.draw(new Rectangle(x + 20, y + 40, 1, 1));
        }

        @Override
        public void paint(Graphics g) {

            int pitch = 0;
            for (int px : pixels) {
                // With w = 16, index 37 maps to the point (5, 2).
                Point point = Util.getPointFromPitch(pitch, w, h);
                // The transparency marker 1 expands to (0, 0, 8) and is drawn as that color.
                int[] rgb = Util.RGB16ToRGB24(px);

                drawPixel(g, point.x, point.y, new Color(rgb[0], rgb[1], rgb[2]));

                pitch++;
            }
        }
    }
}
