/*
 * Runs a local HttpServer on a free port and points the BackupApiClient singleton, and the
 * bss.port system property, at it. Each request's path and cookie header are recorded. Replies
 * come from the answers map keyed by path, and unknown paths get 404 with "{}". The tests check
 * the authorization code cookie the client sends, how result and enable decide the mode, which
 * failures throw ApiException and which give false, and how a missing status field affects the
 * fields parsed after it.
 */
package com.telrovo.amberone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.content.ComponentName;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** BackupApiClient against a local backup API, and BackgroundJobService polling it. */
@RunWith(RobolectricTestRunner.class)
public class BackupApiClientTest {
    private HttpServer server;
    /**
     * Path to a pair of HTTP status (Integer) and body (String); tests may change an entry between
     * calls.
     */
    private final Map<String, Object[]> answers = new HashMap<>();
    /**
     * Copy-on-write because the server's handler thread adds entries while the test thread reads
     * them.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private String savedPort;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Path and cookie are recorded together, so a check can assert both the endpoint and
            // the code sent, for example "/life/v1/backup/mode authorization_code=code1".
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("cookie"));
            Object[] answer = answers.getOrDefault(exchange.getRequestURI().getPath(), new Object[] {404, "{}"});
            byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) answer[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        savedPort = System.getProperty("bss.port");
        // Code that takes its port from bss.port reaches this server during the test; the old
        // value is restored afterwards.
        System.setProperty("bss.port", String.valueOf(server.getAddress().getPort()));
        BackupApiClient.getInstance().port = String.valueOf(server.getAddress().getPort());
        BackupApiClient.getInstance().authorizationCode = "code1";
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.setProperty("bss.port", savedPort);
        // Setting the port to "0" keeps the singleton from pointing at this server once it has
        // stopped.
        BackupApiClient.getInstance().port = "0";
    }

    @Test
    public void jobPollsBackupApiWithAccessCode() throws Exception {
        answers.put("/life/v1/backup/mode", new Object[] {200, "{\"result\":true,\"data\":{\"enable\":1}}"});
        answers.put("/life/v1/backup/uploadstatus", new Object[] {200, "{\"result\":true,\"data\":{\"upload\":1,\"total\":2,\"done\":false}}"});
        NativeWrapper.setContext(RuntimeEnvironment.getApplication());
        // Starting the native side with the app's data dir makes bssReady report an access code,
        // which the job is expected to send instead of code1.
        NativeWrapper.bss(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
        String code = NativeWrapper.bssReady().get("accessCode");

        // runJob returns only after the job calls jobFinished or ten simulated minutes pass, so
        // the requests have already been made here.
        BackgroundJobService job = AppRunner.runJob(new JobInfo.Builder(1234, new ComponentName(
                RuntimeEnvironment.getApplication(), BackgroundJobService.class)).build()).get();

        assertTrue(shadowOf(job).getIsJobFinished());

        assertTrue(requests.contains("/life/v1/backup/mode authorization_code=" + code));
        assertTrue(requests.contains("/life/v1/backup/uploadstatus authorization_code=" + code));
    }

    @Test
    public void backupModeFollowsResultAndEnable() throws Exception {
        answers.put("/life/v1/backup/mode", new Object[] {200, "{\"result\":true,\"data\":{\"enable\":1}}"});
        assertTrue(BackupApiClient.getInstance().isBackupModeEnabled());
        // The singleton sends its current authorization code as an authorization_code cookie.
        assertEquals("/life/v1/backup/mode authorization_code=code1", requests.get(0));
        answers.put("/life/v1/backup/mode", new Object[] {200, "{\"result\":true,\"data\":{\"enable\":0}}"});
        assertFalse(BackupApiClient.getInstance().isBackupModeEnabled());
        // With result false the mode is off even though no data object is present.
        answers.put("/life/v1/backup/mode", new Object[] {200, "{\"result\":false}"});
        assertFalse(BackupApiClient.getInstance().isBackupModeEnabled());
    }

    @Test
    public void failedRequestsGiveFalseOrApiException() throws Exception {
        // Only 200 is accepted: 202 throws just as 500 does, with the message "status code =
        // <status>".
        for (int status : new int[] {202, 500}) {
            answers.put("/life/v1/backup/mode", new Object[] {status, "{\"result\":true,\"data\":{\"enable\":1}}"});
            try {
                BackupApiClient.getInstance().isBackupModeEnabled();
                fail("a status other than 200 throws");
            } catch (BackupApiClient.ApiException e) {
                assertEquals("status code = " + status, e.getMessage());
            }
        }
        // A body that is not JSON gives false rather than an exception.
        answers.put("/life/v1/backup/mode", new Object[] {200, "enabled"});
        assertFalse(BackupApiClient.getInstance().isBackupModeEnabled());
        // With the server stopped the connection fails, and the client gives false.
        server.stop(0);
        assertFalse(BackupApiClient.getInstance().isBackupModeEnabled());
        // An interrupted calling thread also makes the client give false.
        Thread.currentThread().interrupt();
        assertFalse(BackupApiClient.getInstance().isBackupModeEnabled());
    }

    @Test
    public void uploadStatusKeepsFieldsReadBeforeAMissingOne() throws Exception {
        // With all fields present, all three are read: done true, upload 3, total 5.
        answers.put("/life/v1/backup/uploadstatus", new Object[] {200, "{\"result\":true,\"data\":{\"upload\":3,\"total\":5,\"done\":true}}"});
        assertEquals("BackupStatusInfo(done = true, upload = 3, total = 5)",
                BackupApiClient.getInstance().getBackupStatusInfo().toString());
        // With total missing, upload keeps 3 while total and done fall back to 0 and false, so
        // fields after the missing one are not applied.
        answers.put("/life/v1/backup/uploadstatus", new Object[] {200, "{\"result\":true,\"data\":{\"upload\":3,\"done\":true}}"});
        assertEquals("BackupStatusInfo(done = false, upload = 3, total = 0)",
                BackupApiClient.getInstance().getBackupStatusInfo().toString());
    }
}
