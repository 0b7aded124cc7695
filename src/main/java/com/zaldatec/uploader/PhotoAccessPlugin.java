/*
 * Bridges the web layer to Android for three jobs: opening http(s) links in another app, checking
 * and requesting media-read permission, and reading the device's photos and videos. listMedia,
 * getThumbnail and uploadMedia query MediaStore through the ContentResolver and hand their
 * blocking work to one shared single-thread executor, so these calls run one at a time in the
 * order they were submitted. The permission methods share the alias chosen by
 * currentPermissionAlias, so a later check reads the same permission group that was requested.
 * uploadMedia streams one item as a multipart POST and always resolves with the HTTP status, so
 * the JS side decides what counts as success.
 */
package com.zaldatec.uploader;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Size;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(
    name = "PhotoAccess",
    permissions = {
        @Permission(
            alias = "media",
            strings = {
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.ACCESS_MEDIA_LOCATION
            }
        ),
        @Permission(alias = "mediaLegacy", strings = {Manifest.permission.READ_EXTERNAL_STORAGE})
    }
)
public class PhotoAccessPlugin extends Plugin {

    // API 33 (TIRAMISU) split storage reading into per-type media permissions, so newer devices
    // use the "media" alias and older ones fall back to READ_EXTERNAL_STORAGE.
    private String currentPermissionAlias() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "media" : "mediaLegacy";
    }

    /**
     * Returns a VIEW intent for `rawUrl`, or null when it isn't a plain
     * http(s) URL.
     */
    private Intent viewIntentFor(String rawUrl) {
        // Both canOpenExternal and openExternal rely on this null result to refuse a missing url
        // or a non-web scheme.
        if (rawUrl == null) return null;
        Uri uri = Uri.parse(rawUrl);
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return null;
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Only offer activities that can be opened from a browser link.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return intent;
    }

    @PluginMethod
    public void canOpenExternal(PluginCall call) {
        Intent intent = viewIntentFor(call.getString("url"));
        // An empty list of matching activities means nothing on the device can handle the link, so
        // available is false; an invalid url is also reported as false rather than rejected.
        boolean available = intent != null
            && !getContext().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
        JSObject out = new JSObject();
        out.put("available", available);
        call.resolve(out);
    }

    @PluginMethod
    public void openExternal(PluginCall call) {
        Intent intent = viewIntentFor(call.getString("url"));
        if (intent == null) {
            // openExternal rejects here, while canOpenExternal resolves false for the same input.
            call.reject("Only http(s) links can be opened");
            return;
        }
        try {
            // ActivityNotFoundException is still caught below, because the handler found by
            // canOpenExternal may be gone by the time this runs.
            getActivity().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("No app on this device can open it", e);
        }
    }

    @PluginMethod
    public void checkMediaPermission(PluginCall call) {
        // Only reads the current state and never prompts; requestMediaPermission is the call that
        // shows the system dialog.
        boolean granted = getPermissionState(currentPermissionAlias()) == PermissionState.GRANTED;
        JSObject out = new JSObject();
        out.put("granted", granted);
        call.resolve(out);
    }

    @PluginMethod
    public void requestMediaPermission(PluginCall call) {
        // Capacitor calls the method named by the string once the user answers, passing back this
        // same call.
        requestPermissionForAlias(currentPermissionAlias(), call, "mediaPermissionCallback");
    }

    @PermissionCallback
    private void mediaPermissionCallback(PluginCall call) {
        // A denial still resolves, with granted false, instead of rejecting the call.
        boolean granted = getPermissionState(currentPermissionAlias()) == PermissionState.GRANTED;
        JSObject out = new JSObject();
        out.put("granted", granted);
        call.resolve(out);
    }

    /**
     * Lists every image and video MediaStore knows about. One call returns the
     * whole library (or everything added since sinceMs) rather than a page at a
     * time.
     */
    @PluginMethod
    public void listMedia(PluginCall call) {
        ioExecutor.execute(() -> {
            try {
                // A missing, zero or negative sinceMs disables the filter, because only values
                // above 0 build a selection.
                long sinceMs = call.hasOption("sinceMs") ? call.getLong("sinceMs", 0L) : 0L;
                JSArray items = new JSArray();

                // Images and videos live in separate MediaStore collections;
                // kind is derived from which collection the row came from.
                Uri[] collections = new Uri[] {
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                };
                String[] collectionKinds = new String[] {"image", "video"};

                for (int c = 0; c < collections.length; c++) {
                    Uri collection = collections[c];
                    String kind = collectionKinds[c];

                    String[] projection = {
                        MediaStore.MediaColumns._ID,
                        MediaStore.MediaColumns.DISPLAY_NAME,
                        MediaStore.MediaColumns.DATE_ADDED,
                        MediaStore.MediaColumns.SIZE,
                        MediaStore.MediaColumns.MIME_TYPE,
                        // Optional columns; looked up with getColumnIndex below.
                        MediaStore.MediaColumns.DATE_TAKEN,
                        MediaStore.MediaColumns.DATE_MODIFIED,
                    };
                    // DATE_ADDED is in seconds, so sinceMs is divided by 1000 and truncated: 5500
                    // ms becomes "5", and the >= keeps items added anywhere within that second.
                    String selection = sinceMs > 0 ? MediaStore.MediaColumns.DATE_ADDED + " >= ?" : null;
                    String[] selectionArgs = sinceMs > 0
                        ? new String[] {String.valueOf(sinceMs / 1000)}
                        : null;
                    // Sorting is per collection, so the result holds all images newest first, then
                    // all videos newest first; the merged array is not globally ordered.
                    String sortOrder = MediaStore.MediaColumns.DATE_ADDED + " DESC";

                    try (Cursor cursor = getContext().getContentResolver().query(
                        collection, projection, selection, selectionArgs, sortOrder
                    )) {
                        // A null cursor skips only this collection; the other one is still listed.
                        if (cursor == null) continue;
                        int idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                        int nameCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
                        int addedCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED);
                        int sizeCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
                        int mimeCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE);
                        // getColumnIndex returns -1 instead of throwing when a column is absent,
                        // which the >= 0 checks below test for.
                        int takenCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN);
                        int modifiedCol = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);

                        // Each row becomes one entry keyed by a content URI built from the
                        // collection and row id, the same form getThumbnail and uploadMedia later
                        // parse.
                        while (cursor.moveToNext()) {
                            long id = cursor.getLong(idCol);
                            Uri item = ContentUris.withAppendedId(collection, id);

                            JSObject entry = new JSObject();
                            entry.put("uri", item.toString());
                            String displayName = cursor.getString(nameCol);
                            entry.put("displayName", displayName != null ? displayName : "");
                            // DATE_ADDED is stored in seconds.
                            long added = cursor.getLong(addedCol) * 1000;
                            entry.put("dateAddedMs", added);
                            // DATE_TAKEN is already in milliseconds; 0 when unavailable.
                            long taken = takenCol >= 0 && !cursor.isNull(takenCol) ? cursor.getLong(takenCol) : 0L;
                            entry.put("dateTakenMs", taken);
                            // DATE_MODIFIED is in seconds and only used as the
                            // last fallback for sortDateMs.
                            long modified = modifiedCol >= 0 && !cursor.isNull(modifiedCol)
                                ? cursor.getLong(modifiedCol) * 1000L : 0L;
                            // Sort date: taken, then added, then modified.
                            long sortDate = taken > 0 ? taken
                                : (added > 0 ? added : modified);
                            // Example: taken 0, added 5 s (5000 ms), modified 9 s gives 5000,
                            // since added comes before modified.
                            entry.put("sortDateMs", sortDate);
                            entry.put("size", cursor.getLong(sizeCol));
                            String mimeType = cursor.getString(mimeCol);
                            entry.put("mimeType", mimeType != null ? mimeType : "");
                            entry.put("kind", kind);
                            items.put(entry);
                        }
                    }
                }

                JSObject out = new JSObject();
                out.put("items", items);
                call.resolve(out);
            } catch (Exception e) {
                // Any exception in either collection rejects the whole call, and entries already
                // gathered are dropped.
                call.reject("Failed to list media: " + e.getMessage(), e);
            }
        });
    }

    /**
     * loadThumbnail() needs API 29; older versions resolve empty so the JS
     * side falls back to a generic icon.
     */
    @PluginMethod
    public void getThumbnail(PluginCall call) {
        String uriString = call.getString("uri");
        if (uriString == null) {
            call.reject("uri is required");
            return;
        }
        // Below API 29 this resolves at once on the calling thread without touching the executor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.resolve(new JSObject());
            return;
        }

        ioExecutor.execute(() -> {
            try {
                Uri uri = Uri.parse(uriString);
                // The 200x200 size is a target for the platform; the returned bitmap need not be
                // exactly that size.
                Bitmap thumbnail = getContext().getContentResolver().loadThumbnail(
                    uri, new Size(200, 200), null
                );
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 70, buffer);
                // NO_WRAP keeps the Base64 on one line so it forms a valid data URL.
                String base64 = Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP);
                JSObject out = new JSObject();
                out.put("dataUrl", "data:image/jpeg;base64," + base64);
                call.resolve(out);
            } catch (Exception e) {
                // No thumbnail available (or unsupported type) -- JS side
                // falls back to a generic image/video icon.
                call.resolve(new JSObject());
            }
        });
    }

    /**
     * Streams a single MediaStore item to the server as a one-file multipart
     * POST, one 64 KiB buffer at a time.
     *
     * httpStatus and responseBody are resolved for every HTTP status, not
     * just 2xx; a missing source file or an I/O failure rejects the call.
     */
    @PluginMethod
    public void uploadMedia(PluginCall call) {
        String uriString = call.getString("uri");
        String serverUrl = call.getString("serverUrl");
        String displayName = call.getString("displayName");
        // The default content type applies only when the caller passes no mimeType.
        String mimeType = call.getString("mimeType", "application/octet-stream");
        if (uriString == null || serverUrl == null || displayName == null) {
            call.reject("uri, serverUrl, and displayName are all required");
            return;
        }

        ioExecutor.execute(() -> {
            InputStream source = null;
            HttpURLConnection connection = null;
            try {
                Uri uri = Uri.parse(uriString);
                source = getContext().getContentResolver().openInputStream(uri);
                // openInputStream can return null instead of throwing; that case rejects with a
                // message naming the file.
                if (source == null) {
                    call.reject("Could not open " + displayName + " -- it may have been deleted from the phone");
                    return;
                }

                // A random UUID in the boundary makes it very unlikely that the delimiter also
                // appears inside the file bytes.
                String boundary = "----ZaldaTecBoundary" + UUID.randomUUID();
                // Strip any trailing slashes before appending /api/upload.
                String uploadUrl = serverUrl.replaceAll("/+$", "") + "/api/upload";
                URL url = new URL(uploadUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // 15 s to connect and 120 s between reads, so a stalled server fails the call
                // instead of blocking the single executor thread.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(120000);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                // Chunked rather than fixed-length, so the whole file never
                // has to be buffered up front.
                connection.setChunkedStreamingMode(65536);

                BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());

                // Keep quotes and line breaks in the name from breaking the part header.
                String safeFileName = displayName
                    .replace("\"", "%22")
                    .replace("\r", "%0D")
                    .replace("\n", "%0A");
                // The server receives the file in a form field named "files"; mimeType goes into
                // the header as given.
                String partHeader = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"files\"; filename=\"" + safeFileName + "\"\r\n"
                    + "Content-Type: " + mimeType + "\r\n\r\n";
                out.write(partHeader.getBytes("UTF-8"));

                byte[] buffer = new byte[65536];
                long bytesSent = 0;
                int read;
                // bytesSent counts only file bytes, not the multipart header and footer.
                while ((read = source.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    bytesSent += read;
                }

                // The closing boundary ends with "--", marking the last part of the multipart
                // body.
                String partFooter = "\r\n--" + boundary + "--\r\n";
                out.write(partFooter.getBytes("UTF-8"));
                out.flush();
                // Closing the stream completes the chunked body; getResponseCode below then waits
                // for the server's reply.
                out.close();

                int httpStatus = connection.getResponseCode();

                // Read the body from the error stream for non-2xx responses so
                // the caller can interpret the server's error.
                InputStream responseStream = httpStatus >= 200 && httpStatus < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
                String responseBody = "";
                // getErrorStream can return null, for instance when the error response has no
                // body, so responseBody stays "".
                if (responseStream != null) {
                    ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
                    byte[] responseBuffer = new byte[4096];
                    int responseRead;
                    while ((responseRead = responseStream.read(responseBuffer)) != -1) {
                        responseBytes.write(responseBuffer, 0, responseRead);
                    }
                    // The body is decoded as UTF-8 whatever charset the server declares.
                    responseBody = responseBytes.toString("UTF-8");
                    responseStream.close();
                }

                JSObject result = new JSObject();
                result.put("httpStatus", httpStatus);
                result.put("bytesSent", bytesSent);
                result.put("responseBody", responseBody);
                call.resolve(result);
            } catch (Exception e) {
                call.reject("Upload failed for " + displayName + ": " + e.getMessage(), e);
            } finally {
                // The finally block runs on every path, including the early reject and the error
                // path, so the source stream and connection are released.
                if (source != null) {
                    try { source.close(); } catch (Exception ignored) {}
                }
                if (connection != null) connection.disconnect();
            }
        });
    }

    // Having one thread means a long upload delays every later listMedia and getThumbnail call
    // queued behind it.
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
}
