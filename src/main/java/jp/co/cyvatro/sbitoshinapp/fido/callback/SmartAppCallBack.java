/*
 * Single callback fired around hand-offs to and from SmartApp.
 */
package jp.co.cyvatro.sbitoshinapp.fido.callback;

/**
 * SmartApp連携時のCallBackイベント
 */
public interface SmartAppCallBack {
    void callback();
}
