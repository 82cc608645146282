/*
 * Static bridge between a native library and the Android platform: it loads the library, holds a
 * context and activity passed in by setters, and answers calls about app labels, media
 * permissions, MediaStore listings and album counts, thumbnails, media deletion and a hashed
 * device id, mostly as JSON strings or int codes. setContext must run before any method that reads
 * _ctx. Deletion from Android 11 also needs setActivity, and the host activity must forward its
 * results to onActivityResult, because delete_by_request blocks its thread polling two volatile
 * fields that onActivityResult sets. The native entry points are declared at the end.
 */
package com.telrovo.amberone;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeWrapper {
    private static final String LOG_TAG = "NativeWrapper";
    /**
     * Application context from setContext; every permission check, query and deletion reads it, so
     * calling those before setContext throws NullPointerException.
     */
    private static Context _ctx;
    /**
     * Activity from setActivity, used only by delete_by_request to launch the system delete
     * confirmation.
     */
    private static Activity _activity;
    /**
     * Returned with the port by bssReady; empty until setBsAccessCode runs.
     */
    private static String bsAccessCode = "";
    private static int permissionCheck;
    /**
     * SDK level read once at class load and compared with the Android 9 level in
     * file_type_scanner.
     */
    private static int _osVersion = android.os.Build.VERSION.SDK_INT;
    private static int _android9 = Build.VERSION_CODES.P;
    /**
     * From this level on, the media permissions replace the storage permissions in the permission
     * checks.
     */
    private static int _android13Sdk = Build.VERSION_CODES.TIRAMISU;
    /**
     * Request code sent with the delete intent and matched in onActivityResult to pick out the
     * delete reply from other activity results.
     */
    private static final int REQUEST_MEDIA_DELETE = 102;

    /**
     * Cleared before the delete dialog launches and set by onActivityResult; volatile so the
     * polling loop in delete_by_request sees a write made on another thread.
     */
    private static volatile boolean _receive_request_result = false;
    /**
     * Result code of the delete dialog, written before the flag above so it is already in place
     * when the poller sees the flag true.
     */
    private static volatile int _request_delete_result;
    static {
        // Loads the native library when the class initialises, so the native methods below are
        // linked before any caller can reach them.
        System.loadLibrary("bss");
    }
    /**
     * True below API 23, where permissions are granted at install rather than at run time.
     */
    public static boolean android_sdk_lower_than_M() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }
    public static void setContext(Context ctx) {
        _ctx = ctx;
    }

    public static void setActivity(Activity activity) {
        _activity = activity;
    }

    public static void setBsAccessCode(String bsAccessCode) {
        NativeWrapper.bsAccessCode = bsAccessCode;
    }
    /**
     * Bit flags for the targetType of mediaStoreGetList; OR them together, for example IMAGE |
     * VIDEO gives 3 and queries both tables.
     */
    public static final class MediaType {
        public static int IMAGE = 0x1;
        public static int VIDEO = 0x2;
    }
    /**
     * Values for the matchMode of mediaStoreGetList, compared by equality, so any other value
     * applies no path filter.
     */
    public static final class PathMatchMode {
        public static int LIKE = 0x1;
        public static int NOT_LIKE = 0x2;
    }
    /**
     * Builds a JSON object that maps each package name to its label; a package whose label can't
     * be read maps to an empty string, and a repeated name keeps a single key.
     */
    public static String getAppName(ArrayList<String> array_package_name) {
        JSONObject appName = new JSONObject();
        for(String packageName : array_package_name) {
            String aName = get_app_name_by_package_name(packageName);
            try {
                appName.put(packageName, aName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return appName.toString();
    }
    /**
     * A package that isn't installed makes getApplicationInfo throw, which is caught here and
     * turned into an empty string.
     */
    public static String get_app_name_by_package_name(String packageName) {
        PackageManager packageManager = _ctx.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "");
        } catch (Exception e) {
            e.printStackTrace();
            String fun_name = String.format("==> Fail to get app name for package:%s", packageName);
            Log.e(LOG_TAG, fun_name);
            return "";
        }
    }
    /**
     * Returns 1 only when both permissions of the version's pair are granted (images and video
     * from Android 13, read and write storage below it), and 0 otherwise.
     */
    public static int getAndroidPhotoPermission() {
        int permissionNumber = 0;
        if(android.os.Build.VERSION.SDK_INT >= _android13Sdk) {
            // android 13 or later
            if(ContextCompat.checkSelfPermission(_ctx, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(_ctx, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED)
            {
                permissionNumber = 0;
            } else {
                permissionNumber = 1;
            }

        } else {
            // lower than android 13
            if(ContextCompat.checkSelfPermission(_ctx, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(_ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                permissionNumber = 0;
            } else {
                permissionNumber = 1;
            }
        }
        return permissionNumber;
    }
    /**
     * Path of the shared DCIM folder on primary external storage; the folder is neither checked
     * nor created.
     */
    public static String getDCIMPath() {
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        return file.getAbsolutePath();
    }

    /**
     * Writes a thumbnail file. It returns -1 when the source is missing or is neither image nor
     * video, and 0 without writing when the output already exists. Otherwise it returns whatever
     * ThumbnailCreator returns. The type is scanned before the source is checked.
     */
    public static int generate_thumbnail(String in_path, String out_path, int width, int height, float quality) {
        // get the file type
        String file_type = file_type_scanner(in_path);

        File src = new File(in_path);
        if(!src.exists()) {
            Log.e(LOG_TAG, String.format("%s src file : %s, not exist", file_type, src.getAbsolutePath()));
            return -1;
        }
        File dst = new File(out_path);
        // An existing output is left untouched and reported as 0 rather than overwritten.
        if(dst.exists()) {
            Log.e(LOG_TAG, String.format("%s dst file : %s, already exist", file_type, dst.getAbsolutePath()));
            return 0;
        }

        if(file_type.equals("video")) {
            float percent = 0;
            // quality is a fraction scaled to a percentage; for example, 0.8 gives 80. The frame
            // is taken at percent 0, the start of the video.
            return ThumbnailCreator.generate_video_thumbnail(src, dst,
                                                            width, height,
                                                            (int) (quality * 100), percent);
        } else if(file_type.equals("image")) {
            // Quality is scaled as for video, and the cast truncates: 0.555 gives 55.5, stored as
            // 55.
            return ThumbnailCreator.generate_photo_thumbnail(src, dst,
                    width, height,
                    (int) (quality * 100));
        } else {
            Log.e(LOG_TAG, String.format("%s file : unknow type", file_type, src.getAbsolutePath()));
            return -1;
        }
    }
    /**
     * Asks the native side for a port and pairs it with the stored access code, both as strings;
     * for example, port 8080 becomes "8080".
     */
    public static Map<String, String> bssReady() {
        int port = bssReadyEx();

        Map<String, String> data = new HashMap<>();
        data.put("port", String.valueOf(port));
        data.put("accessCode", bsAccessCode);

        return data;
    }
    /**
     * Tells the native side to exit, then sleeps two seconds on the calling thread; an interrupted
     * sleep is caught and printed.
     */
    public static void bsServiceStop() {
        String funName = String.format("==> NativeWrapper::bsServiceStop");
        Log.i(LOG_TAG, funName);
        try {
            onServiceExit();
            Thread.sleep(2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * In-memory form of generate_thumbnail. It returns the encoded bytes, or null when the source
     * is missing, its type is unknown or any exception is thrown. Here the existence check runs
     * before the type scan.
     */
    public static byte[] get_thumbnail_buffer(String _path, int _width, int _height, float _quality) {
        try {
            File src = new File(_path);
            if(!src.exists()) {
                Log.w(LOG_TAG, "The Source file is not exist: " + _path);
                return null; // error
            }
            String file_type = file_type_scanner(_path);

            if(file_type.equals("video")) {
                float percent = 0;
                return ThumbnailCreator.get_video_thumbnail_stream(src, _width, _height,
                        (int) (_quality * 100), percent).toByteArray();
            } else if(file_type.equals("image")) {
                return ThumbnailCreator.get_photo_thumbnail_stream(src, _width, _height,
                        (int) (_quality * 100)).toByteArray();
            } else {
                Log.e(LOG_TAG, "Error: unknown file type");
            }
        } catch (Exception e) {
            e.printStackTrace();
            String fun_name = String.format("file %s, get thumbnail buffer byte fail", _path);
            Log.e(LOG_TAG, fun_name);
        }
        return null;
    }

    // returns 0 on success, -1 on failure, -2 on timeout
    public static int delete_by_request(ArrayList<String> array_list) {
        // Each path is resolved through path_to_uri, trying images and then video; a path with no
        // row is logged and left out of the request.
        ArrayList<Uri> uri_array = new ArrayList<>();
        for(int i = 0; i < array_list.size(); i ++) {
            String each_path = array_list.get(i);
            Uri each_uri = path_to_uri(each_path);
            if(each_uri == null) {
                String fun_name = String.format("delete_by_request, can't get uri, each_path : %s", each_path);
                Log.i(LOG_TAG, fun_name);
                continue;
            }
            uri_array.add(each_uri);
        }

        // createDeleteRequest exists from API 30, which is why mediaStoreDeleteMultiple routes
        // here only from Android 11; it yields a PendingIntent for the system confirmation dialog.
        final PendingIntent pendingIntent = MediaStore.createDeleteRequest(_ctx.getContentResolver(), uri_array);
        try {
            // The flag is cleared before launch so that a reply left over from an earlier request
            // can't end this wait early.
            _receive_request_result = false;
            // The dialog's outcome arrives later through the activity's result callback, which
            // must pass it to onActivityResult.
            _activity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_MEDIA_DELETE, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            String fun_name = String.format("delete_by_request, exception");
            Log.i(LOG_TAG, fun_name);
            return -1;
        }

        // Polls every 200 ms for up to 10 seconds. If this runs on the thread that delivers
        // activity results, the reply can't arrive until the wait has ended.
        long begin_ms = System.currentTimeMillis();
        long time_pass = 0;
        try {
            while(true) {
                time_pass = System.currentTimeMillis() - begin_ms;
                if(_receive_request_result) {
                    break;
                }

                // The flag is tested before the elapsed time, so a reply seen on the last poll
                // still counts; with no reply by 10000 ms the result is -2.
                if(time_pass >= 10000) {
                    // 10 seconds timeout, that fail
                    return -2;
                }
                Thread.sleep(200);
            }
        } catch (Exception e) {
            String fun_name = String.format("delete_by_request, exception");
            Log.i(LOG_TAG, fun_name);
            return -1;
        }

        String fun_name = String.format("delete_by_request, _receive_request_result : %b, time_pass : %d ms",
                                            _receive_request_result, time_pass);
        Log.i(LOG_TAG, fun_name);

        // delete success when onActivityResult, _receive_request_result is true and _request_delete_result == -1 (Activity.RESULT_OK)
        if(_receive_request_result && _request_delete_result == Activity.RESULT_OK) {
            return 0;
        }

        // A dismissed dialog, or any result code other than RESULT_OK, gives -1.
        return -1;
    }
    // returns 0 on success, -1 when a file can't be deleted
    public static int delete_by_file(ArrayList<String> array_list) {

        // Files table of external storage; for each path, its row is removed by matching the DATA
        // column, so the index follows the file removal.
        final Uri _deleteUri = MediaStore.Files.getContentUri("external");
        for(int i = 0; i < array_list.size(); i ++) {
            String each_path = array_list.get(i);
            String[] selection = new String[]{ each_path };

            File delete_file = new File(each_path);
            if(delete_file.exists()) {

                // A file that exists but won't delete stops the loop with -1; earlier paths stay
                // deleted and later ones are not tried.
                boolean delete_result = delete_file.delete();
                if(!delete_result) {
                    String fun_name = String.format("delete_by_file, delete fail, each_path : %s", each_path);
                    Log.e(LOG_TAG, fun_name);
                    return -1;
                }

            } else {
                // A file that is already gone is not an error, and its index row is still removed
                // below.
                String fun_name = String.format("delete_by_file, file not exist, each_path : %s", each_path);
                Log.i(LOG_TAG, fun_name);
            }

            //                                             _data=?
            _ctx.getContentResolver().delete(_deleteUri, MediaStore.Files.FileColumns.DATA + "=?", selection);
        }
        // Also returned for an empty list.
        return 0;
    }
    /**
     * Receives results forwarded by the host activity; only the delete request code is stored, and
     * any other code is logged and ignored.
     */
    public static void onActivityResult(int request_code, int result_code) {
        if(request_code == REQUEST_MEDIA_DELETE ) {
            // Stored before the flag, so the poller, which reads the flag first, then sees this
            // code.
            _request_delete_result = result_code;
            _receive_request_result = true;
            return;
        }

        String fun_name = String.format("onActivityResult, unknown request_code : %d, result_code : %d", request_code, result_code);
        Log.i(LOG_TAG, fun_name);
        return;

    }
    /**
     * Takes a JSON array of paths and deletes them: from Android 11 by asking the user through
     * delete_by_request, below that directly through delete_by_file. Malformed JSON gives -1 with
     * nothing deleted.
     */
    public static int mediaStoreDeleteMultiple(String jsonArrayPath) {
        try {
            JSONArray jsonArray = new JSONArray(jsonArrayPath);
            ArrayList<String> array_list = new ArrayList<>();
            for(int i = 0; i < jsonArray.length(); i ++) {
                String each_path = jsonArray.getString(i);
                array_list.add(each_path);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return delete_by_request(array_list);
            } else {
                return delete_by_file(array_list);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Appends one JSON object per row of the table to output and returns that same array. Every
     * column is read as a string. A row that throws while being read is dropped silently, so the
     * array can hold fewer entries than the cursor. OWNER_PACKAGE_NAME is added only from Android
     * 10.
     */
    private static JSONArray getMediaJson(Uri table, String selection, String[] selectionArgs, JSONArray output ) {
        ContentResolver cr = _ctx.getContentResolver();
        final String[] columns = null;
        String order = null;
        // A null projection returns every column, and a null order keeps the provider's default.
        Cursor cursor = cr.query(table, columns, selection, selectionArgs, order);

        while (cursor.moveToNext()) {
            try {
                JSONObject media_data = new JSONObject();
                media_data.put(MediaStore.MediaColumns.DATA, cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                media_data.put(MediaStore.MediaColumns.SIZE, cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)));
                media_data.put(MediaStore.MediaColumns.DISPLAY_NAME, cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
                media_data.put(MediaStore.MediaColumns.TITLE, cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                media_data.put(MediaStore.MediaColumns.DATE_ADDED, cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)));
                media_data.put(MediaStore.MediaColumns.DATE_MODIFIED, cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)));
                media_data.put(MediaStore.MediaColumns.MIME_TYPE, cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
                media_data.put(MediaStore.MediaColumns.WIDTH, cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH)));
                media_data.put(MediaStore.MediaColumns.HEIGHT, cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT)));
                media_data.put(MediaStore.MediaColumns._ID, cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    media_data.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.OWNER_PACKAGE_NAME)));
                }
                output.put(media_data);
            } catch (Exception ignored) {}
        }
        cursor.close();
        return output;
    }

    /**
     * Lists images, videos or both as a JSON array string, or returns an empty string when the
     * read permission is missing. From Android 13 the check uses the image permission whichever
     * type is requested.
     */
    public static String mediaStoreGetList(int targetType, int matchMode) {
        String permissionName = "";
        if(android.os.Build.VERSION.SDK_INT >= _android13Sdk) {
            // android 13 or later
            permissionName = Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            // lower than android 13 (API level 33)
            permissionName = Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        if(ContextCompat.checkSelfPermission(_ctx, permissionName) != PackageManager.PERMISSION_GRANTED) {
            String fun_name = String.format("no permission yet");
            Log.i(LOG_TAG, fun_name);
            return "";
        }

        // get android internal storage folder path
        String androidStoragePath = Environment.getExternalStorageDirectory().toString();

        // LIKE keeps only rows whose path starts with the storage root, and NOT_LIKE keeps the
        // rest; a root R gives the pattern R%. Any other mode leaves the selection null and lists
        // every row.
        String selection = null;
        String[] selectionArgs = null;
        if(matchMode == PathMatchMode.LIKE) {
            selection = String.format("%s LIKE?", MediaStore.MediaColumns.DATA);
            selectionArgs = new String[]{ String.format("%s%%", androidStoragePath) };
        }
        if(matchMode == PathMatchMode.NOT_LIKE) {
            selection = String.format("%s NOT LIKE?", MediaStore.MediaColumns.DATA);
            selectionArgs = new String[]{ String.format("%s%%", androidStoragePath) };
        }

        JSONArray output = new JSONArray();
        // Image rows come first, then video rows, because both calls append to one array.
        if((targetType & MediaType.IMAGE) > 0) {
            Uri table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            output = getMediaJson(table, selection, selectionArgs, output);
        }
        if((targetType & MediaType.VIDEO) > 0) {
            Uri table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            output = getMediaJson(table, selection, selectionArgs, output);
        }

        String fun_name = String.format("media list length : %d", output.length());
        Log.i(LOG_TAG, fun_name);

        return output.toString();
    }
    /**
     * Returns a JSON object with albumCount, totalImage, totalVideo and an album array of
     * albumName, imageCount and videoCount, or an empty string without permission.
     */
    public static String getNativeAlbumInfo() {
        String permissionName = "";
        if(android.os.Build.VERSION.SDK_INT >= _android13Sdk) {
            // android 13 or later
            permissionName = Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            // lower than android 13 (API level 33)
            permissionName = Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        if(ContextCompat.checkSelfPermission(_ctx, permissionName) != PackageManager.PERMISSION_GRANTED) {
            String fun_name = String.format("no permission yet");
            Log.i(LOG_TAG, fun_name);
            return "";
        }

        // The media provider takes plain column names only, so a bucket name already seen is
        // skipped below to give one album per name. Albums are taken from the images table only,
        // so a bucket that holds only videos is not listed.
        String[] projection = new String[] {MediaStore.MediaColumns.BUCKET_DISPLAY_NAME};
        Set<String> albumNames = new HashSet<>();
        ContentResolver contentResolver = _ctx.getContentResolver();

        // The cursor has one row per image, so a bucket name repeats once for each image in it;
        // the set above keeps only the first.
        Cursor groupCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);

        JSONArray albumInfoArray = new JSONArray();
        int albumCount = 0;
        int totalImage = 0;
        int totalVideo = 0;
        while(groupCursor.moveToNext()) {
            try {
                JSONObject album_data = new JSONObject();
                String albumName = groupCursor.getString(groupCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME));
                if (!albumNames.add(albumName)) {
                    continue;
                }
                album_data.put("albumName", albumName);
                String[] subProjection = new String[] {MediaStore.MediaColumns.DATA};
                String selection = MediaStore.MediaColumns.BUCKET_DISPLAY_NAME + " =?";
                String[] selectionArgs = new String[] {albumName};

                // Counts matching rows by stepping through the cursor; the totals grow alongside
                // each album's own counts.
                Cursor imageCur = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, subProjection, selection, selectionArgs, null);
                int imageCount = 0;
                if(imageCur != null) {
                    while (imageCur.moveToNext()) {
                        imageCount ++;
                        totalImage ++;
                    }
                    imageCur.close();
                }
                //video
                int videoCount = 0;
                // The bucket name from the image table is matched against the video table, so
                // videos are counted only in albums that also hold an image.
                Cursor videoCur = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, subProjection, selection, selectionArgs, null);
                if(videoCur != null) {
                    while (videoCur.moveToNext()) {
                        videoCount ++;
                        totalVideo ++;
                    }
                    videoCur.close();
                }
                album_data.put("imageCount", imageCount);
                album_data.put("videoCount", videoCount);
                albumInfoArray.put(album_data);
                albumCount ++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        groupCursor.close();

        JSONObject output = new JSONObject();
        try {
            output.put("albumCount", albumCount);
            output.put("totalImage", totalImage);
            output.put("totalVideo", totalVideo);
            output.put("album", albumInfoArray);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return output.toString();
    }
    /**
     * Hashes the serial, or ANDROID_ID when the serial reads unknown, and returns the last five
     * hex digits upper-cased; a digest ending in 3fa9c gives 3FA9C. If getHashID returns an empty
     * string, substring throws and the result is an empty string.
     */
    public static String getUniqueDeviceID() {
        try {
            // From Android 8 the serial reads as "unknown" on every device, so the app's
            // ANDROID_ID stands in for it there.
            String serial = Build.UNKNOWN.equals(Build.SERIAL)
                    ? Settings.Secure.getString(_ctx.getContentResolver(), Settings.Secure.ANDROID_ID) : Build.SERIAL;
            String hashID = getHashID(serial);
            return hashID.substring(hashID.length()-5).toUpperCase(); // take last 5 characters
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return "";
    }
    /**
     * Returns the MD5 digest of the input's bytes, in the platform charset, as 32 lowercase hex
     * digits, two per byte. & 0xff makes each byte an int from 0 to 255; for example, -1 becomes
     * 255 and prints as ff.
     */
    public static String getHashID(String input) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(input.getBytes());
            byte[] mbyte = messageDigest.digest();
            StringBuilder stringBuilder = new StringBuilder();

            for (byte m : mbyte) {
                stringBuilder.append(String.format("%02x", m & 0xff));
            }
            return stringBuilder.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Sorts a path into image, video or unknown by the content type guessed from its name.
     * URL-encoding keeps letters and dots unchanged, so the extension survives. When no type is
     * found on Android 9 or later, any path containing .heic, in any case, counts as an image.
     */
    public static String file_type_scanner(String _path) {
        // get the file type
        try {
            String content_type = URLConnection.guessContentTypeFromName(URLEncoder.encode(_path, "UTF8"));

            if(content_type != null && content_type.startsWith("image")) {
                return "image";
            } else if(content_type != null && content_type.startsWith("video")) {
                return "video";
            } else if(_osVersion >= _android9) {
                // it's can't detect heic files
                if(_path.toLowerCase().contains(".heic")) {
                    return "image";
                }
            }
            // Reached for every path left unclassified, including one that falls through the heic
            // check.
            Log.e(LOG_TAG, String.format("==> Error: mimeType : %s, file : %s", content_type, _path));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "unknown";
    }

    public static int thumbnail_handler(String params[]) {
        // params holds in path, out path, width, height, quality as a fraction, and an optional
        // frame position as a fraction of the duration. Entries 0 to 4 are parsed before any
        // length check, so the array must hold at least five.
        String in_path = params[0];
        String file_type = file_type_scanner(in_path);

        String out_path = params[1];

        int width = Integer.parseInt(params[2]);
        int height = Integer.parseInt(params[3]);
        // For example, "0.75" becomes 75; a malformed number throws NumberFormatException out of
        // this method, since nothing here catches it.
        int quality = (int) (Float.parseFloat(params[4]) * 100);

        if(file_type.equals("video")) {
            float percent = 0;
            if(params.length >= 5) {
                // A sixth entry, when present, replaces the default frame position of 0.
                if(params.length >= 6) {
                    percent = Float.parseFloat(params[5]);
                }
                File src = new File(in_path);
                if(src.exists()) {
                    return ThumbnailCreator.video_thumbnail(src, out_path,
                            width, height,
                            quality, percent);
                } else {
                    Log.w(LOG_TAG, "The Source Video is not exist: " + in_path);
                    return -1; // error
                }

            }
        } else if(file_type.equals("image")) {
            if(params.length >= 5) {
                File src = new File(in_path);
                if(src.exists()) {
                    return ThumbnailCreator.image_thumbnail(src, out_path,
                            width, height,
                            quality);
                } else {
                    Log.w(LOG_TAG, "The Source Image is not exist: " + in_path);
                    return -1; // error
                }
            }
        } else {
            Log.e(LOG_TAG, "Error: unknown file type");
            return -1; // error for unknown type
        }

        Log.w(LOG_TAG, "Parameters are not enough");
        return -1; // error
    }
    /**
     * Finds the content URI of a path by its DATA column, trying images and then video; the row's
     * id is appended to the table URI, so id 42 in the images table gives that table's URI
     * followed by /42. Returns null when neither table holds the path.
     */
    public static Uri path_to_uri (String _path) {
        String selection = String.format("%s = ?", MediaStore.MediaColumns.DATA);
        String[] selection_clause = { String.format("%s",_path) };

        Uri photo_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String id = query_media_id(photo_uri, selection, selection_clause);
        if(!id.isEmpty()) {
            Uri path_to_uri = Uri.withAppendedPath(photo_uri, id);
            String fun_name = String.format("path_to_uri, photo uri : %s", path_to_uri.toString());
            Log.i(LOG_TAG, fun_name);
            return path_to_uri;
        }

        Uri video_uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        id = query_media_id(video_uri, selection, selection_clause);
        if(!id.isEmpty()) {
            Uri path_to_uri = Uri.withAppendedPath(video_uri, id);
            String fun_name = String.format("path_to_uri, video uri : %s", path_to_uri.toString());
            Log.i(LOG_TAG, fun_name);
            return path_to_uri;
        }

        String fun_name = String.format("path_to_uri, not found, path : %s", _path);
        Log.i(LOG_TAG, fun_name);

        return null;
    }
    /**
     * Returns the _ID of the first row that yields one, or an empty string when no row matches;
     * try-with-resources closes the cursor on every return.
     */
    private static String query_media_id(Uri table, String selection, String[] selection_clause) {
        ContentResolver cr = _ctx.getContentResolver();
        final String[] columns = null;
        String order = null;
        try (Cursor cursor = cr.query(table, columns, selection, selection_clause, order)) {
            while (cursor.moveToNext()) {
                try {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
                } catch (Exception ignored) {}
            }
        }
        return "";
    }

    // native functions
    public static native void onServiceExit();
    public static native void callBackupStorageNotification();
    /**
     * Its int result is what bssReady publishes under the key "port".
     */
    public static native int bssReadyEx();
    public static native int bss(String requestMsg);

    // client functions
    public static native String coreOperation(String requestMsg);
    public static native String clientGetAppId();
    public static native String clientRegisterApp();
    public static native String clientUpdateApp(String mainDirectory, String info, String backupSet);
    public static native String clientStoreAppInfo(String key, String value);
}
