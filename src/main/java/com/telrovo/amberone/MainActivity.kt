/*
 * Bridges a Flutter UI to native Android code. configureFlutterEngine registers five method
 * channels and two event channels, and their handlers in the companion object unpack the argument
 * maps and pass the work on to NativeWrapper or to this activity's own helpers. Two event sinks
 * kept in the companion send lifecycle names and deep-link URIs back to Dart; the stream handlers
 * set them when Dart listens and clear them when it cancels. Permission requests run on a shared
 * thread pool, poll until the grant arrives or time runs out, and then reply on the UI thread.
 */
package com.telrovo.amberone

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.app.usage.StorageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.storage.StorageManager
import android.util.Log
import android.webkit.MimeTypeMap

import androidx.annotation.NonNull
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import java.io.File
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * All channel state sits in the companion, so it is shared by every instance of this activity in
 * the process; handlers that need instance methods take the activity as a parameter.
 */
class MainActivity: FlutterActivity() {
    companion object {
        private val TAG = "MainActivity"

        /**
         * Dispatches calls on the "amberone.bs" channel. Every known method replies through
         * result.success, at once except the permission requests, which wait on the executor and
         * reply on the main thread. Unknown names get notImplemented.
         */
        private fun onBsMethodCall(context: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "startBS" -> result.success(context.startBsService())
                "location_permission" -> executor.execute {
                    val status = context.requestLocationPermission()
                    context.runOnUiThread { result.success(status) }
                }
                "getBsVersion" -> result.success(context.getBsVersion())
                "getPortAndAccessCode" -> result.success(NativeWrapper.bssReady())
                "getThirdPartyPath" -> result.success(context.getThirdPartyPath())
                "getBsRunning" -> result.success(bsRunning)
                "storage_permission" -> executor.execute {
                    val status = context.requestStoragePermission()
                    context.runOnUiThread { result.success(status) }
                }
                else -> result.notImplemented()
            }
        }
        
