/*
 * Which FIDO authentication layout is in progress, if any.
 */
package jp.co.cyvatro.sbitoshinapp.fido.data;

public enum FidoAuthTerminal {
    /**
     * 何もない
     */
    NONE,
    /**
     * スマホ間認証
     */
    SINGLE_TERMINAL,
    /**
     * スマホ&PC認証
     */
    MULTIPLE_TERMINAL
}
