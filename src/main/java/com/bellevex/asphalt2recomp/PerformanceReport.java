/*
 * Manages the diagnostic files a game session leaves in a runtime folder. resetSessionLogs deletes
 * the previous session's logs, available tells whether any log exists, and write packs device
 * information plus the tail of each known file into a zip stream. Every file is resolved
 * canonically and must sit directly inside the runtime folder, so a link pointing elsewhere is
 * rejected or skipped.
 */
package com.bellevex.asphalt2recomp;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class PerformanceReport {
    static final int MAX_LOG_BYTES = 2 * 1024 * 1024;
    private static final String[] FILES = {
            "performance.jsonl",
            "android-native.log",
            "display-settings.bin",
            "display-timing.txt"
    };

    static void resetSessionLogs(File runtime) throws IOException {
        File root = runtime.getCanonicalFile();
        // display-settings.bin is not in this list, so it carries over between sessions. A path
        // that escapes the folder, or a deletion that fails, throws.
        for (String name : new String[] {"performance.jsonl", "android-native.log", "display-timing.txt"}) {
            File file = new File(root, name).getCanonicalFile();
            if (!root.equals(file.getParentFile()) || file.exists() && !file.delete()) {
                throw new IOException("Could not reset the previous game report. Check device storage.");
            }
        }
    }

    static boolean available(File runtime) {
        return new File(runtime, "performance.jsonl").isFile()
                || new File(runtime, "android-native.log").isFile();
    }

    static void write(File runtime, OutputStream destination, String deviceInfo)
            throws IOException {
        if (!available(runtime)) {
            throw new IOException("Play the game briefly before saving a performance report.");
        }
        File root = runtime.getCanonicalFile();
        // Closing the zip stream also closes the destination stream it wraps.
        try (ZipOutputStream zip = new ZipOutputStream(destination)) {
            zip.putNextEntry(new ZipEntry("device.txt"));
            zip.write(deviceInfo.getBytes("UTF-8"));
            zip.closeEntry();
            byte[] buffer = new byte[8192];
            for (String name : FILES) {
                File file = new File(root, name).getCanonicalFile();
                if (!root.equals(file.getParentFile()) || !file.isFile()) continue;
                // The native log keeps its last 2 MiB and the other files their last 512 KiB. For
                // example, a 3 MiB log starts at 1 MiB, gets the omission marker, and then has its
                // final 2 MiB copied.
                int limit = name.equals("android-native.log") ? MAX_LOG_BYTES : 512 * 1024;
                zip.putNextEntry(new ZipEntry(name));
                try (RandomAccessFile source = new RandomAccessFile(file, "r")) {
                    long length = source.length();
                    long start = Math.max(0L, length - limit);
                    source.seek(start);
                    if (start > 0L) {
                        zip.write("[Earlier log bytes omitted]\n".getBytes("UTF-8"));
                    }
                    for (long remaining = length - start; remaining > 0L; ) {
                        int requested = (int) Math.min(buffer.length, remaining);
                        int read = source.read(buffer, 0, requested);
                        // A negative read means the file shrank during copying, and the entry ends
                        // early.
                        if (read < 0) break;
                        zip.write(buffer, 0, read);
                        remaining -= read;
                    }
                }
                zip.closeEntry();
            }
        }
    }
}
