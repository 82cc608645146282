/*
 * Fetches backup state as JSON from a local HTTP service through one lazily created shared client.
 * Each public query builds an HttpRequestTask for a path and hands it to requestJson. requestJson
 * runs the task on a fresh single-thread executor and waits up to timeoutSeconds. The task sends a
 * GET to localhost on the static port, passes the static authorizationCode as a cookie, and adds
 * the HTTP status to the parsed body. A status other than 200 becomes ApiException; missing or
 * malformed fields in the reply are logged and turned into default values.
 */
package com.telrovo.amberone;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupApiClient {
    private static BackupApiClient instance = null;
    /**
     * Both statics are read at request time: port when the task runs and authorizationCode when
     * the task is built. The first getInstance resets both to "0", so callers must set them after
     * that call.
     */
    public static String port;
    public static String authorizationCode;
    private String baseUrl;
    public int timeoutSeconds;

    private BackupApiClient() {
        this.port = "0";
        this.authorizationCode = "0";
        this.baseUrl = "http://localhost:";
        this.timeoutSeconds = 30;
    }

    /**
     * Runs one request off the calling thread. It collects its headers when it is built but forms
     * the URL only in call, so a port changed in between is the one used.
     */
    private class HttpRequestTask implements Callable<JSONObject> {
        private String url;
        private String path;
        private String method;
        private Map<String, String> headers;

        public HttpRequestTask(String path, String method, boolean disableCache, Map<String, String> headers) {
            this.path = path;
            this.method = method;
            setupHeaders(disableCache, headers);
        }

        @Override
        public JSONObject call() {
            url = BackupApiClient.this.baseUrl + port + path;
            // The method name is compared case-insensitively, so "GET" and "get" both match; any
            // other method gives null.
            if (method.toLowerCase().equals("get")) {
                return httpGet();
            } else {
                return null;
            }
        }

        private JSONObject httpGet() {
            JSONObject json = null;
            try {
                URL url = new URL(this.url);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();

                con.setRequestMethod("GET");
                // Headers must be on the connection before getResponseCode, because that call
                // sends the request.
                headers.forEach((k, v) -> {
                    setHeader(con, k, v);
                });

                int statusCode = con.getResponseCode();
                // An error status keeps its code, so requestJson raises ApiException for it.
                json = new JSONObject().put("statusCode", statusCode);

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));

                String inputLine;
                StringBuilder content = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    content.append(inputLine + "\n");
                }
                in.close();
                con.disconnect();

                // The whole body must be one JSON object. An exception before the status is known
                // gives an empty object without statusCode; one after it, including the
                // IOException that getInputStream raises for error statuses, keeps only statusCode.
                json = new JSONObject(content.toString());
                json.put("statusCode", statusCode);
            } catch (Exception e) {
                Log.e("iX_BsApi", "httpGet: " + e.toString());
                if (json == null) {
                    json = new JSONObject();
                }
            } finally {
                return json;
            }
        }

        /**
         * The caller's map is copied first and the cache, cookie, Content-Type and Accept entries
         * are added last. They therefore replace caller entries with the same exact-case key; for
         * example, a caller's own "cookie" is lost.
         */
        private void setupHeaders(boolean disableCache, Map<String, String> headers) {
            if (headers != null) {
                this.headers = new HashMap<String, String>(headers);
            } else {
                this.headers = new HashMap<String, String>();
            }

            if (disableCache) {
                this.headers.put("cache-control", "no-cache");
                this.headers.put("pragma", "no-cache");
            }

            this.headers.put("cookie", "authorization_code=" + authorizationCode);
            this.headers.put("Content-Type", "application/json; charset=UTF-8");
            this.headers.put("Accept", "application/json");
        }

        private static void setHeader(HttpURLConnection con, String key, String value) {
            con.setRequestProperty(key, value);
        }
    }

    /**
     * Runs the task with a time limit and turns a non-200 status into ApiException. For example, a
     * 200 reply whose body is not JSON comes back as {"statusCode":200} and passes here, so the
     * callers then find result missing.
     */
    private JSONObject requestJson(
            String path, String method, boolean disableCache, int timeout, Map<String, String> headers)
            throws ApiException {
        HttpRequestTask task = new HttpRequestTask(path, method, disableCache, headers);
        // A fresh executor per request means a worker still stuck after a timeout cannot delay the
        // next request.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<JSONObject> future = executor.submit(task);

        JSONObject json = null;

        try {
            json = future.get(timeout, TimeUnit.SECONDS);
            int statusCode = json.getInt("statusCode");
            // ApiException is not among the catches, so it reaches the caller, and the finally
            // still runs. Timeout or interruption returns an empty object. An empty response is
            // returned as is, after its missing statusCode is logged.
            if (statusCode != 200) {
                 throw new ApiException("status code = " + statusCode);
            }
        } catch (InterruptedException e) {
            Log.e("iX_BsApi", "getJSON ExecutionException " + path + ", " + e.toString());
        } catch (ExecutionException e) {
            Log.e("iX_BsApi", "getJSON ExecutionException " + path + ", " + e.toString());
        } catch (TimeoutException e) {
            Log.e("iX_BsApi", "getJSON TimeoutException " + path + ", " + e.toString());
        } catch (JSONException e) {
            Log.e("iX_BsApi", "getJSON JSONException " + path + ", " + e.toString());
        } finally {
            // cancel(true) interrupts the worker if it is still running after a timeout, and
            // shutdown lets the executor's thread end instead of idling.
            future.cancel(true);
            executor.shutdown();
        }

        return json != null ? json : new JSONObject();
    }

    /**
     * Upload progress as read by getBackupStatusInfo, which passes false and 0 for anything the
     * reply lacks.
     */
    public class BackupStatusInfo {
        public boolean  done = false;
        public int      upload = 0;
        public int      total = 0;

        public BackupStatusInfo(boolean done, int upload, int total) {
            this.done = done;
            this.upload = upload;
            this.total = total;
        }

        @Override
        public String toString() {
            return "BackupStatusInfo(done = " + done + ", upload = " + upload + ", total = " + total + ")";
        }
    }

    /**
     * synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized BackupApiClient getInstance() {
        if (instance == null) {
            instance = new BackupApiClient();
        }
        return instance;
    }

    /**
     * Expects {"result": true, "data": {"enable": n}} and returns true only when n is above zero.
     * Enable 2 gives true; enable 0, result false or a missing field (which is logged) gives
     * false.
     */
    public boolean isBackupModeEnabled() throws ApiException {
        JSONObject jsonResp = null;
        jsonResp = requestJson(
                "/life/v1/backup/mode", "GET", false, timeoutSeconds, null);

        boolean result = false;
        int enable = 0;
        try {
            result = jsonResp.getBoolean("result");
            if (result) {
                JSONObject data = jsonResp.getJSONObject("data");
                enable = data.getInt("enable");
            }
        } catch (JSONException e) {
            Log.e("iX_BsApi", "getBackupMode: " + e.toString());
        }
        return result && enable > 0;
    }

    public BackupStatusInfo getBackupStatusInfo() throws ApiException {
        boolean done = false;
        int upload = 0;
        int total = 0;

        JSONObject jsonResp = null;
        jsonResp = requestJson(
                "/life/v1/backup/uploadstatus", "GET",  false, timeoutSeconds, null);

        // Fields are read in order and the first missing one stops the parse, so values read
        // before it stay. With upload 3 and no total, the result is upload 3, total 0, done false.
        try {
            if (jsonResp.getBoolean("result")) {
                JSONObject data = jsonResp.getJSONObject("data");
                upload = data.getInt("upload");
                total = data.getInt("total");
                done = data.getBoolean("done");
            }
        } catch (JSONException e) {
            Log.e("iX_BsApi", "getBackupStatusInfo: " + e.toString());
        }
        return new BackupStatusInfo(done, upload, total);
    }

    /**
     * Thrown by requestJson for any status other than 200, 204 included. It is a non-static inner
     * class, so each instance belongs to a client instance.
     */
    public class ApiException extends Exception {
        public ApiException(String errorMessage) {
            super(errorMessage);
        }
    }
}
