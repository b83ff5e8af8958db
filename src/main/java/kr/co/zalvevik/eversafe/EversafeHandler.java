/*
 * Receives event messages and turns each message code into a call on the shared EversafeContext.
 * It uses the looper of the thread that constructs it, so every handleMessage call runs on that
 * thread. State codes pass through to changeStatus, session, threat and key-exchange codes pass
 * msg.obj on as a String, mode codes set a Mode, and diagnosis codes add a result built from arg1
 * and arg2. stateByMessage separately maps the five state codes to subscriber states.
 */
package kr.co.zalvevik.eversafe;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import kr.co.zalvevik.eversafe.diagonose.DiagnoseResult;
import kr.co.zalvevik.eversafe.log.EversafeLog;
import kr.co.zalvevik.eversafe.subscriber.EversafeSubscriber;

/*******************************************************************************
 * EversafeHandler
 *
 * Eversafe 이벤트 메시지 처리용 클래스
 ******************************************************************************/
final class EversafeHandler extends Handler {
    private static final String TAG = EversafeHandler.class.getSimpleName();
    private EversafeContext eversafeContext;

    /**
     * Codes are grouped by range: states 0–14, session and threat 80–84, key exchange 85,
     * diagnosis 86, and system exit 100.
     */
    static final class EventMessageType {
        /** State message type **/
        static final int MESSAGE_STATE_INITIALIZED = 0;
        static final int MESSAGE_STATE_AUTHORIZED = 1;
        static final int MESSAGE_STATE_LAUNCHING =  4;
        static final int MESSAGE_STATE_LAUNCHED = 5;
        static final int MESSAGE_STATE_TERMINATED = 9;
        static final int MESSAGE_STATE_NORMAL = 10;
        static final int MESSAGE_STATE_EMERGECY = 11;
        static final int MESSAGE_STATE_TIMEOUT_EMERGECY = 12;
        static final int MESSAGE_STATE_BASIC = 13;
        static final int MESSAGE_STATE_VERSION = 14;

        /** Session Message type **/
        static final int MESSAGE_SESSION_DECIDED = 80;
        static final int MESSAGE_SESSION_OK = 81;
        static final int MESSAGE_SESSION_ERROR = 82;
        static final int MESSAGE_SESSION_WARNING = 83;
        static final int MESSAGE_THREATS_FOUND = 84;


        /** Security Negotiate Message Type **/
        static final int MESSAGE_KEY_EXCHANGE = 85;

        /** Security Diagnosis Message Type **/
        static final int MESSAGE_DIAGNOSIS_RESULT = 86;

        static final int MESSAGE_SYSTEM_EXIT = 100;
    }

    EversafeHandler(EversafeContext eversafeContext) {
        // Looper.myLooper is the current thread's looper, so the constructing thread must have one
        // prepared.
        super(Looper.myLooper());
        this.eversafeContext = eversafeContext;
    }

    // java Message -> State
   static EversafeSubscriber.EversafeState stateByMessage(int message) {
        EversafeSubscriber.EversafeState state = null;

        switch(message) {
            case EventMessageType.MESSAGE_STATE_INITIALIZED:
                state = EversafeSubscriber.EversafeState.e_INITIALIZED;
                break;
            case EventMessageType.MESSAGE_STATE_AUTHORIZED:
                state = EversafeSubscriber.EversafeState.e_AUTHORIZED;
                break;
            case EventMessageType.MESSAGE_STATE_LAUNCHING:
                state = EversafeSubscriber.EversafeState.e_LAUNCHING;
                break;
            case EventMessageType.MESSAGE_STATE_LAUNCHED:
                state = EversafeSubscriber.EversafeState.e_LAUNCHED;
                break;
            case EventMessageType.MESSAGE_STATE_TERMINATED:
                state = EversafeSubscriber.EversafeState.e_TERMINATED;
            default:;
        }

        return state;
    }

    @Override
    public void handleMessage(Message msg) {
        EversafeLog.i(TAG, "handleMessage : " + msg);

        // Any code not listed, MESSAGE_SYSTEM_EXIT among them, reaches default and is only logged.
        switch(msg.what) {
            case EventMessageType.MESSAGE_STATE_INITIALIZED:
            case EventMessageType.MESSAGE_STATE_AUTHORIZED:
            case EventMessageType.MESSAGE_STATE_LAUNCHING:
            case EventMessageType.MESSAGE_STATE_LAUNCHED:
            case EventMessageType.MESSAGE_STATE_TERMINATED:
                // The raw message code is passed, not an EversafeState.
                eversafeContext.changeStatus(msg.what);
                break;
            case EventMessageType.MESSAGE_SESSION_DECIDED:
                // These cases cast msg.obj to String; any other object type throws
                // ClassCastException on this thread.
                eversafeContext.setDeciedSessionId((String) msg.obj);
                break;
            case EventMessageType.MESSAGE_SESSION_OK:
                eversafeContext.setSessionInfo((String) msg.obj);
                break;
            case EventMessageType.MESSAGE_SESSION_ERROR:
                eversafeContext.sessionError((String) msg.obj);
                break;
            case EventMessageType.MESSAGE_SESSION_WARNING:
                eversafeContext.sessionWarn((String) msg.obj);
                break;
            case EventMessageType.MESSAGE_THREATS_FOUND:
                eversafeContext.threatsFound((String) msg.obj);
                break;
            case EventMessageType.MESSAGE_KEY_EXCHANGE:
                eversafeContext.exchangeKey((String) msg.obj);
                break;
            case EventMessageType.MESSAGE_STATE_NORMAL:
                // The three mode codes each select one Mode; MESSAGE_STATE_TIMEOUT_EMERGECY maps
                // to TIMEOUT_EMERGENCY_MODE.
                eversafeContext.setMode(EversafeContext.Mode.NORMAL_MODE);
                break;
            case EventMessageType.MESSAGE_STATE_EMERGECY:
                eversafeContext.setMode(EversafeContext.Mode.EMERGENCY_MODE);
                break;
            case EventMessageType.MESSAGE_STATE_TIMEOUT_EMERGECY:
                eversafeContext.setMode(EversafeContext.Mode.TIMEOUT_EMERGENCY_MODE);
                break;
            case EventMessageType.MESSAGE_STATE_BASIC:
                // Basic is only ever set to true here; no message sets it back to false.
                eversafeContext.setBasic(true);
                break;
            case EventMessageType.MESSAGE_DIAGNOSIS_RESULT:
                // The result is added before the diagnosed flag is raised, so the flag is set only
                // once the result is already present.
                eversafeContext.addDiagnoseResult(DiagnoseResult.of(msg.arg1, msg.arg2));
                eversafeContext.setDiagnosed(true);
                break;
            case EventMessageType.MESSAGE_STATE_VERSION:
                eversafeContext.setModuleVersion((String) msg.obj);
                break;
            default:
                EversafeLog.w(TAG, "Not supported Event : " + msg.what);
        }
    }

}
