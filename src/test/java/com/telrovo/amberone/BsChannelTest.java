/*
 * Each test launches the app and sends calls on amberone.bs, amberone.bs.01 and
 * core_operation_channel, with arguments written as JSON and decoded into maps. It checks the
 * replies, the files startBS writes under the data dir, permission requests, and the native side's
 * JSON answers. Those answers name the called function under data.call and its arguments under
 * data.args.
 */
package com.telrovo.amberone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** Jobs on channels amberone.bs, amberone.bs.01 and core_operation_channel. */
@RunWith(RobolectricTestRunner.class)
public class BsChannelTest {
    /**
     * The exact reply text expected when a client call rejects its arguments, including the space
     * after the comma.
     */
    private static final String FALSE_RESULT = "{\"result\":false, \"data\":null}";
    private AppRunner app;
    private String dataDir;

    @Before
    public void launch() {
        app = new AppRunner();
        dataDir = app.activity().getApplicationInfo().dataDir;
    }

    /**
     * Fails the test unless the handler replied with success, then returns the reply value.
     */
    private Object call(String channel, String method, String json) throws Exception {
        AppRunner.Reply reply = app.call(channel, method, AppRunner.decode(json));
        assertEquals("success", reply.kind);
        return reply.value;
    }

    @Test
    public void startBsPreparesDataFilesAndStartsNativeServer() throws Exception {
        // Before startBS, the port reads "0" and getBsRunning is false.
        assertEquals("0", ((Map<?, ?>) call("amberone.bs", "getPortAndAccessCode", null)).get("port"));
        assertEquals(false, call("amberone.bs", "getBsRunning", null));

        assertEquals(true, call("amberone.bs", "startBS", null));

        assertEquals(true, call("amberone.bs", "getBsRunning", null));
        Map<?, ?> portAndCode = (Map<?, ?>) call("amberone.bs", "getPortAndAccessCode", null);
        // After start, the port matches bss.port and the access code is 32 characters long.
        assertEquals(System.getProperty("bss.port"), portAndCode.get("port"));
        assertEquals(32, ((String) portAndCode.get("accessCode")).length());
        // startBS places server.pem and bss.cfg under the data dir and writes install.lst, whose
        // second line reads "1".
        assertTrue(new File(dataDir, "server.pem").isFile());
        assertTrue(new File(dataDir, "data/fac.pkgs/bss.cfg").isFile());
        assertEquals("1", Files.readAllLines(new File(dataDir, "data/fac.pkgs/install.lst").toPath()).get(1));
    }

    private void runBssService() throws Exception {
        // Starting BSSService directly and running services repeats the data preparation without
        // going through the channel.
        app.activity().startService(new Intent(app.activity(), BSSService.class));
        app.runServices();
    }

    @Test
    public void dataFilesAreCopiedOnlyWhenTheListsSecondLineChanged() throws Exception {
        call("amberone.bs", "startBS", null);
        File cfg = new File(dataDir, "data/fac.pkgs/bss.cfg");
        File list = new File(dataDir, "data/fac.pkgs/install.lst");
        assertTrue(cfg.delete());
        runBssService();
        // The list's second line is still "1", so the deleted bss.cfg is not copied again.
        assertFalse(cfg.exists());

        // Changing the second line to "0" marks the data as needing a copy.
        Files.write(list.toPath(), "fac.pkgs\n0\n".getBytes());
        // A failed copy keeps the old list, so the next run copies again.
        assertTrue(cfg.mkdir());
        runBssService();
        // The copy failed, so install.lst still reads "0" and the next run tries again.
        assertEquals("0", Files.readAllLines(list.toPath()).get(1));
        assertTrue(cfg.delete());
        // With the directory gone, the copy succeeds and bss.cfg is a regular file again.
        runBssService();
        assertTrue(cfg.isFile());
    }

    @Test
    public void bsVersionComesFromManifestWithPlaceholdersAsZero() throws Exception {
        // The version is read from the bs_version manifest metadata.
        assertEquals("1.0.0", call("amberone.bs", "getBsVersion", null));
        android.os.Bundle metaData = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.telrovo.amberone").applicationInfo.metaData;
        // An unfilled placeholder value or an empty string gives "0.0.0".
        metaData.putString("bs_version", "bsVersion");
        assertEquals("0.0.0", call("amberone.bs", "getBsVersion", null));
        metaData.putString("bs_version", "");
        assertEquals("0.0.0", call("amberone.bs", "getBsVersion", null));
    }

    @Test
    public void thirdPartyPathIsUnderDataDir() throws Exception {
        // The path lies under the data dir and ends with a slash.
        assertEquals(dataDir + "/Examplesoft/LiFE/third party/", call("amberone.bs", "getThirdPartyPath", null));
    }

