package com.belneza.RADialer.contact.util;

/**
 * Utilities funtions to get memory information
 */
public final class MemoryUtils {
    /**
     * A negative value means not read yet. A negative reading is not cached, so the next call
     * reads again.
     */
    private static long sTotalMemorySize = -1;

    // This utility class cannot be instantiated
    private MemoryUtils() {
    }

    /**
     * Gets total memory size of the system.
     *
     * @return The total memory size in bytes.
     */
    public static long getTotalMemorySize() {
        // The first successful read is kept for the life of the process.
        if (sTotalMemorySize  < 0) {
            MemInfoReader reader = new MemInfoReader();;
            reader.readMemInfo();
            sTotalMemorySize = reader.getTotalSize();
        }
        return sTotalMemorySize;
    }
}
