/*
 * Runs a scheduled job that asks NativeWrapper.bssReady for a port and, for the job's lifetime,
 * polls BackupApiClient with it once a second. When the port is positive, onStartJob stores the
 * port and access code in the shared BackupApiClient instance. Otherwise it starts
 * prepareDataFiles on a new thread, which copies bundled assets into the data directory and calls
 * NativeWrapper.bss. onStartJob then posts pollRunnable, which refreshes the port until it is
 * positive and reposts itself, and a timeout message that after 120 seconds removes the poll and
 * finishes the job. Both run on the same handler, so they never overlap.
 */
package com.telrovo.amberone;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;

public class BackgroundJobService extends JobService {

    /**
     * 2*60 gives 120 seconds; onStartJob multiplies by 1000, so the timeout message fires 120000
     * ms after the job starts, roughly 120 poll ticks.
     */
    private int jobTimeoutSeconds = 2*60;
    /**
     * Set in onStartJob before the poll is posted, because every tick unboxes it to compute the
     * elapsed seconds.
     */
    private Long startTime;
    /**
     * Created with no explicit Looper, so it runs on the looper of the thread that constructs the
     * service; pollRunnable and the timeout message both run there, one at a time.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // handleMessage does not look at what; any message on this handler counts as the
            // timeout, stops further ticks and finishes the job without asking for a reschedule.
            handler.removeCallbacks(pollRunnable);

            JobParameters params = (JobParameters) msg.obj;
            Log.d(TAG, "jobFinished id = " + params.getJobId());
            jobFinished(params, false);
            return true; // indicate message was handled
        }

     });

    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {

            // port must hold an integer string, because parseInt throws on null or
            // non-numeric text. Until the port is positive, each tick queries bssReady again and
            // stores the port and access code.
            if ( Integer.parseInt(BackupApiClient.getInstance().port) <= 0) {
                Map<String, String> bssinfo = NativeWrapper.bssReady();
                BackupApiClient.getInstance().port = bssinfo.get("port");
                BackupApiClient.getInstance().authorizationCode = bssinfo.get("accessCode");
            }

            Long now = System.currentTimeMillis();
            // Integer division truncates, so 2500 ms elapsed logs "2".
            String last_sec = String.valueOf((now - startTime)/1000L);
            Log.d(TAG, "jobRunnable last for " + last_sec + " sec(s), " + "port = " + BackupApiClient.getInstance().port);

            // The status calls run only once a port is known; an ApiException is logged and the
            // next tick tries again.
            if (Integer.parseInt(BackupApiClient.getInstance().port) > 0) {
                try {
                    Log.d(TAG, "jobRunnable " + "getBackupMode enable = " + BackupApiClient.getInstance().isBackupModeEnabled());
                    Log.d(TAG, "jobRunnable " + BackupApiClient.getInstance().getBackupStatusInfo().toString());
                } catch (BackupApiClient.ApiException e) {
                    Log.e(TAG, "jobRunnable " + e.toString());
                }
            }
            // The tick always reposts itself, so polling stops only through removeCallbacks in
            // handleMessage or onStopJob.
            handler.postDelayed(this, 1000);
        }
    };

    private final Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on its own thread from onStartJob, keeping asset copying and NativeWrapper.bss
            // off the handler thread.
            prepareDataFiles();
        }
    };

    /**
     * Builds dst + folder + name, so folder must supply the slashes. Errors are printed,
     * and false tells the caller of a missing or partial copy.
     */
    private boolean copyAsset(String dst, String folder, String name) {
        String destName = dst + folder + name;
        try {
            // Any IOException while opening the asset, such as a name missing from the assets,
            // returns false through the outer catch.
            InputStream inputStream = getAssets().open(name);
            try {
                OutputStream outStream = new FileOutputStream(destName);
                try {
                    byte[] buffer = new byte[4096];
                    int size;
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
                // Reached when the destination cannot be opened, for example because its parent
                // folder is missing; the asset stream is closed here because the finally above is
                // not entered.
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

    /**
     * Same steps as BSSService.onHandleIntent. The installed list is written last and only after
     * every copy worked, so a run cut short or a failed copy leaves the old stamp and the next run
     * copies again.
     */
    private void prepareDataFiles() {
        String dstPath = getApplicationInfo().dataDir;
        String[] requireDir = {
                "data",
                "data/fac.pkgs",
        };
        // mkdir creates one level only, so the list keeps each parent before its child.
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
            File installList = new File(dstPath + dataFolder + installListPath);
            if (installList.exists()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(dstPath + dataFolder + installListPath)));
                String line = reader.readLine();
                if (line != null) {
                    // The installed stamp is line two; it stays null if the list is absent, one
                    // line long or unreadable, and null never equals the bundled stamp.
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
                    if (!ts.equals(dstTs)) {
                        Log.d(TAG, "ts != dstts: " + dstTs);
                        boolean copied = true;
                        while (true) { // copy listed assets; .pem files go to the data dir root
                            line = reader.readLine();
                            if (line == null)
                                break;
                            // With dataDir "/d", "ca.pem" is written to "/d/ca.pem" and
                            // "fac.pkgs/b.dat" to "/d/data/fac.pkgs/b.dat".
                            if (line.endsWith(".pem")) {
                                copied &= copyAsset(dstPath, "/", line);
                            } else {
                                copied &= copyAsset(dstPath, dataFolder, line);
                            }
                        }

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

        // Only when dataDir is missing does this create it and grant read, write and execute to
        // every user; each failure is logged separately.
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

        // Runs whatever the copy outcome.
        NativeWrapper.bss(dstPath);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Poll the backup server until the job timeout message finishes the job.
        Log.d(TAG, "onStartJob id = " + params.getJobId());
        // NativeWrapper gets this service as its context before bssReady is called.
        NativeWrapper.setContext(this);
        Map<String, String> bssinfo = NativeWrapper.bssReady();
        Log.d(TAG, "bs server port = " + bssinfo.get("port"));
        // bssReady must return a numeric port, because parseInt throws on null or other text. A
        // port of zero or less sends preparation to a new thread, and pollRunnable then refreshes
        // the port each tick.
        if ( Integer.parseInt(bssinfo.get("port") ) <= 0) {
            new Thread(startRunnable).start();
        } else {
            BackupApiClient.getInstance().port = bssinfo.get("port");
            BackupApiClient.getInstance().authorizationCode = bssinfo.get("accessCode");
        }

        Message m = new Message();
        m.what = 1;
        m.obj = params;
        startTime = System.currentTimeMillis();
        handler.post(pollRunnable);
        handler.sendMessageDelayed(m, jobTimeoutSeconds * 1000);
        // True keeps the job running after this method returns; it ends when the timeout message
        // calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "onStopJob id = " + params.getJobId() );
        // Only the poll is cancelled here; returning true asks the scheduler to run the job again
        // later.
        handler.removeCallbacks(pollRunnable);
        return true;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    static final String TAG = "iX_BackgroundJobService";

    private static final String dataFolder = "/data/";
    private static final String installListPath = "fac.pkgs/install.lst";
}
