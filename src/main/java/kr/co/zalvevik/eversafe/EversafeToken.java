/*
 * Parses a session token string of the form value;ttl=N;lv=N and tracks whether it has expired,
 * and runs an asynchronous fetch that settles on a verification status and builds an encoded
 * certificate-info payload from it. execute posts onPreExecute to the main looper, which wakes the
 * service and creates a fresh encoder. doInBackground then runs on the network executor: a
 * pre-check first, then a poll of getCurrentStatus every termMillis until a status appears or the
 * timeout passes. onPostExecute goes back to the main thread, fills in entities for the status and
 * passes bytes, Base64 text and a code to onAction. setEversafeContext must come before execute,
 * because every step dereferences that context, and the encoder, sessionId and token fields are
 * shared between the steps.
 */
package kr.co.zalvevik.eversafe;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.File;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import kr.co.zalvevik.eversafe.cert.EversafeCertInfo;
import kr.co.zalvevik.eversafe.cert.EversafeCertInfo.Status;
import kr.co.zalvevik.eversafe.cert.EversafeCertInfoEncoder;
import kr.co.zalvevik.eversafe.cert.EversafeCertInfoEncoder.EntityFactory;
import kr.co.zalvevik.eversafe.daah.DeprecatedAndroidApiHelper;
import kr.co.zalvevik.eversafe.log.EversafeLog;
import kr.co.zalvevik.eversafe.subscriber.EversafeSubscriber.EversafeState;

import org.json.JSONObject;

public final class EversafeToken {

    private static final String TAG = "EversafeToken";
    /**
     * Lifetime in seconds, applied when the parsed ttl is missing, zero or negative; hasExpired
     * multiplies it by 1000.
     */
    private static final int DEFAULT_TTL = 60; /* second */
    /**
     * getValidToken returns a token only when its level equals this value; any other level yields
     * null.
     */
    private static final int EVERSAFE_DEFAULT_TOKEN_LEVEL = 2;
    private static final int DEFAULT_TIMEOUT = 20 * 1000; /* MilliSecond(20 second) */
    private static final int MIN_TIMEOUT = 5 * 1000; /* MilliSecond */
    /**
     * setTimeout clamps requests into the range from MIN_TIMEOUT to MAX_TIMEOUT: 1000 becomes
     * 5000, and 600000 becomes 300000.
     */
    private static final int MAX_TIMEOUT = 300 * 1000; /* MilliSecond */

    public static final int UNSPECIFIED_TOKEN = -1;
    public static final int SUCCESS_TOKEN = 0;
    public static final int TERMINATED_TOKEN = 1;
    public static final int EMERGENCY_TIMEOUT_TOKEN = 6;
    public static final int EMERGENCY_TOKEN = 2;
    public static final int TIMEOUT_TOKEN = 3;
    public static final int BASIC_TOKEN = 5;
    public static final int ERROR_TOKEN = 4;
    public static final int BYPASS_TOKEN = 16;

    private String value = null;
    private int ttl = DEFAULT_TTL;
    private int level = 0;
    /**
     * Set once in the constructor; a later setToken call does not reset it, so expiry always
     * counts from construction.
     */
    private final long changedAtTimeMillies;


