/*
 * The constructor resets static app state, registers the media provider, creates MainActivity, and
 * subscribes to the jump-page and lifecycle channels before onStart so that those events are
 * captured. call, newIntent and leave each finish with runServices. runServices drains the intents
 * for services started and stopped since the last step, then runs each newly pending job once.
 * decode turns test JSON into the argument shapes the channel handlers receive, and Reply records
 * whichever result a handler gives.
 */
package com.telrovo.amberone;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;

import com.android.providers.media.MediaStoreProvider;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Launches the app under Robolectric as Android does (media store registered, MainActivity through
 * onCreate, onStart, onResume) and takes the Dart side's part: method calls by channel name,
 * listening on the event channels, new intents. After each step it runs the services that the app
 * started or stopped and the jobs it scheduled, as Android would. Used by the start and the tests.
 */
final class AppRunner {
    /**
     * The two event channel names that events are recorded under; tests use them to cancel and
     * re-listen.
     */
    static final String JUMP_PAGE = "lw.amberone.jumpPage";
    static final String LIFE_CYCLE = "lw.amberone.appLifeCycle";

    /**
     * Kept so tests can drive further lifecycle steps, such as pause, stop and destroy, on the
     * same activity.
     */
    final ActivityController<MainActivity> controller;
    /**
     * Taken from the created activity's engine; every method call and listen from the runner goes
     * through it.
     */
    final DartExecutor dart;
    /** Each event sent to Dart, as "channel: event". */
    final List<String> events = new ArrayList<>();
    /** The services running now, by class name. */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Ids of jobs already run by this runner. A periodic job stays pending after it runs, and this
     * set stops it from running again on every step; a new runner starts with an empty set.
     */
    private final Set<Integer> jobsRun = new HashSet<>();
    /**
     * Incremented before each startCommand, so starts get ids 1, 2, 3 and so on for the runner's
     * life.
     */
    private int startId = 0;

    AppRunner() {
        // A new process: the backup service not started, no job scheduler held, the native server stopped.
        ReflectionHelpers.setStaticField(MainActivity.class, "bsRunning", false);
        ReflectionHelpers.setStaticField(MainActivity.class, "jobScheduler", null);
        NativeWrapper.onServiceExit();
        // Registered before the activity is created, so the provider is present from onCreate on.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Only create here, so the listens below are in place before onStart is delivered.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        dart = controller.get().getFlutterEngine().getDartExecutor();
        // Because listening starts after create, onCreate is never recorded, while onStart and
        // onResume are.
        listen(JUMP_PAGE);
        listen(LIFE_CYCLE);
        // postCreate gets a null Bundle because there is no saved state; visible() attaches the
        // window the way a real launch does.
        controller.start().postCreate(null).resume().visible();
    }

    MainActivity activity() {
        return controller.get();
    }

    void listen(String channel) {
        // Each callback prefixes the channel name; an error records only its code and a stream end
        // records "end".
        dart.listen(channel, null, new EventChannel.EventSink() {
            public void success(Object event) { events.add(channel + ": " + event); }
            public void error(String code, String message, Object details) { events.add(channel + ": error " + code); }
            public void endOfStream() { events.add(channel + ": end"); }
        });
    }