    @Test
    public void locationPermissionGrantedOrDeniedWithRationale() throws Exception {
        // When a rationale should be shown and the permission is not held, the reply is "denied"
        // and no request is made.
        shadowOf(app.activity().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        assertEquals("denied", call("amberone.bs", "location_permission", null));
        assertTrue(shadowOf(app.activity()).getLastRequestedPermission() == null);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("granted", call("amberone.bs", "location_permission", null));
    }

    @Test
    public void storagePermissionRequestedTimesOutOrIsGranted() throws Exception {
        // Without a grant, a request with code 100 is made and the reply is "timeout".
        assertEquals("timeout", call("amberone.bs", "storage_permission", null));
        assertEquals(100, shadowOf(app.activity()).getLastRequestedPermission().requestCode);
        // The user's answer comes through the main thread while the request waits.
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // AppRunner.call idles the main looper while it waits, so the posted grant lands while the
        // request is pending and the reply is "granted".
        assertEquals("granted", call("amberone.bs", "storage_permission", null));
    }

    private static JSONObject nativeAnswer(Object reply, String call) throws Exception {
        // The reply is a JSON string whose result must be true and whose data.call must name the
        // method called.
        JSONObject json = new JSONObject((String) reply);
        assertTrue(json.getBoolean("result"));
        assertEquals(call, json.getJSONObject("data").getString("call"));
        return json.getJSONObject("data");
    }

    @Test
    public void clientCallsPassArgumentsToNativeSide() throws Exception {
        JSONArray args = nativeAnswer(call("amberone.bs.01", "clientUpdateApp",
                "{\"appName\":\"a\",\"appVersion\":\"1.2\",\"jsonDeviceInfo\":\"{}\"}"), "clientUpdateApp").getJSONArray("args");
        // Arguments reach the native side in the order appName, appVersion, jsonDeviceInfo.
        assertEquals("[\"a\",\"1.2\",\"{}\"]", args.toString());
        nativeAnswer(call("amberone.bs.01", "clientRegisterApp", null), "clientRegisterApp");
        nativeAnswer(call("amberone.bs.01", "clientGetAppId", null), "clientGetAppId");
        args = nativeAnswer(call("amberone.bs.01", "clientStoreAppInfo",
                "{\"platformVersion\":\"\",\"jsonDeviceInfo\":\"{\\\"os\\\":1}\"}"), "clientStoreAppInfo").getJSONArray("args");
        // An empty platformVersion is accepted and passed through as "", and jsonDeviceInfo is
        // passed as the same string.
        assertEquals("", args.getString(0));
        assertEquals("{\"os\":1}", args.getString(1));
    }

    @Test
    public void clientCallsRejectMissingOrEmptyArguments() throws Exception {
        // Rejected are a missing appName, an empty appVersion, a missing jsonDeviceInfo, a missing
        // platformVersion, and an empty jsonDeviceInfo for clientStoreAppInfo.
        assertEquals(FALSE_RESULT, call("amberone.bs.01", "clientUpdateApp", "{\"appVersion\":\"1\",\"jsonDeviceInfo\":\"x\"}"));
        assertEquals(FALSE_RESULT, call("amberone.bs.01", "clientUpdateApp", "{\"appName\":\"a\",\"appVersion\":\"\",\"jsonDeviceInfo\":\"x\"}"));
        assertEquals(FALSE_RESULT, call("amberone.bs.01", "clientUpdateApp", "{\"appName\":\"a\",\"appVersion\":\"1\"}"));
        assertEquals(FALSE_RESULT, call("amberone.bs.01", "clientStoreAppInfo", "{\"jsonDeviceInfo\":\"x\"}"));
        assertEquals(FALSE_RESULT, call("amberone.bs.01", "clientStoreAppInfo", "{\"platformVersion\":\"1\",\"jsonDeviceInfo\":\"\"}"));
    }

    @Test
    public void coreOperationPassesRequestOrNull() throws Exception {
        JSONObject data = nativeAnswer(call("core_operation_channel", "coreOperation", "{\"request\":\"{\\\"op\\\":1}\"}"), "coreOperation");
        // The request string is passed unchanged as the only argument.
        assertEquals("{\"op\":1}", data.getJSONArray("args").getString(0));
        data = nativeAnswer(call("core_operation_channel", "coreOperation", "{}"), "coreOperation");
        // Without a request key the native side gets a JSON null argument rather than a rejection.
        assertTrue(data.getJSONArray("args").isNull(0));
    }

    @Test
    public void unknownMethodsAreNotImplemented() throws Exception {
        // Every handler, including amberone.cr and lw.amberone, answers an unknown method with
        // notImplemented.
        for (String channel : new String[] {"amberone.bs", "amberone.bs.01", "core_operation_channel",
                "amberone.cr", "lw.amberone"}) {
            assertEquals(channel, "notImplemented", app.call(channel, "noSuchMethod", null).kind);
        }
    }
}
