/*
 * Drives a freshly launched app through AppRunner and checks four kinds of side effect. View
 * intents with known hosts reach Dart on the jump-page channel. Lifecycle callbacks go to Dart
 * while it listens and are only logged while it does not. Permission and activity results are
 * logged by request code, leaving the app stops the native server, and BKFileObserver logs file
 * events. Logged output is read back from Robolectric's ShadowLog by tag, in the order it was
 * logged.
 */
package com.telrovo.amberone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.os.FileObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Deep links, lifecycle events, activity results, leaving, and BKFileObserver. */
@RunWith(RobolectricTestRunner.class)
public class ActivityEventsTest {
    private AppRunner app;

    @Before
    public void launch() {
        // Building the runner creates, starts and resumes MainActivity, so app.events already
        // holds the launch's onStart and onResume when a test begins.
        app = new AppRunner();
    }

    /**
     * Returns only the message text of each entry logged under the tag, keeping the order in which
     * they were logged.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void deepLinksWithKnownHostsGoToDart() throws Exception {
        // Clearing drops the launch's lifecycle events, so only what the intents send is compared
        // below.
        app.events.clear();
        // Of these, only the photos, album and setting hosts of the app's own scheme are expected
        // to reach Dart; an unknown host and an https URI with a known host send nothing.
        for (String uri : new String[] {"amberix://photos", "amberix://album", "amberix://setting",
                "amberix://nowhere", "https://photos"}) {
            app.newIntent(uri);
        }
        // After Dart cancels its listen, a link with a known host sends nothing, so home does not
        // appear in the expected list.
        app.dart.cancel(AppRunner.JUMP_PAGE, null);
        app.newIntent("amberix://home");
        assertEquals(Arrays.asList("lw.amberone.jumpPage: amberix://photos", "lw.amberone.jumpPage: amberix://album",
                "lw.amberone.jumpPage: amberix://setting"), app.events);
    }

    @Test
    public void lifecycleEventsGoToDartElseToLog() throws Exception {
        app.controller.pause().stop().restart().resume();
        // From here the lifecycle channel has no listener, so the next onPause is expected only in
        // the log (checked at the end).
        app.dart.cancel(AppRunner.LIFE_CYCLE, null);
        app.controller.pause();
        // Listening again resumes forwarding, so onStop and onDestroy are sent.
        app.listen(AppRunner.LIFE_CYCLE);
        app.controller.stop().destroy();
        // Each event reads "channel: name", and LIFE_CYCLE.length() + 2 skips the channel and ":
        // ", for example "lw.amberone.appLifeCycle: onStop" gives "onStop". The list has no
        // onCreate because AppRunner listens only after create, and it has no second onPause
        // because that pause happened while nothing listened.
        assertEquals(Arrays.asList("onStart", "onResume", "onPause", "onStop", "onRestart", "onStart", "onResume",
                "onStop", "onDestroy"),
                app.events.stream().map(e -> e.substring(AppRunner.LIFE_CYCLE.length() + 2)).collect(Collectors.toList()));
        assertTrue(logs("MainActivity").contains("onPause"));
    }

    @Test
    public void permissionResultsAreLoggedPerRequest() {
        // Expected mapping: code 100 logs a single grant, 101 names ACCESS_FINE_LOCATION_ID on
        // denial, and 103 logs one line per permission, or an all-denied line when both arrays are
        // empty.
        app.activity().onRequestPermissionsResult(100, new String[] {"p"}, new int[] {PackageManager.PERMISSION_GRANTED});
        app.activity().onRequestPermissionsResult(101, new String[] {"p"}, new int[] {PackageManager.PERMISSION_DENIED});
        app.activity().onRequestPermissionsResult(103, new String[] {"a", "b"},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        app.activity().onRequestPermissionsResult(103, new String[0], new int[0]);
        // The filter keeps lines starting "==> " but drops those containing "::", so other
        // MainActivity log lines with the same prefix are not compared.
        assertEquals(Arrays.asList("==> permission is granted", "==> ACCESS_FINE_LOCATION_ID is not granted",
                "==> a with REQUEST_PERMISSION_LIST_ID is granted", "==> b with REQUEST_PERMISSION_LIST_ID NOT granted",
                "==> All permissions with REQUEST_PERMISSION_LIST_ID are denied"),
                logs("MainActivity").stream().filter(m -> m.startsWith("==> ") && !m.contains("::")).collect(Collectors.toList()));
    }

    @Test
    public void activityResultsReachNativeWrapper() {
        // A request code the app does not handle is expected to pass to NativeWrapper, which logs
        // both codes; -1 is Activity.RESULT_OK.
        app.activity().onActivityResult(7, -1, null);
        assertTrue(logs("NativeWrapper").contains("onActivityResult, unknown request_code : 7, result_code : -1"));
    }

    @Test
    public void leavingStopsNativeServer() throws Exception {
        // The native server reports a port above zero once startBS has run.
        app.call("amberone.bs", "startBS", null);
        assertTrue(Integer.parseInt(NativeWrapper.bssReady().get("port")) > 0);
        // leave() runs onPause, onStop and onDestroy and then the services, after which the
        // reported port is "0" again.
        app.leave();
        assertEquals("0", NativeWrapper.bssReady().get("port"));
    }

    @Test
    public void fileObserverLogsCreateModifyDelete() throws Exception {
        File dir = new File(app.activity().getFilesDir(), "watched");
        assertTrue(dir.mkdirs());
        // The path is given with a trailing slash; the first log line is expected to read
        // "Observing <dir>/.".
        BKFileObserver observer = new BKFileObserver(dir.getPath() + "/");
        observer.startWatching();
        // A direct event with a null path must not log a path ending in "/null" (checked at the
        // end).
        observer.onEvent(FileObserver.CREATE, null);
        File file = new File(dir, "a.txt");
        // Creating, writing and deleting a.txt should log CREATE(256), MODIFY(2) and DELETE(512),
        // the FileObserver constants for those events.
        assertTrue(file.createNewFile());
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("x");
        }
        assertTrue(file.delete());
        List<String> expected = Arrays.asList("CREATE(256): " + dir + "/a.txt", "MODIFY(2): " + dir + "/a.txt",
                "DELETE(512): " + dir + "/a.txt");
        // Events arrive on the observer's own thread, so the test polls for up to 100 × 100 ms =
        // 10 s before asserting.
        for (int i = 0; i < 100 && !logs("BKFileObserver").containsAll(expected); i++) {
            Thread.sleep(100);
        }
        observer.stopWatching();
        List<String> seen = logs("BKFileObserver");
        assertTrue(seen.toString(), seen.containsAll(expected));
        assertEquals("Observing " + dir + "/.", seen.get(0));
        assertTrue(seen.stream().noneMatch(m -> m.endsWith(dir + "/null")));
    }
}
