/*
 * Drives a native security engine, held in the Eversafe field, through initialize, start, stop,
 * launch, relaunch and destroy, and reports its results to an EversafeSubscriber. initialize
 * checks currentState under the object lock, resets status, builds configuration and components,
 * and then either downloads a bypass policy or calls performInit directly. performInit either
 * enters bypass state or queues InitProcess while InitTimer watches for a timeout; on success
 * InitProcess writes metadata and calls start(). Messages arriving through eversafeHandler lead to
 * sessionError, threatsFound and changeStatus, which update the shared session and error state and
 * then notify the subscriber. Engine calls such as freeze, register, unregister, launch and
 * relaunch all go through one single-thread executor, so they run one at a time in the order they
 * were submitted.
 */
package kr.co.zalvevik.eversafe;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kr.co.zalvevik.eversafe.bypass.BypassChecker;
import kr.co.zalvevik.eversafe.bypass.BypassDeviceInfo;
import kr.co.zalvevik.eversafe.bypass.BypassPolicyDownloader;
import kr.co.zalvevik.eversafe.config.EversafeAdditionalMap;
import kr.co.zalvevik.eversafe.diagonose.DiagnoseCache;
import kr.co.zalvevik.eversafe.diagonose.DiagnoseResult;
import kr.co.zalvevik.eversafe.log.EversafeLog;
import kr.co.zalvevik.eversafe.messages.DefaultMessage;
import kr.co.zalvevik.eversafe.messages.MessageConverter;
import kr.co.zalvevik.eversafe.secureStorage.SecretStorage;
import kr.co.zalvevik.eversafe.secureStorage.crypto.SecureStorageCrypto;
import kr.co.zalvevik.eversafe.service.EversafeService;
import kr.co.zalvevik.eversafe.subscriber.EversafeSubscriber;
import kr.co.zalvevik.eversafe.subscriber.impl.DefaultEversafeSubscriberImpl;
import kr.co.zalvevik.eversafe.trustkit.TrustKit;
import kr.co.zalvevik.eversafe.trustkit.data.SslData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are read from the caller's thread, the executor thread, the timer thread and handler
 * threads; most flags are volatile, and the steps that change several of them at once run inside
 * synchronized(this).
 */
final public class EversafeContext {

    private static final String TAG = EversafeContext.class.getSimpleName();
    public static final String CharEncode = "UTF8";
    /**
     * Time in milliseconds that InitTimer waits for InitProcess to finish. Because InitTimer polls
     * every 100 ms, this allows about 50 checks before it reports error #01-902.
     */
    private static final int Initialize_Timeout = 5000;

    /**
     * Built in initConfig. launch() does nothing while this is still null, so launch has no effect
     * until an initialize call has reached initConfig.
     */
    private volatile RegistrationCode registrationCode = null;

    private volatile Application application = null;
    private volatile EversafeSubscriber subscriber = null;
    /**
     * Stays null until initConfig builds it. isAddTokenInfo, setMetaData, breakInit and the
     * autoStart checks in start and stop all read it, so these need an initialize call to have run
     * first.
     */
    private EversafeAdditionalMap eversafeAdditionalMap = null;

    RegistrationCode getRegistrationCode() {
        return registrationCode;
    }

    /**
     * Copied from the config map in initConfig, used to build RegistrationCode, and written to
     * shared data by setMetaData only when non-null.
     */
    private volatile String versionName = null;
    private volatile String versionCode = null;

    /**
     * Cleared by initStatus and set by sessionError, threatsFound, breakInit and the failure
     * branch of initialize. isError() blocks relaunch, launch and start, and it lets InitTimer
     * stop waiting.
     */
    private EversafeError eversafeError = new EversafeError();

    /**
     * Filled by addDiagnoseResult; checkDiagnoseByLast reads only the entry returned by getFirst.
     */
    private DiagnoseCache diagnoseCache = new DiagnoseCache();

    private EversafeSession eversafeSession = new EversafeSession();
    /**
     * Starts at e_READY. initialize sets it to e_INITIALING for the duration of setup, InitProcess
     * sets it to e_INITIALIZED after a successful freeze, and changeStatus replaces it with
     * whatever state the handler reports.
     */
    private volatile EversafeSubscriber.EversafeState currentState = EversafeSubscriber.EversafeState.e_READY;

    boolean isError() {
        return eversafeError.isError();
    }

    /**
     * Created only on the bypass-capable path of initialize, just before the policy download
     * starts. The download callback passes it to BypassChecker.
     */
    private volatile BypassDeviceInfo mDeviceInfo = null;

    /**
     * Set from the freeze result in InitProcess and cleared by destroy. start and stop return
     * early while it is false.
     */
    private volatile boolean isInitialized = false;
    /**
     * Becomes true on the executor thread only after register returns without throwing. stop and
     * destroy clear it on the caller's thread right away, before their queued unregister has run.
     */
    private volatile boolean isRunning = false;

    /**
     * Recorded by systemExit. killMySelf acts only when it is given this exact Activity instance.
     */
    private Activity exitActivity = null;

    /**
     * One worker thread means a destroy() queued after start() runs its unregister only after the
     * earlier register task has finished.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Created on first use by getNetworkExecutorService. destroy shuts it down and sets it back to
     * null, so the next caller gets a fresh pool.
     */
    private ExecutorService networkExecutorService = null;

    private volatile Context applicationContext = null;

    /**
     * Initialized and handed to eversafe only on Android Q or later; see initComponents.
     */
    private EversafeNetworkCallback networkCallback = new EversafeNetworkCallback();
    private EversafeLifecycleCallbacks lifecycleCallbacks = null;

