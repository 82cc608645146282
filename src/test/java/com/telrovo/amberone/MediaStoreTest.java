/*
 * Robolectric tests of NativeWrapper's media store calls and of the "amberone.cr" channel, each
 * run against a fresh AppRunner that launch sets up. Rows go into the media provider through
 * insert, and each query is checked first without a media permission and then after grant adds
 * one. Delete tests run mediaStoreDeleteMultiple on a second thread and answer its IntentSender
 * request through the activity's onActivityResult. Thumbnail tests write a red PNG, and an empty
 * video file whose duration and frame ShadowMediaMetadataRetriever supplies, into the app's data
 * directory.
 */
package com.telrovo.amberone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Media store jobs and the calls that NativeWrapper offers the native library. */
@RunWith(RobolectricTestRunner.class)
public class MediaStoreTest {
    private AppRunner app;
    private String root;
    private File dir;

    @Before
    public void launch() throws Exception {
        app = new AppRunner();
        // Every test starts only after the app has answered "startBS" on the "amberone.bs"
        // channel.
        app.call("amberone.bs", "startBS", null);
        // The LIKE and NOT_LIKE path modes split rows by whether their path lies under this
        // external storage root.
        root = Environment.getExternalStorageDirectory().toString();
        // Every file the tests create lives in the app's data directory.
        dir = new File(app.activity().getApplicationInfo().dataDir);
    }

