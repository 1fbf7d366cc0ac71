package com.motion.core;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the live-photo (moving picture) library. A live photo is a JPEG cover with its MP4 video
 * appended (the video starts at its "ftyp" box). It tells live photos of the media store apart, splits
 * one into cover and video files, and joins a cover and a video into one.
 */
public class LivePhotoCore {
    private Context context;

    public int initCore(Context context) {
        if (context == null) {
            return -1;
        }
        this.context = context.getApplicationContext();
        return 0;
    }

    public HashMap<Long, Boolean> isLivePhoto(List<Long> mediaIds) {
        HashMap<Long, Boolean> result = new HashMap<>();
        for (Long id : mediaIds) {
            result.put(id, isLivePhotoEx(mediaUri(id)));
        }
        return result;
    }

    public boolean isLivePhotoEx(Uri uri) {
        byte[] bytes = read(uri);
        return bytes != null && videoOffset(bytes) > 0;
    }

    public String getMediaMetaDataEx(long mediaId, String coverPath, String videoPath) {
        return getMediaMetaDataEx(mediaUri(mediaId), coverPath, videoPath);
    }

    /** Splits the live photo into its cover and video files; errorCode 0, or 1 for no live photo, 2 for a failed write. */
    public String getMediaMetaDataEx(Uri uri, String coverPath, String videoPath) {
        JSONObject result = new JSONObject();
        try {
            byte[] bytes = read(uri);
            int offset = bytes == null ? -1 : videoOffset(bytes);
            if (offset <= 0) {
                return result.put("errorCode", 1).toString();
            }
            try (FileOutputStream cover = new FileOutputStream(coverPath);
                 FileOutputStream video = new FileOutputStream(videoPath)) {
                cover.write(bytes, 0, offset);
                video.write(bytes, offset, bytes.length - offset);
            } catch (IOException e) {
                return result.put("errorCode", 2).toString();
            }
            return result.put("errorCode", 0).put("coverPath", coverPath).put("videoPath", videoPath).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /** Joins {coverPath, videoPath} into exportPath; 0 on success, -1 otherwise. */
    public int exportLivePhoto(String json) {
        try {
            JSONObject request = new JSONObject(json);
            byte[] cover = Files.readAllBytes(Paths.get(request.getString("coverPath")));
            byte[] video = Files.readAllBytes(Paths.get(request.getString("videoPath")));
            if (videoOffset(video) != 0) {
                return -1;
            }
            try (FileOutputStream out = new FileOutputStream(request.getString("exportPath"))) {
                out.write(cover);
                out.write(video);
            }
            return 0;
        } catch (JSONException | IOException e) {
            return -1;
        }
    }

    private static Uri mediaUri(long mediaId) {
        return ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), mediaId);
    }

    private byte[] read(Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /** Where the MP4 starts: 4 bytes before the first "ftyp" box type; -1 where there is none. */
    private static int videoOffset(byte[] bytes) {
        for (int i = 4; i + 4 <= bytes.length; i++) {
            if (bytes[i] == 'f' && bytes[i + 1] == 't' && bytes[i + 2] == 'y' && bytes[i + 3] == 'p') {
                return i - 4;
            }
        }
        return -1;
    }
}
