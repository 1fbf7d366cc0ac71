/*
 * Turns a gallery share request carried in a Bundle into a short list of content URIs, by querying
 * content providers whose URIs come from that same Bundle. getImageUriList picks a send type and
 * packs the Bundle's URIs, media set path and selected count into an AlbumQueryParams. It then
 * routes to one of two query paths. Type 1 reads item URIs straight from the selection URI. Type 2
 * lists albums, asks each album for its picture count, then reads item URIs album by album until
 * enough are gathered. Every query closes its cursor, and provider errors are logged and end that
 * query with whatever it had collected.
 */
package app.util2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.log.OneTouchLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GalleryShareUris {
    /**
     * Never returns null, since each path starts from a new list. The list is empty when the
     * Bundle is null, when no send type can be found, or for send type 0. Each URI string and the
     * media set path default to an empty string when absent, and an empty URI string makes the
     * matching query log and skip.
     */
    public static List<Uri> getImageUriList(Context context, Bundle bundle) {
        ArrayList<Uri> uriList = new ArrayList<>();
        if (bundle == null) {
            OneTouchLog.warn("GalleryUtils", "getImageUriList return due to bundle is null");
            return uriList;
        }
        OneTouchLog.info("GalleryUtils", "getImageUriList start");
        String selectedUriStr = bundle.getString("KEY_SELECTED_ITEMS_URI", "");
        String mediaSetPath = bundle.getString("KEY_MEDIA_SET_PATH", "");
        int sendType = -1;

        // An explicit send type wins; otherwise it is derived from the album-share flag and the selection
        if (bundle.containsKey("sendType")) {
            // A sendType key holding a non-int value makes getInt fall back to -1, which lands in
            // the default case and yields an empty list.
            sendType = bundle.getInt("sendType", -1);
        } else if (bundle.getBoolean("KEY_IS_ALBUM_SHARE", false)) {
            // For album sharing, the selection URI and media set path are replaced by their album
            // counterparts, so later code reads them through the same AlbumQueryParams fields.
            selectedUriStr = bundle.getString("KEY_SELECTED_ALBUMS_URI", "");
            mediaSetPath = bundle.getString("KEY_ALBUM_SHARE_KEY", "");
            sendType = 2;
        } else if (!TextUtils.isEmpty(selectedUriStr)) {
           // A plain selection with no explicit type becomes type 1. With neither the flag nor a
           // selection, the type stays -1.
           sendType = 1;
        }

        String albumCountUri = bundle.getString(
                "KEY_ALBUM_ITEMS_COUNT_URI", "");
        String albumItemsUri = bundle.getString(
                "KEY_ALBUM_ITEMS_URI", "");
        // The selected count may be stored as an Integer or a Long. Any other type, or an absent
        // key, leaves it at 0, which makes the type 1 query return nothing.
        Object objCount = bundle.get("KEY_SELECTED_COUNT");
        long count = 0L;
        if (objCount instanceof Integer) {
            count = ((Integer) objCount).intValue();
        } else if (objCount instanceof Long) {
            count = ((Long) objCount);
        }

        // Only the type 1 path reads this count; the type 2 path takes its item ranges from each
        // album's own picture count.
        AlbumQueryParams queryParams = new AlbumQueryParams(count);
        queryParams.setAlbumCountUri(albumCountUri);
        queryParams.setAlbumItemsUri(albumItemsUri);
        queryParams.setMediaSetPath(mediaSetPath);
        queryParams.setSelectedUri(selectedUriStr);
        switch (sendType) {
            case 1:
                uriList = queryUriListForMassiveFile(context, queryParams);
                break;

            case 2:
                uriList = queryAlbumsUriList(context, queryParams);
                break;

            // Type 0 and any unknown type return the empty list created at the start.
            case 0:
            default:
                break;
        }
        return uriList;
    }

    /**
     * Appends to the caller's list one entry for each provider row that has non-empty path and
     * name columns. Rows lacking either column or value are skipped without logging. If an
     * exception stops the cursor partway, the entries added before it stay in the list.
     */
    private static void queryAlbumsInfo(Context context, AlbumQueryParams queryParams,
                                        ArrayList<AlbumInfo> albumsInfo) {
        if (context == null || queryParams == null || albumsInfo == null) {
            OneTouchLog.warn("GalleryUtils", "queryAlbumsInfo: param is null.");
            return ;
        }

        String selectedUriStr = queryParams.getSelectedUri();
        if (selectedUriStr == null || selectedUriStr.isEmpty()) {
            OneTouchLog.error("GalleryUtils", "queryAlbumsInfo: getSelectedQueryUri is empty");
            return;
        }
        Uri selectedUri = Uri.parse(selectedUriStr);

        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            // The media set path is sent as the only selection argument, with a null selection, so
            // how it filters rows is up to the provider.
            cursor = resolver.query(selectedUri, null, null,
                    new String[]{queryParams.getMediaSetPath()}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    AlbumInfo albumInfo = new AlbumInfo();
                    int columnIndex = cursor.getColumnIndex("path");
                    if (columnIndex < 0) {
                        continue;
                    }
                    String path = cursor.getString(columnIndex);
                    if (TextUtils.isEmpty(path)) {
                        continue;
                    }

                    columnIndex = cursor.getColumnIndex("name");
                    if (columnIndex < 0) {
                        continue;
                    }
                    String name = cursor.getString(columnIndex);
                    if (TextUtils.isEmpty(name)) {
                        continue;
                    }
                    // Keeps the text from the last space on, including that space: "Camera Roll"
                    // becomes " Roll", while a name with no space is kept whole.
                    int index = name.lastIndexOf(' ');
                    if (index >= 0) {
                        name = name.substring(index);
                    }
                    albumInfo.setPath(path);
                    albumInfo.setName(name);
                    albumsInfo.add(albumInfo);
                }
            } else {
                OneTouchLog.error("GalleryUtils", "queryAlbumsInfo: cannot query the album info.");
            }
        } catch (SQLiteException e) {
            OneTouchLog.error("GalleryUtils", "queryAlbumsInfo: catch SQLiteException: uri = "
                    + selectedUriStr);
        } catch (SecurityException e) {
            OneTouchLog.error("GalleryUtils", "queryAlbumsInfo: catch SecurityException: " +
                    e.getLocalizedMessage());
        } catch (IllegalStateException e) {
            OneTouchLog.error("GalleryUtils", "queryAlbumsInfo: catch IllegalStateException: "
                    + e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sets the album's picture count from the instantshare_count column of a provider query keyed
     * by the album path. If several rows come back, the last row with that column wins. If the
     * query fails or returns no usable row, the count keeps its earlier value, which is 0 for a
     * new AlbumInfo.
     */
    private static void queryAlbumsPictureNum(Context context, AlbumQueryParams queryParams,
                                              AlbumInfo albumInfo) {
        if (context == null || albumInfo == null || queryParams == null) {
            OneTouchLog.error("GalleryUtils", "queryAlbumsPictureNum: param is null");
            return;
        }
        String albumCountQueryStr = queryParams.getAlbumCountUri();
        if (albumCountQueryStr == null || albumCountQueryStr.isEmpty()) {
            OneTouchLog.error("GalleryUtils", "queryAlbumsPictureNum: albumCountUri is null or empty");
            return;
        }

        Uri albumCountQueryUri = Uri.parse(albumCountQueryStr);
        Cursor countCur = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            String[] queryIndex = {
                    albumInfo.getPath()};
            countCur = resolver.query(albumCountQueryUri, null, null, queryIndex, null);
            if (countCur != null) {
                while (countCur.moveToNext()) {
                    int columnIndex = countCur.getColumnIndex("instantshare_count");
                    if (columnIndex < 0) {
                        continue;
                    }
                    int count = countCur.getInt(columnIndex);
                    OneTouchLog.info("GalleryUtils", "queryAlbumsPictureNum: " + count);
                    albumInfo.setPictureCount(count);
                }
            } else {
                OneTouchLog.error("GalleryUtils", "queryAlbumsPictureNum: cannot query the album picture number");
            }
        } catch (SQLiteException e) {
            OneTouchLog.error("GalleryUtils", "queryAlbumsPictureNum: catch SQLiteException: uri = "
                    + albumCountQueryStr);
        } catch (SecurityException e) {
            OneTouchLog.error("GalleryUtils", "queryAlbumsPictureNum: catch SecurityException: " +
                    e.getLocalizedMessage());
        } catch (IllegalStateException e) {
            OneTouchLog.error("GalleryUtils", "queryAlbumsPictureNum: catch IllegalStateException: "
                    + e.getLocalizedMessage());
        } finally {
            if (countCur != null) {
                countCur.close();
            }
        }
    }

    /**
     * Works in three steps: list the albums, fill in each album's picture count, then gather item
     * URIs album by album. The counts must be set before the second loop, because that loop skips
     * any album whose count is 0.
     */
    private static ArrayList<Uri> queryAlbumsUriList(Context context,
                                                     AlbumQueryParams queryParams) {
        ArrayList<Uri> uriList = new ArrayList<>();
        if (context == null || queryParams == null) {
            OneTouchLog.warn("GalleryUtils", "queryAlbumsUriList: param is null.");
            return uriList;
        }
        ArrayList<AlbumInfo> albumsInfo = new ArrayList<>();
        queryAlbumsInfo(context, queryParams, albumsInfo);
        Iterator<AlbumInfo> iterator = albumsInfo.iterator();
        AlbumInfo albumInfo = null;
        while (iterator.hasNext()) {
            albumInfo = iterator.next();
            queryAlbumsPictureNum(context, queryParams, albumInfo);
        }
        iterator = albumsInfo.iterator();
        while (iterator.hasNext()) {
            albumInfo = iterator.next();
            // A count of 0 also covers albums whose count query failed or had no
            // instantshare_count column.
            if (albumInfo.getPictureCount() == 0) {
                OneTouchLog.warn("GalleryUtils", "this album is empty");
                continue;
            }
            // The album's whole range, from 0 up to its picture count, is requested, but
            // querySingleAlbumUriList returns at most four URIs.
            ArrayList<Uri> albumList = querySingleAlbumUriList(context,
                    albumInfo, 0, albumInfo.getPictureCount(), queryParams);
            if (!albumList.isEmpty()) {
                uriList.addAll(albumList);
            }
            // The check runs only after a whole album is added, so the total can pass 3. One album
            // giving four URIs stops the loop at four, and two albums giving two each also stop it
            // at four.
            if (uriList.size() >= 3) {
                break;
            }
        }
        return uriList;
    }

    /**
     * Queries the album items URI with the album path, start position and end position as
     * selection arguments, and collects parsed URIs from the uri column. Rows without that column,
     * or with an empty value, are skipped. The list is empty when a parameter is null, when the
     * items URI is empty, or when the query gives no cursor.
     */
    private static ArrayList<Uri> querySingleAlbumUriList(Context context, AlbumInfo albumInfo,
                                                          long startPos, long endPos, AlbumQueryParams queryParams) {
        ArrayList<Uri> uriList = new ArrayList<>();
        if (context == null || albumInfo == null || queryParams == null) {
            OneTouchLog.error("GalleryUtils", "querySingleAlbumUriList: param is null");
            return uriList;
        }
        String albumItemUriStr = queryParams.getAlbumItemsUri();
        if (albumItemUriStr == null || albumItemUriStr.isEmpty()) {
            OneTouchLog.error("GalleryUtils", "querySingleAlbumUriList: "
                    + "albumItemUriStr is null or empty");
            return uriList;
        }

        Uri albumItemUri = Uri.parse(albumItemUriStr);
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            String[] index = {
                    albumInfo.getPath(), Long.toString(startPos), Long.toString(endPos)};
            cursor = resolver.query(albumItemUri, null, null, index, null);
            if (cursor != null) {
                // The size test runs before each add, so a list of 3 still takes one more row, and
                // at most four URIs are collected.
                while (cursor.moveToNext() && uriList.size() <= 3) {
                    int uriColumnIndex = cursor.getColumnIndex("uri");
                    if (uriColumnIndex < 0) {
                        continue;
                    }
                    String uriStr = cursor.getString(uriColumnIndex);
                    if (TextUtils.isEmpty(uriStr)) {
                        continue;
                    }
                    Uri uri = Uri.parse(uriStr);
                    if (uri == null) {
                        continue;
                    }
                    uriList.add(uri);
                }
            } else {
                OneTouchLog.error("GalleryUtils", "querySingleAlbumUriList: "
                        + "cannot query the album picture.");
            }
        } catch (SQLiteException e) {
            OneTouchLog.error("GalleryUtils", "querySingleAlbumUriList: catch SQLiteException: uri="
                    + albumItemUriStr);
        } catch (SecurityException e) {
            OneTouchLog.error("GalleryUtils", "querySingleAlbumUriList: catch SecurityException: " +
                    e.getLocalizedMessage());
        } catch (IllegalStateException e) {
            OneTouchLog.error("GalleryUtils", "querySingleAlbumUriList: catch IllegalStateException: "
                    + e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return uriList;
    }

    /**
     * Reads item URIs for a plain selection by querying the selection URI with the media set path
     * and the range 0 to the selected count. For example, with 25 items selected the arguments are
     * the path, "0" and "25". It keeps at most four URIs and returns what it has if an error
     * occurs.
     */
    private static ArrayList<Uri> queryUriListForMassiveFile(Context context, AlbumQueryParams queryParams) {
        ArrayList<Uri> uriList = new ArrayList<>();
        // The selection URI and the media set path must both be non-empty, since both are needed
        // to build the query.
        if (context == null || queryParams == null
            || TextUtils.isEmpty(queryParams.getSelectedUri())
            || TextUtils.isEmpty(queryParams.getMediaSetPath())) {
            OneTouchLog.warn("GalleryUtils", "queryUriListForMassiveFile: param is null.");
            return uriList;
        }
        String massiveDataQueryUriStr = queryParams.getSelectedUri();
        Cursor queryMassiveUriCursor = null;
        long startIndex = 0;
        try {
            Uri massiveDataQueryUri = Uri.parse(massiveDataQueryUriStr);
            if (massiveDataQueryUri == null) {
                OneTouchLog.warn("GalleryUtils", "queryUriListForMassiveFile: selectedUri is null.");
                return uriList;
            }
            // A count of 0 or below, including the default when the Bundle held no usable count,
            // ends the work before the provider is asked.
            long endIndex = queryParams.getSelectedCount();
            if (endIndex <= 0) {
                OneTouchLog.warn("GalleryUtils", "queryUriListForMassiveFile: endIndex is error: "
                        + endIndex);
                return uriList;
            }
            ContentResolver resolver = context.getContentResolver();
            String[] index = {
                    queryParams.getMediaSetPath(), Long.toString(startIndex), Long.toString(endIndex)};
            queryMassiveUriCursor = resolver.query(massiveDataQueryUri, null, null, index, null);
            if (queryMassiveUriCursor != null) {
                // Stops at four URIs, as in querySingleAlbumUriList.
                while (queryMassiveUriCursor.moveToNext() && uriList.size() <= 3) {
                    int uriColumnIndex = queryMassiveUriCursor.getColumnIndex("uri");
                    if (uriColumnIndex < 0) {
                        continue;
                    }
                    String uriStr = queryMassiveUriCursor.getString(uriColumnIndex);
                    if (TextUtils.isEmpty(uriStr)) {
                        continue;
                    }
                    Uri uri = Uri.parse(uriStr);
                    if (uri == null) {
                        continue;
                    }
                    uriList.add(uri);
                }
            } else {
                OneTouchLog.warn("GalleryUtils", "queryUriListForMassiveFile: get queryMassive"
                        + "UriCursor failed.");
            }
        } catch (SQLiteException sQLiteException) {
            OneTouchLog.error("GalleryUtils", "queryUriListForMassiveFile: catch SQLiteException.");
        } catch (SecurityException securityException) {
            OneTouchLog.error("GalleryUtils", "queryUriListForMassiveFile: catch SecurityException.");
        } catch (IllegalStateException illegalStateException) {
            OneTouchLog.error("GalleryUtils", "queryUriListForMassiveFile: catch IllegalStateException.");
        } finally {
            if (queryMassiveUriCursor != null) {
                queryMassiveUriCursor.close();
            }
        }
        return uriList;
    }

    /**
     * Per-album state built by queryAlbumsInfo. The path keys both the count query and the item
     * query, and pictureCount decides whether the album is used and where its item range ends.
     */
    private static class AlbumInfo {
        private String name;

        private String path;

        private int pictureCount;

        public int getPictureCount() {
            return this.pictureCount;
        }

        public String getPath() {
            return this.path;
        }

        public void setName(String p_name) {
            this.name = p_name;
        }

        public void setPictureCount(int p_pictureCount) {
            this.pictureCount = p_pictureCount;
        }

        public void setPath(String p_path) {
            this.path = p_path;
        }
    }

    /**
     * Carries the Bundle values into every query method, so each method reads only the URIs it
     * needs from one object. The selected count is fixed at construction, while the strings are
     * set afterwards.
     */
    private static class AlbumQueryParams {
        private String albumCountUri;

        private String albumItemsUri;

        private String mediaSetPath;

        private String selectedUri;

        private long selectedCount;

        public AlbumQueryParams(long count) {
            this.selectedCount = count;
        }

        public String getAlbumCountUri() {
            return this.albumCountUri;
        }

        public String getAlbumItemsUri() {
            return this.albumItemsUri;
        }

        public String getMediaSetPath() {
            return this.mediaSetPath;
        }

        public String getSelectedUri() {
            return this.selectedUri;
        }

        public long getSelectedCount() {
            return this.selectedCount;
        }

        public void setAlbumCountUri(String albumCountUri) {
            this.albumCountUri = albumCountUri;
        }

        public void setAlbumItemsUri(String albumItemsUri) {
            this.albumItemsUri = albumItemsUri;
        }

        public void setMediaSetPath(String mediaSetPath) {
            this.mediaSetPath = mediaSetPath;
        }

        public void setSelectedUri(String selectedUri) {
            this.selectedUri = selectedUri;
        }
    }
}
