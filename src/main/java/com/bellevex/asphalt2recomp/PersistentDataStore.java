/*
 * Keeps save slots and a display-settings file in a private folder and mirrors them to a shared
 * Tree, where each saved state is also published as a numbered ZIP under .recovery with a SHA-256
 * manifest. The constructor takes an exclusive lock on a file in the private folder for the whole
 * session. prepare must run next: it finishes an interrupted restore, then reconciles local files
 * with the newest readable snapshot or with loose shared files. Each private write is bracketed by
 * beforeWrite, which leaves a pending marker, and afterWrite, which publishes, reads back and
 * verifies a snapshot, mirrors the files and records a clean fingerprint.
 */
package com.bellevex.asphalt2recomp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Keeps game data in a private folder and publishes checksummed ZIP recovery snapshots
 * and a mirror of the saves to a shared folder tree.
 */
final class PersistentDataStore implements Closeable {
    /**
     * Relative save folder path, used alike in the private folder and the shared tree; allowed()
     * expects keys of exactly five segments, this path plus slot plus file name.
     */
    private static final String SAVES = "ms/PSP/SAVEDATA";
    /**
     * ZIP entry holding the metadata; loadArchive counts it as the one entry allowed beyond
     * MAX_FILES and caps it at 64 KiB.
     */
    private static final String MANIFEST = "_asphalt2_manifest";
    private static final int MAGIC = 0x41533250; // "AS2P"
    private static final int MAX_FILES = 256;
    /**
     * 4 << 20 is 4,194,304 bytes, the cap on any single file, enforced by add and by the bounded
     * copies.
     */
    private static final int MAX_FILE = 4 << 20;
    /**
     * Cap on the summed size of all files in one map, rechecked by add after every insertion.
     */
    private static final int MAX_TOTAL = 16 << 20;
    /**
     * Cap on a whole archive file, applied both when copying archives between trees and when
     * loading them.
     */
    private static final int MAX_ARCHIVE = 17 << 20;
    /**
     * A .recovery listing longer than this fails outright, and a listing of exactly this many
     * entries blocks publishing another snapshot.
     */
    private static final int MAX_RECOVERY = 512;


    /**
     * Shared storage addressed by slash-separated relative paths, with "" naming its root; create
     * is used for new snapshot files and replace for overwriting mirrored saves. A null stream
     * from read, create or replace is rejected by copy.
     */
    interface Tree {
        List<Entry> list(String path) throws IOException;
        void mkdirs(String path) throws IOException;
        InputStream read(String path) throws IOException;
        OutputStream create(String path) throws IOException;
        OutputStream replace(String path) throws IOException;
        void delete(String path) throws IOException;
    }

    /**
     * Checks a staged folder laid out like the private folder before activate moves anything live;
     * throwing aborts the restore with live files untouched.
     */
    interface Validator {
        void validate(File root) throws IOException;
    }

    static final class Entry {
        final String name; final boolean directory;
        Entry(String name, boolean directory) { this.name = name; this.directory = directory; }
    }

    /**
     * A set of files sorted by relative path, the generation it was published under, and its
     * recovery file name, or null for local-only archives.
     */
    private static final class Snapshot {
        final long generation; final SortedMap<String, byte[]> files; final String name;
        Snapshot(long generation, SortedMap<String, byte[]> files, String name) {
            this.generation = generation; this.files = files; this.name = name;
        }
    }

    private final File runtime;
    private final Tree tree;
    private final Validator validator;
    /**
     * The .persistent folder inside the private folder, holding markers and temporary archives;
     * deletePrivateTree refuses to delete anything outside it.
     */
    private final File control;
    private final FileOutputStream lockStream;
    private final FileLock lock;
    /**
     * True only after prepare succeeds; prepare resets it on failure so the next call runs again,
     * and beforeWrite and afterWrite refuse to run while it is false.
     */
    private boolean prepared;
    private boolean closed;
    /**
     * Volatile so warning() can read it without the instance lock; set when afterWrite fails and
     * cleared after a verified publish.
     */
    private volatile String warning;
    /**
     * Generation of the newest known snapshot; afterWrite publishes the next one as this plus one.
     */
    private long generation;

