/*
 * Stores game data as files in a document tree the user picks through the Android Storage Access
 * Framework, resolving slash-separated relative paths one component at a time under a "data"
 * folder. open checks the chosen tree URI and its persisted grant, then finds or creates the data
 * folder, and returns an instance only after a write, read-back and delete probe succeeds. Every
 * Doc comes from row, which rejects ids outside the game root. Public operations turn provider
 * RuntimeExceptions into IOExceptions through failure, and writes use truncating file descriptors
 * that are synced on close.
 */
package com.bellevex.asphalt2recomp;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Maps game filenames to a document tree selected through the system Files UI. */
final class AndroidDataTree implements PersistentDataStore.Tree {
  /**
   * open rejects any tree URI from a different authority before looking at its document id.
   */
  private static final String AUTHORITY = "com.android.externalstorage.documents";
  private static final String ROOT = "primary:asphalt2recomp";
  /**
   * open compares the selected id with DATA to tell whether the user picked the data folder itself
   * or its parent.
   */
  private static final String DATA = "primary:asphalt2recomp/data";
  /**
   * row reads these columns by position 0 to 3, so their order must stay in step with row.
   */
  private static final String[] COLUMNS = new String[] {
    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
    DocumentsContract.Document.COLUMN_MIME_TYPE,
    DocumentsContract.Document.COLUMN_FLAGS
  };

  private final ContentResolver resolver;
  /**
   * Every document and child URI is built from this tree URI, so all access goes through the
   * tree's grant.
   */
  private final Uri tree;
  /**
   * Starting point of every path lookup in find; it is null only on the temporary handle inside
   * open, which uses only document, child and createChild.
   */
  private final Doc data;

  private AndroidDataTree(ContentResolver resolver, Uri tree, Doc data) {
    this.resolver = resolver;
    this.tree = tree;
    this.data = data;
  }

  static AndroidDataTree open(Context context, Uri selected) throws IOException {
    try {
      if (selected == null || !"content".equals(selected.getScheme())
          || !AUTHORITY.equals(selected.getAuthority())
          || !DocumentsContract.isTreeUri(selected)) {
        throw new IOException("Choose asphalt2recomp in Internal storage.");
      }
      String documentId = DocumentsContract.getTreeDocumentId(selected);
      if (!DataTreeLocation.accepts(selected.getAuthority(), documentId)) {
        throw new IOException("Choose Internal storage/asphalt2recomp or its data folder.");
      }

      ContentResolver resolver = context.getContentResolver();
      boolean granted = false;
      // A grant counts only when its URI equals the selected one exactly and it allows both
      // reading and writing.
      for (UriPermission permission : resolver.getPersistedUriPermissions()) {
        if (permission.getUri().equals(selected) && permission.isReadPermission()
            && permission.isWritePermission()) {
          granted = true;
          break;
        }
      }
      if (!granted) throw new IOException("Folder access expired. Choose the data folder again.");

      AndroidDataTree handle = new AndroidDataTree(resolver, selected, null);
      Doc selectedDoc = handle.document(documentId);
      if (selectedDoc == null || !selectedDoc.directory) {
        throw new IOException("The selected data folder was moved or deleted. Choose it again.");
      }
      // Picking the asphalt2recomp folder gives id ROOT, so its "data" child is looked up; picking
      // the data folder gives id DATA, which is used directly.
      Doc data = DATA.equals(documentId) ? selectedDoc : handle.child(selectedDoc, "data");
      if (data == null) data = handle.createChild(selectedDoc, "data", true);
      if (!data.directory) throw new IOException("A file named data blocks the game folder.");

      AndroidDataTree bound = new AndroidDataTree(resolver, selected, data);
      // The probe runs on the bound instance because create, read and delete resolve their paths
      // from data.
      bound.probe();
      return bound;
    } catch (RuntimeException e) {
      throw failure("Could not access the selected folder", e);
    }
  }

  /** Writes, reads back and removes a temporary file to verify the folder is usable. */
  private void probe() throws IOException {
    // A random name keeps the probe clear of existing files, since create refuses a name that
    // already exists.
    String name = ".asphalt2-access-" + UUID.randomUUID() + ".tmp";
    IOException primary = null;
    try {
      try (OutputStream out = create(name)) {
        out.write(new byte[] {0x41, 0x53, 0x32, 0x44, 0x41, 0x54, 0x41});
      }
      try (InputStream in = read(name)) {
        // Compares the fixed seven-byte pattern one byte at a time, and the end-of-stream check
        // below ensures nothing extra was stored.
        for (int expected : new byte[] {0x41, 0x53, 0x32, 0x44, 0x41, 0x54, 0x41}) {
          if (in.read() != expected) throw new IOException("The selected folder did not retain the test data.");
        }
        if (in.read() != -1) throw new IOException("The selected folder returned unexpected data.");
      }
    } catch (IOException e) {
      primary = e;
      throw e;
    } finally {
      // Cleanup runs even after a failed write or read; a missing probe file makes delete return
      // quietly, and a delete error is added to an earlier failure as suppressed instead of hiding
      // it.
      try {
        delete(name);
      } catch (IOException e) {
        if (primary == null) throw e;
        primary.addSuppressed(e);
      }
    }
  }

