package kr.co.zalvevik.eversafe.diagonose;

/**
 * One diagnosis result reported by the engine (message 86).
 */
public final class DiagnoseResult {
    private final int scanResult;

    private DiagnoseResult(int scanResult) {
        this.scanResult = scanResult;
    }

    /**
     * @param scanResult the message's arg1: EversafeThreat bit flags of what the scan found
     * @param arg2       the message's arg2, which nothing reads and which is not kept
     */
    public static DiagnoseResult of(int scanResult, int arg2) {
        return new DiagnoseResult(scanResult);
    }

    /**
     * EversafeThreat bit flags of what the scan found.
     */
    public int getScanResult() {
        return scanResult;
    }
}