    PersistentDataStore(File target, Tree visibleTree, Validator validator) throws IOException {
        if (target == null || visibleTree == null || validator == null) {
            throw new IOException("The game data folder is unavailable.");
        }
        // Checked before canonicalizing, because getCanonicalFile would resolve the link and hide
        // it.
        if (Files.isSymbolicLink(target.toPath())) {
            throw new IOException("The private game data folder cannot be a symbolic link.");
        }
        this.runtime = target.getCanonicalFile();
        this.tree = visibleTree;
        this.validator = validator;
        ensureDirectory(runtime);
        control = privateFile(".persistent");
        ensureDirectory(control);
        // Opened in append mode so a second session opening the same file does not truncate it;
        // the stream stays open, since the lock lasts only as long as its channel.
        FileOutputStream acquiredStream = new FileOutputStream(privateFile(".persistent/session.lock"), true);
        FileLock acquiredLock;
        try {
            // tryLock returns null when another process holds the lock and throws
            // OverlappingFileLockException when this JVM already does; every failure path closes
            // the stream so no handle is leaked.
            acquiredLock = acquiredStream.getChannel().tryLock();
        } catch (OverlappingFileLockException ex) {
            acquiredStream.close();
            throw new IOException("A game session is already using this data folder.", ex);
        } catch (IOException ex) {
            acquiredStream.close();
            throw ex;
        }
        if (acquiredLock == null) {
            acquiredStream.close();
            throw new IOException("A game session is already using this data folder.");
        }
        lockStream = acquiredStream;
        lock = acquiredLock;
    }

    synchronized void prepare() throws IOException {
        requireOpen();
        if (prepared) return;
        // A restore that was interrupted is completed before anything else is read.
        File durableRestore = privateFile(".persistent/restoring.zip");
        if (durableRestore.isFile()) {
            // A null name skips the file-name generation check; activate swaps the archive's files
            // in, and finishClean records their fingerprint so the comparison below finds nothing
            // ahead.
            Snapshot pending = loadArchive(durableRestore, null);
            activate(pending);
            finishClean(pending.files, pending.generation);
            Files.delete(durableRestore.toPath());
        }
        SortedMap<String, byte[]> currentPrivate = collectPrivate();
        String clean = readText(privateFile(".persistent/clean"));
        // Local files count as ahead of the last publish when beforeWrite left a pending marker,
        // or when a recorded clean fingerprint no longer matches; with no clean file and no marker
        // they do not.
        boolean advanced = privateFile(".persistent/pending").exists()
            || clean != null && !clean.equals(fingerprint(currentPrivate));
        tree.mkdirs(".recovery");
        // When local files are ahead, unreadable snapshots are tolerated because afterWrite will
        // publish a fresh one; otherwise snapshots throws if only unreadable ones exist, before
        // any local file is overwritten.
        List<Snapshot> recovery = snapshots(false, advanced);
        // snapshots returns at most two, newest generation first.
        Snapshot usable = recovery.isEmpty() ? null : recovery.get(0);
        if (usable != null) generation = usable.generation;
        prepared = true;
        try {
        // Local changes win: they are published as a new snapshot instead of being replaced.
        if (advanced) { afterWrite(); return; }
        if (usable != null) {
            // Local files that differ from the newest snapshot are first archived to
            // local-recovery.zip, then replaced by the snapshot's files.
            if (!fingerprint(currentPrivate).equals(fingerprint(usable.files))) {
                if (!currentPrivate.isEmpty()) {
                    writeArchive(privateFile(".persistent/local-recovery.zip"),
                        new Snapshot(generation, currentPrivate, null));
                }
                activate(usable);
                // activate leaves restoring.zip as its durable marker, so it is removed once the
                // restore has completed, or the next prepare would replay it.
                Files.delete(durableRestore.toPath());
            }
            // The shared copy is rewritten even when private files already match, so missing or
            // stale visible saves are repaired.
            mirror(usable.files);
            finishClean(usable.files, generation);
            warning = null;
            return;
        }
        // With no snapshot at all, loose shared files are adopted as generation 0, and afterWrite
        // then publishes them as generation 1.
        SortedMap<String, byte[]> visible = collectShared();
        if (!visible.isEmpty()) {
            // Keeps the local display settings when the shared tree has none, since activate
            // deletes settings absent from the snapshot.
            if (!visible.containsKey("display-settings.bin") && currentPrivate.containsKey("display-settings.bin")) {
                visible.put("display-settings.bin", currentPrivate.get("display-settings.bin"));
            }
            if (!currentPrivate.isEmpty()) {
                writeArchive(privateFile(".persistent/local-recovery.zip"), new Snapshot(0, currentPrivate, null));
            }
            activate(new Snapshot(0, visible, null));
            Files.delete(durableRestore.toPath());
        }
        afterWrite();
        } catch (IOException ex) {
            prepared = false;
            throw ex;
        }
    }

    /**
     * Only the marker's existence is checked later; if the process ends before afterWrite, the
     * next prepare treats local files as ahead and republishes them.
     */
    synchronized void beforeWrite() throws IOException {
        requireOpen();
        if (!prepared) throw new IOException("The data folder has not been prepared.");
        atomicBytes(privateFile(".persistent/pending"),
            new byte[]{'A', 'S', '2', 'D', 'I', 'R', 'T', 'Y', '\n'});
    }

