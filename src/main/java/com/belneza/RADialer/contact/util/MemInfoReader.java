package com.belneza.RADialer.contact.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the total memory from /proc/meminfo. The size stays 0 when the file cannot be read.
 */
public final class MemInfoReader {
    private long mTotalSize;

    public void readMemInfo() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                // The line reads "MemTotal:   3906676 kB".
                if (line.startsWith("MemTotal:")) {
                    String[] parts = line.substring("MemTotal:".length()).trim().split("\\s+");
                    mTotalSize = Long.parseLong(parts[0]) * 1024;
                    break;
                }
            }
        } catch (IOException | NumberFormatException e) {
            mTotalSize = 0;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * @return the total memory in bytes.
     */
    public long getTotalSize() {
        return mTotalSize;
    }
}