    /**
     * The table URI alone decides image or video, because the MIME type is always image/jpeg. The
     * returned content URI is what path_to_uri is compared against.
     */
    private Uri insert(Uri table, String path, String album) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, path);
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
        // The fixed size of 10 is why the list reports "_size" as the string "10".
        row.put(MediaStore.MediaColumns.SIZE, 10);
        row.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, album);
        return app.activity().getContentResolver().insert(table, row);
    }

    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEO = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void albumInfoCountsImagesAndVideosPerAlbum() throws Exception {
        insert(IMAGES, root + "/DCIM/a.jpg", "Camera");
        insert(IMAGES, root + "/DCIM/b.jpg", "Camera");
        insert(VIDEO, root + "/DCIM/c.mp4", "Camera");
        insert(IMAGES, root + "/Pictures/d.jpg", "Trips");
        // Without READ_MEDIA_IMAGES the channel replies with an empty string rather than JSON.
        assertEquals("", app.call("amberone.cr", "getNativeAlbumInfo", null).value);

        grant(Manifest.permission.READ_MEDIA_IMAGES);
        // Only the images permission is granted, yet the video row still counts. The four rows
        // give Camera a, b and c and Trips d: 2 albums, 3 images, 1 video.
        JSONObject info = new JSONObject((String) app.call("amberone.cr", "getNativeAlbumInfo", null).value);
        assertEquals(2, info.getInt("albumCount"));
        assertEquals(3, info.getInt("totalImage"));
        assertEquals(1, info.getInt("totalVideo"));
        JSONArray albums = info.getJSONArray("album");
        // The order of albums is not fixed, so Camera is picked by name.
        JSONObject camera = albums.getJSONObject(0).getString("albumName").equals("Camera")
                ? albums.getJSONObject(0) : albums.getJSONObject(1);
        assertEquals(2, camera.getInt("imageCount"));
        assertEquals(1, camera.getInt("videoCount"));
    }

    @Test
    public void mediaListByTypeAndPathMatch() throws Exception {
        insert(IMAGES, root + "/DCIM/a.jpg", "Camera");
        insert(VIDEO, root + "/DCIM/c.mp4", "Camera");
        insert(IMAGES, "/mnt/usb/e.jpg", "Usb");
        // The first argument selects images (1), video (2) or both (3), and 0 as the second
        // argument matches every path. Without permission the reply is an empty string.
        assertEquals("", NativeWrapper.mediaStoreGetList(3, 0));

        grant(Manifest.permission.READ_MEDIA_IMAGES);
        JSONArray images = new JSONArray(NativeWrapper.mediaStoreGetList(1, 0));
        assertEquals(2, images.length());
        assertEquals(root + "/DCIM/a.jpg", images.getJSONObject(0).getString("_data"));
        assertEquals("a.jpg", images.getJSONObject(0).getString("_display_name"));
        assertEquals("10", images.getJSONObject(0).getString("_size"));
        assertEquals(root + "/DCIM/c.mp4", new JSONArray(NativeWrapper.mediaStoreGetList(2, 0)).getJSONObject(0).getString("_data"));
        assertEquals(3, new JSONArray(NativeWrapper.mediaStoreGetList(3, 0)).length());
        // LIKE keeps a.jpg and c.mp4 under root, 2 rows, and NOT_LIKE keeps only /mnt/usb/e.jpg.
        assertEquals(2, new JSONArray(NativeWrapper.mediaStoreGetList(3, NativeWrapper.PathMatchMode.LIKE)).length());
        JSONArray outside = new JSONArray(NativeWrapper.mediaStoreGetList(3, NativeWrapper.PathMatchMode.NOT_LIKE));
        assertEquals("/mnt/usb/e.jpg", outside.getJSONObject(0).getString("_data"));
        assertEquals(1, outside.length());
        // Type 0 yields an empty JSON array, not the empty string returned without permission.
        assertEquals("[]", NativeWrapper.mediaStoreGetList(0, 0));
    }

    /** The native library's thread calls mediaStoreDeleteMultiple; the activity's result ends its wait. */
    private int deleteAnswered(String json, Integer resultCode) throws Exception {
        // The request seen before the call lets the loop notice when the library thread issues a
        // new one.
        Object before = shadowOf(app.activity()).getLastIntentSenderRequest();
        ExecutorService library = Executors.newSingleThreadExecutor();
        Future<Integer> result = library.submit((Callable<Integer>) () -> NativeWrapper.mediaStoreDeleteMultiple(json));
        // Polls until a new IntentSender request appears or the call has already returned. With a
        // null resultCode there is no wait, so nothing answers the request.
        while (resultCode != null && shadowOf(app.activity()).getLastIntentSenderRequest() == before && !result.isDone()) {
            Thread.sleep(20);
        }
        if (resultCode != null) {
            // Request code 102 is what the activity matches to end the waiting call; the next test
            // asserts the same code.
            app.activity().onActivityResult(102, resultCode, null);
        }
        library.shutdown();
        // Blocks until mediaStoreDeleteMultiple returns on its own thread.
        return result.get();
    }

    @Test
    public void deleteMultipleAsksTheUserAndWaitsForTheResult() throws Exception {
        insert(IMAGES, root + "/DCIM/a.jpg", "Camera");
        String paths = "[\"" + root + "/DCIM/a.jpg\"]";
        // An approved request returns 0 and a cancelled one returns -1. Malformed JSON returns -1
        // without a request, so it is passed a null resultCode.
        assertEquals(0, deleteAnswered(paths, Activity.RESULT_OK));
        assertEquals(102, shadowOf(app.activity()).getLastIntentSenderRequest().requestCode);
        assertEquals(-1, deleteAnswered(paths, Activity.RESULT_CANCELED));
        assertEquals(-1, deleteAnswered("[not json", null));
    }

    @Test
    public void deleteMultipleTimesOutWithoutAnswer() throws Exception {
        insert(IMAGES, root + "/DCIM/a.jpg", "Camera");
        // With no answer the call returns -2 once its own wait ends, so this test lasts as long as
        // that wait.
        assertEquals(-2, deleteAnswered("[\"" + root + "/DCIM/a.jpg\"]", null));
    }

    @Test
    public void deleteByFileRemovesFilesAndRows() throws Exception {
        // A directory that still holds a subdirectory, which delete_by_file refuses with -1.
        File kept = new File(dir, "busy");
        assertTrue(new File(kept, "inner").mkdirs());
        File file = new File(dir, "a.jpg");
        assertTrue(file.createNewFile());
        insert(IMAGES, file.getPath(), "A");
        // This row has no file behind it, yet the batch still returns 0 and the row is gone.
        insert(IMAGES, dir + "/gone.jpg", "A");

        assertEquals(0, NativeWrapper.delete_by_file(new ArrayList<>(Arrays.asList(file.getPath(), dir + "/gone.jpg"))));
        assertFalse(file.exists());
        // A null from path_to_uri shows that the media row was removed along with the file.
        assertNull(NativeWrapper.path_to_uri(file.getPath()));
        assertNull(NativeWrapper.path_to_uri(dir + "/gone.jpg"));
        assertEquals(-1, NativeWrapper.delete_by_file(new ArrayList<>(Arrays.asList(kept.getPath()))));
    }

    @Test
    public void pathToUriMatchesExactPathInImagesThenVideo() {
        Uri image = insert(IMAGES, root + "/a.jpg", "A");
        Uri video = insert(VIDEO, root + "/b.mp4", "A");
        // Each path finds its own row whether it lies in the images or the video table.
        assertEquals(image, NativeWrapper.path_to_uri(root + "/a.jpg"));
        assertEquals(video, NativeWrapper.path_to_uri(root + "/b.mp4"));
        assertTrue(video.toString().startsWith("content://media/external/video/media/"));
        // Matching is exact, so root + "/a" finds nothing even though it is a prefix of a.jpg's
        // path.
        assertNull(NativeWrapper.path_to_uri(root + "/a"));
    }

    private File png(String name) throws Exception {
        // A 60x40 opaque red bitmap, saved losslessly as PNG so it can be decoded as a real image.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private File video(String name) throws Exception {
        File file = new File(dir, name);
        assertTrue(file.createNewFile());
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // The file itself stays empty; the shadow keys a 1000 ms duration and a 64x48 frame at
        // time 0 to its absolute path.
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addFrame(file.getAbsolutePath(), 0, frame);
        return file;
    }

    @Test
    public void generateThumbnailWritesImageAndVideoThumbnails() throws Exception {
        File image = png("a.png");
        File video = video("v.mp4");
        // generate_thumbnail takes quality as a 0–1 float, while ThumbnailCreator's methods take
        // 80 as an integer percent.
        assertEquals(0, NativeWrapper.generate_thumbnail(image.getPath(), dir + "/tn/a.jpg", 20, 20, 0.8f));
        assertTrue(new File(dir, "tn/a.jpg").length() > 0);
        assertEquals(0, NativeWrapper.generate_thumbnail(video.getPath(), dir + "/tn/v.jpg", 20, 20, 0.8f));
        assertTrue(new File(dir, "tn/v.jpg").length() > 0);
        // The output's .mp4 name does not turn the image job into a video one, and the call still
        // returns 0.
        assertEquals(0, NativeWrapper.generate_thumbnail(image.getPath(), dir + "/v.mp4", 20, 20, 0.8f));
        // A missing source gives -1 here and in both ThumbnailCreator methods.
        assertEquals(-1, NativeWrapper.generate_thumbnail(dir + "/none.png", dir + "/tn/n.jpg", 20, 20, 0.8f));
        assertEquals(-1, ThumbnailCreator.generate_photo_thumbnail(new File(dir, "none.png"), image, 20, 20, 80));
        assertEquals(-1, ThumbnailCreator.generate_video_thumbnail(new File(dir, "none.mp4"), image, 20, 20, 80, 0));
        assertTrue(new File(dir, "a.txt").createNewFile());
        // A .txt source is of unknown type, so no thumbnail is made.
        assertEquals(-1, NativeWrapper.generate_thumbnail(dir + "/a.txt", dir + "/tn/t.jpg", 20, 20, 0.8f));
    }

    @Test
    public void thumbnailHandlerNamesThumbnailsByHash() throws Exception {
        File image = png("a.png");
        File video = video("v.mp4");
        String out = dir + "/tn/";
        // The hash is 32 hex characters, so substring(27) keeps the last five, uppercased.
        // Thumbnails are named "tn_" + base name + "_" + those five + ".jpg".
        String imageHash = NativeWrapper.getHashID(image.getAbsolutePath()).toUpperCase().substring(27);
        String videoHash = NativeWrapper.getHashID(video.getAbsolutePath()).toUpperCase().substring(27);
        assertEquals(0, NativeWrapper.thumbnail_handler(new String[] {image.getPath(), out, "20", "10", "0.8"}));
        assertTrue(new File(out + "tn_a_" + imageHash + ".jpg").length() > 0);
        // A size equal to the image's own 60x40 still writes a thumbnail, here into a directory
        // that did not exist before.
        assertEquals(0, NativeWrapper.thumbnail_handler(new String[] {image.getPath(), dir + "/own/", "60", "40", "0.8"}));
        assertTrue(new File(dir + "/own/tn_a_" + imageHash + ".jpg").length() > 0);
        // Video sources take an optional sixth argument, given here as "0".
        assertEquals(0, NativeWrapper.thumbnail_handler(new String[] {video.getPath(), out, "20", "10", "0.8", "0"}));
        assertTrue(new File(out + "tn_v_" + videoHash + ".jpg").length() > 0);
        assertEquals(-1, NativeWrapper.thumbnail_handler(new String[] {dir + "/none.mp4", out, "20", "10", "0.8"}));
        assertEquals(-1, NativeWrapper.thumbnail_handler(new String[] {dir + "/a.txt", out, "20", "10", "0.8"}));
    }

    @Test
    public void deviceIdIsLastFiveOfAndroidIdHash() {
        // getHashID returns 32 lowercase hex characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", NativeWrapper.getHashID("abc"));
        Settings.Secure.putString(app.activity().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        // The device id is the last five characters of the ANDROID_ID's hash, uppercased.
        assertEquals(NativeWrapper.getHashID("a1b2").substring(27).toUpperCase(), NativeWrapper.getUniqueDeviceID());
    }

    @Test
    public void fileTypesByExtension() {
        // Extensions match regardless of case, and a space in the name does not matter.
        assertEquals("image", NativeWrapper.file_type_scanner("/a/b c.JPG"));
        assertEquals("video", NativeWrapper.file_type_scanner("/a/b.mp4"));
        assertEquals("image", NativeWrapper.file_type_scanner("/a/b.heic"));
        assertEquals("unknown", NativeWrapper.file_type_scanner("/a/b.txt"));
    }

    @Test
    public void photoPermissionNeedsBothMediaPermissions() {
        // The result is 1 only once both READ_MEDIA_IMAGES and READ_MEDIA_VIDEO are granted;
        // either one alone still gives 0.
        assertEquals(0, NativeWrapper.getAndroidPhotoPermission());
        grant(Manifest.permission.READ_MEDIA_IMAGES);
        assertEquals(0, NativeWrapper.getAndroidPhotoPermission());
        grant(Manifest.permission.READ_MEDIA_VIDEO);
        assertEquals(1, NativeWrapper.getAndroidPhotoPermission());
    }

    @Test
    public void dcimPathAndSdkLevel() {
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath(),
                NativeWrapper.getDCIMPath());
        // The SDK level Robolectric runs these tests at is M or above.
        assertFalse(NativeWrapper.android_sdk_lower_than_M());
    }
}