    synchronized void afterWrite() throws IOException {
        requireOpen();
        if (!prepared) throw new IOException("The data folder has not been prepared.");
        // Writing the marker again keeps it present for the whole publish; only finishClean
        // removes it, after verification.
        beforeWrite();
        boolean pendingPublished = false;
        long next;
        String publishedName = null;
        try {
            SortedMap<String, byte[]> current = collectPrivate();
            tree.mkdirs(".recovery");
            // Prunes unreadable and excess snapshots first, so the room check below counts what
            // remains; unreadable archives do not block publishing here.
            snapshots(true, true);
            // The count covers every entry in .recovery, including names that are not snapshots.
            if (recoveryEntries().size() >= MAX_RECOVERY) {
                throw new IOException("The recovery folder has no room for another snapshot.");
            }
            if (generation == Long.MAX_VALUE) throw new IOException("The save generation limit was reached.");
            // The field is advanced before publishing, so a failed attempt leaves its number
            // unused and the next attempt takes a higher one.
            next = ++generation;
            // For generation 7 this gives "snapshot-" plus 0000000000000000007, a dash, 32 hex
            // digits and ".zip"; padding to 19 digits, the width of Long.MAX_VALUE, makes name
            // order match generation order.
            String name = String.format(Locale.ROOT, "snapshot-%019d-%s.zip",
                next, UUID.randomUUID().toString().replace("-", ""));
            publishedName = name;
            File archive = privateFile(".persistent/publish.zip");
            // The archive is built and synced privately first, then streamed into the shared tree.
            writeArchive(archive, new Snapshot(next, current, name));
            try (InputStream from = new FileInputStream(archive); OutputStream to = tree.create(".recovery/" + name)) {
                // From here on the visible snapshot is removed again if it cannot be verified.
                pendingPublished = true;
                copy(from, to, MAX_ARCHIVE);
            }
            // The snapshot is read back through the tree, not trusted from the write, and checked
            // against the files that were collected.
            File verify = privateFile(".persistent/verify.zip");
            try (InputStream from = tree.read(".recovery/" + name); OutputStream to = new FileOutputStream(verify)) {
                copy(from, to, MAX_ARCHIVE);
            }
            Snapshot loaded = loadArchive(verify, name);
            if (loaded.generation != next || !fingerprint(loaded.files).equals(fingerprint(current))) {
                throw new IOException("The saved recovery snapshot did not verify.");
            }
            // Cleared once verified, so a later mirror failure keeps this valid snapshot while
            // still setting the warning.
            pendingPublished = false;
            generation = next;
            mirror(current);
            finishClean(current, generation);
            warning = null;
            Files.deleteIfExists(archive.toPath());
            Files.deleteIfExists(verify.toPath());
        } catch (IOException ex) {
            if (pendingPublished && publishedName != null) {
                try { tree.delete(".recovery/" + publishedName); } catch (IOException cleanup) { ex.addSuppressed(cleanup); }
            }
            // The caller sees the exception, and warning() reports the same reason until a later
            // publish succeeds.
            warning = "Folder sync pending: " + message(ex);
            throw ex;
        }
        // Pruning old snapshots is best effort.
        try { snapshots(true, true); } catch (IOException ignored) { }
    }

    String warning() { return warning; }

    @Override
    public synchronized void close() throws IOException {
        if (closed) return;
        closed = true;
        try { lock.release(); } finally { lockStream.close(); }
    }

    private void requireOpen() throws IOException {
        if (closed) throw new IOException("The data session has closed.");
    }

    /**
     * Falls back to the exception's class name when it carries no message.
     */
    private static String message(IOException ex) {
        return ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
    }

    /**
     * The clean fingerprint is written before the pending marker is removed, so a crash between
     * the two leaves the marker and the next prepare republishes.
     */
    private void finishClean(SortedMap<String, byte[]> values, long value) throws IOException {
        atomicBytes(privateFile(".persistent/clean"), fingerprint(values).getBytes("UTF-8"));
        Files.deleteIfExists(privateFile(".persistent/pending").toPath());
        generation = value;
    }

    /**
     * Returns null when the file is absent, which prepare treats as no recorded clean state.
     */
    private static String readText(File file) throws IOException {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
    }

    private List<Entry> recoveryEntries() throws IOException {
        List<Entry> entries = tree.list(".recovery");
        if (entries.size() > MAX_RECOVERY) throw new IOException("Too many recovery files in the selected folder.");
        return entries;
    }

