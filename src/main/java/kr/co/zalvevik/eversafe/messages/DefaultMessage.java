package kr.co.zalvevik.eversafe.messages;

/**
 * Messages the SDK shows on its own, each naming the app's string resource that holds its text.
 * The default text is used when the app has no such resource. Texts that EversafeError parses keep
 * the "#NN-CCC text" form.
 */
public enum DefaultMessage {
    ES_UNKOWN("es_unknown", "Unknown Threat Found."),
    ES_INIT_TIMEOUT("es_init_timeout", "#01-902 Failed initialize module, Please run the app again.");

    final String resourceName;
    final String defaultText;

    DefaultMessage(final String resourceName, final String defaultText) {
        this.resourceName = resourceName;
        this.defaultText = defaultText;
    }
}
