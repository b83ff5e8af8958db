package kr.co.zalvevik.eversafe;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Map;

import kr.co.zalvevik.eversafe.log.EversafeLog;
import kr.co.zalvevik.eversafe.messages.MessageConverter;
import kr.co.zalvevik.eversafe.secureStorage.GeneralSecureStorageException;
import kr.co.zalvevik.eversafe.secureStorage.SecureFile;
import kr.co.zalvevik.eversafe.secureStorage.SecureSharedPreferences;
import kr.co.zalvevik.eversafe.subscriber.EversafeSubscriber;

/**
 * EversafeHelper.java
 *
 * 이버스펀의 모든 기능을 사용하기 위한 진.입.점. 싱글톤 객체
 *
 * The gate to the world of Eversafe
 *
 */
public final class EversafeHelper {

    /**
     * Log tag shared by every warning this helper writes.
     */
    private static final String TAG = EversafeHelper.class.getSimpleName();

    /**
     * 이버스펀의 state.
     *
     * EversafeSubscriber.EversafeState를 단순화한 값이다.
     */
    public enum EversafeStatus {
        Before_Active,
        Initialing,
        Active,
        Error,
        Finished;

        /**
         * Maps the detailed context state to the simplified status. Every state other than
         * e_READY, e_INITIALING and e_TERMINATED, e_BYPASS included, reports Active. A terminated
         * context reports Error or Finished depending on isError().
         */
        static EversafeStatus value(EversafeContext eversafeContext) {
            EversafeStatus status;
            EversafeSubscriber.EversafeState eversafeState = eversafeContext.getCurrentState();
            switch (eversafeState) {
                case e_READY:
                    status = Before_Active;
                    break;
                case e_INITIALING:
                    status = Initialing;
                    break;
                case e_TERMINATED:
                    status = eversafeContext.isError() ? Error : Finished;
                    break;
                default:
                    status = Active;
            }
            return status;
        }
    }

    private static EversafeHelper instance;
    /**
     * Static, so the one context built by the constructor is also what getEversafeContext() hands
     * to GetVerificationTokenTask. It stays null until getInstance() first runs.
     */
    private static EversafeContext eversafeContext;
    private static String SecureStorageInfo;
    private boolean isEversafeSDKError = false;

    /**
     * If building the context throws, eversafeContext stays null. Every guarded method below then
     * does nothing and returns null, 0 or nothing; the failure is only logged.
     */
    private EversafeHelper() {
        try {
            eversafeContext = new EversafeContext();
        } catch (Exception e) {
            eversafeContext = null;
            EversafeLog.w(e, TAG, "Failed Create EversafeContext");
        }

    }

    /**
     * Instance 얻는다
     *
     * Obtain the instance of EversafeHelper
     *
     * @return the instance
     */
    public static EversafeHelper getInstance() {
        // Locking on the class lets concurrent first callers create only one helper, and so only
        // one EversafeContext.
        synchronized (EversafeHelper.class) {
            if (instance == null)
                instance = new EversafeHelper();
        }
        return instance;
    }

    private boolean checkEversafeContext() {
        if (eversafeContext == null) {
            EversafeLog.w(TAG, "not initialize EversafeContext");
            return false;
        }
        return true;
    }

    /**
     * Negated check used as the early-return guard at the top of the public methods.
     */
    private boolean unCheckEversafeContext() {
        return !checkEversafeContext();
    }

    /**
     * 종료
     *
     * Stop the eversafe completely.
     *
     * @param activity 종료를 요청한 Activity
     */
    public void systemExit(Activity activity) {

        if(unCheckEversafeContext())
            return;

        eversafeContext.systemExit(activity);
    }

    /**
     * 종료
     *
     * Stop the eversafe completely.
     *
     * @param activity 종료를 요청한 Activity
     * @param delayMilliSec activity finished 요청 시간
     */
    public void systemExit(Activity activity, int delayMilliSec) {

        if(unCheckEversafeContext())
            return;

        eversafeContext.systemExit(activity, delayMilliSec);
    }