    /**
     * Loads snapshots from .recovery, keeping the first two readable ones in descending name
     * order, newest generation first. Other readable ones and unreadable ones are deleted only
     * when pruneInvalid is set. When nothing is readable and something failed to parse,
     * allowInvalid decides between an empty list and an exception.
     */
    private List<Snapshot> snapshots(boolean pruneInvalid, boolean allowInvalid) throws IOException {
        List<Entry> entries = recoveryEntries();
        // Zero-padded names sort descending here in generation order, so the two kept are the
        // newest readable ones.
        entries.sort((left, right) -> right.name.compareTo(left.name));
        List<Snapshot> valid = new ArrayList<>();
        List<String> invalid = new ArrayList<>();
        File temp = privateFile(".persistent/read.zip");
        boolean unreadable = false;
        for (Entry entry : entries) {
            // Folders and files with other names are neither loaded nor pruned.
            if (entry.directory || !snapshotName(entry.name)) continue;
            try {
                try (InputStream from = tree.read(".recovery/" + entry.name); OutputStream to = new FileOutputStream(temp)) {
                    copy(from, to, MAX_ARCHIVE);
                }
                Snapshot snapshot = loadArchive(temp, entry.name);
                // Readable snapshots beyond the first two are queued for deletion with the
                // unreadable ones.
                if (valid.size() < 2) valid.add(snapshot);
                else invalid.add(entry.name);
            } catch (ZipException | InvalidData ignored) {
                invalid.add(entry.name);
                unreadable = true;
            }
        }
        Files.deleteIfExists(temp.toPath());
        if (valid.isEmpty() && unreadable && !allowInvalid) {
            throw new IOException("No complete recovery snapshot could be read. Your existing files were preserved.");
        }
        if (pruneInvalid) for (String name : invalid) tree.delete(".recovery/" + name);
        // loadArchive has already matched each name's number to its recorded generation, so this
        // sort agrees with the name order.
        valid.sort((left, right) -> Long.compare(right.generation, left.generation));
        return valid;
    }

    private static boolean snapshotName(String name) {
        // Accepts exactly 19 digits and 32 lowercase hex characters, the shape afterWrite
        // produces.
        return name.matches("snapshot-[0-9]{19}-[a-f0-9]{32}\\.zip");
    }

    /**
     * Gathers private files keyed by relative path; temporary and backup names are skipped, while
     * any other unexpected save file fails the whole collection. Settings are capped at 128 bytes,
     * above the 68-byte largest valid layout.
     */
    private SortedMap<String, byte[]> collectPrivate() throws IOException {
        TreeMap<String, byte[]> result = new TreeMap<>();
        File settings = privateFile("display-settings.bin");
        if (settings.exists()) add(result, "display-settings.bin", regularBytes(settings, 128));
        File saves = privateFile(SAVES);
        if (!saves.exists()) return result;
        directoryExisting(saves);
        File[] slots = saves.listFiles();
        if (slots == null) throw new IOException("Cannot list private saves.");
        for (File slot : slots) {
            // slotName returns false for names without the prefix and throws for prefixed names
            // with a bad suffix.
            if (!slotName(slot.getName())) continue;
            directoryExisting(slot);
            File[] children = slot.listFiles();
            if (children == null) throw new IOException("Cannot read a save slot.");
            for (File child : children) {
                if (privateTemporary(child.getName())) continue;
                if (!saveName(child.getName())) throw new InvalidData("Unexpected file in the private save slot: " + child.getName());
                add(result, SAVES + "/" + slot.getName() + "/" + child.getName(), regularBytes(child, MAX_FILE));
            }
        }
        return result;
    }

    /**
     * Mirrors collectPrivate for the shared tree: at the root only display-settings.bin is read,
     * and slot folders must hold only save files.
     */
    private SortedMap<String, byte[]> collectShared() throws IOException {
        TreeMap<String, byte[]> result = new TreeMap<>();
        for (Entry entry : tree.list("")) {
            if ("display-settings.bin".equals(entry.name)) {
                if (entry.directory) throw new InvalidData("Settings must be a file.");
                try (InputStream in = tree.read(entry.name)) {
                    add(result, entry.name, bytes(in, 128));
                }
            }
        }
        for (Entry slot : tree.list(SAVES)) {
            if (!slotName(slot.name)) continue;
            if (!slot.directory) throw new InvalidData("The save slot must be a folder.");
            for (Entry file : tree.list(SAVES + "/" + slot.name)) {
                if (privateTemporary(file.name)) continue;
                if (file.directory || !saveName(file.name)) {
                    throw new InvalidData("Unexpected file in the selected save slot.");
                }
                String path = SAVES + "/" + slot.name + "/" + file.name;
                try (InputStream in = tree.read(path)) {
                    add(result, path, bytes(in, MAX_FILE));
                }
            }
        }
        return result;
    }

