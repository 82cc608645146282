/*
 * Watches one path for modifications, creations and deletions and writes each reported event to
 * the log with its kind, numeric code and path. The constructor keeps the watched path only to
 * build log messages. No events arrive until startWatching runs, and onEvent keeps no state beyond
 * logging.
 */
package com.telrovo.amberone;

import android.os.FileObserver;
import android.util.Log;

public class BKFileObserver extends FileObserver {

    private static final String LOG_TAG = "BKFileObserver";
    public String actualPath;
    /**
     * Event kinds requested from the platform; onEvent still has a case for every kind in
     * ALL_EVENTS and logs whatever code arrives.
     */
    static final int mask = FileObserver.MODIFY | FileObserver.CREATE | FileObserver.DELETE;

    public BKFileObserver(String path) {
        super(path, mask);
        actualPath = path;
    }

    @Override
    public void onEvent(int event, String path) {

        // Events with no relative name are dropped without any log line.
        if (path == null) {
            return;
        }

        // Bits outside ALL_EVENTS, such as flags delivered alongside an event, are stripped so the
        // value can match a single case; a value still holding two event bits falls to default.
        int eventMask = event & FileObserver.ALL_EVENTS;

        switch (eventMask) {
            case FileObserver.ACCESS:
                // Each message joins actualPath and the relative name with no separator, so
                // watching "/sdcard/" and a change to "a.txt" logs "/sdcard/a.txt".
                Log.i(LOG_TAG, "ACCESS(" + eventMask + "): " + actualPath + path);
                break;
            case FileObserver.MODIFY:
                Log.i(LOG_TAG, "MODIFY(" + eventMask + "): " + actualPath + path);
                break;
            case FileObserver.ATTRIB:
                Log.i(LOG_TAG, "ATTRIB(" + eventMask + "): " + actualPath + path);
                break;
            case FileObserver.CLOSE_WRITE:
                Log.i(LOG_TAG, "CLOSE_WRITE(" + eventMask + "): " + actualPath + path);
                break;
            case FileObserver.CLOSE_NOWRITE:
                Log.i(LOG_TAG, "CLOSE_NOWRITE(" + eventMask + "): " + actualPath + path);
                break;
            case FileObserver.OPEN:
                Log.i(LOG_TAG, "OPEN(" + eventMask + "): " + actualPath + path);
                break;
            case FileObserver.MOVED_FROM:
                Log.i(LOG_TAG, "MOVED_FROM(" + eventMask + "): " + actualPath + path);
                break;
            case FileObserver.MOVED_TO:
                Log.i(LOG_TAG, "MOVED_TO(" + eventMask + "): " + actualPath + path);
                break;
            case FileObserver.CREATE:
                Log.i(LOG_TAG, "CREATE(" + eventMask + "): " + actualPath + path);
                break;
            case FileObserver.DELETE:
                Log.i(LOG_TAG, "DELETE(" + eventMask + "): " + actualPath + path);
                break;
            case FileObserver.DELETE_SELF:
                Log.i(LOG_TAG, "DELETE_SELF(" + eventMask + "): " + actualPath + path);
                break;
            case FileObserver.MOVE_SELF:
                Log.i(LOG_TAG, "MOVE_SELF(" + eventMask + "): " + actualPath + path);
                break;

            default:
                Log.i(LOG_TAG, "DEFAULT(" + eventMask + ") : " + actualPath + path);
                break;
        }
    }

    @Override
    public void startWatching() {
        // onEvent receives nothing until this delegation runs.
        Log.d(LOG_TAG, "Observing " + actualPath + ".");
        super.startWatching();
    }
}