    /**
     * 구독 객체 설정
     *
     * Set a subscriber object.
     *
     * @param subscriber a subscriber object
     */
    public void setSubscriber(EversafeSubscriber subscriber) {

        if(unCheckEversafeContext())
            return;

        eversafeContext.setEversafeSubscriber(subscriber);
    }

    /**
     * 옵션을 지정해서 초기화를 한다.
     *
     * initialize with options
     *
     * @param licenseKey 사용자의 licenseKey
     * @param backgroundServiceKey 사용자의 backgroundService key
     * @param userConfig 사용자의 config(optional)
     */
    public final EversafeHelper initialize(String licenseKey, String backgroundServiceKey, Map<String, Object> userConfig) {
        // Returns null instead of this when there is no context, so a call chained on the result
        // throws NullPointerException.
        if(unCheckEversafeContext())
            return null;

        eversafeContext.initialize(licenseKey, backgroundServiceKey, userConfig);
        return this;
    }

    /**
     * 이버스펀 실행을 시작한다.
     *
     * Initiate running Eversafe.
     *
     * @see EversafeSubscriber.EversafeState to know the states
     */
    public void launch() {
        if(unCheckEversafeContext())
            return;

        eversafeContext.launch();
    }

    /**
     * background service 종료 시 maintenance 서비스 실행 주기 설정
     *
     * maintenance service cycle when background service stopped
     *
     * @param seconds maintenance 서비스 실행 주기
     */
    @Deprecated
    public EversafeHelper setBackgroundMaintenanceSec(int seconds) {
        if(unCheckEversafeContext())
            return null;

        eversafeContext.setMaintenanceSec(seconds);
        return this;
    }

    /**
     * background service 종료 시 maintenance 서비스 실행 주기
     *
     * maintenance service cycle when background service stopped
     *
     * @return the seconds of maintenance cycle
     */
    @Deprecated
    public int getBackgroundMaintenanceSec() {
        if(unCheckEversafeContext())
            return 0;

        return eversafeContext.getMaintenanceSec();
    }

    /**
     * 이버스펀의 background service 실행
     *
     * start eversafe service
     */
    public void start() {

        if(unCheckEversafeContext())
            return;

        eversafeContext.start();
    }

    /**
     * 이버스펀의 background service 종료
     *
     * stop eversafe service
     */
    public void stop() {

        if(unCheckEversafeContext())
            return;

        eversafeContext.stop();
    }

    /**
     * 이버스펀의 리소스를 정리한다.
     *
     * Destroy all objects that eversafe has.
     */
    public void destroy() {

        if(unCheckEversafeContext())
            return;

        eversafeContext.destroy();
    }

    /**
     * 이버스펀의 리소스를 정리 후 다시 initailize 한다.
     *
     * Destroy all objects that eversafe has. And then restart eversafe.
     */
    public void relaunch() {
        if(unCheckEversafeContext())
            return;

        eversafeContext.relaunch();
    }

    /**
     * 토큰을 비동기적으로 얻을 수 있다.
     *
     * Asynchronously, token can be obtained.
     *
     * @param timeout 제한 시간 (milli seconds)
     * @param call in the call back function, the token will be passed.
     */
    public void getEncryptionContext(int timeout, EncryptionContextAction call) {
        // The callback still runs, with null, so a caller waiting on it always gets an answer.
        // call itself must not be null.
        if(unCheckEversafeContext()) {
            EversafeLog.d(TAG, "check EversafeContext is false");
            call.doAction(null);
            return;
        }

        // In bypass state the fetcher runs after the bypass flag is set, without the launching and
        // Active checks below.
        if(eversafeContext.getCurrentState() == EversafeSubscriber.EversafeState.e_BYPASS) {
            eversafeContext.setShouldBypass(true);

            new EversafeToken.AsyncEncryptionContextFetcher()
                    .setFunc(call)
                    .setTimeout(timeout)
                    .execute();
            return;
        }

        // Otherwise a token is fetched only while launching or basic and Active. Any other case
        // answers null at once instead of waiting out the timeout.
        if ((eversafeContext.isLaunching() || eversafeContext.isBasic())
                && getStatus() == EversafeStatus.Active) {

            new EversafeToken.AsyncEncryptionContextFetcher()
                    .setFunc(call)
                    .setTimeout(timeout)
                    .execute();
        } else {
            call.doAction(null);
        }
    }