    /**
     * Writes each file to the shared tree and reads it back to compare bytes, then deletes shared
     * settings and save files absent from the target. Only files passing saveName inside valid
     * slot folders are deleted, so other files and emptied slot folders remain.
     */
    private void mirror(SortedMap<String, byte[]> target) throws IOException {
        for (Map.Entry<String, byte[]> item : target.entrySet()) {
            String path = item.getKey();
            int slash = path.lastIndexOf('/');
            if (slash >= 0) tree.mkdirs(path.substring(0, slash));
            try (OutputStream out = tree.replace(path)) { out.write(item.getValue()); }
            try (InputStream in = tree.read(path)) {
                if (!Arrays.equals(bytes(in, MAX_FILE), item.getValue())) {
                    throw new IOException("Visible save verification failed: " + path);
                }
            }
        }
        for (Entry item : tree.list("")) {
            if (item.name.equals("display-settings.bin") && !item.directory
                && !target.containsKey(item.name)) {
                tree.delete(item.name);
            }
        }
        for (Entry slot : tree.list(SAVES)) {
            if (!slot.directory || !slotName(slot.name)) continue;
            for (Entry item : tree.list(SAVES + "/" + slot.name)) {
                String path = SAVES + "/" + slot.name + "/" + item.name;
                if (!item.directory && saveName(item.name) && !target.containsKey(path)) {
                    tree.delete(path);
                }
            }
        }
    }

    /**
     * Writes the snapshot into a staging folder, validates it, records it as restoring.zip, then
     * swaps each slot folder into place. Slots come from both the snapshot and the live folder, so
     * a live slot missing from the snapshot is moved away and deleted. The staging folder is
     * removed even on failure.
     */
    private void activate(Snapshot snapshot) throws IOException {
        String transaction = UUID.randomUUID().toString();
        File stage = privateFile(".persistent/import-" + transaction);
        ensureDirectory(stage);
        try {
            Set<String> slots = new TreeSet<>();
            for (Map.Entry<String, byte[]> item : snapshot.files.entrySet()) {
                File destination = new File(stage, item.getKey());
                ensureDirectory(destination.getParentFile());
                atomicBytes(destination, item.getValue());
                // Index 3 of a key split on '/' is the slot folder, since keys have five segments.
                if (item.getKey().startsWith(SAVES + "/")) slots.add(item.getKey().split("/")[3]);
            }
            validator.validate(stage);
            // Written before any live file is touched, so an interruption from here on is
            // completed by the next prepare.
            writeArchive(privateFile(".persistent/restoring.zip"), snapshot);
            File liveSaves = privateFile(SAVES);
            if (liveSaves.isDirectory()) {
                File[] existing = liveSaves.listFiles();
                if (existing == null) throw new IOException("Cannot list saves before restore.");
                for (File item : existing) if (slotName(item.getName())) slots.add(item.getName());
            }
            for (String slot : slots) {
                File live = privateFile(SAVES + "/" + slot);
                File staged = new File(stage, SAVES + "/" + slot);
                File old = privateFile(".persistent/previous-" + transaction + "-" + slot);
                // Each live slot is first moved aside and deleted only after the staged slot is in
                // place.
                if (live.exists()) {
                    directoryExisting(live);
                    move(live, old);
                }
                if (staged.exists()) {
                    ensureDirectory(live.getParentFile());
                    move(staged, live);
                }
                if (old.exists()) deletePrivateTree(old);
            }
            byte[] display = snapshot.files.get("display-settings.bin");
            // Display settings are written or deleted to match the snapshot exactly.
            if (display != null) atomicBytes(privateFile("display-settings.bin"), display);
            else Files.deleteIfExists(privateFile("display-settings.bin").toPath());
        } finally {
            deletePrivateTree(stage);
        }
    }

    /**
     * Rejects paths outside the allowed layout, duplicates and oversized files, validates settings
     * content, and re-sums all sizes after each insertion. For example, four 4 MiB files reach
     * exactly 16 MiB and pass, while a fifth exceeds MAX_TOTAL and throws.
     */
    private static void add(SortedMap<String, byte[]> result, String path, byte[] data)
        throws IOException {
        if (!allowed(path) || result.containsKey(path) || data.length > MAX_FILE) {
            throw new InvalidData("Invalid or duplicate persistent file: " + path);
        }
        if (path.equals("display-settings.bin")) validateSettings(data);
        result.put(path, data);
        long total = 0;
        for (byte[] value : result.values()) total += value.length;
        if (result.size() > MAX_FILES || total > MAX_TOTAL) {
            throw new InvalidData("The saved data exceeds the safe storage limit.");
        }
    }

