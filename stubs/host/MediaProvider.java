package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's media provider (authority "media") and its shared storage. A folder here stands
 * for the phone's /storage: a file handed over (add) is put under its emulated/0/Download unless it is there
 * already, and gets a content URI whose "_data" is its path as the phone shows it (/storage/...). The
 * provider answers queries (_id, _data, display name, size, MIME type) and opens the file. The hidden
 * ParcelFileDescriptor.getFile answers as on the phone (Descriptors, named in robolectric.properties): the
 * file the descriptor is open on, read from /proc/self/fd, under its /storage path.
 */
public final class MediaProvider extends ContentProvider {
    public static final String AUTHORITY = "media";
    private static final String TAG = "MediaProvider";
    private static final String STORAGE = "/storage";
    private static Path root;

    private final List<File> files = new ArrayList<>();

    /** The folder that stands for /storage, made once a process. */
    public static synchronized File root() {
        if (root == null) {
            try {
                root = Files.createTempDirectory("storage").toRealPath();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return root.toFile();
    }

    /** A path here as the phone shows it: under the storage folder it is under /storage. */
    public static String phonePath(File file) {
        Path path = file.toPath().toAbsolutePath().normalize();
        Path storage = root().toPath();
        return path.startsWith(storage) ? STORAGE + "/" + storage.relativize(path) : path.toString();
    }

    /** Puts a file on the phone's shared storage (a copy, unless it is there already) and gives its URI. */
    public synchronized Uri add(File file) {
        try {
            File stored = file.getCanonicalFile();
            if (!stored.toPath().startsWith(root().toPath())) {
                File download = new File(root(), "emulated/0/Download");
                download.mkdirs();
                stored = new File(download, file.getName());
                Files.copy(file.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            files.add(stored);
            Uri uri = Uri.parse("content://" + AUTHORITY + "/external/file/" + files.size());
            Log.i(TAG, uri + " = " + phonePath(stored) + " (" + stored + ")");
            return uri;
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot put " + file + " on the storage", e);
        }
    }

    private synchronized File file(Uri uri) {
        try {
            int id = Integer.parseInt(uri.getLastPathSegment());
            return id >= 1 && id <= files.size() ? files.get(id - 1) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = file(uri);
        String[] all = {"_id", "_data", "_display_name", "_size", "mime_type"};
        MatrixCursor cursor = new MatrixCursor(projection == null ? all : projection);
        if (file == null) {
            return cursor;
        }
        Object[] row = new Object[cursor.getColumnCount()];
        for (int i = 0; i < row.length; i++) {
            switch (cursor.getColumnName(i)) {
                case "_id": row[i] = Long.parseLong(uri.getLastPathSegment()); break;
                case "_data": row[i] = phonePath(file); break;
                case "_display_name": case "title": row[i] = file.getName(); break;
                case "_size": row[i] = file.length(); break;
                case "mime_type": row[i] = getType(uri); break;
                default: row[i] = null;
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = file(uri);
        String type = file == null ? null : URLConnection.guessContentTypeFromName(file.getName());
        return file == null ? null : type == null ? "application/octet-stream" : type;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException("no file for " + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the shared storage is read-only here");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /** The hidden ParcelFileDescriptor.getFile as the phone answers it; the rest as Robolectric does. */
    @Implements(ParcelFileDescriptor.class)
    public static class Descriptors extends ShadowParcelFileDescriptor {
        @Implementation
        protected static File getFile(FileDescriptor fd) throws IOException {
            int number = ReflectionHelpers.getField(fd, "fd");
            Path path = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number));
            if (!Files.isRegularFile(path)) {
                throw new IOException("Not a regular file or character device: " + path);
            }
            return new File(phonePath(path.toFile()));
        }
    }
}