    /**
     * get Eversafe service status.
     */
    public EversafeStatus getStatus() {

        // Null here, not a status value, so callers comparing the result must allow for null.
        if(unCheckEversafeContext())
            return null;

        return EversafeStatus.value(eversafeContext);
    }

    /**
     * 메시지 변환 인터페이스 객체를 얻는다.
     *
     * Get the message converting interface object.
     * @return 메세지 변환 객체
     */
    public MessageConverter getMessageConverter() {
        if(unCheckEversafeContext())
            return null;

        return eversafeContext.getMessageConverter();
    }

    /**
     * 이버스펀의 옵션을 설정한다.
     *
     * @param options the option value.
     */
    public void option(Object options) {
        if(unCheckEversafeContext())
            return;

        eversafeContext.option(options);
    }

    /**
     * 내부 사용 객체를 얻는다.
     *
     * Get the Context object of android.
     *
     * @return the context of android.
     */
    public Context getApplicationContext() {
        if(unCheckEversafeContext())
            return null;

        return eversafeContext.getApplicationContext();
    }

    /**
     * Used by GetVerificationTokenTask. It may return null, which is logged at debug level only.
     */
    private static EversafeContext getEversafeContext() {
        if(eversafeContext == null)
            EversafeLog.d(TAG, "getEversafeContext null");

        return eversafeContext;
    }

    /**
     * Build and return SecureFile.
     * @throws GeneralSecureStorageException
     */
    public SecureFile getSecureFile(File path) throws GeneralSecureStorageException {
        // SecureStorageInfo is whatever setSecureStorageInfo last stored, and null before that.
        // The Android context is null when there is no EversafeContext.
        return new SecureFile.Builder(path, SecureStorageInfo, getApplicationContext()).build();
    }

    /**
     * Return the requested SecureSharedPreferences.
     * @param name
     * @throws GeneralSecureStorageException
     */
    public SharedPreferences getSecureSharedPreferences(String name) throws GeneralSecureStorageException {
        return SecureSharedPreferences.create(name, getApplicationContext(), SecureStorageInfo);
    }
    /**
     * Reports only the flag last stored by setEversafeSDKStatus. It is not tied to the context's
     * state or isError().
     */
    public boolean getEversafeSDKStatus() {
        return this.isEversafeSDKError;
    }

    public void setEversafeSDKStatus(boolean isError) {
        this.isEversafeSDKError = isError;
    }
    /**
     * Static, so the value applies to every SecureFile and SecureSharedPreferences built
     * afterwards.
     */
    public void setSecureStorageInfo(String secureStorageInfo) {
        SecureStorageInfo = secureStorageInfo;
    }

    /**
     * 토큰 받는 Task를 extend하여 pre execute나 post execute 메소드를 구현하여 사용하면 된다.
     *
     * An abstract class which one can extend to apply the customized task.
     *
     */
    public static abstract class GetVerificationTokenTask extends EversafeToken.AbstractAsyncVerificationTokenFetcher {
        /**
         * Binds the task to the shared context when the task is constructed. A task built before
         * getInstance() has run gets null.
         */
        public GetVerificationTokenTask() {
            setEversafeContext(EversafeHelper.getEversafeContext());
        }
    }
}