    /**
     * The time is stamped before parsing, so the ttl read by setToken is measured from this
     * moment.
     */
    EversafeToken(final String tokenString) {
        changedAtTimeMillies = System.currentTimeMillis();
        setToken(tokenString);
    }


    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "token:(token=%s,level=%d,ttl=%d)", value, level, ttl);
    }


    /**
     * The first ';' piece becomes value, and later pieces are read as key=value; only ttl and lv
     * are used, and pieces that do not split into exactly two parts are skipped. For example,
     * "abc;ttl=30;lv=2" gives value abc, ttl 30 and level 2. Fields are not cleared first, so an
     * option missing from a later string keeps its earlier value. An empty string makes nextToken
     * throw, which leaves value unchanged.
     */
    void setToken(final String tokenString) {
        StringTokenizer token = new StringTokenizer(tokenString, ";");

        try {
            value = token.nextToken();
            while (token.hasMoreTokens()) {
                String[] opt = token.nextToken().split("=");
                if (opt.length == 2) {
                    String k = opt[0];
                    String v = opt[1];

                    if ("ttl".equals(k)) {
                        ttl = Integer.parseInt(v);
                    } else if ("lv".equals(k)) {
                        level = Integer.parseInt(v);
                    }
                }
            }

        } catch (Exception ignored) {
            // DO NOTHING
        } finally {
            // The finally block runs after a parse failure too, so ttl is always positive and
            // level never negative when this method returns.
            if (ttl <= 0) ttl = DEFAULT_TTL;
            if (level <= 0) level = 0;
        }
    }

    boolean hasExpired() {
        // With ttl 60 the token expires once 60000 ms or more have passed since construction.
        return (System.currentTimeMillis() - changedAtTimeMillies) >= (ttl * 1000);
    }

    /**
     * getCurrentStatus uses this method; a null here means no SUCCESS, so the fetcher goes on
     * polling.
     */
    private String getValidToken() {
        if (level == EVERSAFE_DEFAULT_TOKEN_LEVEL && !hasExpired()) {
            return value;
        }
        /* SECURE TOKEN NOT FOUND */
        return null;
    }


    int getLevel() {
        return level;
    }

    String getToken() { return value; }



    /**
     * onPostExecute calls this with the encoded certificate bytes, the same bytes as Base64, and a
     * Status code; for ERROR both payload arguments are null.
     */
    interface VerificationTokenActionCallback {
        void onAction(final byte[] cert, final String b64cert, final int tokenStatus);
    }



    /**
     * A one-shot fetcher: one execute call runs pre-execute, background and post-execute in order
     * and ends with a single onAction call, unless the executor rejects the task or the status
     * resolves to UNSPECIFIED.
     */
    public static abstract class AbstractAsyncVerificationTokenFetcher implements VerificationTokenActionCallback {
        /**
         * 0b10 is 2, the same number as EVERSAFE_DEFAULT_TOKEN_LEVEL.
         */
        static final int EVERSAFE_TOKEN_LEVEL_SECURE = 0b10; /* Level Secure */

        protected EversafeContext eversafeContext = null;
        protected EversafeCertInfoEncoder eversafeCertInfo = null;

        private int timeout = DEFAULT_TIMEOUT;
        private int level = EVERSAFE_TOKEN_LEVEL_SECURE;
        /**
         * Polling interval in milliseconds; it is also the divisor in 5000 / termMillis, which
         * gives 50 sleeps for each grace wait.
         */
        private long termMillis = 100;

        /**
         * getCurrentStatus writes these on the worker thread; putEntities reads them later on the
         * main thread, after the result has been posted back.
         */
        protected String sessionId = null;
        protected String token = null;

        protected EversafeNetworkManager eversafeNetworkManager = new EversafeNetworkManager();

        final void setEversafeContext(final EversafeContext eversafeContext) {
            EversafeLog.i(TAG,"put Eversafe Context " + eversafeContext);
            this.eversafeContext = eversafeContext;
        }


        /**
         * Returns this so the call can be chained before execute.
         */
        public AbstractAsyncVerificationTokenFetcher setTimeout(int millisecond) {
            millisecond = Math.max(millisecond, MIN_TIMEOUT);
            millisecond = Math.min(millisecond, MAX_TIMEOUT);

            this.timeout = millisecond;
            EversafeLog.i(TAG,"get token timeout : " + this.timeout);
            return this;
        }


        /* not use yet */
        @Deprecated
        public AbstractAsyncVerificationTokenFetcher withLevel(final int level) {
            this.level = level;
            EversafeLog.i(TAG,"get token level : " + this.level);
            return this;
        }


        /**
         * Always replaces any earlier encoder. With no registration code the encoder stays empty.
         * Otherwise it holds the URL-safe, unwrapped Base64 of the code, the ANDROID_ID and the
         * secure token type.
         */
        private void initEversafeCertInfo() {
            eversafeCertInfo = new EversafeCertInfoEncoder();

            if (eversafeContext.getRegistrationCode() == null) return;
            eversafeCertInfo.put(
                    EntityFactory.createRegistrationCodeEntity(
                            Base64.encode(eversafeContext.getRegistrationCode().getCode(), Base64.NO_WRAP | Base64.URL_SAFE)))
                    .put(EntityFactory.createDeviceIdEntity(
                            Settings.Secure.getString(
                                    eversafeContext.getApplicationContext().getContentResolver(),
                                    Settings.Secure.ANDROID_ID)))
                    .put(EversafeCertInfo.TokenType.SECURE_TOKEN);

        }


        /**
         * A non-null result ends doInBackground at once with no polling; null means polling should
         * start. The order of checks decides overlaps: for example, an error in a state other than
         * e_READY gives TERMINATED before ERROR is considered.
         */
        private Status getPreCheckStatus() {
            final EversafeState currentState = eversafeContext.getCurrentState();

            // e_READY is left to the ERROR check below even with an error, since onPreExecute made
            // no encoder in that state.
            if ((eversafeContext.isError() && currentState != EversafeState.e_READY) || (currentState == EversafeState.e_TERMINATED)) {
                return Status.TERMINATED;
            }

            // Eversafe 서비스 미준비 상황에 따른 오류 처리
            if (currentState == EversafeState.e_READY || eversafeContext.getRegistrationCode() == null) {
                return Status.ERROR;
            }

            // In basic mode an expired session returns null at once, so polling starts even when
            // the state is e_BYPASS.
            if (eversafeContext.isBasic()) {
                EversafeLog.d(TAG,"getPreCheckStatus isBasic");
                if (eversafeContext.isSessionExpired()) {
                    return null;
                } else if (eversafeContext.isDiagnosed()) {
                    EversafeLog.d(TAG,"getPreCheckStatus isDiagnosed");
                    return Status.BASIC;
                }
            }

            // 바이패스 처리
            if (currentState == EversafeState.e_BYPASS) {
                return Status.BYPASS;
            }

            return null;
        }


        /**
         * Called on each poll. sessionId is overwritten every time, but token is overwritten only
         * when the session holds a token object.
         */
        private Status getCurrentStatus() {
            EversafeSession session = eversafeContext.getEversafeSession();
            sessionId = session.getSessionId();

            if (session.getEversafeToken() != null) {
                token = session.getEversafeToken().getValidToken();
                EversafeLog.i(TAG, session.getEversafeToken().toString());
            }

            // Checked first, so a valid level-2 token gives SUCCESS even when the context reports
            // an error.
            if (sessionId != null && token != null) {
                return Status.SUCCESS; // 조건. SessionId & Token 이 Emergency 가 아닌 일반 토큰.
            } else if (eversafeContext.isError() || (eversafeContext.getCurrentState() ==
                    EversafeState.e_TERMINATED)) {
                return Status.TERMINATED;
            } else if (eversafeContext.getCurrentMode() == EversafeContext.Mode.EMERGENCY_MODE) {
                return Status.EMERGENCY;
            } else if (eversafeContext.getCurrentMode() == EversafeContext.Mode.TIMEOUT_EMERGENCY_MODE &&
                    !EversafeNetworkManager.isNeworkEnabled(eversafeContext)) {
                return Status.EMERGENCY;
            }

            // 바이패스 처리
            if (eversafeContext.getCurrentState() == EversafeState.e_BYPASS) {
                return Status.BYPASS;
            }

            if (eversafeContext.isBasic()) {
                EversafeLog.d(TAG,"getCurrentStatus isBasic");
                if (eversafeContext.isSessionExpired()) {
                    return null;
                } else if (eversafeContext.isDiagnosed()) {
                    EversafeLog.d(TAG,"getCurrentStatus isDiagnosed");
                    return Status.BASIC;
                }
            }

            return null;
        }


        /**
         * Throws at once when there is no executor; otherwise it returns straight away, and all
         * later work happens through posted tasks.
         */
        public final AbstractAsyncVerificationTokenFetcher execute() throws IllegalStateException {
            if (eversafeContext.getNetworkExecutorService() == null) {
                throw new IllegalStateException("no network executor service");
            }

            final Handler uiHandler = new Handler(Looper.getMainLooper());

            // Posting to the main looper makes onPreExecute run on the UI thread even when execute
            // is called from a worker thread.
            uiHandler.post(() -> {

                // run on UI Thread
                onPreExecute();

                // The executor is read again because it can change between execute and this posted
                // task; if it is null, only a log line is written and onAction is never called.
                ExecutorService executorService = eversafeContext.getNetworkExecutorService();

                if (executorService != null) {
                    try {
                        // If the executor has been shut down it throws RejectedExecutionException;
                        // that is logged, and neither doInBackground nor onPostExecute runs.
                        executorService.execute(() -> {

                            // run on worker Thread
                            final Status status = doInBackground();

                            // Posting the result back makes onPostExecute, and therefore onAction,
                            // run on the main thread.
                            uiHandler.post(() -> {
                                // run on UI Thread
                                onPostExecute(status);
                            });
                        });
                    } catch (RejectedExecutionException e) {
                        EversafeLog.d(TAG,"network executor shut down. : " + e);
                    }

                } else {
                    // run on UI Thread
                    EversafeLog.d(TAG,"network executor null. shut down.");
                }
            });

            return this;
        }


        /**
         * In e_READY no encoder is created, which is why getPreCheckStatus returns ERROR there and
         * putEntities skips ERROR. In e_BYPASS or e_INITIALING the service is not woken, but an
         * encoder is still built.
         */
        protected void onPreExecute() {
            EversafeLog.d(TAG,"isSessionExpired: " + eversafeContext.isSessionExpired());
            if (eversafeContext != null && eversafeContext.getCurrentState() != EversafeState.e_READY) {
                if (eversafeContext.getCurrentState() != EversafeState.e_BYPASS &&
                        eversafeContext.getCurrentState() != EversafeState.e_INITIALING) {
                    eversafeContext.setUserMetaData("start_request_time", null);
                    eversafeContext.wakeupEversafe();
                }
                initEversafeCertInfo();
            }
        }


        /**
         * Runs on the worker thread; the result can still be null here, and onPostExecute resolves
         * that.
         */
        protected Status doInBackground(final Object ...objects) {

            Status status = null;

            if (eversafeContext == null) {
                status = Status.ERROR;
            } else if (eversafeContext.getCurrentState() == EversafeState.e_BYPASS) {
                status = Status.BYPASS;
            } else {
                try {
                    // PRE_CHECK
                    final long startMillis = System.currentTimeMillis();

                    // An early return here also skips both five-second grace waits below.
                    status = getPreCheckStatus();
                    if (status != null) {
                        return status;
                    }

                    // With the default 20000 ms timeout and 100 ms interval this polls about 200
                    // times.
                    while (true) {
                        status = getCurrentStatus(); // status != null check

                        if (status != null) {
                            break;
                        }

                        // Elapsed time counts from before the pre-check, so the pre-check's own
                        // time uses up part of the timeout.
                        if ((System.currentTimeMillis() - startMillis) < timeout) {

                            // thread interrupted exception !
                            Thread.sleep(termMillis);

                        } else {
                            // status Not Found !
                            break;
                        }
                    }
                } catch (Exception e) {
                    // An interrupted sleep or any runtime failure during the poll gives
                    // TERMINATED.
                    EversafeLog.e(e,TAG,"get Token Error !");
                    status = Status.TERMINATED;
                    return status;
                }


                // In basic mode a poll that timed out gets up to 50 × 100 ms = 5 s for diagnosis
                // to finish, then one last status check.
                if ( status == null ) {
                    if (eversafeContext.isBasic()) {
                        try {
                            for (long i = 0; i < 5000 / termMillis; i++) {
                                // Once diagnosis is seen, the loop sleeps one more interval before
                                // it breaks.
                                if (eversafeContext.isDiagnosed()) {
                                    Thread.sleep(termMillis);
                                    break;
                                } else {
                                    Thread.sleep(termMillis);
                                }
                            }
                        } catch (Exception e) {
                            EversafeLog.e(e,TAG,"get isBasic isDiagnosed Error !");
                        }

                        status = getCurrentStatus();
                    }

                    // A status still missing becomes TERMINATED if the context reports an error,
                    // and TIMEOVER otherwise.
                    if ( status == null ) {
                        if (eversafeContext.isError()) {
                            status = Status.TERMINATED;
                        } else {
                            status = Status.TIMEOVER;
                        }
                    }
                }

                // EMERGENCY and TIMEOVER get another wait of up to 5 s, and they become TERMINATED
                // when checkDiagnoseByLast reports true.
                if ( status == Status.EMERGENCY || status == Status.TIMEOVER  /* 5초 이내에 진단이 종료되었을경우 재판정 */) {
                    try {
                        for (long i = 0; i < 5000 / termMillis; i++) {
                            if (eversafeContext.isDiagnosed()) {
                                Thread.sleep(termMillis);
                                break;
                            } else {
                                Thread.sleep(termMillis);
                            }
                        }
                    } catch (Exception e) {
                        EversafeLog.e(e,TAG,"get EMERGENCY || TIMEOVER isDiagnosed Error !");
                    }

                    if ( eversafeContext.checkDiagnoseByLast() ) {
                        status = Status.TERMINATED;
                    }
                }
            }

            return status;
        }

        /* OTP 만료 INFO Entities 포함 */
        private void setOtpEntity() {
            // One Date feeds both entities, so the OTP and its time entity come from the same
            // instant; the time entity is milliseconds divided by EversafeUtils.DISTANCE. A
            // failure is logged, and the entities already added stay in place.
            try {
                final Date date = new Date();
                eversafeCertInfo.put(EntityFactory.createOtpEntity(EversafeUtils.create(date)));

                if (eversafeContext.getEversafeAdditionalMap().getOTPTime()) {
                    eversafeCertInfo.put(EntityFactory.createOtpTimeEntity(date.getTime() / EversafeUtils.DISTANCE));
                }
            } catch (Exception e) {
                EversafeLog.e(e,TAG, "Faile Create Otp Entity");
            }
        }


        /**
         * Returns true when any file in the directory has both split_config and arm64_v8a in its
         * name; listFiles gives null for a path that is not a directory or cannot be read, and
         * then the result is false.
         */
        private boolean isArm64(String installedPath) {
            File moduleDir = new File(installedPath);
            File[] files = moduleDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    final String fileName = f.getName();
                    EversafeLog.d(TAG, fileName);
                    if (fileName.contains("split_config") && fileName.contains("arm64_v8a")) {
                        return true;
                    }
                }
            }
            return false;
        }


        /**
         * A single try block covers all the steps, so one failure skips every later entity; for
         * example, a failed APK digest also drops the session id.
         */
        private void putBasicEntities() {
            try {
                eversafeCertInfo.put(EntityFactory.createSignatureDigestEntity(eversafeContext.getApplicationContext()));

                /* AAB case type O */
                eversafeCertInfo.put(EntityFactory.createAabDigestEntity(EversafeUtils.getAPKPath(eversafeContext.getApplicationContext())));

                /* ARM 64 apk is Exist ? */
                String parentPath = new File(EversafeUtils.getAPKPath(eversafeContext.getApplicationContext())).getParent();
                boolean isArm64Exist = isArm64(parentPath);
                EversafeLog.d(TAG, "isArm64 : "+isArm64Exist);

                if ( isArm64Exist  == true ) {
                    // The path is built from a fixed file name, not from the file that matched in
                    // isArm64.
                    eversafeCertInfo.put(EntityFactory.createARM64DigestEntity(parentPath+"/split_config.arm64_v8a.apk"));
                }
                String deciedSessionId = eversafeContext.getEversafeSession().getDeciedSessionId();

                if( deciedSessionId != null ) {
                    eversafeCertInfo.put(EntityFactory.createSessionIdEntity(deciedSessionId));
                }
            } catch (Exception e) {
                EversafeLog.e(TAG, "create ApkDigest Entity failed ", e);
            }
        }


        /**
         * These calls have no try block of their own, so an exception from the bypass device info
         * escapes putEntities.
         */
        private void putBypassEntities() {
            EversafeLog.d(TAG,"putBypassEntities");
                eversafeCertInfo.put(
                        EntityFactory.bypassAndroidArchTypeEntity(eversafeContext.getBypassDeviceInfo().getArch()));

                eversafeCertInfo.put(
                        EntityFactory.bypassPhoneNumber(eversafeContext.getBypassDeviceInfo().getPhoneNumber()));

                eversafeCertInfo.put(
                        EntityFactory.bypassDeviceModel(eversafeContext.getBypassDeviceInfo().getDeviceModel()));

                eversafeCertInfo.put(
                        EntityFactory.bypassOsVersion(eversafeContext.getBypassDeviceInfo().getAndVer()));

                eversafeCertInfo.put(
                        EntityFactory.bypassLibVersion(eversafeContext.getBypassDeviceInfo().getLibVer()));

                eversafeCertInfo.put(
                        EntityFactory.bypassNetworkType(getCurrentNetworkType()));
        }


        /**
         * Falls back to "UNKNOWN" when the lookup throws or the type matches no case, which is
         * different from "Unknown" for NETWORK_TYPE_UNKNOWN.
         */
        private String getCurrentNetworkType() {
            String desc = "UNKNOWN";
            try {
                DeprecatedAndroidApiHelper.TelephonyManager
                        telephonyManager = new DeprecatedAndroidApiHelper.TelephonyManager((TelephonyManager)
                        eversafeContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));

                // The wrapper's getNetworkType also receives the application context in addition
                // to the manager it wraps.
                int type = telephonyManager.getNetworkType(eversafeContext.getApplicationContext());

                switch (type) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        desc = "1xRTT";
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        desc = "CDMA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        desc = "EDGE";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        desc = "eHRPD";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        desc = "EVDO rev. 0";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        desc = "EVDO rev. A";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        desc = "EVDO rev. B";
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        desc = "GPRS";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        desc = "HSDPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        desc = "HSPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        desc = "HSPA+";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        desc = "HSUPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        desc = "iDen";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        desc = "LTE";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        desc = "UMTS";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        desc = "Unknown";
                        break;
                    case TelephonyManager.NETWORK_TYPE_NR: // 5G, Android V10, API 29, Q
                        desc = "NR";
                        break;
                }
            } catch (Exception ignored) { }
            return desc;
        }


        /**
         * ERROR adds nothing, not even the status itself, because in e_READY there may be no
         * encoder. Otherwise the status comes first, then entities for that status, then module
         * version info (left out for BYPASS), and the OTP entities last.
         */
        private void putEntities(final Status status) {
            if (status == Status.ERROR) {
                return;
            }

            eversafeCertInfo.put(status);
            // Statuses without a case here, such as UNSPECIFIED, add only the status and the
            // shared trailing entities.
            switch (status) {
                case SUCCESS:
                    eversafeCertInfo.put(EntityFactory.createSessionIdEntity(sessionId))
                                    .put(EntityFactory.createSessionTokenEntity(token));
                    break;
                case BYPASS:
                    putBypassEntities();
                    break;
                case BASIC:
                    putBasicEntities();
                    break;
                case EMERGENCY:
                case TERMINATED:
                case TIMEOVER:
                    putBasicEntities();
                    break;
            }

            if (status != Status.BYPASS) {
                if (eversafeContext.getModuleVersion() != null) {
                    eversafeCertInfo.put(EntityFactory.createDependentInfoEntity(eversafeContext.getModuleVersion()));
                }
            }

            /* add Eversafe OTP Entity */
            setOtpEntity();
        }


        /**
         * A null status is resolved in the same way as at the end of doInBackground. userMeta is
         * captured only outside e_BYPASS and e_INITIALING, together with the end-time mark.
         */
        protected void onPostExecute(final Status status) {
            JSONObject userMeta = null;

            if (eversafeContext != null) {
                if ((eversafeContext.getCurrentState() != EversafeState.e_BYPASS) &&
                        (eversafeContext.getCurrentState() != EversafeState.e_INITIALING)) {
                    eversafeContext.setUserMetaData("end_request_time", null);
                    userMeta = eversafeContext.getSharedData("UserMeta");
                }
            } else {
                EversafeLog.w(TAG,"eversafeContext null");
            }

            Status finalStatus = status;
            if (finalStatus == null) {
                if (eversafeContext.isError()) {
                    finalStatus = Status.TERMINATED;
                } else {
                    finalStatus = Status.TIMEOVER;
                }
            }

            putEntities(finalStatus);

            // ERROR reports at once with null payloads and skips user metadata and the snapshot
            // listener.
            if (finalStatus == Status.ERROR) {
                onAction(null, null, finalStatus.code);
                return;
            }

            // UserMeta 가 CertInfo 에 추가 되는 부분
            if ((eversafeContext != null) &&
                    (finalStatus != Status.BYPASS) &&
                    (eversafeContext.isAddTokenInfo())) {
                if (userMeta != null) {
                    eversafeCertInfo.put(userMeta,finalStatus);
                }
            }

            // TERMINATED, EMERGENCY, TIMEOVER and any other failure status register the listener
            // that adds threat details.
            if (finalStatus != Status.SUCCESS && finalStatus != Status.BASIC && finalStatus != Status.ERROR && finalStatus != Status.BYPASS) {
                errorTokenSnapshot(eversafeCertInfo);
            }

            // SUCCESS, BYPASS and BASIC all reach onAction as the SUCCESS code, so callers cannot
            // tell them apart by code alone; UNSPECIFIED returns without calling onAction.
            switch (finalStatus) {
                case UNSPECIFIED:
                    return;

                case ERROR:
                    onAction(null, null, finalStatus.code);
                    return;

                case SUCCESS:
                case BYPASS:
                case BASIC:
                    finalStatus = Status.SUCCESS;
                    break;

                default:
                    break;
            }

            // Encoding happens here, after every put above, so the bytes and the Base64 text
            // describe the same content.
            onAction(eversafeCertInfo.toByteArray(), eversafeCertInfo.toBase64String(), finalStatus.code);
        }


        /**
         * The listener appends the context's threat list once the encoder reports completion, but
         * only for a THREAT_ERROR that has threats; any Throwable inside it is swallowed.
         */
        private void errorTokenSnapshot(EversafeCertInfoEncoder eversafeCertInfo) {
            if (eversafeCertInfo == null) {
                return;
            }

            eversafeCertInfo.setOnCompleteCallbackListener(new EversafeCertInfoEncoder.OnCompleteCallbackListener() {
                @Override
                public void onCompleted() {
                    try {
                        final EversafeError error = eversafeContext.getError();

                        if (error.isError() && error.getErrorType() == EversafeError.Type.THREAT_ERROR && (error.getThreats() != null)) {
                            eversafeCertInfo.put(error.getThreats());
                        }
                    }
                    catch (final Throwable e) {
                        // ignore
                    }
                }
            });
        }
    }


    /**
     * Turns the token result into an EncryptionContext and passes it to the action set by setFunc,
     * which must be set before the result arrives.
     */
    static final class AsyncEncryptionContextFetcher extends EversafeHelper.GetVerificationTokenTask {

        protected EncryptionContextAction action;

        @Override
        public void onAction(final byte[] cert, final String b64cert, final int tokenStatus) {
            final EncryptionContext e2eContext = new EncryptionContext(eversafeContext);
            EncryptionContext.Result e2eResultType = EncryptionContext.Result.e_success;
            Status e2eResultStatus = Status.SUCCESS;

            // The SUCCESS code also covers BYPASS and BASIC results from onPostExecute, so
            // shouldBypass is checked here to restore the bypass case.
            if (tokenStatus == Status.SUCCESS.code) {
                if (eversafeContext.shouldBypass()) {
                    e2eResultType = EncryptionContext.Result.e_bypass;
                    e2eResultStatus = Status.BYPASS;
                } else {
                    e2eResultType = EncryptionContext.Result.e_success;
                    e2eResultStatus = Status.SUCCESS;
                }
            } else if (tokenStatus == Status.EMERGENCY.code) {
                e2eResultType = EncryptionContext.Result.e_emgergency;
                e2eResultStatus = Status.EMERGENCY;
            } else if (tokenStatus == Status.TIMEOVER.code) {
                e2eResultType = EncryptionContext.Result.e_timeout;
                e2eResultStatus = Status.TIMEOVER;
            } else if (tokenStatus == Status.TERMINATED.code) {
                e2eResultType = EncryptionContext.Result.e_terminated;
                e2eResultStatus = Status.TERMINATED;
            } else if (tokenStatus == Status.BYPASS.code) {
                e2eResultType = EncryptionContext.Result.e_bypass;
                e2eResultStatus = Status.BYPASS;
            } else {
                action.doAction(null);
                return;
            }

            // A failure during setup is only logged; the action still receives the context with
            // whatever fields were set before the failure.
            try {
                e2eContext.result = e2eResultType;
                e2eContext.setEncryptionContext(eversafeCertInfo);
                e2eContext.setE2eStatus(e2eResultStatus);
            } catch (Exception e) {
                EversafeLog.w(e,TAG, e.getLocalizedMessage());
            }

            action.doAction(e2eContext);
        }

        /**
         * Returns this as the base fetcher type so execute can follow in the same chain.
         */
        AbstractAsyncVerificationTokenFetcher setFunc(final EncryptionContextAction action) {
            this.action = action;
            return this;
        }
    }
}
