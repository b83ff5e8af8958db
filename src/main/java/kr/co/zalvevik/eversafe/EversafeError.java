/*
 * Mutable error record, filled by a session message, a threat list or a handler message type, and
 * emptied by clear. setDetails takes a three-digit code from the message and maps it to an
 * ErrorCode, using INTERNAL when the code is unknown or cannot be read. setThreats sets the code
 * to THREATS, and setErrorType records the handler's message type. Every setter except setCode
 * sets the error flag.
 */
package kr.co.zalvevik.eversafe;

import java.util.ArrayList;

import kr.co.zalvevik.eversafe.log.EversafeLog;

/*******************************************************************************
 * EversafeError
 *
 * Eversafe Error 처리용 클래스
 ******************************************************************************/
final class EversafeError {
    private static final String TAG = EversafeError.class.getSimpleName();

    /**
     * Codes are looked up by number in setDetails; THREATS (998) is declared after INTERNAL (999),
     * and the lookup does not rely on order.
     */
    enum ErrorCode {
        UNSPECIFIED(-1, "UNSPECIFIED"),
        NON_REGISTERED(401, "NON-REGISTERED"),
        BLACK_DEVICE(900, "BLACK-DEVICE"),
        LOSS(901, "LOSS"),
        /**
         * Initialization timeout
         */
        INITIALIZE_TIMEOUT(902, "INITIALIZE-TIMEOUT"),
        /**
         * Module loading error
         */
        MODULE_LOADING_ERROR(903, "MODULE-LOADING-ERROR"),
        /**
         * Internal Error
         */
        INTERNAL(999, "INTERNAL"),
        THREATS(998, "Threats");

        private int code;
        private String detail;

        ErrorCode(int code, String detail) {
            this.code = code;
            this.detail = detail;
        }

        public int getCode() { return code; }
        public String getDetail() { return detail; }
    }

    enum Type {
        SESSION_ERROR, THREAT_ERROR;

        /**
         * Takes the handler's message code. Any other value yields null, yet setErrorType still
         * marks an error.
         */
        static Type value(int type) {
            switch (type) {
                case EversafeHandler.EventMessageType.MESSAGE_SESSION_ERROR:
                    return Type.SESSION_ERROR;
                case EversafeHandler.EventMessageType.MESSAGE_THREATS_FOUND:
                    return Type.THREAT_ERROR;
            }

            // default
            return null;
        }
    }

    private boolean error;
    private Type errorType;
    private String details;
    private ArrayList<EversafeThreat> threats;
    private ErrorCode code;

    /**
     * Example: "abcd901…" yields 901, which matches LOSS. "abcd500…" matches nothing and gives
     * INTERNAL. A null or shorter-than-seven string, or non-digits there, throws and is logged,
     * also giving INTERNAL.
     */
    final void setDetails(String details) {
        error = true;
        this.details = details;
        try {
            int errCode = getErrorCodeFromMsg(details);
            // Reset first so a previous code cannot survive a failed match.
            code = null;
            for(ErrorCode eversafeCode: ErrorCode.values() ) {
                if(errCode == eversafeCode.getCode()) {
                    code = eversafeCode;
                    break;
                }
            }

            if (code == null) {
                code = ErrorCode.INTERNAL;
            }
        } catch (Exception e) {
            EversafeLog.w(TAG, "Eversafe Session Error, not exist Error Code : " + details);
            code = ErrorCode.INTERNAL;
        }
    }

    final int getErrorCodeFromMsg(String data) {
        // Characters at indices 4, 5 and 6; "-01" would parse to -1 and so match UNSPECIFIED.
        return Integer.parseInt(data.substring(4,7));
    }

    final void setErrorType(int type) {
        error = true;
        errorType = Type.value(type);
    }

    /**
     * Sets the code but leaves errorType unchanged; callers set that separately through
     * setErrorType.
     */
    final void setThreats(ArrayList<EversafeThreat> threats) {
        error = true;
        this.threats = threats;
        code =  ErrorCode.THREATS;
    }

    /**
     * Resets every field, so isError is false and all getters return null.
     */
    final void clear() {
        error = false;
        details = null;
        threats = null;
        code = null;
        errorType = null;
    }

    final boolean isError() {
        return error;
    }
    final String getDetails() {
        return details;
    }
    final ArrayList<EversafeThreat> getThreats() {
        return threats;
    }
    final Type getErrorType() {
        return errorType;
    }
    final ErrorCode getCode() { return code; }
    /**
     * Unlike the other setters, neither setCode nor setError touches the other fields.
     */
    public void setCode(ErrorCode code) { this.code = code; }
    final void setError(boolean error) {
        this.error = error;
    }
}
