/*
 * Drives the EversafeHelper singleton against a licence server that refuses this app and against
 * the ShadowEversafe engine. The tests check that the status moves from Active to Error, which
 * errors and states the subscriber receives, and how many refusals repeated initialize, start,
 * stop, launch and relaunch calls cause. Smaller tests call parts directly: module loading, the
 * install-path check, network callbacks, the HTTP client, EversafeAdditionalMap's ranges and
 * types, tokens, encryption contexts and verification-token tasks, and the secure storage's
 * refusal. Two waits are used: idleUntil runs the main looper, while waitFor leaves the engine's
 * posted work queued so that a state in between can be seen.
 */
package kr.co.zalvevik.eversafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.test.core.app.ApplicationProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.CertificatePinner;
import okhttp3.tls.HeldCertificate;

import jp.co.cyvatro.sbitoshinapp.AppTestCase;
import jp.co.cyvatro.sbitoshinapp.R;
import kr.co.zalvevik.eversafe.EversafeHelper.EversafeStatus;
import kr.co.zalvevik.eversafe.cert.EversafeCertInfo;
import kr.co.zalvevik.eversafe.config.EversafeAdditionalMap;
import kr.co.zalvevik.eversafe.secureStorage.GeneralSecureStorageException;
import kr.co.zalvevik.eversafe.subscriber.EversafeSubscriber;
import standin.ShadowEversafe;

/**
 * The SDK's state machine over the engine, refused by the licence server, the
 * encryption context and token tasks that run until that refusal, and the secure storage.
 */
public class EversafeHelperTest extends AppTestCase {

    /** Records what the SDK tells its subscriber. */
    static final class Recorder implements EversafeSubscriber {
        /**
         * Each error is stored as "code|message"; the one-argument callback stores an empty code,
         * giving "|message". The lists are synchronized because the engine may call from threads
         * other than the test's.
         */
        final List<String> errors = Collections.synchronizedList(new ArrayList<>());
        final List<EversafeState> states = Collections.synchronizedList(new ArrayList<>());

        @Override public void onEversafeError(String message) { errors.add("|" + message); }
        @Override public void onEversafeError(String code, String message) { errors.add(code + "|" + message); }
        @Override public void onEversafeSessionIdChanged(String sessionId) { }
        @Override public void onEversafeSessionTokenChanged(String sessionToken) { }
        @Override public void onEversafeStateChanged(EversafeState state) { states.add(state); }
        @Override public void onEversafeThreatFound(ArrayList<EversafeThreat> threats) { }
        @Override public void onEversafeWarning(String warningMessage) { }
    }

    static final Context CONTEXT = ApplicationProvider.getApplicationContext();

