package com.telrovo.amberone;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start (not a test; run with -Dtest=Start): launches the app and sends the Dart-side calls
 * that the file named by -Dcalls lists, one a line: "<channel> <method> [<JSON arguments>]",
 * "intent <uri>" for a new intent, "grant <permission>" as the user grants it. Prints each reply,
 * each event sent to Dart and the app's log; the app leaves at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        AppRunner app = new AppRunner();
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
