/*
 * Checks files against fixed byte counts and SHA-256 digests. prepareImage reuses an extracted
 * image when its length and digest already match; otherwise it copies the bundled asset into a
 * ".part" file while hashing it, syncs it, checks the digest, and renames it into place. verifyIso
 * accepts only a content URI that opens, seeks and has the expected size, then streams it through
 * the same hash routine without writing anything. hash enforces the exact byte count and reports
 * progress through the caller's callback.
 */
package com.bellevex.asphalt2recomp;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class VerifiedFiles {
    static final long ISO_BYTES = 884_146_176L;
    static final String ISO_SHA256 =
            "64ab1ba788baade948b9b89d47145a653c063e85afed403b89d917d8a8703ec4";
    static final long IMAGE_BYTES = 4_343_022L;
    static final String IMAGE_SHA256 =
            "6e52686f5f0b9e476a2481661b91ae241bd7b429e060f197d9728565a6317c3b";

    /**
     * The callback gets the task label, the bytes processed so far and the expected total; any
     * IOException it throws stops hashing and reaches the caller.
     */
    interface Progress { void update(String task, long current, long total) throws IOException; }

    static File imageFile(Context context) {
        return new File(new File(context.getFilesDir(), "startup"), "asphalt-image.elf");
    }

    /**
     * Synchronized on the class, so two callers never write the same ".part" file at once.
     */
    static synchronized File prepareImage(Context context, Progress progress) throws IOException {
        File destination = imageFile(context);
        // The cheap length test skips hashing files of the wrong size, but a correctly sized file
        // is still fully rehashed on every call; a read error here is thrown rather than
        // triggering re-extraction.
        if (destination.isFile() && destination.length() == IMAGE_BYTES) {
            try (InputStream input = new FileInputStream(destination)) {
                if (IMAGE_SHA256.equals(hash(input, IMAGE_BYTES, null, progress,
                        "Checking game files"))) return destination;
            }
        }
        File directory = destination.getParentFile();
        // Fails only when the folder is still missing, so an existing folder or a successful
        // mkdirs both continue.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create the game files folder. Free some device storage and try again.");
        }
        File temporary = new File(directory, destination.getName() + ".part");
        try {
            String actual;
            try (InputStream input = context.getAssets().open("asphalt-image.elf");
                 FileOutputStream output = new FileOutputStream(temporary)) {
                actual = hash(input, IMAGE_BYTES, output, progress,
                        "Preparing game files");
                // Flushes the copy to storage before the rename, so the final name never refers to
                // data that was not yet written.
                output.getFD().sync();
            }
            if (!IMAGE_SHA256.equals(actual)) throw new IOException(
                    "The installed game files failed verification. Reinstall this test APK.");
            try {
                // A POSIX rename within one folder replaces any existing destination in a single
                // step.
                Os.rename(temporary.getAbsolutePath(), destination.getAbsolutePath());
            } catch (ErrnoException e) {
                throw new IOException("Could not finish preparing game files. Check device storage.", e);
            }
            return destination;
        } finally {
            // After a successful rename the ".part" path is gone, so this only removes leftovers
            // from a failed copy or failed check.
            if (temporary.exists()) temporary.delete();
        }
    }

    static void verifyIso(Context context, Uri source, Progress progress) throws IOException {
        if (!"content".equals(source.getScheme())) {
            throw new IOException("Choose the ISO again with the document picker.");
        }
        ParcelFileDescriptor descriptor;
        try {
            descriptor = context.getContentResolver().openFileDescriptor(source, "r");
        } catch (SecurityException e) {
            throw new IOException("Access to this ISO has expired. Choose it again.", e);
        }
        if (descriptor == null) {
            throw new IOException("The selected ISO could not be opened. Choose it again.");
        }
        try {
            requireSeekable(descriptor);
            long size = descriptor.getStatSize();
            // getStatSize is negative when the provider reports no size; the check is then left to
            // the exact byte count in hash.
            if (size >= 0 && size != ISO_BYTES) {
                throw new IOException("This ISO has a different size. Select the original Asphalt Urban GT 2 Europe (ULES00719) ISO (884,146,176 bytes).");
            }
            try (InputStream input = new ParcelFileDescriptor.AutoCloseInputStream(descriptor)) {
                if (!ISO_SHA256.equals(hash(input, ISO_BYTES, null, progress, "Verifying your ISO"))) {
                    throw new IOException("This ISO does not match the supported Asphalt Urban GT 2 Europe (ULES00719) copy. Select the original, unmodified ISO.");
                }
            }
        } finally {
            if (descriptor != null) descriptor.close();
        }
    }

    static void requireSeekable(ParcelFileDescriptor descriptor) throws IOException {
        try {
            // Seeking to offset 0 fails on pipe-backed descriptors, so providers that only stream
            // are refused before any hashing.
            Os.lseek(descriptor.getFileDescriptor(), 0, OsConstants.SEEK_SET);
        } catch (ErrnoException e) {
            throw new IOException(
                    "This provider cannot give the game random access to the ISO. Save the ISO to device storage, then choose that local file.", e);
        }
    }

    private static String hash(InputStream input, long expected, FileOutputStream output, Progress progress, String task)
            throws IOException {
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException e) { throw new IOException("SHA-256 is unavailable on this device.", e); }
        byte[] buffer = new byte[256 * 1024];
        long copied = 0;
        long lastProgress = 0;
        progress.update(task, 0, expected);
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (read == 0) continue;
            copied += read;
            // Stops as soon as the input passes the expected size, so oversized input is never
            // fully read or copied.
            if (copied > expected) throw new IOException("The selected file has a different size than the supported original.");
            digest.update(buffer, 0, read);
            if (output != null) output.write(buffer, 0, read);
            long now = SystemClock.uptimeMillis();
            // Limits callbacks to one per 150 ms, except when the last byte arrives.
            if (now - lastProgress >= 150 || copied == expected) {
                progress.update(task, copied, expected);
                lastProgress = now;
            }
        }
        if (copied != expected) throw new IOException("The selected file is incomplete or has a different size than the supported original.");
        progress.update(task, copied, expected);
        StringBuilder result = new StringBuilder(64);
        // Each byte becomes two lowercase hex digits, high half first: byte 0xAB (-85) gives 10 →
        // 'a' and 11 → 'b'.
        for (byte value : digest.digest()) {
            result.append(Character.forDigit((value >>> 4) & 15, 16))
                    .append(Character.forDigit(value & 15, 16));
        }
        return result.toString();
    }

    private VerifiedFiles() {}
}
