/*
 * Checks the type codes reported for received and sent data. Received paths are real files written
 * under the app's external "received" directory; the code follows the kinds of file in the array,
 * and a null array gives -1. For sending, the nested provider acts as a gallery. Its albums table
 * lists one album at /local/all/camera, its count table reports 1, and any other table returns the
 * photo's media URI. The send test registers it under the gallery authority and selects the album
 * by the path prefix /local/all.
 */
package app.elnedor.utils;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.hihonor.android.elnedor.common.SendBean;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrossBrandBigDataUtilsTest {
    /** The gallery's album share as the app queries it: the albums (path, name), an album's count, its items. */
    public static class Gallery extends ContentProvider {
        /**
         * Static and set before registration, because Robolectric creates the provider instance.
         * It holds the media URI that the items table returns.
         */
        static Uri photo;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The last path segment picks the table: "albums", "count", or anything else, which is
            // treated as the item list.
            String table = uri.getLastPathSegment();
            MatrixCursor cursor = new MatrixCursor("albums".equals(table) ? new String[] {"path", "name"}
                    : new String[] {"count".equals(table) ? "instantshare_count" : "uri"});
            cursor.addRow("albums".equals(table) ? new Object[] {"/local/all/camera", "Camera"}
                    : new Object[] {"count".equals(table) ? 1 : photo.toString()});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Writes a one-byte file so the path exists on disk, then returns that path.
     */
    private static String received(String name) throws Exception {
        File file = new File(Host.app().getExternalFilesDir("received"), name);
        Files.write(file.toPath(), new byte[] {1});
        return file.getPath();
    }

    @Test
    public void kindOfReceivedFilesIsReported() throws Exception {
        Host.system();
        assertEquals(1, CrossBrandBigDataUtils.getReceiveFileDataType(Host.app(),
                new String[] {received("a.jpg"), received("b.png"), "/no/such/c.txt"}));
        assertEquals(8, CrossBrandBigDataUtils.getReceiveFileDataType(Host.app(),
                new String[] {received("tool.jar")}));
        assertEquals(5, CrossBrandBigDataUtils.getReceiveFileDataType(Host.app(),
                new String[] {received("memo.hdoc")}));
        // An image mixed with an hdoc gives 7, which differs from either kind alone (1 and 5).
        assertEquals(7, CrossBrandBigDataUtils.getReceiveFileDataType(Host.app(),
                new String[] {received("a.jpg"), received("memo.hdoc")}));
        // An array of six null paths gives 10, unlike the -1 for a null array.
        assertEquals(10, CrossBrandBigDataUtils.getReceiveFileDataType(Host.app(), new String[6]));
        assertEquals(-1, CrossBrandBigDataUtils.getReceiveFileDataType(Host.app(), null));
    }

    @Test
    public void kindOfASharedAlbumNamedWithoutASpaceIsReported() throws Exception {
        Host.system();
        // The photo is added to the host's media store first, so the items table returns a URI
        // that resolves.
        Gallery.photo = Host.media().add(new File(received("IMG_0001.jpg")));
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        SendBean album = new SendBean(null, null, 2, 1L, 1L);
        album.setSelectedQueryUri("content://gallery/albums");
        // /local/all is a prefix of /local/all/camera, the album path the provider lists.
        album.setSelectedQueryId("/local/all");
        album.setAlbumCountUri("content://gallery/count");
        album.setAlbumItemsUri("content://gallery/items");
        assertEquals(1, CrossBrandBigDataUtils.getSendDataType(Host.app(), album));
    }
}
