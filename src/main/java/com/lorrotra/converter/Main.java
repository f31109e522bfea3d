/*
 * Dispatches the command-line modes. -convert takes a submode: -a turns still images into a flat
 * animation header, -ag turns a GIF into an animation header, and -i turns one image into a
 * texture header. -display shows an image header in a window. Argument counts are checked, and the
 * -i and -display modes also check that the file exists and that its name does not start with a
 * digit or contain a space before calling the worker class.
 */
package com.lorrotra.converter;

import java.io.File;
import java.nio.file.Paths;

public class Main {

    public static void main(String[] args) {
        // Every mode needs a mode flag plus at least one more argument.
        if (args.length < 2) {
            System.out.println("Input arguments.");
            return;
        }

        if (args[0].equals("-convert")) {
            if (args[1].equals("-a")) {
                // convert
                if (args.length >= 4) {
                    // The last argument is the output and everything between the submode and it is
                    // input: "-convert -a a.png b.png c.png out.h" gives three files.
                    String output = args[args.length - 1];
                    String[] files = new String[args.length - 3];

                    int end = 0;
                    for (int i = 2; i < args.length - 1; i++) {
                        files[end++] = args[i];
                    }

                    CreateCPPHeaderAnimation.createAsSingle(files, output);
                    System.out.println("Converted images to animation (" + output + ")");
                }
                else System.out.println("Invalid arguments : convert -a [input] <output>");
            }
            else if (args[1].equals("-ag")) {
                // Takes exactly one GIF and one output.
                if (args.length == 4) {
                    String input = args[2];
                    String output = args[3];

                    CreateCPPHeaderAnimation.createFromGIF(input, output);
                    System.out.println("Converted images to animation (" + output + ")");
                }
                else System.out.println("Invalid arguments : convert -ag <input gif> <output>");
            }
            else if (args[1].equals("-i")) {
                if (args.length >= 3) {
                    File file = Paths.get(args[2]).toFile();

                    if (file.exists()) {
                        String name = file.getName();

                        try {
                            // parseInt on the first character succeeds only when it is a digit, so
                            // success means the name is rejected and the exception path is the
                            // accepted case: "9tile.png" is refused, while "tile.png" continues.
                            // The part of the name before the first dot becomes a C identifier in
                            // the header, and a C identifier cannot start with a digit or contain
                            // a space.
                            Integer.parseInt(name.substring(0, 1));
                            System.out.println("File name must not start with a number.");
                        }
                        catch (Exception e) {
                            if (name.contains(" ")) {
                                System.out.println("File name must not contain spaces");
                            }
                            else {
                                System.out.println("Converting " + name + "...");
                                CreateCPPHeaderImage.create(file);
                                System.out.println("Converted " + name + " to " + name + ".h");

                            }
                        }
                    }
                    else System.out.println("File does not exist.");
                }
                else System.out.println("Not enough arguments.");
            }
        }
        else if (args[0].equals("-display")) {
            // args[1] is always present here because of the length check at the start of main.
            File file = Paths.get(args[1]).toFile();

            if (file.exists()) {
                String name = file.getName();

                try {
                    // Same digit and space check as in -i mode before the header is read.
                    Integer.parseInt(name.substring(0, 1));
                    System.out.println("File name must not start with a number.");
                }
                catch (Exception e) {
                    if (name.contains(" ")) {
                        System.out.println("File name must not contain spaces");
                    }
                    else {
                        DisplayCPPHeaderImage.display(file);
                        System.out.println("Displayed header as image.");

                    }
                }
            }
            else System.out.println("File does not exist.");
        }
        else System.out.println("Invalid mode.");

    }
}
