/*
 * Hands out a fresh cancellation flag for each job. stop sets the flag only for the matching job
 * id, and finish clears state only when given the flag that is still current, so an older job
 * finishing cannot reset a newer one.
 */
package tech.telrilin.maps;

import java.util.concurrent.atomic.AtomicBoolean;

/** Tracks the cancellation flag of the current job; stale job ids and flags are ignored. */
final class JobCancellation {
    /**
     * -1 means no job is running.
     */
    private int jobId = -1;
    private AtomicBoolean current;

    synchronized AtomicBoolean begin(int nextJobId) {
        jobId = nextJobId;
        current = new AtomicBoolean(false);
        return current;
    }

    synchronized void stop(int requestedJobId) {
        if (jobId == requestedJobId && current != null) current.set(true);
    }

    synchronized void finish(AtomicBoolean gate) {
        if (current == gate) {
            current = null;
            jobId = -1;
        }
    }
}