    /**
     * For example "ULES00719DATA01" passes, while "ULES00719" alone, "ULES00719CON" and suffixes
     * over 19 characters throw; reserved device names are rejected case-insensitively.
     */
    private static boolean slotName(String name) throws InvalidData {
        if (!name.startsWith("ULES00719")) return false;
        String suffix = name.substring(9);
        String upper = suffix.toUpperCase(Locale.ROOT);
        if (!suffix.matches("[A-Za-z0-9_-]{1,19}") || upper.equals("CON") || upper.equals("PRN")
            || upper.equals("AUX") || upper.equals("NUL") || upper.matches("(?:COM|LPT)[1-9]")) {
            throw new InvalidData("Invalid owned save slot: " + name);
        }
        return true;
    }

    private static boolean privateTemporary(String name) {
        return name.startsWith(".as2recomp-tmp-") || name.startsWith(".as2recomp-backup-");
    }

    /**
     * Besides the fixed names, allows up to 12 uppercase letters, digits, '_', '-' or '.', not
     * starting with '.', with no trailing dot or "..", and a base before the first dot that is not
     * a reserved device name. For example "DATA.BIN" passes, while "COM1.BIN" and "data.bin" fail.
     */
    private static boolean saveName(String name) {
        if (name.equals("PARAM.SFO") || name.equals("ICON0.PNG") || name.equals("ICON1.PMF")
            || name.equals("PIC1.PNG") || name.equals("SND0.AT3")) return true;
        if (name.length() > 12 || !name.matches("[A-Z0-9_-][A-Z0-9_.-]*")
            || name.endsWith(".") || name.contains("..")) return false;
        String base = name.split("\\.", 2)[0];
        return !(base.equals("CON") || base.equals("PRN") || base.equals("AUX")
            || base.equals("NUL") || base.matches("(?:COM|LPT)[1-9]"));
    }

    private static boolean allowed(String path) throws InvalidData {
        if (path.equals("display-settings.bin")) return true;
        // The -1 limit keeps empty segments, so a trailing or doubled slash changes the count and
        // fails the check.
        String[] parts = path.split("/", -1);
        return parts.length == 5 && parts[0].equals("ms") && parts[1].equals("PSP")
            && parts[2].equals("SAVEDATA") && slotName(parts[3]) && saveName(parts[4]);
    }


    /**
     * The accepted lengths are 36 + 8 × (version − 1) for versions 1 to 5. The first 7 bytes must
     * be "AS2DSP" followed by the version digit, byte 7 must be zero, and the last 4 bytes must
     * hold the checksum of everything before them.
     */
    private static void validateSettings(byte[] data) throws IOException {
        if (data.length != 36 && data.length != 44 && data.length != 52
            && data.length != 60 && data.length != 68) {
            throw new InvalidData("Invalid display settings length.");
        }
        int version = get(data, 8);
        int expected = version == 1 ? 36 : version == 2 ? 44 : version == 3 ? 52
            : version == 4 ? 60 : version == 5 ? 68 : 0;
        if (expected != data.length
            || !new String(data, 0, 7, "US-ASCII").equals("AS2DSP" + version) || data[7] != 0) {
            throw new InvalidData("Invalid display settings format.");
        }
        // Each byte is XORed into the hash, which is then multiplied with 32-bit wraparound.
        int hash = 0x811C9DC5;
        for (int i = 0; i < data.length - 4; i++) hash = (hash ^ (data[i] & 0xFF)) * 16777619;
        if (hash != get(data, data.length - 4)) {
            throw new InvalidData("Display settings checksum failed.");
        }
        // Two mode records, the first at offset 12 and the second right after it; records are 8
        // bytes in version 1 and grow by 4 per version. For version 5 the second record starts at
        // 36 and ends at 60, followed by the trial flag at 60 and the checksum at 64.
        int[] modes = {12, version == 1 ? 20 : version == 2 ? 24 : version == 3 ? 28
            : version == 4 ? 32 : 36};
        for (int base : modes) {
            int resolution = get(data, base), aspect = get(data, base + 4);
            if (resolution < 1 || resolution > 6 || (aspect != 0 && aspect != 1)) {
                throw new InvalidData("Display settings contain an invalid resolution or aspect.");
            }
            if (version >= 2) {
                int refresh = get(data, base + 8);
                if (refresh != 30 && refresh != 60) {
                    throw new InvalidData("Display settings contain an invalid frame rate.");
                }
            }
            if (version >= 3 && !bit(get(data, base + 12))) {
                throw new InvalidData("Display settings contain an invalid input option.");
            }
            if (version >= 4 && !bit(get(data, base + 16))) {
                throw new InvalidData("Display settings contain an invalid counter option.");
            }
            if (version >= 5 && !bit(get(data, base + 20))) {
                throw new InvalidData("Display settings contain an invalid UI layout.");
            }
        }
        // The trial flag sits in the 4 bytes just before the checksum.
        if (!bit(get(data, data.length - 8))) {
            throw new InvalidData("Display settings contain an invalid startup trial state.");
        }
    }

