package com.ixderia.secureemail.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Cuts the log file down to its newer half, starting at a line break. Holds AppLogger's lock while
 * it works, so no entry is written in between.
 */
class LogTruncator extends Thread {
    private final File mLogFile;
    private final long mCurrentSize;

    LogTruncator(File logFile, long currentSize) {
        super("LogTruncator");
        mLogFile = logFile;
        mCurrentSize = currentSize;
    }

    @Override
    public void run() {
        synchronized (AppLogger.class) {
            File temp = new File(mLogFile.getParentFile(), mLogFile.getName() + ".tmp");
            try {
                RandomAccessFile in = new RandomAccessFile(mLogFile, "r");
                OutputStream out;
                try {
                    out = new FileOutputStream(temp);
                } catch (IOException e) {
                    in.close();
                    throw e;
                }
                try {
                    long start = Math.min(mCurrentSize, in.length()) / 2;
                    in.seek(start);
                    // skip the rest of the line cut in the middle
                    int c;
                    do {
                        c = in.read();
                    } while (c != -1 && c != '\n');
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                    out.close();
                }
                if (!temp.renameTo(mLogFile)) {
                    mLogFile.delete();
                    temp.renameTo(mLogFile);
                }
            } catch (IOException e) {
                temp.delete();
                e.printStackTrace();
            }
        }
    }
}
