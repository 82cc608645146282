package com.telrovo.amberone;

import static org.robolectric.Shadows.shadowOf;

import android.app.usage.StorageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.ShadowStorageStatsManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start (not a test; run with -Dtest=Start): launches the app and sends the Dart-side calls
 * that the file named by -Dcalls lists, one a line: "<channel> <method> [<JSON arguments>]",
 * "intent <uri>" for a new intent, "grant <permission>" as the user grants it, "media <path>" for a
 * file that the media scanner found. Prints each reply,
 * each event sent to Dart and the app's log; the app leaves at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        AppRunner app = new AppRunner();
        // The device's primary storage volume, as large as the disk that holds the data dir.
        Context context = RuntimeEnvironment.getApplication();
        ShadowStorageManager storage = Shadow.extract(context.getSystemService(StorageManager.class));
        storage.addStorageVolume(new StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(),
                "Internal storage", UserHandle.SYSTEM, Environment.MEDIA_MOUNTED).setIsPrimary(true).setFsUuid(null).build());
        ShadowStorageStatsManager stats = Shadow.extract(context.getSystemService(StorageStatsManager.class));
        stats.setStorageDeviceFreeAndTotalBytes(StorageManager.UUID_DEFAULT, context.getDataDir().getUsableSpace(),
                context.getDataDir().getTotalSpace());
        printEvents(app);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println(">> " + line);
            String[] words = line.split("\\s+", 3);
            if (words[0].equals("intent")) {
                app.newIntent(words[1]);
            } else if (words[0].equals("media")) {
                // A file that the device's media scanner found, in the album of its folder.
                File file = new File(words[1]);
                ContentValues row = new ContentValues();
                row.put(MediaStore.MediaColumns.DATA, file.getPath());
                row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
                row.put(MediaStore.MediaColumns.SIZE, file.length());
                boolean video = NativeWrapper.file_type_scanner(file.getPath()).equals("video");
                context.getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
            } else if (words[0].equals("grant")) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(words[1]);
            } else {
                AppRunner.Reply reply = app.call(words[0], words[1],
                        AppRunner.decode(words.length > 2 ? words[2] : null));
                System.out.println("<< " + reply);
            }
            printEvents(app);
        }
        app.leave();
        printEvents(app);
    }

    private static void printEvents(AppRunner app) {
        for (String event : app.events) {
            System.out.println("<< event " + event);
        }
        app.events.clear();
    }
}
