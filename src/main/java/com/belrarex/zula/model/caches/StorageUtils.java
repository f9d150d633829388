/*
 * Base for file storage rooted at the app cache directory, captured once at construction. File
 * names resolve relative to that directory, and files are written and read whole as text in the
 * platform default charset. A write replaces the file's previous contents. Write failures are
 * logged under the app's log tag and rethrown to the caller.
 */
package com.belrarex.zula.model.caches;

import android.content.Context;
import android.util.Log;

import com.belrarex.zula.constants.Definitions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class StorageUtils {

    File baseDirectory;

    public StorageUtils(Context context) {
        // Fails at construction instead of on the first file access when no context is given.
        if(context == null) {
            throw new NullPointerException();
        }
        baseDirectory = context.getCacheDir();
    }

    public File getBasePath() {
        return baseDirectory;
    }

    public File getFile(String filename) {
        return new File(baseDirectory, filename);
    }

    public void write(File file, String data) throws IOException {
        try {
            // try-with-resources closes the writer, and closing flushes the buffered characters,
            // so the data reaches the file before the method returns.
            try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file))) {
                outputStreamWriter.write(data);
            }
        }
        catch (IOException e) {
            Log.d(Definitions.LOG_TAG, e.toString());
            throw e;
        }
    }

    public void write(String filename, String data) throws IOException {
        write(getFile(filename), data);
    }

    public String readString(String filename) throws IOException {
        return readString(getFile(filename));
    }

    public String readString(File file) throws IOException {
        try (InputStream inputStream = new FileInputStream(file);
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream)) {
            StringBuilder data = new StringBuilder();
            int charsRead;
            char[] charBuffer = new char[1024];
            // read returns -1 at end of stream, which stops the loop. It returns 0 only for an
            // empty buffer, which this 1024-char buffer never is.
            while ( (charsRead = inputStreamReader.read(charBuffer)) > 0) {
                data.append(charBuffer,0,charsRead);
            }
            return data.toString();
        }
    }
}