        /**
         * Each client call checks its string arguments and, when one is unusable, replies with the
         * JSON text {"result":false, "data":null} through result.success rather than result.error,
         * so Dart parses a failure string.
         */
        private fun onBs01MethodCall(call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "clientUpdateApp" -> {
                    // The map cast is unchecked, so Dart must send a map. Only the values use safe
                    // casts, so a missing key or a non-string value reads as null.
                    val argument = call.arguments as HashMap<*, *>
                    val appName = argument["appName"] as? String
                    // A missing value and an empty value are treated alike. The checks run in
                    // order, so an empty appName replies before appVersion is read.
                    if (appName == null || appName.isEmpty()) {
                        result.success("{\"result\":false, \"data\":null}")
                        return
                    }
                    val appVersion = argument["appVersion"] as? String
                    if (appVersion == null || appVersion.isEmpty()) {
                        result.success("{\"result\":false, \"data\":null}")
                        return
                    }
                    val jsonDeviceInfo = argument["jsonDeviceInfo"] as? String
                    if (jsonDeviceInfo == null || jsonDeviceInfo.isEmpty()) {
                        result.success("{\"result\":false, \"data\":null}")
                        return
                    }

                    result.success(NativeWrapper.clientUpdateApp(appName, appVersion, jsonDeviceInfo))
                }

                "clientRegisterApp" -> {
                    result.success(NativeWrapper.clientRegisterApp())
                }

                "clientStoreAppInfo" -> {
                    val argument = call.arguments as HashMap<*, *>

                    val platformVersion = argument["platformVersion"] as? String

                    val jsonDeviceInfo = argument["jsonDeviceInfo"] as? String

                    // platformVersion is only checked for null and may be empty, while
                    // jsonDeviceInfo must be non-empty; for example platformVersion "" with valid
                    // device info is still passed on.
                    if (platformVersion == null || jsonDeviceInfo == null || jsonDeviceInfo.isEmpty()) {
                        result.success("{\"result\":false, \"data\":null}")
                        return
                    }

                    result.success(NativeWrapper.clientStoreAppInfo(platformVersion, jsonDeviceInfo))

                }

                "clientGetAppId" -> {
                    result.success(NativeWrapper.clientGetAppId())
                }

                else -> result.notImplemented()
            }
        }

        private fun onCoreOperationMethodCall(call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "coreOperation" -> {
                    val argument = call.arguments as HashMap<*, *>

                    // A missing or non-string "request" makes the cast throw, and the catch turns
                    // it into null. That null is still passed to NativeWrapper.coreOperation
                    // instead of being answered here.
                    val requestJson = try {
                        argument["request"] as String
                    } catch (e: Exception) {
                        null
                    }
                    result.success(NativeWrapper.coreOperation(requestJson))
                }
                else -> result.notImplemented()
            }
        }

        /**
         * Answers a single method on the "amberone.cr" channel; every other name gets
         * notImplemented.
         */
        private fun onAlbumInfoMethodCall(call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "getNativeAlbumInfo" ->  result.success(NativeWrapper.getNativeAlbumInfo())
                else -> result.notImplemented()
            }
        }

        private fun onLwMethodCall(context: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            // Only getVideoUrlWithId replies through ResultWrapper. Every other branch replies on
            // the raw result, with null for the calls that return nothing.
            when (call.method) {
                "getFreeDiskSpaceInBytes" -> {
                    result.success(context.getFreeDiskSpaceInBytes())
                }
                "getTotalDiskSpaceInBytes" -> {
                    result.success(context.getTotalDiskSpaceInBytes())
                }
                "getLiFEFolderRootPath" -> {
                    result.success(context.getLiFEFolderRootPath())
                }
                "foregroundService" -> {
                    // The reply is sent as soon as the service start or stop has been requested,
                    // without waiting for the service to come up or go down.
                    context.toggleForegroundService(call.arguments)
                    result.success(null)
                }
                "backgroundJobService" -> {
                    context.updateBackgroundJob(call.arguments)
                    result.success(null)
                }
                "getThumbnail" -> {
                    result.success(context.getThumbnail(call.arguments))
                }
                "getVideoUrlWithId" -> {
                    // call.arguments are not handed to ResultWrapper; it gets only the result to
                    // reply through.
                    ResultWrapper(result).reply()
                }
                "getAppName" -> {
                    result.success(context.getAppName(call.arguments))
                }
                "shareToSocialMedia" -> {
                    context.shareToSocialMedia(call.arguments)
                    result.success(null)
                }
                else -> {
                    result.notImplemented()
                }
            }
        }

        /**
         * onNewIntent compares incoming deep-link URIs against this scheme; URIs with any other
         * scheme are logged and not forwarded.
         */
        private val scheme: String = "amberix"
        private val jumpPageChannel: String = "lw.amberone.jumpPage"
        private val appLifeCycleChannel: String = "lw.amberone.appLifeCycle"

        /**
         * Each sink is non-null only between onListen and onCancel of its stream handler, so every
         * sender checks for null before it emits.
         */
        private var appLifeCycleSink: EventChannel.EventSink? = null
        private var jumpPageSink: EventChannel.EventSink? = null

        /**
         * Keeps BSSService from being started twice within one process.
         */
        private var bsRunning = false
        private var jobScheduler: JobScheduler? = null
        /**
         * A fixed id makes each enable replace the same scheduled job and lets a disable cancel it
         * by id alone.
         */
        private var jobId: Int = 1234

        /**
         * Eleven core threads handle the first eleven tasks. The next eleven wait in the bounded
         * queue, and only the 23rd concurrent task starts an extra thread, up to 1000. Extra
         * threads end after 200 idle minutes.
         */
        private val executor = ThreadPoolExecutor(11, 1000,
            200, TimeUnit.MINUTES, ArrayBlockingQueue(11))
        /**
         * Empty until onCreate fills it in; FileProvider.getUriForFile in shareToSocialMedia looks
         * up the provider by this authority.
         */
        private var fileProviderAuthority: String = ""
        /**
         * These codes come back in onRequestPermissionsResult and choose which branch logs the
         * outcome.
         */
        private val STORAGE_PERMISSION_REQUEST_ID = 100
        private val LOCATION_PERMISSION_REQUEST_ID = 101
        private val UNUSED_REQUEST_ID = 102
        private val REQUEST_PERMISSION_LIST_ID = 103
    }

    /**
     * The authority is the runtime package name plus ".fileprovider". It is set after
     * super.onCreate and before Dart can ask for a share.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i(TAG, "==> MainActivity::onCreate")
        super.onCreate(savedInstanceState)
        fileProviderAuthority = this.packageName + ".fileprovider"
    }

    /**
     * Dart is told about onDestroy before the native service is stopped and before the base class
     * tears down.
     */
    override fun onDestroy() {
        sendLifecycleEvent("onDestroy")
        NativeWrapper.bsServiceStop()
        super.onDestroy()
    }

    override fun onPause() {
        sendLifecycleEvent("onPause")
        super.onPause()
    }

    override fun onRestart() {
        sendLifecycleEvent("onRestart")
        super.onRestart()
    }

    override fun onResume() {
        sendLifecycleEvent("onResume")
        super.onResume()
    }

    override fun onStart() {
        sendLifecycleEvent("onStart")
        super.onStart()
    }

    override fun onStop() {
        sendLifecycleEvent("onStop")
        super.onStop()
    }

    /**
     * Only a URI with the app scheme and a known host is sent to Dart, as its full string. Every
     * path calls super.onNewIntent exactly once.
     */
    override fun onNewIntent(intent: Intent) {
        val action = intent.action
        val data = intent.data
        if (data != null) {
            val uriScheme = data.scheme
            if (uriScheme == scheme) {
                val sink = jumpPageSink
                if (sink != null) {
                    var isJump = false
                    when (data.host) {
                        "cameraroll", "people", "photos", "home", "album", "amber", "cloud",  "notification", "setting" -> {
                            isJump = true
                        }
                    }

                    if (isJump) {
                        Log.d(TAG, "onNewIntent uri = $data, jump to ${data.host}")
                        // The whole URI text, including any path or query, goes to Dart, which
                        // parses it there.
                        sink.success(data.toString())
                        // The early return skips the super call at the end, so super is called
                        // here to keep base handling the same on every path.
                        super.onNewIntent(intent)
                        return
                    } else {
                        Log.d(TAG, "onNewIntent unknown host ${data.host}")
                    }
                } else {
                    Log.e(TAG, "onNewIntent $jumpPageChannel event sink is null")
                }
            } else {
                Log.i(TAG, "onNewIntent scheme = $uriScheme, ignored")
            }
        }
        super.onNewIntent(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.i(TAG, "onActivityResult, requestCode : $requestCode, resultCode : $resultCode")
        // Only the two codes go to NativeWrapper; the returned Intent data is not passed on.
        NativeWrapper.onActivityResult(requestCode, resultCode)
    }

    /**
     * Generated plugins are registered before the custom channels are created. A channel created
     * with a name already in use replaces that name's handler.
     */
    override fun configureFlutterEngine(@NonNull flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger,"amberone.bs").setMethodCallHandler {
            call, result -> onBsMethodCall(this, call, result)
        }
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger,"amberone.bs.01").setMethodCallHandler {
            call, result -> onBs01MethodCall(call, result)
        }

        registerCoreOperationChannel(flutterEngine)
        registerLwChannel(flutterEngine)
        registerAmberCrChannel(flutterEngine)
        registerLifecycleChannels(flutterEngine)
    }

    /**
     * These branches only log the outcome. The value Dart receives comes from the polling in
     * requestLocationPermission and requestStoragePermission, not from this callback.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            STORAGE_PERMISSION_REQUEST_ID -> {
                // Only one permission is requested under this code, so index 0 holds its result.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Log.i(TAG, "==> permission is granted")
                } else {
                    Log.i(TAG, "==> permission is not granted")
                }
                return
            }

            LOCATION_PERMISSION_REQUEST_ID -> {
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Log.i(TAG, "==> ACCESS_FINE_LOCATION_ID is granted")
                } else {
                    Log.i(TAG, "==> ACCESS_FINE_LOCATION_ID is not granted")
                }
                return
            }

            // permissions and grantResults are read as parallel arrays, one index per permission.
            // An empty grantResults is logged as a denial of all of them.
            REQUEST_PERMISSION_LIST_ID -> {
                if (grantResults.isNotEmpty()) {
                    for (i in grantResults.indices) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            Log.i(TAG, "==> ${permissions[i]} with REQUEST_PERMISSION_LIST_ID is granted")
                        } else {
                            Log.i(TAG, "==> ${permissions[i]} with REQUEST_PERMISSION_LIST_ID NOT granted")
                        }
                    }
                } else {
                    Log.i(TAG, "==> All permissions with REQUEST_PERMISSION_LIST_ID are denied")
                }
                return
            }

            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * dartExecutor is passed directly as the messenger, whereas the other channels use its
     * binaryMessenger.
     */
    fun registerAmberCrChannel(flutterEngine: FlutterEngine) {
        MethodChannel(flutterEngine.dartExecutor, "amberone.cr").setMethodCallHandler {
            call, result -> onAlbumInfoMethodCall(call, result)
        }
    }

    // Forwards the lifecycle event to Flutter, or only logs it when nobody listens.
    private fun  sendLifecycleEvent(event: String) {
        // Copying the sink to a local makes the null check and the send use the same value, even
        // if onCancel clears the field in between.
        val localSink = appLifeCycleSink
        if (localSink != null) {
            localSink.success(event)
        } else {
            Log.i(TAG, event)
        }
    }

    /**
     * Turns each given path into a FileProvider content URI, then builds a view or send intent
     * from them. An action other than "view" or "send" does nothing.
     */
    private fun shareToSocialMedia(arguments: Any?) {
        val argument = arguments as HashMap<*, *>
        val title = argument["title"] as? String
        val paths = argument["paths"] as? ArrayList<String>
        val text = argument["text"] as? String
        val action = argument["action"] as? String
        val fileList = ArrayList<Uri>()
        val fileExts = ArrayList<String>()
        val fileMimeTypes = ArrayList<String>()

        if (paths != null) {
            for (filePath in paths) {
                // The extension is the text after the last dot, in lower case; "img/a.JPG" gives
                // "jpg". A name with no dot gives the whole path, which usually has no MIME type.
                val fileExt = filePath.split(".").last().lowercase()
                fileExts.add(fileExt)
                val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt)
                // A path with no known MIME type adds no entry, so fileMimeTypes can be shorter
                // than fileList and their indices need not line up.
                if (mime != null) {
                    fileMimeTypes.add(mime)
                }
                // Paths under /sdcard are used as given; all others are relative to the app data
                // directory. For example, "img/a.jpg" becomes dataDir + "/img/a.jpg".
                val file = if (filePath.startsWith("/sdcard")) {
                    File("/", filePath)
                } else {
                    File("/", applicationInfo.dataDir + "/" + filePath)
                }
                // getUriForFile throws for a file outside the provider's configured paths, and
                // that ends the whole call before any intent is started.
                val uri =
                    FileProvider.getUriForFile(this, fileProviderAuthority, file)
                fileList.add(uri)
            }
        }

        var intent: Intent? = null
        // The "view" action opens only the first file, using the first MIME type found, or "*/*"
        // when none is known. With no paths there is nothing to open.
        if (action == "view") {
            if (fileList.isEmpty()) return
            intent = Intent(Intent.ACTION_VIEW)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            intent.setDataAndType(fileList[0], fileMimeTypes.firstOrNull() ?: "*/*")
        } else if (action == "send") {
            var shareIntent: Intent? = null
            if (fileList.size == 1) {
                shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileList[0])
                if (fileMimeTypes.size != 0) {
                    shareIntent.type = fileMimeTypes[0]
                } else {
                    shareIntent.type = "*/*"
                }
            } else if (fileList.size > 1) {
                shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileList)
                shareIntent.type = "*/*"
            }

            // No paths means there is nothing to share, so no chooser is shown.
            if (shareIntent == null) return
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // title may be null, in which case the chooser is created without a title.
            intent = Intent.createChooser(shareIntent, title)

            // Every app that can take the chooser intent gets access to the shared files.
            val resInfoList = packageManager.queryIntentActivities(intent!!, PackageManager.MATCH_DEFAULT_ONLY)
            for (resolveInfo in resInfoList) {
                val packageName = resolveInfo.activityInfo.packageName
                for (uri in fileList) {
                    grantUriPermission(
                        packageName,
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                }
            }
        }

        // Reached with a null intent only when action is neither "view" nor "send", or is missing.
        if (intent == null) return

        startActivity(intent)
    }

    /**
     * Adds up the free bytes of every storage volume. A volume with a null uuid is the primary one
     * and maps to UUID_DEFAULT. A uuid string that UUID.fromString rejects throws, and that volume
     * is left out of the sum, so the result is 0 if every volume fails.
     */
    private fun getFreeDiskSpaceInBytes(): Long {
        var freeSpace = 0L
        val storageManager = getContext().getSystemService(Context.STORAGE_SERVICE) as StorageManager
        val storageStatsManager = getContext().getSystemService(Context.STORAGE_STATS_SERVICE) as StorageStatsManager
        val volumes = storageManager.storageVolumes
        for (volume in volumes) {
            try {
                val uuidString = volume.uuid
                val uuid = uuidString?.let { UUID.fromString(it) } ?: StorageManager.UUID_DEFAULT
                freeSpace += storageStatsManager.getFreeBytes(uuid)
            } catch (e: Exception) {
                println("[MainActivity.kt] getFreeDiskSpaceInBytes: ${e.message}")
            }
        }
        return freeSpace
    }

    /**
     * Same volume walk as getFreeDiskSpaceInBytes, summing total bytes; a failing volume is
     * skipped, so the figure can be below the real capacity.
     */
    private fun getTotalDiskSpaceInBytes(): Long {
        var totalSpace = 0L
        val storageManager = getContext().getSystemService(Context.STORAGE_SERVICE) as StorageManager
        val storageStatsManager = getContext().getSystemService(Context.STORAGE_STATS_SERVICE) as StorageStatsManager
        val volumes = storageManager.storageVolumes
        for (volume in volumes) {
            try {
                val uuidString = volume.uuid
                val uuid = uuidString?.let { UUID.fromString(it) } ?: StorageManager.UUID_DEFAULT
                totalSpace += storageStatsManager.getTotalBytes(uuid)
            } catch (e: Exception) {
                println("[MainActivity.kt] getTotalDiskSpaceInBytes: ${e.message}")
            }
        }
        return totalSpace
    }

    /**
     * The path ends with a slash, so callers can append file names directly.
     */
    private fun getLiFEFolderRootPath(): String {
        return applicationInfo.dataDir + "/Examplesoft/LiFE/";
    }

    private fun getThirdPartyPath(): String {
        return applicationInfo.dataDir + "/Examplesoft/LiFE/third party/";
    }

    private fun getAppName(arguments: Any?): String {
        val argument = arguments as HashMap<*, *>
        // packages becomes null when it is missing or not a list, and that null is passed on to
        // NativeWrapper.getAppName as is.
        return NativeWrapper.getAppName(argument["packages"] as? ArrayList<String>)
    }

    private fun getThumbnail(arguments: Any?): ByteArray? {
        val argument = arguments as HashMap<*, *>
        // A missing or non-string path makes the reply null without calling native code.
        val path = argument["path"] as? String ?: return null
        var width = argument["width"] as? Int ?: 0;
        var height = argument["height"] as? Int ?: 0;
        // If either side is missing or not positive, both sides reset. For example, width 640 with
        // height 0 gives 320x320. A Dart int too large for 32 bits arrives as Long, fails the Int
        // cast, and also falls back.
        if (width <= 0 || height <= 0) {
            width = 320;
            height = 320;
        }
        // 0.8 is used whenever "quality" is absent or not a number. Dart doubles arrive as Double.
        val quality = (argument["quality"] as? Number)?.toFloat() ?: 0.8F
        return NativeWrapper.get_thumbnail_buffer(path, width, height, quality)
    }

    /**
     * Reads the "bs_version" string from application meta-data; an empty value or the literal
     * "bsVersion" is reported as "0.0.0". The key must be present as a string, or the cast throws.
     */
    private fun getBsVersion(): String {
        val app: ApplicationInfo = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        val bundle = app.metaData
        var version: String = bundle.get("bs_version") as String
        if (version == "" || version == "bsVersion") {
            version = "0.0.0"
        }
        return version
    }

    /**
     * The service is started at most once per process, but NativeWrapper gets this context and
     * activity on every call, and the reply is always true.
     */
    private fun startBsService(): Boolean {
        Log.i(TAG, "==> MainActivity::onStartBS")
        if (!bsRunning) {
            startService(Intent(this, BSSService::class.java))
            bsRunning = true
        }
        NativeWrapper.setContext(this)
        NativeWrapper.setActivity(this)
        return true
    }

    /**
     * Returns "granted", "timeout" or "denied". "denied" means a rationale should be shown, and no
     * dialog is raised in that case. Otherwise the dialog is requested and the permission is
     * re-checked every 500 ms for up to 5 s, about ten checks. It blocks, so it runs on the
     * executor.
     */
    fun requestLocationPermission(): String {
        var requestStatus = "denied"
        val res = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        when (res) {
            PackageManager.PERMISSION_DENIED -> {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Log.i(TAG, "==> ${Manifest.permission.ACCESS_FINE_LOCATION} is not granted, requestPermissions")
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST_ID)
                    requestStatus = "timeout"
                    // Polls until the permission is granted or the wait runs out.
                    val start = System.currentTimeMillis()
                    while (System.currentTimeMillis() - start < 5000L) {
                        val res = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        if (res == PackageManager.PERMISSION_GRANTED){
                            requestStatus = "granted"
                            break
                        } else {
                            Thread.sleep(500L)
                        }
                    }
                    if (requestStatus != "granted") {
                        Log.i(TAG, "==> ${Manifest.permission.ACCESS_FINE_LOCATION} is timeout")
                    }
                } else {
                    Log.i(TAG, "==> ${Manifest.permission.ACCESS_FINE_LOCATION} is not granted, shouldShowRequestPermissionRationale")
                }
            }

            PackageManager.PERMISSION_GRANTED -> {
                requestStatus = "granted"
                Log.i(TAG, "==> ${Manifest.permission.ACCESS_FINE_LOCATION} is granted")
            }
        }
        return requestStatus
    }

    /**
     * Same flow as requestLocationPermission, but polls every 200 ms for only 1 s, about five
     * checks, so a slow user answer yields "timeout" even if permission is granted later.
     */
    fun requestStoragePermission(): String {
        Log.i(TAG, "==> requestStorage")
        var requestStatus = "denied"
        val res = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        when (res) {
            PackageManager.PERMISSION_DENIED -> {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Log.i(TAG, "==> ${Manifest.permission.WRITE_EXTERNAL_STORAGE} is not granted, requestPermissions")
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), STORAGE_PERMISSION_REQUEST_ID)
                    requestStatus = "timeout"
                    // Polls until the permission is granted or the wait runs out.
                    val start = System.currentTimeMillis()
                    while (System.currentTimeMillis() - start < 1000L) {
                        val res = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        if (res == PackageManager.PERMISSION_GRANTED){
                            requestStatus = "granted"
                            break
                        } else {
                            Thread.sleep(200L)
                        }
                    }
                    if (requestStatus != "granted") {
                        Log.i(TAG, "==> ${Manifest.permission.WRITE_EXTERNAL_STORAGE} is timeout")
                    }
                } else {
                    Log.i(TAG, "==> ${Manifest.permission.WRITE_EXTERNAL_STORAGE} is not granted, shouldShowRequestPermissionRationale")
                }
            }

            PackageManager.PERMISSION_GRANTED -> {
                requestStatus = "granted"
                Log.i(TAG, "==> ${Manifest.permission.WRITE_EXTERNAL_STORAGE} is granted")
            }
        }
        return requestStatus
    }

    /**
     * When enable is true, schedules BackgroundJobService every 900000 ms, which is 15 minutes,
     * with no network or charging needs, persisted across reboots. Rescheduling the same jobId
     * replaces the earlier job. A missing or non-boolean enable counts as false and cancels the
     * job.
     */
    private fun updateBackgroundJob(arguments: Any?) {
        val argument = arguments as HashMap<*, *>
        val enable = argument["enable"] as? Boolean ?: false
        Log.d(TAG, "BackgroundJobService enable = $enable")
        if (enable) {
            jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val compName = ComponentName(context, BackgroundJobService::class.java)
            val jobInfo = JobInfo.Builder(jobId, compName)
                .setPeriodic(900000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setRequiresCharging(false)
                .setPersisted(true)
                .build()
            jobScheduler?.schedule(jobInfo)
        } else {
            // jobScheduler is only set by an earlier enable in this process. After a restart the
            // persisted job is cancelled through the system's scheduler.
            (jobScheduler ?: context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).cancel(jobId)
        }
    }

    /**
     * Routes "core_operation_channel" calls to onCoreOperationMethodCall, which holds no reference
     * to the activity.
     */
    private fun registerCoreOperationChannel(flutterEngine: FlutterEngine) {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "core_operation_channel").setMethodCallHandler {
            call, result -> onCoreOperationMethodCall(call, result)
        }
    }

    /**
     * The handler captures this activity, so the helpers run against whichever instance last
     * configured the engine.
     */
    fun registerLwChannel(flutterEngine: FlutterEngine) {
        MethodChannel(flutterEngine.dartExecutor,"lw.amberone").setMethodCallHandler {
            call, result -> onLwMethodCall(this, call, result)
        }
    }

    /**
     * Dart must listen on these channels before onNewIntent or a lifecycle callback can reach it;
     * until then events are only logged.
     */
    private fun registerLifecycleChannels(flutterEngine: FlutterEngine) {
        EventChannel(flutterEngine.dartExecutor, jumpPageChannel)
            .setStreamHandler(JumpPageStreamHandler())
        EventChannel(flutterEngine.dartExecutor, appLifeCycleChannel)
            .setStreamHandler(AppLifeCycleStreamHandler())
    }

    /**
     * A missing or non-boolean enable is treated as false and stops ForegroundService.
     */
    private fun toggleForegroundService(arguments: Any?) {
        val argument = arguments as HashMap<*, *>
        val enable = argument["enable"] as? Boolean ?: false
        if (enable) startService(Intent(this, ForegroundService::class.java))
        else stopService(Intent(this, ForegroundService::class.java))
    }

    /**
     * Stores the sink in the companion, so only one listener is kept; a new onListen replaces the
     * previous sink.
     */
    private class JumpPageStreamHandler : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            jumpPageSink = events
        }

        override fun onCancel(obj: Any?) {
            jumpPageSink = null
        }
    }

    /**
     * Works like JumpPageStreamHandler but for appLifeCycleSink, which sendLifecycleEvent reads on
     * every lifecycle callback.
     */
    private class AppLifeCycleStreamHandler : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            appLifeCycleSink = events
        }

        override fun onCancel(obj: Any?) {
            appLifeCycleSink = null
        }
    }
}