    public EversafeNetworkCallback getNetworkCallback() {
        return networkCallback;
    }

    /**
     * Stays false until the delayed runnable posted by systemExit has run, and nothing in this
     * class resets it.
     */
    public boolean isSystemExited() {
        return systemExited;
    }

    protected Context getApplicationContext(){
        return applicationContext;
    }

    /**
     * loadApplicationContext must run first because it sets the fields everything else uses. Any
     * reflection failure there propagates out of the constructor, and then eversafeHandler is
     * never created.
     */
    EversafeContext() throws Exception {
        loadApplicationContext();
        eversafeHandler = new EversafeHandler(this);
    }

    /**
     * Runs on the single-thread executor. The eversafe field must be assigned before the task is
     * submitted, as performInit does.
     */
    class InitProcess implements Runnable {
        public Eversafe eversafe;

        /**
         * return true when initialized
         *
         * @return
         */
        boolean isInitialized() {
            return isInitialized || isError();
        }

        @Override
        public void run() {

            Boolean freeze = eversafe.freeze(getApplicationContext());

            EversafeLog.w(TAG, "init freeze result : " + freeze);
            // The freeze result is unboxed into the shared flag, which InitTimer polls from its
            // own thread.
            isInitialized = freeze;

            // On failure, breakInit records an error. InitTimer sees that through isError() and
            // stops waiting without sending its timeout message.
            if (!isInitialized) {
                breakInit();
            } else {
                currentState = EversafeSubscriber.EversafeState.e_INITIALIZED;
                // Metadata is written before start(), so the UserMeta entries request_mode and
                // init_time already exist when start adds request_api. start itself needs
                // isInitialized, which was set just above.
                setMetaData();
                start();

            }

        }

    }

    /**
     * Kills the package's background processes three times, 400 ms apart, and then calls
     * System.exit(0). Posted 400 ms after the first kill in killMySelf, this exits roughly 400 + 3
     * × 400 = 1600 ms after killMySelf is called. The sleeps block the thread of eversafeHandler's
     * looper.
     */
    class KillChecker implements Runnable {

        Activity activity = null;

        public KillChecker(Activity target) {
            this.activity = target;
        }

