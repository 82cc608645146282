/*
 * Launches the app for each test and sends calls on lw.amberone with HashMap arguments. Android
 * state set up or checked through Robolectric shadows covers storage volumes and stats, the
 * foreground service notification, scheduled jobs, pictures and a video frame for thumbnails,
 * installed packages, and the intents shareToSocialMedia starts. Because the FileProvider cache is
 * cleared in launch, content URIs are built against each test's own data dir.
 */
package com.telrovo.amberone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.ShadowStorageStatsManager;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

/** Jobs on channel lw.amberone. */
@RunWith(RobolectricTestRunner.class)
public class LwChannelTest {
    private AppRunner app;
    private String dataDir;

    @Before
    public void launch() throws Exception {
        app = new AppRunner();
        dataDir = app.activity().getApplicationInfo().dataDir;
        // FileProvider keeps its roots for the process; each test has a data dir of its own.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Builds a map from alternating keys and values; a later duplicate key overwrites an earlier
     * one, and an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static HashMap<String, Object> args(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private Object call(String method, Object arguments) throws Exception {
        AppRunner.Reply reply = app.call("lw.amberone", method, arguments);
        assertEquals("success", reply.kind);
        return reply.value;
    }

    @Test
    public void diskSpaceIsSummedOverVolumesSkippingNonUuids() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowStorageManager storage = Shadow.extract(context.getSystemService(StorageManager.class));
        ShadowStorageStatsManager stats = Shadow.extract(context.getSystemService(StorageStatsManager.class));
        // Of the three volumes, the primary one has no fs UUID and is expected to count under
        // UUID_DEFAULT. The sd volume has a real UUID, and the usb volume's "1234-ABCD" is not a
        // UUID and is skipped.
        UUID sd = UUID.randomUUID();
        storage.resetStorageVolumeList();
        storage.addStorageVolume(new StorageVolumeBuilder("internal", new File("/storage/emulated/0"),
                "internal", UserHandle.SYSTEM, Environment.MEDIA_MOUNTED).setIsPrimary(true).setFsUuid(null).build());
        storage.addStorageVolume(new StorageVolumeBuilder("sd", new File("/storage/sd"), "sd",
                UserHandle.SYSTEM, Environment.MEDIA_MOUNTED).setFsUuid(sd.toString()).build());
        storage.addStorageVolume(new StorageVolumeBuilder("usb", new File("/storage/1234-ABCD"), "usb",
                UserHandle.SYSTEM, Environment.MEDIA_MOUNTED).setFsUuid("1234-ABCD").build());
        stats.setStorageDeviceFreeAndTotalBytes(StorageManager.UUID_DEFAULT, 100L, 1000L);
        stats.setStorageDeviceFreeAndTotalBytes(sd, 20L, 200L);

        // Free space is 100 + 20 = 120 and total space is 1000 + 200 = 1200; the usb volume adds
        // nothing.
        assertEquals(120L, call("getFreeDiskSpaceInBytes", null));
        assertEquals(1200L, call("getTotalDiskSpaceInBytes", null));
    }

    @Test
    public void lifeFolderRootPathIsUnderDataDir() throws Exception {
        // A fixed folder under the data dir, ending with a slash.
        assertEquals(dataDir + "/Examplesoft/LiFE/", call("getLiFEFolderRootPath", null));
    }

    @Test
    public void foregroundServiceShowsAndTakesAwayItsNotification() throws Exception {
        call("foregroundService", args("enable", true));
        // runServices created the started ForegroundService, so its controller can be looked up in
        // app.services by class name.
        ShadowService service = shadowOf(app.services.get(ForegroundService.class.getName()).get());
        Notification notification = service.getLastForegroundNotification();
        // The notification uses id 2 and has both the ongoing and auto-cancel flags set; priority
        // 1 is PRIORITY_HIGH.
        assertEquals(2, service.getLastForegroundNotificationId());
        assertEquals("Amber iX Service is running",
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(R.mipmap.ix_notification, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals("service", notification.category);
        assertEquals(1, notification.priority);
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        call("foregroundService", args("enable", false));
        // Disabling stops the service; runServices destroys it and removes it from the map, and
        // the foreground notification is removed as well.
        assertFalse(app.services.containsKey(ForegroundService.class.getName()));
        assertTrue(service.isForegroundStopped());
        assertTrue(service.getNotificationShouldRemoved());
    }

    @Test
    public void backgroundJobIsScheduledRunsAndIsCancelled() throws Exception {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication()
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        call("backgroundJobService", args("enable", true));
        // The job uses id 1234, runs BackgroundJobService every 900000 ms (15 minutes), and
        // survives reboots.
        JobInfo job = scheduler.getPendingJob(1234);
        assertEquals(BackgroundJobService.class.getName(), job.getService().getClassName());
        assertEquals(900000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        // The job ran: it started the native side, which now reports its port.
        assertEquals(System.getProperty("bss.port"), NativeWrapper.bssReady().get("port"));
        // The job also prepared the data files, so install.lst exists.
        assertTrue(new File(dataDir, "data/fac.pkgs/install.lst").isFile());

        // After a restart the persisted job is still cancelled.
        app = new AppRunner();
        // The scheduler belongs to the application, so a new runner can still cancel the job
        // scheduled before it.
        call("backgroundJobService", args("enable", false));
        assertNull(scheduler.getPendingJob(1234));
    }

    private File image(String name, Bitmap.CompressFormat format, int orientation) throws Exception {
        // Left half red, right half blue.
        Bitmap bitmap = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // The picture is 80 by 40, with columns 0 to 39 red and the rest blue.
        for (int x = 0; x < 40; x++) for (int y = 0; y < 40; y++) bitmap.setPixel(x, y, Color.RED);
        File file = new File(dataDir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100; PNG is lossless and ignores it.
            bitmap.compress(format, 100, out);
        }
        // An EXIF orientation tag is written only when nonzero, so the PNG is left without one.
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file;
    }

    private Bitmap thumbnail(HashMap<String, Object> arguments) throws Exception {
        byte[] jpeg = (byte[]) call("getThumbnail", arguments);
        // The reply bytes must start with the JPEG start-of-image marker FF D8.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void thumbnailOfImageHasRequestedSizeAndOrientation() throws Exception {
        File png = image("a.png", Bitmap.CompressFormat.PNG, 0);
        Bitmap tn = thumbnail(args("path", png.getPath(), "width", 60, "height", 30));
        // The 80 by 40 source scales to exactly the requested 60 by 30, and pixel (5, 15) lies in
        // the red part.
        assertEquals(60, tn.getWidth());
        assertEquals(30, tn.getHeight());
        assertTrue(Color.red(tn.getPixel(5, 15)) > 200);

        // Turned a quarter clockwise, the red half is on top.
        File jpg = image("b.jpg", Bitmap.CompressFormat.JPEG, ExifInterface.ORIENTATION_ROTATE_90);
        // After the rotation the picture is 40 by 80; pixel (20, 5) near the top is red and pixel
        // (20, 75) near the bottom is blue.
        tn = thumbnail(args("path", jpg.getPath(), "width", 40, "height", 80));
        assertEquals(40, tn.getWidth());
        assertTrue(Color.red(tn.getPixel(20, 5)) > 200);
        assertTrue(Color.blue(tn.getPixel(20, 75)) > 200);
    }

    @Test
    public void thumbnailSizeDefaultsAndMissingFile() throws Exception {
        File png = image("a.png", Bitmap.CompressFormat.PNG, 0);
        Bitmap tn = thumbnail(args("path", png.getPath(), "width", 200, "height", 0));
        // A requested height of 0 gives a 320 by 320 thumbnail, even though a width of 200 was
        // asked for.
        assertEquals(320, tn.getWidth());
        assertEquals(320, tn.getHeight());
        // A path with no file still succeeds, with a null value.
        assertNull(call("getThumbnail", args("path", dataDir + "/none.png", "width", 10, "height", 10)));
    }

    @Test
    public void thumbnailOfVideoComesFromItsFrame() throws Exception {
        File video = new File(dataDir, "v.mp4");
        assertTrue(video.createNewFile());
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GREEN);
        // The empty file is given a 1000 ms duration and a green 64 by 48 frame at time 0, so the
        // thumbnail can only come from that frame.
        ShadowMediaMetadataRetriever.addMetadata(video.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 0, frame);
        Bitmap tn = thumbnail(args("path", video.getPath(), "width", 32, "height", 24));
        // The frame is scaled to the requested 32 by 24, and its centre pixel is green.
        assertEquals(32, tn.getWidth());
        assertTrue(Color.green(tn.getPixel(16, 12)) > 200);
    }

    @Test
    public void videoUrlRepliesNull() throws Exception {
        AppRunner.Reply reply = app.call("lw.amberone", "getVideoUrlWithId", args("id", "1"));
        assertEquals("success", reply.kind);
        assertNull(reply.value);
    }

    @Test
    public void appNamesByPackageWithEmptyForUnknown() throws Exception {
        app.call("amberone.bs", "getBsRunning", null);
        // NativeWrapper's context is set to the activity, whose package manager receives the fake
        // package below.
        NativeWrapper.setContext(app.activity());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.viewer";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Viewer";
        shadowOf(app.activity().getPackageManager()).installPackage(info);

        JSONObject names = new JSONObject((String) call("getAppName",
                args("packages", new ArrayList<>(Arrays.asList("com.example.viewer", "com.example.none")))));
        assertEquals("Viewer", names.getString("com.example.viewer"));
        assertEquals("", names.getString("com.example.none"));
    }

    private Intent share(String action, String... paths) throws Exception {
        call("shareToSocialMedia", args("title", "Share", "action", action,
                "paths", paths == null ? null : new ArrayList<>(Arrays.asList(paths))));
        return shadowOf(app.activity()).getNextStartedActivity();
    }

    @Test
    public void shareSendsOneOrManyFilesThroughFileProvider() throws Exception {
        // A single relative path is resolved under the provider's data root, and its type comes
        // from the extension.
        Intent chooser = share("send", "Examplesoft/a.jpg");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.telrovo.amberone.fileprovider/data/Examplesoft/a.jpg", uri.toString());

        send = share("send", "/sdcard/DCIM/b.png", "c.mp4").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("*/*", send.getType());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.telrovo.amberone.fileprovider/sdcard/DCIM/b.png", uris.get(0).toString());
        assertEquals("content://com.telrovo.amberone.fileprovider/data/c.mp4", uris.get(1).toString());
    }

    @Test
    public void shareViewOpensFirstFileAndOtherwiseNothing() throws Exception {
        // View opens only the first path, with its type taken from the extension.
        Intent view = share("view", "a.png", "b.jpg");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        assertEquals("content://com.telrovo.amberone.fileprovider/data/a.png", view.getData().toString());

        assertEquals("*/*", share("view", "a.qqq").getType());
        // No paths, a null path list, or an unknown action starts no activity.
        assertNull(share("view"));
        assertNull(share("send", (String[]) null));
        assertNull(share("print", "a.png"));
    }
}