    private static boolean bit(int value) { return value == 0 || value == 1; }

    /**
     * Reads a little-endian int; bytes 01 00 00 00 give 1.
     */
    private static int get(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8)
            | ((data[offset + 2] & 0xFF) << 16) | ((data[offset + 3] & 0xFF) << 24);
    }

    /**
     * Writes every file and then the manifest: magic, format 1, generation, file count, and for
     * each file its UTF path, length and 32-byte SHA-256. The archive is synced under a .part name
     * and moved over the target, so the target never holds a partial archive.
     */
    private static void writeArchive(File target, Snapshot snapshot) throws IOException {
        File temp = new File(target.getPath() + ".part");
        try (FileOutputStream raw = new FileOutputStream(temp); ZipOutputStream zip = new ZipOutputStream(raw)) {
            for (Map.Entry<String, byte[]> item : snapshot.files.entrySet()) {
                zip.putNextEntry(new ZipEntry(item.getKey()));
                zip.write(item.getValue());
                zip.closeEntry();
            }
            ByteArrayOutputStream metadata = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(metadata)) {
                out.writeInt(MAGIC);
                out.writeInt(1);
                out.writeLong(snapshot.generation);
                out.writeInt(snapshot.files.size());
                for (Map.Entry<String, byte[]> item : snapshot.files.entrySet()) {
                    out.writeUTF(item.getKey());
                    out.writeInt(item.getValue().length);
                    out.write(hash(item.getValue()));
                }
            }
            zip.putNextEntry(new ZipEntry(MANIFEST));
            zip.write(metadata.toByteArray());
            zip.closeEntry();
            zip.finish();
            zip.flush();
            raw.getFD().sync();
        }
        move(temp, target);
    }

    private static Snapshot loadArchive(File source, String snapshotName) throws IOException {
        // MAX_ARCHIVE is 17 MiB, 1 MiB above MAX_TOTAL.
        if (source.length() > MAX_ARCHIVE) {
            throw new InvalidData("Recovery archive is too large.");
        }
        try (ZipFile zip = new ZipFile(source)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            Set<String> names = new HashSet<>();
            SortedMap<String, byte[]> files = new TreeMap<>();
            byte[] metadata = null;
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Allows at most MAX_FILES data entries plus the manifest, with no folders and no
                // repeated names.
                if (entry.isDirectory() || !names.add(entry.getName()) || names.size() > MAX_FILES + 1) {
                    throw new InvalidData("Invalid recovery entries.");
                }
                int limit = entry.getName().equals(MANIFEST) ? 64 * 1024 : MAX_FILE;
                // A size the ZIP cannot report in advance (-1) is rejected, as is any size above
                // the entry's limit.
                if (entry.getSize() < 0 || entry.getSize() > limit) {
                    throw new InvalidData("Invalid recovery entry size.");
                }
                byte[] data; CRC32 crc = new CRC32();
                try (InputStream in = zip.getInputStream(entry)) { data = bytes(in, limit); }
                crc.update(data);
                // The bytes actually read must match both the declared size and the CRC.
                if (data.length != entry.getSize() || crc.getValue() != entry.getCrc()) {
                    throw new InvalidData("Recovery entry CRC failed.");
                }
                if (entry.getName().equals(MANIFEST)) metadata = data;
                else add(files, entry.getName(), data);
            }
            if (metadata == null) throw new InvalidData("Recovery manifest is missing.");
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(metadata))) {
                if (in.readInt() != MAGIC || in.readInt() != 1) {
                    throw new InvalidData("Unknown recovery format.");
                }
                long recorded = in.readLong();
                // The recorded count must equal the number of data entries, and each manifest line
                // below must name a distinct loaded file with matching length and hash.
                if (recorded < 0 || in.readInt() != files.size()) {
                    throw new InvalidData("Invalid recovery generation.");
                }
                Set<String> manifestNames = new HashSet<>();
                for (int i = 0; i < files.size(); i++) {
                    String name = in.readUTF(); int size = in.readInt(); byte[] expected = new byte[32];
                    in.readFully(expected); byte[] actual = files.get(name);
                    if (!manifestNames.add(name) || actual == null || size != actual.length
                        || !Arrays.equals(expected, hash(actual))) {
                        throw new InvalidData("Recovery manifest checksum failed.");
                    }
                }
                // Any byte left after the listed entries rejects the archive.
                if (in.read() != -1) throw new InvalidData("Trailing recovery metadata.");
                if (snapshotName != null) {
                    try {
                        // Characters 9 to 27 are the 19 digits after "snapshot-".
                        long named = Long.parseLong(snapshotName.substring(9, 28));
                        if (named != recorded) {
                            throw new InvalidData("Recovery filename generation mismatch.");
                        }
                    } catch (NumberFormatException ex) {
                        throw new InvalidData("Invalid recovery filename.");
                    }
                }
                return new Snapshot(recorded, files, snapshotName);
            } catch (EOFException | UTFDataFormatException ex) {
                throw new InvalidData("Malformed or truncated recovery manifest.");
            }
        }
    }

    private static byte[] hash(byte[] data) {
        try { return MessageDigest.getInstance("SHA-256").digest(data); }
        catch (NoSuchAlgorithmException ex) { throw new AssertionError(ex); }
    }

    /**
     * Entries are visited in sorted path order, so equal contents always give the same
     * 64-character hex string regardless of insertion order.
     */
    private static String fingerprint(SortedMap<String, byte[]> values) throws IOException {
        ByteArrayOutputStream metadata = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(metadata)) {
            for (Map.Entry<String, byte[]> value : values.entrySet()) {
                out.writeUTF(value.getKey());
                out.writeInt(value.getValue().length);
                out.write(hash(value.getValue()));
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte value : hash(metadata.toByteArray())) {
            hex.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Resolves a path inside the canonical private folder, rejecting escapes such as "../x" and
     * any symbolic link from the path itself up to that folder.
     */
    private File privateFile(String relative) throws IOException {
        Path root = runtime.toPath();
        Path path = root.resolve(relative).normalize();
        if (!path.startsWith(root)) {
            throw new IOException("Private data path escaped its folder.");
        }
        for (Path current = path; current != null && current.startsWith(root); current = current.getParent()) {
            if (Files.isSymbolicLink(current)) {
                throw new IOException("A symbolic link cannot be used for game data.");
            }
        }
        return path.toFile();
    }

    private static byte[] regularBytes(File file, int limit) throws IOException {
        // The link check comes first, and NOFOLLOW_LINKS keeps the regular-file test from looking
        // through a link.
        if (Files.isSymbolicLink(file.toPath()) ||
            !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw new InvalidData("Persistent data must be a regular file.");
        }
        try (InputStream in = new FileInputStream(file)) { return bytes(in, limit); }
    }

    private static byte[] bytes(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output, limit);
        return output.toByteArray();
    }

    /**
     * Throws as soon as the running total exceeds the limit, before writing the chunk that crossed
     * it.
     */
    private static void copy(InputStream input, OutputStream output, int limit) throws IOException {
        if (input == null || output == null) {
            throw new IOException("The storage provider did not open the file.");
        }
        byte[] buffer = new byte[8 * 1024]; int total = 0;
        for (int count; (count = input.read(buffer)) != -1;) {
            total += count;
            if (total > limit) throw new InvalidData("The persistent data exceeds its size limit.");
            output.write(buffer, 0, count);
        }
        output.flush();
    }

    private static void ensureDirectory(File directory) throws IOException {
        Files.createDirectories(directory.toPath());
        directoryExisting(directory);
    }

    private static void directoryExisting(File directory) throws IOException {
        if (Files.isSymbolicLink(directory.toPath()) ||
            !Files.isDirectory(directory.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("The game data path must be a real directory.");
        }
    }

    /**
     * Writes and syncs a .part file beside the target, then moves it over the target.
     */
    private static void atomicBytes(File target, byte[] data) throws IOException {
        ensureDirectory(target.getParentFile());
        File temp = new File(target.getPath() + ".part");
        if (Files.isSymbolicLink(temp.toPath())) throw new IOException("Invalid temporary data path.");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(data); out.flush(); out.getFD().sync();
        }
        move(temp, target);
    }

    /**
     * Falls back to a plain replacing move where the file system has no atomic move.
     */
    private static void move(File source, File target) throws IOException {
        try {
            Files.move(source.toPath(), target.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Re-derives the path through privateFile to reject links, allows only paths strictly inside
     * the control folder, and deletes children before their folder.
     */
    private void deletePrivateTree(File item) throws IOException {
        File checked = privateFile(runtime.toPath().relativize(item.toPath()).toString());
        if (!checked.toPath().startsWith(control.toPath()) || checked.equals(control)) {
            throw new IOException("Invalid recovery cleanup path.");
        }
        if (checked.isDirectory()) {
            File[] children = checked.listFiles();
            if (children == null) throw new IOException("Cannot clean private staging.");
            for (File child : children) deletePrivateTree(child);
        }
        Files.deleteIfExists(checked.toPath());
    }

    /**
     * Marks bad or oversized content, as distinct from storage failures; snapshots treats it as an
     * unreadable archive instead of propagating it.
     */
    private static final class InvalidData extends IOException {
        private static final long serialVersionUID = 1L;

        InvalidData(String message) { super(message); }
    }
}
