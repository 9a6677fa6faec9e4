/*
 * Reads and writes short text settings as named files in the app's private files directory,
 * reached through App.appContext, which has to be set first. Failures are logged and swallowed:
 * reads fall back to "" and writes and deletes just return.
 */
package ixnolix.app.common;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FileStorage {
    /**
     * A file that exists but is empty counts as missing.
     */
    public static Boolean fileExists(String fileName) {
        File file = new File(App.appContext.getFilesDir() + File.separator + fileName);
        return file.exists() && file.length() > 0;
    }

    /**
     * Returns only the first line, so "1\n2" reads as "1"; a missing file, an empty file or a read
     * error all give "".
     */
    public static String readFile(String fileName) {
        // Read local settings
        String fileData = "";
        try {
            FileInputStream fileInputStream = App.appContext.openFileInput(fileName);
            FileReader fileReader = new FileReader(fileInputStream.getFD());
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String tempStr = bufferedReader.readLine();
            if (tempStr != null) {
                fileData = tempStr;
            }
            bufferedReader.close();
            fileReader.close();
            fileInputStream.close();
        } catch (IllegalArgumentException e) {
            Logger.logError(e);
        } catch (FileNotFoundException e) {
            Logger.logMessage(fileName + " File Not Found");
        } catch (IOException e) {
            Logger.logError(e);
        }
        return fileData;
    }

    public static void deleteFile(String fileName) {
        try {
            App.appContext.deleteFile(fileName);
        } catch (IllegalArgumentException e) {
            Logger.logError(e);
        }
    }

    /**
     * MODE_PRIVATE replaces any earlier content, and nothing is appended after the value.
     */
    public static void writeFile(String fileName, String fileValue) {
        // Write local settings
        try {
            FileOutputStream fileOutputStream = App.appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            FileWriter fileWriter = new FileWriter(fileOutputStream.getFD());
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(fileValue);
            bufferedWriter.close();
            fileWriter.close();
            fileOutputStream.close();
        } catch (IllegalArgumentException e) {
            Logger.logError(e);
        } catch (FileNotFoundException e) {
            Logger.logMessage(fileName + " File Not Found");
        } catch (IOException | OutOfMemoryError e) {
            Logger.logError(e);
        }
    }
}
