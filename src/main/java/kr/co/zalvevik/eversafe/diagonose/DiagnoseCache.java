package kr.co.zalvevik.eversafe.diagonose;

import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Diagnosis results, newest first. Pushed on the handler thread and read on the network threads.
 */
public final class DiagnoseCache {
    private final ConcurrentLinkedDeque<DiagnoseResult> results = new ConcurrentLinkedDeque<>();

    public void push(DiagnoseResult result) {
        results.push(result);
    }

    /**
     * The latest result, or null when there is none.
     */
    public DiagnoseResult getFirst() {
        return results.peekFirst();
    }
}
