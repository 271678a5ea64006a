/*
 * Appends text lines to one file at a time through a FileOutputStream in append mode. open creates
 * the file if needed and keeps the stream, writeLine adds a newline and writes the bytes, and
 * close releases the stream. Every failure is printed; open and writeLine then return false, while
 * close always returns true.
 */
package com.samsung.android.sdk.sensorextension;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class LogWriter {
    private final String tag = "LOGWRITE";
    private FileOutputStream outputStream = null;

    public LogWriter() {
    }

    boolean open(String filename) {
        File file = new File(new StringBuffer().append(filename).toString());
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // If this fails the stream stays null, and writeLine then drops lines and returns false.
            this.outputStream = new FileOutputStream(file, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    boolean writeLine(String line) {
        String text = new StringBuffer(line).append("\n").toString();
        // Encoded with the platform default charset.
        byte[] message = text.getBytes();
        try {
            if (this.outputStream != null) {
                this.outputStream.write(message);
                return true;
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    boolean close() {
        try {
            if (this.outputStream != null) {
                this.outputStream.close();
                // Nulled so that a second close does nothing and later writes are dropped until
                // the next open.
                this.outputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(this.tag, "File Close Error");
        }
        return true;
    }
}