  private Uri uri(Doc doc) {
    return DocumentsContract.buildDocumentUriUsingTree(tree, doc.id);
  }

  /**
   * Returns null when the provider gives no row for the id, and throws when it gives no cursor at
   * all.
   */
  private Doc document(String documentId) throws IOException {
    try (Cursor cursor = resolver.query(
        DocumentsContract.buildDocumentUriUsingTree(tree, documentId), COLUMNS, null, null, null)) {
      if (cursor == null) throw new IOException("The Files provider is unavailable.");
      if (!cursor.moveToFirst()) return null;
      return row(cursor);
    } catch (RuntimeException e) {
      throw failure("Could not read the selected folder", e);
    }
  }

  private static Doc row(Cursor cursor) throws IOException {
    String id = cursor.getString(0);
    String name = cursor.getString(1);
    String type = cursor.getString(2);
    int flags = cursor.getInt(3);
    // Every document this class handles must be the game root or something below it, such as the
    // data folder and the root's other entries; any other id from the provider aborts the
    // operation, so later paths cannot leave the game folder.
    if (id == null || name == null || (!ROOT.equals(id) && !id.startsWith(ROOT + "/"))) {
      throw new IOException("The Files provider returned an invalid game-data location.");
    }
    return new Doc(id, name, DocumentsContract.Document.MIME_TYPE_DIR.equals(type), flags);
  }