    /** Sends a method call as Dart does, waits up to 10 s for its reply, runs what it started. */
    Reply call(String channel, String method, Object arguments) throws Exception {
        Reply reply = new Reply();
        // The reply object is filled in by whichever result callback the handler calls.
        dart.invokeMethod(channel, method, arguments, reply);
        // Polls up to 500 × 20 ms = 10 s and idles the main looper each round, so work the handler
        // posts to the main thread can run. If nothing replies, kind stays null and toString gives
        // "no reply".
        for (int i = 0; i < 500 && reply.kind == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Services are run even when no reply came, so anything the call started still takes
        // effect.
        runServices();
        return reply;
    }

    void newIntent(String uri) throws Exception {
        // Delivers an ACTION_VIEW intent carrying the parsed URI to the running activity, as a
        // tapped link would.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        runServices();
    }

    /** Arguments as Flutter's codec hands them: objects as HashMap, arrays as ArrayList. */
    static Object decode(String json) throws Exception {
        // Null or empty text gives null arguments; otherwise only the first JSON value is read,
        // for example {"a":[1,null]} becomes a HashMap with a mapped to an ArrayList [1, null].
        return json == null || json.isEmpty() ? null : fromJson(new JSONTokener(json).nextValue());
    }

    private static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(fromJson(((JSONArray) value).get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null; strings, booleans and numbers pass through as
        // JSONTokener parsed them, for example 1 as an Integer.
        return value == JSONObject.NULL ? null : value;
    }

    void runServices() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Started services are handled first, then stopped ones, then jobs, so a service started
        // and stopped in the same step is created, run and then destroyed.
        while ((intent = app.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            // A service that is already running keeps its controller and only gets another
            // startCommand, with flags 0 and the next start id.
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
            // An IntentService is waited on for up to 30 s to stop itself, then destroyed and
            // removed even if it never stopped.
            if (service.get() instanceof IntentService) {
                // Its worker thread handles the intent, then stops the service.
                long end = System.currentTimeMillis() + 30000;
                while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                }
                services.remove(name).destroy();
            }
        }
        while ((intent = app.getNextStoppedService()) != null) {
            // Stop intents for services this runner never started find no controller and are
            // ignored.
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication()
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            // Set.add returns false for an id already seen, so each job id runs only once per
            // runner.
            if (jobsRun.add(job.getId())) {
                runJob(job);
            }
        }
    }

    /** Runs a scheduled job as the scheduler does, with Android's clock moving until it finishes. */
    static ServiceController<BackgroundJobService> runJob(JobInfo job) {
        // Each run uses a new service instance that is not added to services, so the job cannot be
        // seen through that map.
        ServiceController<BackgroundJobService> service = Robolectric.buildService(BackgroundJobService.class).create();
        // JobParameters has no public constructor, so it is built by reflection with the job's id,
        // extras and transient extras, and null, zero or false for the rest. The parameter types
        // must match the constructor of the Android level Robolectric runs, or the call fails.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, job.getId()),
                ClassParameter.from(PersistableBundle.class, job.getExtras()),
                ClassParameter.from(Bundle.class, job.getTransientExtras()),
                ClassParameter.from(ClipData.class, null), ClassParameter.from(int.class, 0),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(Uri[].class, null),
                ClassParameter.from(String[].class, null), ClassParameter.from(Network.class, null));
        service.get().onStartJob(params);
        // Advances the main looper's clock one second at a time, for at most 600 steps, that is
        // ten simulated minutes, until the service calls jobFinished.
        for (int i = 0; i < 600 && !shadowOf(service.get()).getIsJobFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The service is destroyed whether or not it finished; the controller is returned so
        // callers can inspect the finished flag.
        service.destroy();
        return service;
    }

    /** Leaves the app as Android does: onPause, onStop, onDestroy. */
    void leave() throws Exception {
        controller.pause().stop().destroy();
        runServices();
    }

    /**
     * kind stays null until a result arrives; a later result overwrites an earlier one.
     */
    static final class Reply implements MethodChannel.Result {
        String kind;
        Object value;

        public void success(Object result) {
            kind = "success";
            value = result;
        }

        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = "error";
            // The error details are dropped; only "code: message" is kept.
            value = errorCode + ": " + errorMessage;
        }

        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            if (kind == null) return "no reply";
            // Byte replies such as thumbnails print only their length, for example "success
            // byte[1234]".
            if (value instanceof byte[]) return kind + " byte[" + ((byte[]) value).length + "]";
            return kind.equals("notImplemented") ? kind : kind + " " + value;
        }
    }
}
