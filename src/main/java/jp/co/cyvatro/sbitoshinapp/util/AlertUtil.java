package jp.co.cyvatro.sbitoshinapp.util;

/**
 * ダイアログ表示に関する定義
 */
public class AlertUtil {
    /**
     * Dialog priorities. BaseActivity compares their ordinals, so the declaration order matters:
     * a dialog shows only above the one showing, and the security alert outranks the others.
     */
    public enum PRIORITY {
        INIT,
        NORMAL,
        EVERSAFE
    }
}
