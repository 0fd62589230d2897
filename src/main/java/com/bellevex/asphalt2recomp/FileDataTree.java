/*
 * Stores game data as files under the asphalt2recomp/data folder inside the given files directory
 * and provides the store's tree operations on them. The constructor canonicalises the files
 * directory and creates both folder levels, refusing a symbolic link or a file in their place.
 * Every operation passes its slash-separated relative path through resolve. resolve rechecks the
 * three fixed folders, validates each name, and rejects any step that is a symbolic link or lies
 * outside root; only writes and mkdirs create missing parent folders. Output streams force their
 * data to storage when closed.
 */
package com.bellevex.asphalt2recomp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Game data tree backed by a folder under the given directory. */
final class FileDataTree implements PersistentDataStore.Tree {
    private final Path primary;
    private final Path root;

    FileDataTree(File filesDir) throws IOException {
        // The canonical path has links resolved, so the later startsWith(root) checks compare real
        // paths.
        primary = filesDir.getCanonicalFile().toPath();
        if (!Files.isDirectory(primary)) throw new IOException("Internal storage is unavailable.");
        Path gameFolder = primary.resolve("asphalt2recomp");
        // The game folder must exist before root, because createDirectory makes only one level.
        directory(gameFolder);
        root = gameFolder.resolve("data");
        directory(root);
    }

    private static void directory(Path path) throws IOException {
        // Tested first, because a link to a directory would otherwise pass the checks that follow.
        if (Files.isSymbolicLink(path)) {
            throw new IOException("A game data folder cannot be a symbolic link.");
        }
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) Files.createDirectory(path);
        if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("A game data folder is blocked by a file.");
        }
    }

    private Path resolve(String relative, boolean create) throws IOException {
        if (relative == null) throw new IOException("A game data path is required.");
        // Rechecked on every call, because any of these folders may have been removed or replaced
        // since construction.
        Path[] trusted = {primary, root.getParent(), root};
        for (Path path : trusted) {
            if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("The game data folder is unavailable.");
            }
        }
        // An empty path means root itself; callers such as read and delete refuse it explicitly.
        if (relative.isEmpty()) return root;
        // The -1 limit keeps trailing empty strings, so "a/" and "a//b" fail the empty-name check.
        // More than 8 levels is refused.
        String[] parts = relative.split("/", -1);
        if (parts.length > 8) throw new IOException("The game data path is too deep.");
        for (String part : parts) {
            // Each name is 1 to 128 characters from letters, digits, underscore, dot and hyphen;
            // "." and ".." fit that pattern, so they are rejected by name.
            if (part.isEmpty() || part.equals(".") || part.equals("..")
                    || part.length() > 128
                    || !part.matches("[A-Za-z0-9_.-]+")) {
                throw new IOException("Invalid game data filename.");
            }
        }
        Path path = root;
        for (int i = 0; i < parts.length; i++) {
            path = path.resolve(parts[i]);
            // Checked at every level, so a link placed partway down the path is caught even when
            // the final name is plain.
            if (!path.normalize().startsWith(root) || Files.isSymbolicLink(path)) {
                throw new IOException("Invalid game data location.");
            }
            if (i < parts.length - 1) {
                // Writes create missing intermediate folders; reads allow them to be missing, so
                // reading "a/b" without "a" fails later in read as a missing file.
                if (create) directory(path);
                else if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)
                        && !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("A game data path is not a folder.");
                }
            }
        }
        return path;
    }

    @Override
    public List<PersistentDataStore.Entry> list(String relative) throws IOException {
        Path directory = resolve(relative, false);
        List<PersistentDataStore.Entry> result = new ArrayList<>();
        // A missing folder lists as empty instead of failing.
        if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) return result;
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("A game data path is not a folder.");
        }
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(directory)) {
            for (Path entry : entries) {
                // At most 512 entries: meeting a 513th aborts the whole listing.
                if (result.size() >= 512) throw new IOException("The game data folder contains too many entries.");
                // One symbolic link anywhere in the folder fails the whole listing.
                if (Files.isSymbolicLink(entry)) {
                    throw new IOException("A game data entry cannot be a symbolic link.");
                }
                result.add(new PersistentDataStore.Entry(entry.getFileName().toString(),
                        Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)));
            }
        }
        return result;
    }

    @Override
    public InputStream read(String relative) throws IOException {
        Path file = resolve(relative, false);
        if (file.equals(root) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            throw new FileNotFoundException("Game data file is unavailable: " + relative);
        }
        return Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS);
    }

    @Override
    public OutputStream create(String relative) throws IOException {
        return output(relative, true);
    }

    @Override
    public OutputStream replace(String relative) throws IOException {
        return output(relative, false);
    }

    private OutputStream output(String relative, boolean create) throws IOException {
        Path file = resolve(relative, true);
        // An existing directory or other non-regular file at the target is never opened.
        if (file.equals(root) || (Files.exists(file, LinkOption.NOFOLLOW_LINKS)
                && !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))) {
            throw new IOException("The game data file is not writable.");
        }
        Set<OpenOption> options = new HashSet<>();
        options.add(StandardOpenOption.WRITE);
        options.add(LinkOption.NOFOLLOW_LINKS);
        // create uses CREATE_NEW, which fails if the file exists; replace creates the file or
        // truncates it.
        if (create) options.add(StandardOpenOption.CREATE_NEW);
        else {
            options.add(StandardOpenOption.CREATE);
            options.add(StandardOpenOption.TRUNCATE_EXISTING);
        }
        FileChannel channel = FileChannel.open(file, options);
        return new FilterOutputStream(Channels.newOutputStream(channel)) {
            // Makes close idempotent, so a second call neither forces the channel again nor closes
            // it again.
            private boolean closed;

            @Override
            public synchronized void close() throws IOException {
                if (closed) return;
                closed = true;
                IOException failure = null;
                try {
                    // Buffered bytes are flushed and then forced with metadata before the channel
                    // closes; a close failure is thrown only when no earlier failure exists and is
                    // otherwise added as suppressed.
                    flush();
                    channel.force(true);
                } catch (IOException e) {
                    failure = e;
                }
                try {
                    super.close();
                } catch (IOException e) {
                    if (failure == null) failure = e;
                    else failure.addSuppressed(e);
                }
                if (failure != null) throw failure;
            }
        };
    }

    @Override
    public void mkdirs(String relative) throws IOException {
        directory(resolve(relative, true));
    }

    @Override
    public void delete(String relative) throws IOException {
        Path file = resolve(relative, false);
        // Deleting something that is absent does nothing; only regular files are removed.
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return;
        if (file.equals(root) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Only a game data file can be removed.");
        }
        Files.delete(file);
    }
}
