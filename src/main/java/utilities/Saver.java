/*
 * Saves ImageJ images under a path plus an extension and keeps a plain text log of each save.
 * Every save method first appends a line to a log file named toaster_log in the JVM working
 * directory through saveInLog, then hands the image to ImageJ. resetLog truncates that log and
 * writes a header, so calling it before a run starts a fresh log; without it, messages keep piling
 * up across runs. The static helpers truncate or append to text files, and each IOException is
 * only printed, never rethrown.
 */
package utilities;

import ij.IJ;
import ij.ImagePlus;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Saver {

    public void save(ImagePlus imp, String path, String format) {
        /*
         * imp - image to save; path - name of the resulting file without
         * its extension; format - extension of the file
         */

        String form = "." + format;
        // fname only feeds the log message; the image itself is written by IJ.saveAs from the path
        // without extension and the format.
        String fname = path + form;
        String mess = "   >>> " + fname;
        saveInLog(mess);

        IJ.saveAs(imp, form, path);
        // save in form format
    }

    // /////////////////////////////////////
    // /////////////////////////////////////
    // /////////////////////////////////////
    public void saveAsBmp(ImagePlus imp, String path) {

        // IJ.save picks the writer from the file name's extension, so the suffix added here
        // decides the format; the gif, jpg, png and tiff methods below work the same way.
        String fname = path + ".bmp";
        String mess = "save file " + fname;
        saveInLog(mess);
        IJ.save(imp, fname);
    }

    // /////////////////////////////////////
    public void saveAsGif(ImagePlus imp, String path) {

        String fname = path + ".gif";
        String mess = "save file " + fname;
        saveInLog(mess);
        IJ.save(imp, fname);
    }

    // /////////////////////////////////////
    public void saveAsJpg(ImagePlus imp, String path) {

        String fname = path + ".jpg";
        String mess = "save file " + fname;
        saveInLog(mess);
        IJ.save(imp, fname);
    }

    // /////////////////////////////////////
    public void saveAsPng(ImagePlus imp, String path) {

        String fname = path + ".png";
        String mess = "save file " + fname;
        saveInLog(mess);
        IJ.save(imp, fname);
    }
    // /////////////////////////////////////

    public void saveAsTiff(ImagePlus imp, String path) {
        String fname = path + ".tiff";
        String mess = "save file " + fname;
        saveInLog(mess);
        IJ.save(imp, fname);
    }

    // /////////////////////////////////////
    public static void resetLog() {

        System.out.println("saver:resetLog - ");
        try {
            System.out.println("saver:resetLog - 01");

            String separator = String.valueOf(File.separatorChar);

            String defaultDirectory = System.getProperty("user.dir");
            // Same fixed name that saveInLog appends to, so both reach one file as long as
            // user.dir is not changed between calls.
            String filename = defaultDirectory + separator + "toaster_log";

            // Opening without the append flag truncates any existing log.
            // The writer is closed even when a write fails. The error is only reported on stderr
            // and not rethrown.
            try (BufferedWriter out = new BufferedWriter(new FileWriter(filename))) {
                out.write("# log file");
                out.newLine();
                out.newLine();
            }

            System.out.println("saver:resetLog - 02");

        } catch (IOException e) {
            System.out.println("saver:resetLog - 03");
            System.err.println("Saver/saveLog : not done");
        }
    }

    // /////////////////////////////////////
    public static void resetCSVfile() {

        try {

            String separator = String.valueOf(File.separatorChar);

            String defaultDirectory = System.getProperty("user.dir");
            // Fixed name in the working directory; truncating it leaves only the header line, and
            // rows can then be appended with saveInFile.
            String filename = defaultDirectory + separator + "shaper.csv";

            try (BufferedWriter out = new BufferedWriter(new FileWriter(filename))) {
                out.write("# values ;");
                out.newLine();
            }

        } catch (IOException e) {
            System.out.println("saver:resetLog - 03");
            System.err.println("Saver/saveLog : not done");
        }
    }

    // /////////////////////////////////////
    public static void resetFile(String filename) {

        try {

            // Opening without the append flag truncates the file to zero length, or creates it;
            // closing straight away leaves it empty.
            BufferedWriter out = new BufferedWriter(new FileWriter(filename));

            out.close();

        } catch (IOException e) {
            System.out.println("saver:resetFile - not done");

        }

    }

    // /////////////////////////////////////
    public static void saveInLog(String _mess) {
        try {

            String separator = String.valueOf(File.separatorChar);

            String defaultDirectory = System.getProperty("user.dir");
            String filename = defaultDirectory + separator + "toaster_log";

            // The append flag keeps earlier lines, and FileWriter creates the file if it does not
            // exist yet, so logging works even before resetLog.
            try (BufferedWriter out = new BufferedWriter(new FileWriter(filename, true))) {
                out.write(_mess);
                out.newLine();
            }

        } catch (IOException e) {
            System.err.println("Saver/saveLog : not done");
        }
    }

    // /////////////////////////////////////
    public static void saveInFile(String filename, String mess) {

        // Appends one line to the path as given, with a relative path resolved against the working
        // directory; the writer is closed even when the write fails.
        try (BufferedWriter out = new BufferedWriter(new FileWriter(filename, true))) {

            out.write(mess);
            out.newLine();

        } catch (IOException e) {
            System.err.println("Saver/saveInFile : not done");
        }

    }

}
