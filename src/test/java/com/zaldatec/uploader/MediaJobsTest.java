/*
 * Tests listMedia, getThumbnail and uploadMedia of PhotoAccess. A MediaLibrary content provider is
 * registered under the media authority, and UploadServer listens on loopback. Each test inserts
 * rows whose _data column names a file in a temporary folder, calls the plugin through PageCalls
 * and compares the JSON answer. Inserted item URIs are the collection URI plus the new row id, and
 * the plugin receives them back as the uri option.
 */
package com.zaldatec.uploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.zaldatec.uploader.stubs.MediaLibrary;
import com.zaldatec.uploader.stubs.UploadServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 8 to 10: listing, thumbnails and uploads, over the media library and upload server stand-ins in stubs/. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding for loadThumbnail
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    /**
     * Inserting into this collection returns item URIs of the form .../images/media/<id>.
     */
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    /**
     * A fresh folder for each test, deleted afterwards, holds the media files and the files the
     * server receives.
     */
    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    private final MainActivity activity = PageCalls.start().get();
    /**
     * Registering under MediaStore.AUTHORITY routes the activity's content resolver queries and
     * file opens for media URIs to this provider.
     */
    private final MediaLibrary library = Robolectric.setupContentProvider(MediaLibrary.class, MediaStore.AUTHORITY);

    /** Puts a file with these bytes into the media library; returns its item URI. */
    private Uri addItem(Uri collection, String mimeType, long addedSec, Long takenMs, byte[] bytes) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), bytes);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Date added is stored in seconds; the plugin is expected to report it in milliseconds.
        values.put(MediaStore.MediaColumns.DATE_ADDED, addedSec);
        // A null takenMs stores SQL NULL in datetaken, which the listing test uses to show the
        // fallback to date added.
        values.put(MediaStore.MediaColumns.DATE_TAKEN, takenMs);
        values.put(MediaStore.MediaColumns.SIZE, bytes.length);
        // openFile reads the bytes from this path, so the item's content is exactly the bytes
        // written above.
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        return library.insert(collection, values);
    }

    private static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image encoded by ImageIO gives a real JPEG of the wanted size, which the
        // native graphics mode can decode.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return PageCalls.call(activity, "PhotoAccess", method, options);
    }

    @Test
    public void listMediaReturnsImagesAndVideosWithDatesInMilliseconds() throws Exception {
        // Added at 1700000100 s (expected as 1700000100000 ms); taken at 1699999999123 ms.
        Uri image = addItem(IMAGES, "image/jpeg", 1700000100L, 1699999999123L, jpeg(4, 3));
        Uri video = addItem(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4", 1700000000L, null, new byte[] {1});

        JSONArray items = call("listMedia", new JSONObject()).getJSONObject("data").getJSONArray("items");
        // The image comes first although its sortDateMs (1699999999123) is below the video's
        // (1700000000000). So the order follows date added, newest first (1700000100 s against
        // 1700000000 s), and not sortDateMs.
        assertEquals(2, items.length());
        JSONObject first = items.getJSONObject(0);
        assertEquals(image.toString(), first.getString("uri"));
        assertEquals("image", first.getString("kind"));
        assertEquals(1700000100000L, first.getLong("dateAddedMs"));
        assertEquals(1699999999123L, first.getLong("sortDateMs"));
        JSONObject second = items.getJSONObject(1);
        assertEquals(video.toString(), second.getString("uri"));
        assertEquals("video", second.getString("kind"));
        // The video has no date taken, so sortDateMs falls back to date added × 1000: 1700000000 s
        // becomes 1700000000000 ms.
        assertEquals(1700000000000L, second.getLong("sortDateMs"));

        // 1700000050000 ms lies between the two added times (1700000000000 and 1700000100000).
        // Only the image passes, even though its taken time 1699999999123 is below sinceMs, so the
        // filter compares date added.
        JSONArray since = call("listMedia", new JSONObject().put("sinceMs", 1700000050000L))
            .getJSONObject("data").getJSONArray("items");
        assertEquals(1, since.length());
        assertEquals(image.toString(), since.getJSONObject(0).getString("uri"));
    }

    @Test
    public void getThumbnailGivesASmallJpegOrNothingAndNeedsUri() throws Exception {
        // A 400×300 source is larger than the 200-pixel bound, so the thumbnail must be scaled
        // down.
        Uri image = addItem(IMAGES, "image/jpeg", 1700000000L, null, jpeg(400, 300));
        // Three bytes are no decodable image.
        Uri broken = addItem(IMAGES, "image/jpeg", 1700000000L, null, new byte[] {1, 2, 3});

        String dataUrl = call("getThumbnail", new JSONObject().put("uri", image)).getJSONObject("data").getString("dataUrl");
        String prefix = "data:image/jpeg;base64,";
        assertTrue(dataUrl.startsWith(prefix));
        byte[] bytes = Base64.decode(dataUrl.substring(prefix.length()), Base64.DEFAULT);
        Bitmap thumbnail = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Each side must be between 1 and 200 pixels; the aspect ratio is not checked.
        assertTrue(thumbnail.getWidth() > 0 && thumbnail.getWidth() <= 200 && thumbnail.getHeight() <= 200);

        // An unreadable image still succeeds, but with an empty data object and no dataUrl.
        assertEquals(0, call("getThumbnail", new JSONObject().put("uri", broken)).getJSONObject("data").length());
        // Without a uri option the call fails.
        assertFalse(call("getThumbnail", new JSONObject()).getBoolean("success"));
    }

    /**
     * uri is an Object so tests can pass a Uri, a String or null. JSONObject.put with a null value
     * removes the key, so null means the option is absent.
     */
    private JSONObject upload(Object uri, String serverUrl, String displayName) throws Exception {
        return call("uploadMedia", new JSONObject().put("uri", uri).put("serverUrl", serverUrl)
            .put("displayName", displayName).put("mimeType", "image/jpeg"));
    }

    @Test
    public void uploadMediaStoresTheExactBytesUnderTheDisplayName() throws Exception {
        byte[] photo = jpeg(64, 48);
        Uri item = addItem(IMAGES, "image/jpeg", 1700000000L, null, photo);
        File received = folder.newFolder();
        // Port 0 lets the system pick a free port; the real address is read back to build the URL.
        HttpServer server = UploadServer.start(0, received);
        String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();

        // The server only accepts /api/upload, so the 200 shows that the plugin reached that path
        // from a URL ending in "//". The quote, CR and LF in the display name arrive
        // percent-encoded as %22, %0D and %0A, and the server stores the file under that name.
        JSONObject data = upload(item, url + "//", "a \"b\"\r\n.jpg").getJSONObject("data");
        assertEquals(200, data.getInt("httpStatus"));
        // bytesSent counts the file's bytes only, not the multipart framing.
        assertEquals(photo.length, data.getLong("bytesSent"));
        String stored = "a %22b%22%0D%0A.jpg";
        // The server's response body is passed back unchanged as responseBody.
        assertEquals("{\"files\":[{\"name\":\"" + stored + "\",\"size\":" + photo.length + "}]}", data.getString("responseBody"));
        assertArrayEquals(photo, Files.readAllBytes(new File(received, stored).toPath()));

        // A URL with another path reaches the server's 404 handler. The plugin reports this as
        // data carrying the status, not as a failed call.
        JSONObject notFound = upload(item, url + "/elsewhere", "p.jpg").getJSONObject("data");
        assertEquals(404, notFound.getInt("httpStatus"));
        assertEquals("{\"error\":\"Not found\"}", notFound.getString("responseBody"));

        assertFalse(upload(item, url, null).getBoolean("success"));
        assertFalse(upload(item, null, "p.jpg").getBoolean("success"));
        assertFalse(upload(null, url, "p.jpg").getBoolean("success"));
        // Row 999 does not exist, so the provider's openFile throws FileNotFoundException and the
        // upload fails.
        assertFalse(upload(IMAGES + "/999", url, "p.jpg").getBoolean("success"));
        server.stop(0);
        // Once the server is stopped the connection cannot be made, and the call fails instead of
        // returning a status.
        assertFalse(upload(item, url, "p.jpg").getBoolean("success"));
    }
}