  private List<Doc> children(Doc parent) throws IOException {
    if (!parent.directory) throw new IOException("A game data path is not a folder.");
    List<Doc> result = new ArrayList<>();
    try (Cursor cursor = resolver.query(
        DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent.id), COLUMNS, null, null, null)) {
      if (cursor == null) throw new IOException("The Files provider could not list the folder.");
      while (cursor.moveToNext()) {
        // Stops at 512 entries: reading a 513th row aborts the listing instead of returning a
        // partial one.
        if (result.size() >= 512) {
          throw new IOException("The game data folder contains too many entries.");
        }
        result.add(row(cursor));
      }
      return result;
    } catch (RuntimeException e) {
      throw failure("Could not list the selected folder", e);
    }
  }

  /**
   * Scans every entry rather than stopping at the first match so that two entries with the same
   * name are detected; returns null when none matches.
   */
  private Doc child(Doc parent, String name) throws IOException {
    Doc found = null;
    for (Doc child : children(parent)) {
      if (name.equals(child.name)) {
        if (found != null) throw new IOException("Duplicate game data filenames are not supported.");
        found = child;
      }
    }
    return found;
  }

  private static String[] components(String path) throws IOException {
    // An empty path stands for the data folder itself.
    if (path.isEmpty()) return new String[0];
    // The -1 limit keeps trailing empty parts, so "saves/" or "a//b" produce an empty component
    // and are rejected. For example "saves/slot1.dat" becomes ["saves", "slot1.dat"].
    String[] parts = path.split("/", -1);
    if (parts.length > 8) throw new IOException("The game data path is too deep.");
    for (String name : parts) {
      if (name.isEmpty() || name.equals(".") || name.equals("..") || name.length() > 128
          || !name.matches("[A-Za-z0-9_.-]+")) {
        throw new IOException("Invalid game data filename.");
      }
    }
    return parts;
  }

  /**
   * When create is true, each missing component is created as a folder, including the last one, so
   * callers pass only folder paths with create set.
   */
  private Doc find(String path, boolean create) throws IOException {
    Doc current = data;
    for (String name : components(path)) {
      Doc next = child(current, name);
      if (next == null) {
        if (!create) return null;
        next = createChild(current, name, true);
      }
      current = next;
    }
    return current;
  }

  private Doc createChild(Doc parent, String name, boolean directory) throws IOException {
    if ((parent.flags & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) == 0) {
      throw new IOException("The selected folder does not allow creating game data.");
    }
    try {
      // The provider may choose the final name itself, so the new document is read back and
      // compared.
      Uri created = DocumentsContract.createDocument(
          resolver,
          uri(parent),
          directory ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream",
          name);
      if (created == null) throw new IOException("The Files provider could not create game data.");
      Doc document = document(DocumentsContract.getDocumentId(created));
      // If the name or kind differs, the new document is removed on a best-effort basis and the
      // call fails; a failed removal is ignored so the name error is the one reported.
      if (document == null || !name.equals(document.name) || directory != document.directory) {
        try {
          DocumentsContract.deleteDocument(resolver, created);
        } catch (Exception ignored) {}
        throw new IOException("The Files provider changed the game data filename.");
      }
      return document;
    } catch (RuntimeException e) {
      throw failure("Could not create game data", e);
    }
  }

  @Override
  public List<PersistentDataStore.Entry> list(String path) throws IOException {
    try {
      Doc directory = find(path, false);
      List<PersistentDataStore.Entry> result = new ArrayList<>();
      // A missing folder gives an empty list rather than an error.
      if (directory == null) return result;
      for (Doc child : children(directory)) {
        result.add(new PersistentDataStore.Entry(child.name, child.directory));
      }
      return result;
    } catch (RuntimeException e) {
      throw failure("Could not list game data", e);
    }
  }

  @Override
  public InputStream read(String path) throws IOException {
    try {
      Doc document = find(path, false);
      // Throws FileNotFoundException both when the path is absent and when it names a folder.
      if (document == null || document.directory) throw new FileNotFoundException("Game data file is unavailable: " + path);
      InputStream raw = resolver.openInputStream(uri(document));
      if (raw == null) throw new IOException("The Files provider could not open game data.");
      return raw;
    } catch (RuntimeException e) {
      throw failure("Could not read game data", e);
    }
  }

  @Override
  public OutputStream create(String path) throws IOException {
    // Fails if the file already exists.
    return output(path, true);
  }

  @Override
  public OutputStream replace(String path) throws IOException {
    // Overwrites an existing file, or creates it if absent.
    return output(path, false);
  }

  private OutputStream output(String path, boolean mustCreate) throws IOException {
    try {
      String[] parts = components(path);
      if (parts.length == 0) throw new IOException("A game data filename is required.");
      // components has already checked the whole path. For "saves/slot1.dat" the parent is "saves"
      // and the name "slot1.dat"; for "slot1.dat" the parent path is "", which is data.
      int slash = path.lastIndexOf('/');
      Doc parent = find(slash < 0 ? "" : path.substring(0, slash), true);
      String name = parts[parts.length - 1];
      Doc document = child(parent, name);
      if (document != null && mustCreate) {
        throw new IOException("A recovery snapshot with this name already exists.");
      }
      if (document == null) document = createChild(parent, name, false);
      // Besides refusing folders, the provider must mark the document writable.
      if (document.directory || (document.flags & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) == 0) {
        throw new IOException("The game data file is not writable.");
      }
      // Mode "rwt" truncates existing content, so a shorter replacement leaves none of the old
      // bytes behind.
      ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri(document), "rwt");
      if (descriptor == null) throw new IOException("The Files provider could not open game data for writing.");
      return new ParcelFileDescriptor.AutoCloseOutputStream(descriptor) {
        // Makes close idempotent; later calls return without flushing or closing again.
        private boolean closed;

        @Override
        public synchronized void close() throws IOException {
          if (closed) return;
          closed = true;
          IOException failure = null;
          try {
            // Data is flushed and synced to the descriptor before it is closed; the descriptor is
            // closed even if syncing fails, the first error is thrown and a later one is added as
            // suppressed.
            flush();
            descriptor.getFileDescriptor().sync();
          } catch (IOException e) {
            failure = e;
          }
          try {
            super.close();
          } catch (IOException e) {
            if (failure == null) failure = e; else failure.addSuppressed(e);
          }
          if (failure != null) throw failure;
        }
      };
    } catch (RuntimeException e) {
      throw failure("Could not write game data", e);
    }
  }

  @Override
  public void mkdirs(String path) throws IOException {
    try {
      // An empty path resolves to data itself, which open has already confirmed is a folder.
      Doc directory = find(path, true);
      if (!directory.directory) throw new IOException("The game data folder is blocked by a file.");
    } catch (RuntimeException e) {
      throw failure("Could not create the game data folder", e);
    }
  }

  @Override
  public void delete(String path) throws IOException {
    try {
      Doc document = find(path, false);
      // A missing file is not an error, which probe's cleanup depends on.
      if (document == null) return;
      if (document.directory) throw new IOException("Game data cleanup cannot delete a folder.");
      if (!DocumentsContract.deleteDocument(resolver, uri(document))) {
        throw new IOException("The Files provider could not remove old game data.");
      }
    } catch (RuntimeException e) {
      throw failure("Could not remove old game data", e);
    }
  }

  /**
   * For action "Could not read game data" and message "x" this builds "Could not read game data:
   * x"; a null message gives "Could not read game data.".
   */
  private static IOException failure(String action, RuntimeException source) {
    String detail = source.getMessage();
    return new IOException(action + (detail == null ? "." : ": " + detail), source);
  }

  /**
   * Immutable snapshot of one provider row: document id, display name, whether it is a folder, and
   * its capability flags.
   */
  private static final class Doc {
    final String id;
    final String name;
    final boolean directory;
    final int flags;

    Doc(String id, String name, boolean directory, int flags) {
      this.id = id; this.name = name; this.directory = directory; this.flags = flags;
    }
  }
}