    /** The device's id, which a device always has and Robolectric leaves out. */
    static void setAndroidId() {
        // A fixed hex value for ANDROID_ID, set before the encryption-context and token tests.
        Settings.Secure.putString(CONTEXT.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    static EversafeHelper helper() {
        return EversafeHelper.getInstance();
    }

    /**
     * Uses the server URL and app id from resources; config may be null, which the tests use for
     * the defaults.
     */
    static void initialize(Map<String, Object> config) {
        helper().initialize(CONTEXT.getString(R.string.eversafe_url), CONTEXT.getString(R.string.eversafe_id), config);
    }

    /**
     * The subscriber is set before initialize, so even the first events reach the recorder.
     */
    static Recorder start(Map<String, Object> config) {
        Recorder recorder = new Recorder();
        helper().setSubscriber(recorder);
        initialize(config);
        return recorder;
    }

    /** Waits without running the main looper, so what the engine posts stays queued. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after ten seconds and polls every 10 ms; the main looper is never run, unlike
        // in idleUntil.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Whether the SDK's start has registered the app with the engine. */
    static boolean registered() {
        try {
            // Reads EversafeContext.isRunning on the helper's private static eversafeContext by
            // reflection; any reflective failure fails the test.
            return field(EversafeContext.class, "isRunning").getBoolean(field(EversafeHelper.class, "eversafeContext").get(null));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void licenceServerRefusesTheApp() throws Exception {
        Recorder recorder = start(null);

        idleUntil(() -> !recorder.errors.isEmpty());
        // The refusal arrives as code NON-REGISTERED with the app's es_non_registered text.
        assertEquals("NON-REGISTERED|" + CONTEXT.getString(R.string.es_non_registered), recorder.errors.get(0));
        idleUntil(() -> helper().getStatus() == EversafeStatus.Error);
    }

    @Test
    public void initializeRunsOnceUntilTheRefusalEndsIt() throws Exception {
        Recorder recorder = start(null);
        initialize(null);
        waitFor(() -> helper().getStatus() == EversafeStatus.Active);
        initialize(null);
        assertTrue(recorder.states.contains(EversafeSubscriber.EversafeState.e_INITIALIZED));

        idleUntil(() -> recorder.states.contains(EversafeSubscriber.EversafeState.e_TERMINATED));
        assertEquals(1, recorder.errors.size());

        // Once terminated, initialize runs again; with localLang false the message starts with the
        // server's own "#01-401 NON-REGISTERED" text instead of the resource string.
        initialize(Collections.singletonMap("localLang", false));
        idleUntil(() -> recorder.errors.size() == 2);
        assertTrue(recorder.errors.get(1), recorder.errors.get(1).startsWith("NON-REGISTERED|#01-401 NON-REGISTERED"));
    }

    @Test
    public void startWhileRunningIsIgnoredAndStopThenStartRegistersAgain() throws Exception {
        Recorder recorder = start(null);
        waitFor(EversafeHelperTest::registered);
        // start while registered is ignored, and stop followed by start registers once more, so
        // the server refuses twice and two errors are recorded.
        helper().start();
        helper().stop();
        helper().start();

        idleUntil(() -> recorder.states.contains(EversafeSubscriber.EversafeState.e_TERMINATED));
        assertEquals(2, recorder.errors.size());
        assertEquals(EversafeStatus.Error, helper().getStatus());
    }

    @Test
    public void launchAndRelaunchRegisterAgainUntilTheRefusal() throws Exception {
        Recorder recorder = start(null);
        helper().setSubscriber(null);
        waitFor(EversafeHelperTest::registered);
        // launch and relaunch each register again, adding to the first start, so three refusals
        // are expected.
        helper().launch();
        helper().relaunch();

        idleUntil(() -> recorder.states.contains(EversafeSubscriber.EversafeState.e_TERMINATED));
        assertEquals(3, recorder.errors.size());
        // After termination, launch and relaunch do nothing: even after 300 ms and an idle, the
        // count stays at 3.
        helper().launch();
        helper().relaunch();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, recorder.errors.size());
    }

    @Test
    public void registrationGoesOnlyToAServerWithAPinnedKey() throws Exception {
        // Connects once to read the licence server's leaf certificate, so that its real pin can be
        // computed.
        HttpsURLConnection probe = (HttpsURLConnection) new URL(CONTEXT.getString(R.string.eversafe_url)).openConnection();
        probe.getResponseCode();
        // The "sha256/" prefix is stripped because serverPublicKeyHashes takes bare base64 hashes.
        String pin = CertificatePinner.pin(probe.getServerCertificates()[0]).substring("sha256/".length());
        // A freshly made certificate that the server never presents, so its pin matches nothing.
        String other = CertificatePinner.pin(new HeldCertificate.Builder().build().certificate()).substring("sha256/".length());

        Recorder pinned = start(Collections.singletonMap("serverPublicKeyHashes", new String[]{pin}));
        idleUntil(() -> !pinned.errors.isEmpty());
        assertEquals("NON-REGISTERED|" + CONTEXT.getString(R.string.es_non_registered), pinned.errors.get(0));
        idleUntil(() -> pinned.states.contains(EversafeSubscriber.EversafeState.e_TERMINATED));

        Recorder refused = start(Collections.singletonMap("serverPublicKeyHashes", new String[]{other}));
        idleUntil(() -> !refused.errors.isEmpty());
        // With only a wrong pin the connection is rejected before the server answers, so the error
        // is INTERNAL with es_unknown rather than the refusal.
        assertEquals("INTERNAL|" + CONTEXT.getString(R.string.es_unknown), refused.errors.get(0));
    }

    @Test
    public void moduleThatDoesNotLoadEndsInTheInternalError() throws Exception {
        // With the engine module failing to load, initialization times out and reports INTERNAL
        // with es_init_timeout.
        ShadowEversafe.moduleLoads = false;
        Recorder recorder = start(null);
        idleUntil(() -> !recorder.errors.isEmpty());
        assertEquals("INTERNAL|" + CONTEXT.getString(R.string.es_init_timeout), recorder.errors.get(0));
    }

    @Test
    public void aFailedSetupIsAnErrorAndInitializeStartsAgain() throws Exception {
        Recorder failed = new Recorder();
        helper().setSubscriber(failed);
        // A host given without a scheme, together with a pin that matches nothing, fails during
        // initialize itself: the error is already recorded, and the status is Error, without any
        // idling.
        helper().initialize("eversafe.example", CONTEXT.getString(R.string.eversafe_id),
                Collections.singletonMap("serverPublicKeyHashes", new String[]{"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="}));
        assertEquals(List.of("INTERNAL|" + CONTEXT.getString(R.string.es_init_timeout)), failed.errors);
        assertEquals(EversafeStatus.Error, helper().getStatus());

        // A fresh initialize after that failure starts over and reaches the server's refusal.
        Recorder recorder = start(null);
        idleUntil(() -> !recorder.errors.isEmpty());
        assertEquals("NON-REGISTERED|" + CONTEXT.getString(R.string.es_non_registered), recorder.errors.get(0));
    }

    @Test
    public void aModuleThatDoesNotLoadIsDeleted() throws Exception {
        File module = new File(CONTEXT.getCacheDir(), ".module.so");
        // Three bytes are no loadable library, so loadSO must delete the file it could not load.
        Files.write(module.toPath(), new byte[]{1, 2, 3});
        new Eversafe().loadSO(module.getAbsolutePath());
        assertFalse(module.exists());
    }

    @Test
    public void aLoadPathOutsideTheInstallFolderIsInvalid() {
        String id = CONTEXT.getPackageName();
        // Sets the installed sourceDir: validateApkPath returns 1 for that exact path and 0 for
        // the same file name under /data/local/tmp.
        shadowOf(CONTEXT.getPackageManager()).getInternalMutablePackageInfo(id).applicationInfo.sourceDir = "/data/app/" + id + "-1/base.apk";
        EversafeCheckValidLibrary check = new EversafeCheckValidLibrary();
        assertEquals(1, check.validateApkPath(CONTEXT, "/data/app/" + id + "-1/base.apk", id));
        assertEquals(0, check.validateApkPath(CONTEXT, "/data/local/tmp/" + id + "/base.apk", id));
    }

    @Test
    public void aNetworkWithoutCapabilitiesYetIsNotAvailable() throws Exception {
        start(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(CONTEXT.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            // Reports network 7 as available before any capabilities are known; the helper must
            // still count the network as not enabled and have no active info.
            callback.onAvailable(ShadowNetwork.newInstance(7));
        }
        EversafeContext context = (EversafeContext) field(EversafeHelper.class, "eversafeContext").get(null);
        assertFalse(EversafeNetworkManager.isNeworkEnabled(context));
        assertNull(context.getNetworkCallback().getActiveEversafeNetworkInfoFromApi21());
    }

    @Test
    public void aCreatedAnswerKeepsItsBody() throws Exception {
        // Port 0 lets the system pick a free loopback port; the handler reads the request body
        // before replying 201 with "created".
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = "created".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            EversafeHttpClient client = new EversafeHttpClient();
            String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
            // executePut returns the status code, and getContent must still hold the body of a 201
            // answer.
            assertEquals(201, client.executePut(url, new byte[]{1}));
            assertEquals("created", new String(client.getContent(), StandardCharsets.UTF_8));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void maintenanceIsAtLeastTenMinutes() {
        // Values below 600 seconds are raised to 600: 300 gives 600, 900 stays 900, and 599 given
        // as backgroundMaintenanceTime in the config also gives 600.
        helper().setBackgroundMaintenanceSec(300);
        assertEquals(600, helper().getBackgroundMaintenanceSec());
        helper().setBackgroundMaintenanceSec(900);
        assertEquals(900, helper().getBackgroundMaintenanceSec());

        start(Collections.singletonMap("backgroundMaintenanceTime", 599));
        assertEquals(600, helper().getBackgroundMaintenanceSec());
    }

    @Test
    public void additionalMapTakesOnlyItsTypesAndTimeoutsInRange() {
        Map<String, Object> values = new HashMap<>();
        values.put("connectTimeout", 100);
        values.put("readTimeout", 60001);
        values.put("autoStart", "false");
        values.put("versionName", 1);
        values.put("backgroundMaintenanceTime", 900L);
        values.put("autoLaunch", null);
        EversafeAdditionalMap map = new EversafeAdditionalMap(values);

        // 100 is the lowest accepted connect timeout, while a read timeout of 60001 is over the
        // limit and falls back to 10000.
        assertEquals(100, map.getConnectTimeout());
        assertEquals(10000, map.getReadTimeout());
        // Values of the wrong type are not taken: the string "false" leaves autoStart true, the
        // int versionName gives null, and the Long 900 leaves 600.
        assertTrue(map.getAutoStart());
        assertNull(map.getVersionName());
        assertEquals(600, map.getBackgroundMaintenanceSec());
        // A null autoLaunch leaves it false.
        assertFalse(map.getAutoLaunch());

        // 99 is under the connect range and falls back to 5000, while 60000 is the highest
        // accepted read timeout.
        values.put("connectTimeout", 99);
        values.put("readTimeout", 60000);
        map = new EversafeAdditionalMap(values);
        assertEquals(5000, map.getConnectTimeout());
        assertEquals(60000, map.getReadTimeout());
    }

    @Test
    public void encryptionContextEndsWithTheRefusal() throws Exception {
        setAndroidId();
        AtomicReference<Object> before = new AtomicReference<>("no answer");
        // Before initialize the callback answers null at once, with no idling, replacing the "no
        // answer" marker.
        helper().getEncryptionContext(5000, before::set);
        assertNull(before.get());

        // autoLaunch is on; once the helper is Active, the request is answered only when the
        // refusal ends the session, with e_terminated.
        start(Collections.singletonMap("autoLaunch", true));
        waitFor(() -> helper().getStatus() == EversafeStatus.Active);
        List<EncryptionContext> answers = Collections.synchronizedList(new ArrayList<>());
        helper().getEncryptionContext(5000, answers::add);
        idleUntil(() -> !answers.isEmpty());
        assertEquals(EncryptionContext.Result.e_terminated, answers.get(0).result);

        assertEquals(EversafeStatus.Error, helper().getStatus());
        // In Error the helper answers null at once again, so answers.get(1) is null.
        helper().getEncryptionContext(5000, answers::add);
        assertNull(answers.get(1));
    }

    /**
     * The fields are volatile because onAction runs off the test thread, and null status means no
     * answer has come yet.
     */
    static final class TokenTask extends EversafeHelper.GetVerificationTokenTask {
        volatile Integer status;
        volatile String cert;

        @Override
        public void onAction(byte[] cert, String b64cert, int tokenStatus) {
            this.cert = b64cert;
            status = tokenStatus;
        }
    }

    @Test
    public void verificationTokenIsAnErrorBeforeInitializeAndTerminatedAfterTheRefusal() throws Exception {
        setAndroidId();
        // Creates the helper without initializing it, so the first task sees an uninitialized SDK.
        helper();
        TokenTask early = new TokenTask();
        early.execute();
        idleUntil(() -> early.status != null);
        // Before initialize the task reports ERROR and no certificate; after the refusal it
        // reports TERMINATED with a base64 certificate.
        assertEquals(EversafeCertInfo.Status.ERROR.code, (int) early.status);
        assertNull(early.cert);

        start(null);
        idleUntil(() -> helper().getStatus() == EversafeStatus.Error);
        TokenTask late = new TokenTask();
        late.execute();
        idleUntil(() -> late.status != null);
        assertEquals(EversafeCertInfo.Status.TERMINATED.code, (int) late.status);
        assertNotNull(late.cert);
    }

    @Test
    public void tokenParsesValueTtlAndLevelAndExpires() throws Exception {
        // The first part is the token; ttl is in seconds and lv is the level, while the unknown
        // x=1 and the bare "bad" are ignored. A ttl of 1 has expired after 1.1 seconds.
        EversafeToken token = new EversafeToken("abc;ttl=1;lv=2;x=1;bad");
        assertEquals("abc", token.getToken());
        assertEquals(2, token.getLevel());
        assertFalse(token.hasExpired());
        Thread.sleep(1100);
        assertTrue(token.hasExpired());

        // A ttl of 0 never expires, and the negative level -3 is read as 0.
        EversafeToken defaults = new EversafeToken("xyz;ttl=0;lv=-3");
        assertEquals(0, defaults.getLevel());
        assertFalse(defaults.hasExpired());
    }

    @Test
    public void secureStorageRefusesWithoutItsMasterKey() {
        File file = new File(CONTEXT.getFilesDir(), "secure.bin");
        // For each of the two info values, both getSecureFile and getSecureSharedPreferences must
        // throw GeneralSecureStorageException instead of creating storage.
        for (String info : new String[]{null, "AAAAAAAAAAAAAAAAAAAAAA=="}) {
            helper().setSecureStorageInfo(info);
            try {
                helper().getSecureFile(file);
                fail("secure file made");
            } catch (GeneralSecureStorageException expected) {
            }
            try {
                helper().getSecureSharedPreferences("secure");
                fail("secure preferences made");
            } catch (GeneralSecureStorageException expected) {
            }
        }
    }
}