        @Override
        public void run() {
            int count = 0;

            while (count < 3) {
                EversafeLog.i(TAG, "not yet exit");
                count++;
                killBackgroundProcesses(activity);
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop keeps going and still reaches
                    // System.exit.
                    EversafeLog.e(e, TAG, e.getLocalizedMessage());
                }
            }
            EversafeLog.i(TAG, "System exit!!");
            System.exit(0);

        }
    }

    /**
     * Runs on its own thread, created anew by each performInit call. It polls every 100 ms and
     * returns quietly as soon as InitProcess has set isInitialized or any error has been recorded.
     */
    class InitTimer implements Runnable {
        boolean isInitialized() {
            return isInitialized || isError();
        }

        @Override
        public void run() {

            long start = System.currentTimeMillis();
            while (!isInitialized() && (System.currentTimeMillis() - start) < Initialize_Timeout) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

            }
            if (isInitialized()) {
                return;
            } else {
                // Reached only after Initialize_Timeout has elapsed with neither success nor a
                // recorded error. The message goes through eversafeHandler, which turns it into a
                // session error.
                Message msg = eversafeHandler.obtainMessage(EversafeHandler.EventMessageType.MESSAGE_SESSION_ERROR,
                        "#01-902 Failed initialize module, Please run the app again.");
                eversafeHandler.sendMessage(msg);
            }

        }

    }

    /**
     * Created in the constructor, after the application context has been loaded.
     */
    private final EversafeHandler eversafeHandler;

    private final Eversafe eversafe = new Eversafe();

    /**
     * Starts as NORMAL_MODE and is changed from outside through setMode. start and wakeupEversafe
     * turn either emergency mode into TRY_WAKEUP_MODE, and relaunch resets it to NORMAL_MODE.
     */
    private volatile Mode currentMode = Mode.NORMAL_MODE;

    private MessageConverter messageConverter = null;

    /**
     * Set by performInit in bypass mode and by changeStatus on e_BYPASS; cleared only by
     * initStatus.
     */
    private boolean shouldBypass;

    /**
     * Each constant carries a fixed integer code from 0 to 3, exposed through the code field.
     */
    enum Mode {
        EMERGENCY_MODE(0), TIMEOUT_EMERGENCY_MODE(1), NORMAL_MODE(2), TRY_WAKEUP_MODE(3);

        public final int code;

        private Mode(int value) {
            this.code = value;

        }

    }

    /**
     * Set by exchangeKey, cleared by initCryptoContext, and returned by getCryptoContext.
     */
    private String latestCryptoContext = null;

    /**
     * Both flags are reset by initStatus and breakInit, and basic is also cleared by changeStatus.
     * They become true only through the public setters.
     */
    private boolean basic;
    private boolean diagnosed;

    /**
     * True only after exchangeKey has been called with null; any non-null crypto context clears
     * it.
     */
    private boolean forceE2e;
    private String appId;
    private String moduleVersion;

    /**
     * Loaded from the config map in initConfig without any clamp, while setMaintenanceSec enforces
     * a minimum of 600. stop passes the value to unregister.
     */
    private int maintenanceSec;
    private boolean systemExited;

    final boolean isForceE2e() {
        return forceE2e;
    }

    /**
     * Uses a 100 ms delay before the home screen is shown.
     */
    protected void systemExit(Activity activity) {
        systemExit(activity, 100);
    }

    /**
     * <p>Destroy eversafe and move the app to the background, then show the home screen after the delay</p>
     *
     * @param activity Activity to leave
     * @param delay    Delay in milliseconds
     */
    protected void systemExit(final Activity activity, int delay) {
        // The activity is recorded before anything else, so a later killMySelf call with this same
        // instance can act. destroy runs at once, and only the navigation waits for the delay.
        exitActivity = activity;
        destroy();
        eversafeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Set on the handler's thread when the delayed runnable runs, not when systemExit
                // is called.
                systemExited = true;
                activity.moveTaskToBack(true);
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                // Starts the launcher's home activity, which sends the user to the home screen
                // after the task has been moved back.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
        }, delay);
    }

    /**
     * Ignores any activity that is not the same reference recorded by systemExit. If systemExit
     * was never called, it only logs a warning.
     */
    void killMySelf(Activity activity) {
        EversafeLog.i(TAG, "system exitActivity ");
        if (exitActivity == null) {
            EversafeLog.w(TAG, "system exitActivity is null");
        } else if (activity == exitActivity) {
            // One kill happens immediately; KillChecker repeats it and then exits the process.
            killBackgroundProcesses(activity);
            eversafeHandler.postDelayed(new KillChecker(activity), 400);
        }

    }

    /**
     * In either emergency mode, switches to TRY_WAKEUP_MODE and sets three wakeup tries. Otherwise
     * it sets three tries only when a session token exists, its token string is non-null and it
     * has expired. In every other case it does nothing.
     */
    void wakeupEversafe() {
        if (currentMode == Mode.EMERGENCY_MODE || currentMode == Mode.TIMEOUT_EMERGENCY_MODE) {
            EversafeLog.i(TAG, "checkAndSetWakeupTrycnt");
            currentMode = Mode.TRY_WAKEUP_MODE;
            eversafe.setWakeupTryCount(3);
        } else {
            if (eversafeSession.getEversafeToken() != null && getEversafeSession().getEversafeToken().getToken() != null ) {
                if (getEversafeSession().getEversafeToken().hasExpired()) {
                    eversafe.setWakeupTryCount(3);
                }
            }
        }
    }

    private void killBackgroundProcesses(Activity activity) {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Only processes of this app's own package are targeted. Android requires the
        // KILL_BACKGROUND_PROCESSES permission for this call.
        activityManager.killBackgroundProcesses(activity.getPackageName());
    }

    /**
     * <p>Method for setting session Info </p>
     *
     * @param sessionInfo Session Info
     */
    final void setSessionInfo(final String sessionInfo) {
        // SessionInfo Empty Check
        if (sessionInfo != null && sessionInfo.isEmpty() == false) {
            // A null or empty sessionInfo is ignored without any callback.
            EversafeLog.i(TAG, "set Session Info");
            EversafeToken token = new EversafeToken(sessionInfo);

            // The session is updated only when the token's level is above 1 or it carries no token
            // string. For example, a level 1 token with a non-null token string leaves the session
            // unchanged. subscriber must already be set, which initComponents ensures.
            if (token.getLevel() > 1 || token.getToken() == null) {
                // The subscriber hears about a new session id only when changeSessionId reports a
                // change, and always before the token notification.
                if (eversafeSession.changeSessionId()) {
                    subscriber.onEversafeSessionIdChanged(eversafeSession.getSessionId());
                }
                eversafeSession.setEversafeToken(token);
                subscriber.onEversafeSessionTokenChanged(token.getToken());

            }
        }
    }

    /**
     * <p>Session error, Handler for Session error message</p>
     *
     * @param message Session error message
     */
    final void sessionError(final String message) {
        // The session and the error type are recorded before destroy. From here on, start, launch,
        // relaunch and InitTimer already see isError() as true.
        eversafeSession.clear();
        eversafeError.setErrorType(EversafeHandler.EventMessageType.MESSAGE_SESSION_ERROR);

        destroy();

        // messageConverter is created in initComponents, which runs before performInit, so any
        // session error posted after initialization has it available.
        String convertMsg = messageConverter.convertSessionErrorMessage(message);
        eversafeError.setDetails(message);
        // The default subscriber gets the single-argument callback with the converted text. Any
        // other subscriber also receives the detail of the error code.
        if( subscriber instanceof  DefaultEversafeSubscriberImpl) {
            subscriber.onEversafeError(convertMsg);
        }else {
            subscriber.onEversafeError(eversafeError.getCode().getDetail(), convertMsg);
        }
    }



    /**
     * <p>Threat found, Handler for threat message</p>
     *
     * @param message  Threat message
     */
    final void threatsFound(final String message) {

        // The session is cleared and the error type set before destroy, in the same order as
        // sessionError.
        eversafeSession.clear();
        eversafeError.setErrorType(EversafeHandler.EventMessageType.MESSAGE_THREATS_FOUND);

        destroy();


        ArrayList<EversafeThreat> threats = new ArrayList<>();
        // A null message produces one threat named "unknown" with localized text. An empty JSON
        // array produces one "unknown" threat with fixed English text. Otherwise there is one
        // EversafeThreat for each array element.
        if (message == null) {

             // unknown threat
            String msg = messageConverter.getResourceString(DefaultMessage.ES_UNKOWN);

            threats.add(new EversafeThreat("unknown", msg));

        } else {

            try {
                // If the message is not a valid JSON array, the exception is caught. The list
                // keeps any entries added before the failure, and the converter is not called.
                JSONArray messages = new JSONArray(message);

                if (messages.length() > 0) {
                    for (int i = 0; i < messages.length(); i++) {
                        threats.add(new EversafeThreat(messages.getJSONObject(i)));
                    }
                } else {
                    // unknown threat
                    threats.add(new EversafeThreat("unknown", "Unknown Threat Found."));
                }
                messageConverter.convertThreatsMessage(threats);


            } catch (JSONException e) {
            }
        }
        // The subscriber is notified before the list is stored in eversafeError.
        subscriber.onEversafeThreatFound(threats);
        eversafeError.setThreats(threats);

    }


    /**
     * <p>Session warning, Handler for Session warning message</p>
     *
     * @param message Session warning message
     */
    final void sessionWarn(final String message) {
        // Passes the raw message through unchanged and leaves the session and error state as they
        // are.
        subscriber.onEversafeWarning(message);
    }


    /**
     * 앱 런칭을 하는경우</br>
     * 예) LAH-STOP-STR 형태로 들어오면 True
     *
     * @return {@code true} : Launch API로 Eversafe 재실행 <br>
     * {@code false} : 타 API 로 실행
     */
    final boolean isLaunching() {
        // isLaunchMode is set to 1 by initConfig when autoLaunch is on, and again by launch().
        return eversafe.isLaunchMode == 1;

    }

    /**
     * <p>Request force diagnosis by last scan result
     *
     * @return True if threats were found and reported, False otherwise
     */
    final boolean checkDiagnoseByLast() {
        // Looks only at the result returned by diagnoseCache.getFirst, using the policy returned
        // by EversafeUtils.getPolicy. A null or empty threats string returns false.
        DiagnoseResult res = diagnoseCache.getFirst();

        if (res == null) {
            return false;
        } else {
            int policy = EversafeUtils.getPolicy(this);
            String threats = EversafeThreat.createThreats(res.getScanResult(), policy);

            if (threats == null || threats.isEmpty()) {
                return false;
            }
            else {
                EversafeLog.i(TAG, "force diagnosis Threat ! :  " + threats);
                // The message is posted to eversafeHandler, so threatsFound runs later on the
                // handler's thread. This method returns true right away.
                Message msg = eversafeHandler.obtainMessage(EversafeHandler.EventMessageType.MESSAGE_THREATS_FOUND,
                        threats);
                eversafeHandler.sendMessage(msg);
                return true;
            }
        }
    }

    /**
     * Gets the Application by reflectively calling the static AppGlobals.getInitialApplication,
     * which is not part of the public Android SDK, with a null receiver. Any failure to find or
     * invoke it is thrown to the caller.
     */
    final void loadApplicationContext() throws Exception {
        String className = "android.app.AppGlobals";
        String methodName = "getInitialApplication";

        Class clazz = Class.forName(className);
        Method method = clazz.getMethod(methodName);
        application = (Application) method.invoke(null);

        applicationContext = application.getApplicationContext();

        // Gives the HTTP client and the module loader the same application context through their
        // static setters.
        EversafeHttpClient.setContext(applicationContext);
        EversafeModuleLoader.setContext(applicationContext);
    }

    /**
     * <p>Exchange EversafeSubscriber</p>
     *
     * @param subscriber new EversafeSubscriber
     */
    final void setEversafeSubscriber(EversafeSubscriber subscriber) {
        // A null subscriber is ignored, and the previous one stays in place.
        if (subscriber != null) {
            this.subscriber = subscriber;
            EversafeLog.i(TAG, "exchange eversafeSubscriber");
        }
    }

    /**
     * <p>initialize zalvevik eversafe module</p>
     *
     * @param serverUrl
     * @param registrationKey
     * @param map             (additional config values)
     */
    final void initialize(String serverUrl, String registrationKey, Map<String, Object> map) {

        // Any exception thrown during setup, such as a bad server URL, an encoding or pinning
        // failure, or a service bind problem, is handled by the catch below.
        try {
            synchronized (this) {
                EversafeLog.d(TAG, "Context initialize currentState : " + currentState);

                // Returns early when setup has already completed and the state is neither e_READY
                // nor e_TERMINATED. A new initialization proceeds from e_READY or e_TERMINATED, or
                // when isInitialized is false and no initialization is in progress.
                if (currentState != EversafeSubscriber.EversafeState.e_READY && currentState != EversafeSubscriber.EversafeState.e_TERMINATED && isInitialized == true) {
                    // A repeated call after completion re-sends e_INITIALIZED to the subscriber,
                    // unless an initialization is still in progress.
                    if (currentState != EversafeSubscriber.EversafeState.e_INITIALING) {
                        subscriber.onEversafeStateChanged(EversafeSubscriber.EversafeState.e_INITIALIZED);
                    }

                    EversafeLog.w(TAG, "initialize() is already called");
                    return;
                } else if (currentState == EversafeSubscriber.EversafeState.e_INITIALING) {
                    // A concurrent second call reaches this point because the state was set to
                    // e_INITIALING below while this thread held the lock.
                    EversafeLog.w(TAG, "initializing...");
                    return;
                }

                currentState = EversafeSubscriber.EversafeState.e_INITIALING;

                // The order matters. initStatus clears the old session and error, initConfig
                // builds eversafeAdditionalMap, and initComponents reads that map for language and
                // exit behavior.
                initStatus();
                initConfig(serverUrl, registrationKey, map);
                initComponents();

                // The bypass path runs only when basic mode is not forced and the map allows
                // bypass. The download runs asynchronously with the socket factory set by
                // initConfig, and performInit happens later in mResponse.
                if (!eversafeAdditionalMap.isForceBasicMode() && eversafeAdditionalMap.isBypassCapable()) {
                    mDeviceInfo = new BypassDeviceInfo(applicationContext);
                    BypassPolicyDownloader downloader = new BypassPolicyDownloader(applicationContext
                            , serverUrl, eversafe.sslSocketFactory, 2000, mResponse, getNetworkExecutorService());

                    downloader.execute();
                } else{
                    performInit(false);
                }

            }

        } catch (Exception e) {
            Log.w(TAG, "Eversafe Initialize Error", e);
            // A failed setup ends this init as terminated with the init failure, so the subscriber
            // hears of it and a later initialize starts again.
            currentState = EversafeSubscriber.EversafeState.e_TERMINATED;
            eversafeError.setErrorType(EversafeHandler.EventMessageType.MESSAGE_SESSION_ERROR);
            // A fresh MessageConverter is built because setup may have failed before
            // initComponents created the shared one.
            String convertMsg = new MessageConverter(applicationContext, false).getResourceString(DefaultMessage.ES_INIT_TIMEOUT);
            eversafeError.setDetails(convertMsg);
            if (subscriber != null) {
                subscriber.onEversafeError("INTERNAL", convertMsg);
            }
        }
    }

    /**
     * The download result is only logged. BypassChecker decides from the device info whether the
     * download succeeded or not.
     */
    BypassPolicyDownloader.BypassPolicyDownloaderResponse mResponse = new BypassPolicyDownloader.BypassPolicyDownloaderResponse() {

        @Override
        public void processFinish(Boolean result) {

            EversafeLog.d(TAG, "BypassPolicyDownloader: " + result);

            BypassChecker bypassChecker = new BypassChecker();
            boolean isBypass = bypassChecker.BypassCheck(applicationContext, mDeviceInfo);
            performInit(isBypass);
        }
    };

    /**
     * In bypass mode it reports e_BYPASS and never runs InitProcess, so isInitialized stays false,
     * and start and stop then return early. Any exception is only logged.
     */
    private void performInit(boolean isBypassMode) {
        try {

             if (isBypassMode == true) {
                currentState = EversafeSubscriber.EversafeState.e_BYPASS;
                subscriber.onEversafeStateChanged(currentState);
                setShouldBypass(true);
                EversafeLog.d(TAG,"BYPASS MODE!");
            } else {
                 EversafeLog.d(TAG,"EVERSAFE MODE!");
                InitProcess init = new InitProcess();

                init.eversafe = eversafe;

                // InitProcess is queued before the timer thread starts, and the timer measures its
                // 5000 ms from its own start time.
                executor.submit(init);
                InitTimer timer = new InitTimer();
                Thread timerThread = new Thread(timer);
                timerThread.start();
            }
        }
        catch (Exception e) {
            Log.w(TAG, "Eversafe Initialize check Error", e);
        }
    }

    private void initComponents() throws Exception {

        // Rebuilt on each initialization with the configured language.
        messageConverter = new MessageConverter(applicationContext,
                eversafeAdditionalMap.getLocalLang());

        // A default subscriber is created only when none was set through setEversafeSubscriber, so
        // a custom subscriber survives a re-initialization.
        if (subscriber == null) {
            subscriber = new DefaultEversafeSubscriberImpl(applicationContext, eversafeAdditionalMap.getExitApp());
        }

        // LifecycleCallbacks 생성 필요 (once: a later initialize keeps the registered one)
        if (lifecycleCallbacks == null) {
            lifecycleCallbacks = new EversafeLifecycleCallbacks(this);
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }

        // The network callback is set up and attached to eversafe only on API level 29 or higher.
        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            networkCallback.initialize(applicationContext);

            getEversafe().eversafeNetworkCallback = networkCallback;
        }
    }

    /**
     * A null map falls back to a default EversafeAdditionalMap. Timeouts, version values and the
     * launch and local flags are all copied from it.
     */
    private void initConfig(String serverUrl, String registrationKey, Map<String, Object> map) throws Exception {

        if (map != null) {
            eversafeAdditionalMap = new EversafeAdditionalMap(map);
        } else {
            eversafeAdditionalMap = new EversafeAdditionalMap();
        }

        eversafe.connectTimeout = eversafeAdditionalMap.getConnectTimeout();
        eversafe.readTimeout = eversafeAdditionalMap.getReadTimeout();
        versionName = eversafeAdditionalMap.getVersionName();
        versionCode = eversafeAdditionalMap.getVersionCode();
        maintenanceSec = eversafeAdditionalMap.getBackgroundMaintenanceSec();

        if (eversafeAdditionalMap.getAutoLaunch()) {
            eversafe.isLaunchMode = 1;
        } else {
            eversafe.isLaunchMode = 0;
        }

        // The two flags are inverted: autoStart true gives isLocalMode 0.
        if (eversafeAdditionalMap.getAutoStart()) {
            eversafe.isLocalMode = 0;
        } else {
            eversafe.isLocalMode = 1;
        }

        registrationCode = new RegistrationCode(applicationContext,versionName,versionCode,registrationKey);

        // The endpoint is serverUrl, then '/', then the registration code in URL-safe Base64
        // without line breaks. For example, a 3-byte code becomes 4 characters appended after the
        // slash.
        String endPoint = serverUrl + '/' + Base64.encodeToString(registrationCode.getCode(),
                Base64.URL_SAFE | Base64.NO_WRAP);
        eversafe.baseUrl = endPoint;

        eversafe.isForceBasicMode = eversafeAdditionalMap.isForceBasicMode() ? 1 : 0;

        String[] hashes = eversafeAdditionalMap.getServerPublicKeyHashes();

        // Pinning is configured only when hashes are supplied. Otherwise eversafe.sslSocketFactory
        // keeps its earlier value.
        if (hashes != null) {

            // pinning needs at least two hashes, so a placeholder backup hash is added
            if (hashes.length < 2) {
                List<String> list = new ArrayList<String>(Arrays.asList(hashes));
                list.add("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
                // Because the list is longer than the array, toArray allocates a new array. One
                // supplied hash becomes two, and an empty array becomes one.
                hashes = list.toArray(hashes);
            }

            // The pins apply to the host part of serverUrl. A malformed URL throws here and ends
            // the initialization through initialize's catch.
            URL url = new URL(serverUrl);
            SslData sslData = new SslData(url.getHost(), null, hashes);
            // getNetworkExecutorService creates the pool if it does not exist yet.
            TrustKit.initializeWithData(getApplicationContext(), sslData, getNetworkExecutorService());
            eversafe.sslSocketFactory = TrustKit.getInstance().getSSLSocketFactory(url.getHost());

        }

		if (eversafeAdditionalMap.isLocalSecureStorage()) {
			this.setLocalSecureStorage();
		}

        // The binder arrives asynchronously in mIsolatedServiceConnection. Each initConfig call
        // issues this bind with the same connection object.
        Intent intent = new Intent(applicationContext, EversafeService.class);
        applicationContext.bindService(intent, mIsolatedServiceConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * Resets the per-run flags, the session and the error. isInitialized, isRunning and
     * currentMode are not touched here.
     */
    private void initStatus() {
        basic = false;
        diagnosed = false;
        shouldBypass = false;
        forceE2e = false;
        eversafeSession.clear();
        eversafeError.clear();
    }

    /**
     * <p>Relaunch eversafe native thread</p>
     */
    final void relaunch() {
        synchronized (this) {

            // The session and mode are reset even when an error blocks the relaunch itself.
            eversafeSession.clear();
            currentMode = Mode.NORMAL_MODE;

            if (!isError()) {
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        eversafe.relaunch(applicationContext);
                    }
                });
            }
        }
    }

    /**
     * <p>Eversafe encrypt data</p>
     *
     * @param plainText    String to encrypt data
     * @param cryptoContext Crypto info
     * @return Encrypted data, Returns null if an error occurs
     */
    final byte[] encrypt(final byte[] plainText, String cryptoContext) {
        // Any exception from the engine becomes null, so callers see a failure only as a null
        // result.
        try {
            return eversafe.encrypt(cryptoContext, plainText);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * <p>Eversafe decrypt data</p>
     *
     * @param cipherText    Byte array data to decrypt
     * @param cryptoContext Crypto info
     * @return Decrypted data, Returns null if an error occurs
     */
    final byte[] decrypt(final byte[] cipherText, String cryptoContext) {
        try {
            return eversafe.decrypt(cryptoContext, cipherText);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * <p>Relaunch eversafe service</p>
     */
    final void launch() {

        // Does nothing after an error or when the helper does not report Active status.
        if( eversafeError.isError() || EversafeHelper.EversafeStatus.value(this) != EversafeHelper.EversafeStatus.Active ) {
            return;
        }else {
            synchronized (this) {

                if (registrationCode != null) {
                    setUserMetaData("request_mode", "LAH");
                    // Set on the calling thread before the queued launch runs on the executor.
                    eversafe.isLaunchMode = 1;
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            eversafe.launch(applicationContext);
                        }
                    });
                }
            }
        }
    }

    /**
     * <p>Run Eversafe function.</p>
     *
     * @param value
     */
    final protected void option(Object value) {
        eversafe.option(value);
    }

    boolean isAddTokenInfo() {
        return eversafeAdditionalMap.getAddTokenInfo();
    }

    void setModuleVersion(String version) {
        // A null or empty version is ignored, and the previous value is kept.
        if (version != null && version.isEmpty() == false) {
            moduleVersion = version;
        }
    }

    private ServiceConnection mIsolatedServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            EversafeLog.d(TAG, "onServiceConnected");
            // The binder is wrapped as the AIDL interface and handed to eversafe.
            // onServiceDisconnected clears it again.
            final IEversafeAIDLService eversafeService = IEversafeAIDLService.Stub.asInterface(service);

            /**
             *  Security module registration
             */
            eversafe.setIsolatedServiceBinder(eversafeService);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            EversafeLog.d(TAG, "onServiceDisconnected");
            eversafe.setIsolatedServiceBinder(null);
        }
    };

    /**
     * <p>Start eversafe background service</p>
     */
    final void start() {

        // Returns when not initialized, when already running with autoStart on, or after an error.
        // Without autoStart, a running engine is registered again.
        synchronized (this) {
            if ((!isInitialized)) {
                return;
            } else if (isRunning && eversafeAdditionalMap.getAutoStart()) {
                return;
            } else if (eversafeError.isError()) {
                return;
            } else {

                // A start call from either emergency mode moves to TRY_WAKEUP_MODE.
                if (currentMode == Mode.EMERGENCY_MODE || currentMode == Mode.TIMEOUT_EMERGENCY_MODE) {

                    currentMode = Mode.TRY_WAKEUP_MODE;
                }
                setUserMetaData("request_api", "STR");
                executor.submit(new Runnable() {
                    @Override
                    public void run() {

                        try {

                            // isRunning becomes true only if register returns normally. An
                            // exception with a message is logged and sets the helper's SDK status;
                            // one without a message is dropped.
                            eversafe.register(applicationContext, eversafeHandler);
                            isRunning = true;

                        } catch (Exception e) {

                            if (e.getMessage() != null) {
                                Log.e(TAG, e.getMessage());
                                EversafeHelper.getInstance().setEversafeSDKStatus(true);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * <p>Shutdown eversafe background service</p>
     */
    final void stop() {
        // Returns when not initialized, or when autoStart is on and the engine is not running.
        // Otherwise it unregisters with the maintenance seconds.
        synchronized (this) {
            if ((!isInitialized)) {
                return;
            } else if (!isRunning && eversafeAdditionalMap.getAutoStart()) {
                return;
            } else {
                setUserMetaData("request_api", "STO");
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        eversafe.unregister(maintenanceSec);
                    }
                });
                // Cleared immediately on the caller's thread, before the queued unregister has
                // run.
                isRunning = false;
            }
        }
    }

    /**
     * <p>Shutdown eversafe native thread</p>
     */
    final void destroy() {
        synchronized (this) {
            // Acts when initialized or when the helper reports Active. unregister gets -1 here,
            // while stop passes maintenanceSec.
            if (isInitialized == true || EversafeHelper.EversafeStatus.value(this) == EversafeHelper.EversafeStatus.Active) {
                EversafeLog.d(TAG, "destroy");

                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        eversafe.unregister(-1);
                    }
                });

                isRunning = false;
                isInitialized = false;

                eversafeSession.clear();

            }
            // The network pool is shut down whether or not the branch above ran. shutdownNow
            // interrupts running download tasks, and the next getNetworkExecutorService call
            // creates a new pool.
            if (networkExecutorService != null) {
                networkExecutorService.shutdownNow();
                networkExecutorService = null;
            }
        }
    }

    /**
     * End to End encryption, store the latest crypto context
     *
     * @param crypt
     */
    final void exchangeKey(String crypt) {
        // A null crypto context forces end-to-end mode; any other value clears it and becomes the
        // latest context.
        if (crypt == null) {
            forceE2e = true;
        } else {
            forceE2e = false;
        }
        EversafeLog.i(TAG, "isForceE2e" + forceE2e);
        latestCryptoContext = crypt;
    }

    /**
     * Called from InitProcess on the executor thread when freeze fails. The error type is set
     * before the callback is posted, so InitTimer stops waiting.
     */
    private void breakInit() {
        setBasic(false);
        setDiagnosed(false);
        eversafeError.setErrorType(EversafeHandler.EventMessageType.MESSAGE_SESSION_ERROR);
        final String convertMsg = messageConverter.getResourceString(DefaultMessage.ES_INIT_TIMEOUT);

        // The subscriber callback runs on the main looper. Without a subscriber, a default one is
        // created and gets the single-argument error callback; otherwise it gets "INTERNAL" with
        // the text.
        new Handler(applicationContext.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (subscriber == null) {
                    subscriber = new DefaultEversafeSubscriberImpl(applicationContext,
                            eversafeAdditionalMap.getExitApp());
                    subscriber.onEversafeError(convertMsg);
                } else {
                    subscriber.onEversafeError("INTERNAL", convertMsg);
                }

            }

        });

        // Stored after the post; the posted runnable uses only the captured text.
        eversafeError.setDetails(convertMsg);

    }

    final void addDiagnoseResult(DiagnoseResult res) {
        diagnoseCache.push(res);
    }

    final void setMode(Mode mode) {

        EversafeLog.i(TAG, "change Mode : " + mode);
        currentMode = mode;
    }

    final Mode getCurrentMode() {
        return currentMode;
    }

    /**
     * Maps a handler message to a state. An unmapped message is ignored without notifying anyone.
     * The subscriber hears the new state only after the side effects below have been applied.
     */
    final void changeStatus(int message) {
        EversafeSubscriber.EversafeState changedState = EversafeHandler.stateByMessage(message);
        if (changedState == null) return;
        currentState = changedState;
        if (currentState == EversafeSubscriber.EversafeState.e_BYPASS) {
            setShouldBypass(true);
        } else if(currentState == EversafeSubscriber.EversafeState.e_INITIALIZED ||
                currentState == EversafeSubscriber.EversafeState.e_LAUNCHED ) {
            setBasic(false);

        } else if (currentState == EversafeSubscriber.EversafeState.e_TERMINATED){
            // e_TERMINATED also clears the session and runs destroy.
            eversafeSession.clear();
            setBasic(false);
            destroy();
        }

        subscriber.onEversafeStateChanged(changedState);

    }

    final void initCryptoContext() {
        latestCryptoContext = null;
    }

    /**
     * Apply the session id, ttl and start time decided for this session
     *
     * @param sessionInfo session info in JSON form
     */
    final void setDeciedSessionId(String sessionInfo) {
        // session_changed must be a decimal string, because parseLong's NumberFormatException is
        // not caught here. A JSONException is only logged, and fields set before the failing key
        // stay applied.
        EversafeLog.d(TAG, "setDecidedSessionId: " + sessionInfo);
        try {

            JSONObject info = new JSONObject(sessionInfo);

            eversafeSession.setDeciedSessionId(info.getString("session_id"));
            eversafeSession.setSessionTtl(info.getInt("session_ttl"));
            eversafeSession.setSessionStartTime(Long.parseLong(info.getString("session_changed")));

            EversafeLog.d(TAG, "sessionid: " + info.getString("session_id"));
            EversafeLog.d(TAG, "sessionttl: " + info.getString("session_ttl"));
            EversafeLog.d(TAG, "session_aut_time: " + Long.parseLong(info.getString("session_changed")));
            EversafeLog.d(TAG, "session_now_time: " + Calendar.getInstance().getTimeInMillis());

        } catch (JSONException e) {
            EversafeLog.e(TAG, e.getLocalizedMessage());
        }
    }

    public boolean isSessionExpired() {
        return eversafeSession.isSessionExpired();
    }

    /**
     * Called from InitProcess after freeze succeeds. It writes the version values when present,
     * each config flag as the string "true" or "false", and the init_time and request_mode entries
     * in UserMeta.
     */
    private void setMetaData() {

        if (versionName != null) {
            eversafe.setSharedData("versionName", versionName);
        }
        if (versionCode != null) {
            eversafe.setSharedData("versionCode", versionCode);
        }
        eversafe.setSharedData("phoneNum", Boolean.toString(eversafeAdditionalMap.getPhoneNum()));
        setUserMetaData("init_time", null);

        if (eversafeAdditionalMap.getAutoLaunch()) {
            setUserMetaData("request_mode", "LAH");
        } else {
            setUserMetaData("request_mode", "APP");
        }

        eversafe.setSharedData("blkdg", Boolean.toString(eversafeAdditionalMap.getBlkdg()));
        eversafe.setSharedData("modulePath", Boolean.toString(eversafeAdditionalMap.getModulePath()));
        eversafe.setSharedData("debug", Boolean.toString(eversafeAdditionalMap.getDebug()));
        eversafe.setSharedData("osForgery", Boolean.toString(eversafeAdditionalMap.getOSForgery()));
        eversafe.setSharedData("adb", Boolean.toString(eversafeAdditionalMap.getADB()));
        eversafe.setSharedData("proxy", Boolean.toString(eversafeAdditionalMap.getProxy()));
        eversafe.setSharedData("emulate", Boolean.toString(eversafeAdditionalMap.isEmulate()));
        eversafe.setSharedData("paused", Boolean.toString(eversafeAdditionalMap.isPaused()));
        eversafe.setSharedData("REMOTE_INST", Boolean.toString(eversafeAdditionalMap.isRemoteInst()));
        eversafe.setSharedData("REMOTE_RUN", Boolean.toString(eversafeAdditionalMap.isRemoteRun()));
    }

    /**
     * Returns null both when no value exists and when the stored value is not a JSON object; the
     * parse error is only logged.
     */
    public JSONObject getSharedData(String key) {
        String value = eversafe.getSharedData(key);
        JSONObject jsonObject = null;

        if (value == null) {


        } else {
            try {
                jsonObject = new JSONObject(value);
            } catch (JSONException e) {
                EversafeLog.e(TAG, "getSharedData : " + e.toString());
            }
        }
        return jsonObject;
    }

    public String getSharedDataString(String key) {
        return eversafe.getSharedData(key);
    }

    /**
     * Reads the current UserMeta JSON, or starts an empty one, changes one key and writes the
     * whole object back. Names outside the cases below write the object back unchanged.
     */
    void setUserMetaData(String name, String value) {

        JSONObject jsonObject = getSharedData("UserMeta");

        try {
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }

            switch (name) {
                case "request_mode": {
                    // With org.json, putting a null value removes the key instead of storing null.
                    jsonObject.put(name, value);
                    break;
                }
                case "request_api": {
                    jsonObject.put(name, value);
                    break;
                }
                case "init_time":
                case "start_request_time":
                case "end_request_time": {
                    // Times are stored in whole seconds, e.g. 12345678 ms becomes 12345. The
                    // value argument is ignored for these names.
                    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                    jsonObject.put(name, timestamp.getTime() / 1000);
                    break;
                }
                case "error": {
                    jsonObject.put(name, value);
                    break;
                }
            }
            eversafe.setSharedData("UserMeta", jsonObject.toString());
        } catch (JSONException e) {
            EversafeLog.e(TAG, "setUserMetaData : " + e.toString());
        }
    }

    /**
     * The storage info is generated only once and saved. Later calls reuse the saved value before
     * passing it to EversafeHelper.
     */
    public void setLocalSecureStorage() throws Exception {

        String info = SecretStorage.getStringValue(getApplicationContext(), "localSecureStorageInfo", null);
        if (info == null) {
            info = SecureStorageCrypto.genSecureStorageInfo(getApplicationContext());
            SecretStorage.setValue(getApplicationContext(), "localSecureStorageInfo" , info);
        }

        EversafeHelper.getInstance().setSecureStorageInfo(info);
    }

    /**
     * Guarded by the object lock, so destroy and this method never both change the field at the
     * same time.
     */
    public ExecutorService getNetworkExecutorService() {
        synchronized (this) {
            if (networkExecutorService == null) {
                networkExecutorService = Executors.newCachedThreadPool();
            }

            return networkExecutorService;
        }
    }

    public BypassDeviceInfo getBypassDeviceInfo() {
        return mDeviceInfo;
    }

    public void setShouldBypass(boolean shouldBypass) {
        this.shouldBypass = shouldBypass;
    }


    final boolean shouldBypass() {
        return shouldBypass;
    }

    public void setDiagnosed(boolean diagnosed) {
        this.diagnosed = diagnosed;
    }

    public void setBasic(boolean basic) {
        this.basic = basic;
    }

    public Eversafe getEversafe() {
        return eversafe;
    }

    protected final EversafeSession getEversafeSession() {
        return eversafeSession;
    }


    final boolean isBasic() {
        return basic;
    }

    final boolean isDiagnosed() {
        return diagnosed;
    }

    final MessageConverter getMessageConverter() {
        return messageConverter;
    }

    EversafeError getError() {
        return eversafeError;
    }


    EversafeAdditionalMap getEversafeAdditionalMap(){
        return eversafeAdditionalMap;
    }

    final EversafeSubscriber.EversafeState getCurrentState(){
        return currentState;
    }

    /**
     * Enforces a minimum of 600 seconds: 300 becomes 600, while 900 stays 900.
     */
    final void setMaintenanceSec(int second) {
        if (second < 600) {
            maintenanceSec = 600;
        } else {
            maintenanceSec = second;
        }

    }
    int getMaintenanceSec() {
        return maintenanceSec;
    }

    final String getCryptoContext(){
        return latestCryptoContext;
    }

    final String getModuleVersion() {
        return moduleVersion;
    }
}
