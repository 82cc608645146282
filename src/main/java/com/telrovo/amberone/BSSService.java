/*
 * Runs once per start request on the IntentService worker thread, copying bundled assets into the
 * app's data directory when the bundled install list differs from the installed one, then calling
 * NativeWrapper.bss with that directory. onHandleIntent first makes the data folders and reads the
 * stamp on the second line of the installed list. It compares that with the bundled list's stamp
 * and copies every asset named on the remaining lines through copyAsset. The other lifecycle
 * overrides only log before delegating to IntentService.
 */
package com.telrovo.amberone;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.AssetManager;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class BSSService extends IntentService {
    /**
     * The name given to IntentService labels its worker thread.
     */
    public BSSService() {
        super("BSSService");
    }

    /**
     * Copies asset name to dst + folder + name, so folder must supply the slashes. For
     * example, "/data/" and "fac.pkgs/install.lst" give dataDir + "/data/fac.pkgs/install.lst".
     * Errors are printed, and false tells the caller of a missing or partial copy.
     */
    private boolean copyAsset(String dst, String folder, String name) {
        String destName = dst + folder + name;
        try {
            // name is both the asset path and the destination suffix, so "fac.pkgs/a.bin" is read
            // from the assets root and written under the same subpath.
            InputStream inputStream = getAssets().open(name);
            try {
                // FileOutputStream throws FileNotFoundException when the destination's parent
                // folder is missing, which the catch below reports as a failed copy after closing
                // the asset stream.
                OutputStream outStream = new FileOutputStream(destName);
                try {
                    byte[] buffer = new byte[4096];
                    int size;
                    // read returns -1 at the end of the asset, which ends the loop; each chunk
                    // holds at most 4096 bytes.
                    while ((size = inputStream.read(buffer)) > 0) {
                        outStream.write(buffer, 0, size);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    return false;
                } finally {
                    try {
                        inputStream.close();
                        outStream.close();
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                inputStream.close();
                return false;
            }
        } catch (java.io.IOException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        String dstPath = getApplicationInfo().dataDir;
        String[] requireDir = {
                "data",
                "data/fac.pkgs",
        };
        // Folders are made one level at a time with mkdir, which creates no parents, so "data"
        // must come before "data/fac.pkgs"; any deeper folder an asset needs is not created here.
        for (int i = 0; i < requireDir.length; i++)
        {
            String dirName = dstPath + "/" + requireDir[i];
            File dir = new File(dirName);
            if (!dir.exists()) {
                dir.mkdir();
            }
        }

        String dstTs = null;
        try {
            // Resolves to dataDir + "/data/fac.pkgs/install.lst", the copy written by an earlier
            // run in which every copy worked.
            File installList = new File(dstPath + dataFolder + installListPath);
            if (installList.exists()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(dstPath + dataFolder + installListPath)));
                // The first line is skipped and the second holds the stamp; dstTs stays null when
                // the file is missing, has one line or cannot be read.
                String line = reader.readLine();
                if (line != null) {
                    dstTs = reader.readLine();
                    Log.d(TAG, "dstts = " + dstTs);
                }
                reader.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        String ts = null;
        try {
            AssetManager assetMgr = getAssets();
            InputStream inputStream = assetMgr.open(installListPath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = reader.readLine();
            if (line != null) {
                ts = reader.readLine();
                if (ts != null) {
                    Log.d(TAG, "ts = " + ts);
                    // A null dstTs never equals ts, so a first run or an unreadable installed list
                    // always triggers the copy.
                    if (!ts.equals(dstTs)) {
                        Log.d(TAG, "ts != dstts: " + dstTs);
                        boolean copied = true;
                        while (true) { // copy listed assets; .pem files go to the data dir root
                            line = reader.readLine();
                            if (line == null)
                                break;
                            // For example "key.pem" goes to dataDir + "/key.pem", while
                            // "fac.pkgs/a.bin" goes to dataDir + "/data/fac.pkgs/a.bin".
                            if (line.endsWith(".pem")) {
                                copied &= copyAsset(dstPath, "/", line);
                            }
                            else {
                                copied &= copyAsset(dstPath, dataFolder, line);
                            }
                        }

                        // The list is written last, and only after every copy worked, so a run cut
                        // short or a failed copy keeps the old second line and the next run copies
                        // again.
                        if (copied) {
                            copyAsset(dstPath, dataFolder, installListPath);
                        }
                    }
                }
            }
            reader.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Acts only when dataDir itself is absent: it then tries to create it and grant read,
        // write and execute to all users, since ownerOnly is false; each failed step is logged and
        // the rest still run.
        try {
            File dstDir = new File(dstPath);
            if (!dstDir.exists()) {
                if (!dstDir.mkdir()) {
                    Log.d(TAG, String.format("[ %s ] %s, dataDir : %s", "mkdir", "fail", dstPath));
                }
                if (!dstDir.setReadable(true, false)) {
                    Log.d(TAG, String.format("[ %s ] %s, dataDir : %s", "setReadable", "fail", dstPath));
                }
                if (!dstDir.setWritable(true, false)) {
                    Log.d(TAG, String.format("[ %s ] %s, dataDir : %s", "setWritable", "fail", dstPath));
                }
                if (!dstDir.setExecutable(true, false)) {
                    Log.d(TAG, String.format("[ %s ] %s, dataDir : %s", "setExecutable", "fail", dstPath));
                }
            }

        } catch (Exception e) {
            Log.d(TAG, String.format("Exception"), e);
        }

        // Called after preparation whether or not any copy failed or the stamps matched.
        NativeWrapper.bss(dstPath);
    }

    /**
     * IntentService queues the intent for onHandleIntent on its worker thread and returns the
     * restart mode chosen through setIntentRedelivery.
     */
    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        Log.d(TAG, String.format("==> BSSService::onStartCommand"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        Log.d(TAG, String.format("==> BSSService::onCreate"));
        super.onCreate();
    }

    @Override
    public void onStart(@Nullable Intent intent, int startId) {
        Log.d(TAG, String.format("==> BSSService::onStart"));
        super.onStart(intent, startId);
    }

    @Override
    public void setIntentRedelivery(boolean enabled) {
        Log.d(TAG, String.format("==> BSSService::setIntentRedelivery"));
        super.setIntentRedelivery(enabled);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, String.format("==> BSSService::onTaskRemoved"));
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, String.format("==> BSSService::onDestroy"));
        super.onDestroy();
    }

    static final String TAG = "BSSService";

    private static final String dataFolder = "/data/";
    private static final String installListPath = "fac.pkgs/install.lst";
}
