/*
 * Keeps a per-tile verdict on whether a candidate image should replace a baseline, reviews each
 * tile at most once on one low-priority daemon thread, and stores each verdict as a checksummed
 * record file under root. request hashes the tile coordinates into a key, marks it pending and
 * queues review. review loads pixels through the caller's PixelTask, asks ImageryQuality.compare
 * for a verdict, writes the record, then stores the verdict in memory, where decision reads it.
 * All maps, counters and generation are guarded by lock; clear and close bump generation so that
 * reviews queued earlier discard their results. loadRecords is submitted first, so stored verdicts
 * are restored before any queued review runs on the same thread.
 */
package tech.telrilin.maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public final class ImageryReviewQueue implements AutoCloseable {
    /**
     * Only BASELINE and CANDIDATE are ever stored; PENDING is reported only while a key sits in
     * the pending set, and BASELINE is also the answer for keys never reviewed.
     */
    public enum Decision { BASELINE, PENDING, CANDIDATE }

    /**
     * Passed field by field to ImageryQuality.compare; the four-argument constructor supplies 0, 0
     * and false for the sample counts and extent flag.
     */
    public static final class Pair {
        public final int width;
        public final int height;
        public final int[] baseline;
        public final int[] candidate;
        public final double baselineSamples;
        public final double candidateSamples;
        public final boolean trustedSameExtent;

        public Pair(int width, int height, int[] baseline, int[] candidate) {
            this(width, height, baseline, candidate, 0.0D, 0.0D, false);
        }

        public Pair(int width, int height, int[] baseline, int[] candidate,
                    double baselineSamples, double candidateSamples, boolean trustedSameExtent) {
            this.width = width;
            this.height = height;
            this.baseline = baseline;
            this.candidate = candidate;
            this.baselineSamples = baselineSamples;
            this.candidateSamples = candidateSamples;
            this.trustedSameExtent = trustedSameExtent;
        }
    }

    /**
     * load runs on the worker thread; any exception it throws is counted in errors and blocks new
     * requests for that tile for 30 seconds.
     */
    public interface PixelTask {
        Pair load() throws Exception;
    }

    /**
     * Leading int of every record; loadRecords deletes any file whose first int differs.
     */
    private static final int MAGIC = 1146180145;
    /**
     * Caps the in-memory decision map, which trim enforces, and failedUntil, which is emptied
     * wholesale once it grows past this size.
     */
    private static final int MAX_RECORDS = 4096;
    /**
     * Capacity of the worker queue; with one review running and 32 waiting, execute throws
     * RejectedExecutionException and request returns false.
     */
    private static final int MAX_PENDING = 32;

    private final Object lock = new Object();
    private final File root;
    private final Runnable onDecision;
    private final ThreadPoolExecutor worker;
    /**
     * Access-ordered, so each get in decision and each put moves a key to the end, and the first
     * key trim sees is the least recently read or written.
     */
    private final LinkedHashMap<String, Decision> decisions = new LinkedHashMap<>(128, 0.75F, true);
    private final Set<String> pending = new HashSet<>();
    /**
     * Key to the epoch millisecond before which request refuses that tile.
     */
    private final Map<String, Long> failedUntil = new HashMap<>();
    /**
     * Captured as a ticket by request; a review whose ticket no longer matches drops its result.
     */
    private long generation;
    private volatile boolean closed;
    private volatile boolean initialized;
    private long reviewed;
    private long approved;
    private long rejected;
    private long errors;
    private volatile String lastReason = "not-reviewed";

    public ImageryReviewQueue(File root, Runnable onDecision) {
        this.root = root;
        this.onDecision = onDecision;
        // One core and one maximum thread with a bounded queue and AbortPolicy, so reviews run one
        // at a time in submission order and overflow is rejected, not blocked.
        this.worker = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(MAX_PENDING),
                runnable -> {
                    Thread thread = new Thread(runnable, "offline-imagery-review");
                    thread.setDaemon(true);
                    thread.setPriority(Thread.MIN_PRIORITY);
                    return thread;
                },
                new ThreadPoolExecutor.AbortPolicy());
        // Until this task finishes, initialized stays false and isIdle reports false.
        worker.execute(this::loadRecords);
    }

    /**
     * For example, a key stored as CANDIDATE returns CANDIDATE even while a new request for it is
     * impossible; an unknown key with a queued review returns PENDING.
     */
    public Decision decision(String sourceId, String layerId, int zoom, int x, int y) {
        String key = key(sourceId, layerId, zoom, x, y);
        synchronized (lock) {
            Decision decision = decisions.get(key);
            return decision != null ? decision
                    : pending.contains(key) ? Decision.PENDING : Decision.BASELINE;
        }
    }

    /**
     * Returns true only if a review was queued; false for a null task, a closed queue, a decided
     * or pending key, a tile still in backoff, or a full queue.
     */
    public boolean request(String sourceId, String layerId, int zoom, int x, int y, PixelTask task) {
        if (task == null || closed) return false;
        String key = key(sourceId, layerId, zoom, x, y);
        long ticket;
        synchronized (lock) {
            if (closed || decisions.containsKey(key) || pending.contains(key)
                    || failedUntil.getOrDefault(key, 0L) > System.currentTimeMillis()) return false;
            // Marking pending under the lock before execute makes a second request for the same
            // tile return false even before the worker starts.
            pending.add(key);
            ticket = generation;
        }
        try {
            worker.execute(() -> review(key, ticket, task));
            return true;
        } catch (RejectedExecutionException ex) {
            // Undo the mark so a later request for this tile can try again.
            synchronized (lock) { pending.remove(key); }
            return false;
        }
    }

    private void review(String key, long ticket, PixelTask task) {
        try {
            // Skips the slow pixel load if clear or close ran after queuing or the key was decided
            // meanwhile.
            synchronized (lock) { if (closed || ticket != generation || decisions.containsKey(key)) return; }
            Pair pair = task.load();
            ImageryQuality.Result result = ImageryQuality.compare(pair.width, pair.height,
                    pair.baseline, pair.candidate, pair.baselineSamples, pair.candidateSamples,
                    pair.trustedSameExtent);
            Decision decision = result.candidate ? Decision.CANDIDATE : Decision.BASELINE;
            synchronized (lock) {
                // Checked again because clear or close may have run during the load; the file is
                // written before memory is touched, so a write failure jumps to the catch with
                // maps and counters unchanged.
                if (closed || ticket != generation) return;
                write(key, decision, result.reason);
                decisions.put(key, decision);
                trim();
                reviewed++;
                if (result.candidate) approved++; else rejected++;
                lastReason = result.reason;
            }
            // Runs only for CANDIDATE verdicts and outside the lock; swallowing its
            // RuntimeException keeps it from reaching the outer catch and being counted as a
            // review error.
            if (result.candidate && onDecision != null) {
                try { onDecision.run(); } catch (RuntimeException ignored) {}
            }
        } catch (Exception ex) {
            synchronized (lock) {
                // Failures of reviews made obsolete by clear or close leave counters and backoff
                // untouched.
                if (ticket == generation) {
                    errors++;
                    lastReason = "review-unavailable";
                    // Back off from retrying this tile for a while
                    failedUntil.put(key, System.currentTimeMillis() + 30_000L);
                    // Emptying the map at this size drops every backoff at once but keeps memory
                    // bounded.
                    if (failedUntil.size() > MAX_RECORDS) failedUntil.clear();
                }
            }
        } finally {
            // Runs on every path, including the early returns, so the key never stays pending.
            synchronized (lock) { pending.remove(key); }
        }
    }

    private void loadRecords() {
        try {
            boolean hasCandidate = false;
            synchronized (lock) {
                if (closed) return;
                try {
                    if (!root.isDirectory() && !root.mkdirs()) {
                        lastReason = "review-storage-unavailable";
                        return;
                    }
                    // Matches the 64 lowercase hex characters key produces plus .decision;
                    // leftover .tmp files are not read here.
                    File[] files = root.listFiles(candidate -> candidate.isFile()
                            && candidate.getName().matches("[a-f0-9]{64}\\.decision"));
                    if (files == null) return;
                    // Inserting oldest-modified first means that when more than 4096 records
                    // exist, trim evicts and deletes the oldest files.
                    Arrays.sort(files, Comparator.comparingLong(File::lastModified));
                    for (File file : files) {
                        // Records that fail any check are removed from disk
                        boolean valid = false;
                        try {
                            // Out-of-range sizes skip to the finally, which deletes the file
                            // because valid is still false; the 16-byte minimum also keeps
                            // data.length - 8 non-negative.
                            if (file.length() < 16L || file.length() > 512L) continue;
                            byte[] data = Files.readAllBytes(file.toPath());
                            CRC32 crc = new CRC32();
                            // Covers everything except the trailing 8-byte checksum, mirroring
                            // write, which checksums the payload and then appends the value.
                            crc.update(data, 0, data.length - 8);
                            try (DataInputStream inputStream = new DataInputStream(
                                    new ByteArrayInputStream(data))) {
                                if (inputStream.readInt() != MAGIC
                                        || !ImageryQuality.REVISION.equals(inputStream.readUTF())) {
                                    continue;
                                }
                                String recordKey = inputStream.readUTF();
                                int decision = inputStream.readUnsignedByte();
                                String reason = inputStream.readUTF();
                                // A record must name its own file, carry decision 0 or 1, give one
                                // of two reasons if it is a candidate, match its checksum and end
                                // exactly there; a truncated file throws EOFException and is
                                // deleted too.
                                if (!file.getName().equals(recordKey + ".decision")
                                        || decision > 1
                                        || (decision == 1
                                                && !reason.equals("consistent-detail-improvement")
                                                && !reason.equals("coarse-detail-improvement"))
                                        || inputStream.readLong() != crc.getValue()
                                        || inputStream.available() != 0) {
                                    continue;
                                }
                                decisions.put(recordKey,
                                        decision == 1 ? Decision.CANDIDATE : Decision.BASELINE);
                                valid = true;
                            }
                        } catch (IOException ignored) {
                        } finally {
                            if (!valid) file.delete();
                        }
                    }
                    trim();
                    lastReason = "ready";
                    // Computed under the lock so the callback can run after the lock is released.
                    hasCandidate = decisions.containsValue(Decision.CANDIDATE);
                } catch (RuntimeException ex) {
                    lastReason = "review-storage-unavailable";
                }
            }
            if (hasCandidate && onDecision != null) {
                try { onDecision.run(); } catch (RuntimeException ignored) {}
            }
        } finally {
            // Set in finally so that early returns and storage failures still let isIdle become
            // true.
            initialized = true;
        }
    }

    /**
     * Layout: int magic, UTF revision tag, UTF key, byte 1 for CANDIDATE or 0, UTF reason, then
     * the 8-byte CRC32 of all preceding bytes. Called from review with lock held.
     */
    private void write(String key, Decision decision, String reason) throws IOException {
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Review storage unavailable");
        File temporary = new File(root, key + ".tmp");
        File target = new File(root, key + ".decision");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(buffer)) {
            output.writeInt(MAGIC);
            output.writeUTF(ImageryQuality.REVISION);
            output.writeUTF(key);
            output.writeByte(decision == Decision.CANDIDATE ? 1 : 0);
            output.writeUTF(reason);
        }
        byte[] data = buffer.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(data);
        try {
            // Writing and syncing a temporary file before renaming it means the target holds
            // either the previous record or a complete new one.
            try (FileOutputStream raw = new FileOutputStream(temporary);
                 DataOutputStream stream = new DataOutputStream(raw)) {
                stream.write(data);
                stream.writeLong(crc.getValue());
                stream.flush();
                raw.getFD().sync();
            }
            try {
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException ex) {
                // Fallback for file systems without atomic rename; the replace is then not atomic.
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary file is already gone; after a failure this
            // removes the partial file.
            temporary.delete();
        }
    }

    /**
     * Caller must hold lock. Deleting each evicted key's file keeps disk and memory in step, so
     * evicted verdicts do not return on the next load.
     */
    private void trim() {
        while (decisions.size() > MAX_RECORDS) {
            String oldest = decisions.keySet().iterator().next();
            decisions.remove(oldest);
            new File(root, oldest + ".decision").delete();
        }
    }

    public Map<String, Object> snapshot() {
        synchronized (lock) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("revision", ImageryQuality.REVISION);
            result.put("initialized", initialized);
            result.put("networkRequests", 0);
            result.put("pending", pending.size());
            result.put("running", worker.getActiveCount() > 0);
            result.put("cachedDecisions", decisions.size());
            // Counts CANDIDATE entries still in memory, so evicted or cleared approvals are not
            // included.
            result.put("persistedApprovals", Collections.frequency(new ArrayList<>(decisions.values()),
                    Decision.CANDIDATE));
            result.put("completed", reviewed);
            result.put("approved", approved);
            result.put("rejected", rejected);
            result.put("errors", errors);
            result.put("lastReason", lastReason);
            return result;
        }
    }

    /**
     * Renders the snapshot as a one-line object, quoting strings and writing numbers and booleans
     * with toString, for example {"revision":"matched-detail-v2","initialized":true,...}.
     */
    public String status() {
        StringBuilder builder = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : snapshot().entrySet()) {
            if (builder.length() > 1) builder.append(',');
            builder.append('"').append(entry.getKey()).append("\":");
            Object value = entry.getValue();
            if (value instanceof String) builder.append('"').append(value).append('"');
            else builder.append(value);
        }
        return builder.append('}').toString();
    }

    public boolean isIdle() {
        synchronized (lock) {
            // All four must hold: records loaded, nothing pending, no task running and nothing
            // queued.
            return initialized && pending.isEmpty() && worker.getActiveCount() == 0
                    && worker.getQueue().isEmpty();
        }
    }

    public boolean isBusy() {
        return !isIdle();
    }

    /**
     * Polls isIdle at most every 20 ms; a negative timeout counts as 0, giving a single check.
     * With 50 ms it sleeps about 20, 20 and then 10 before returning false.
     */
    public boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        long deadline = System.nanoTime() +
                TimeUnit.MILLISECONDS.toNanos(Math.max(0L, timeoutMillis));
        while (!isIdle()) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0L) return false;
            Thread.sleep(Math.min(20L, Math.max(1L,
                    TimeUnit.NANOSECONDS.toMillis(remaining))));
        }
        return true;
    }

    /**
     * Bumping generation makes queued and running reviews drop their results; their pending marks
     * are left for their own finally blocks to remove. Counters and lastReason are kept, and .tmp
     * files are deleted along with records.
     */
    public void clear() {
        synchronized (lock) {
            generation++;
            decisions.clear();
            failedUntil.clear();
            File[] records = root.listFiles(candidate -> candidate.isFile()
                    && candidate.getName().matches("[a-f0-9]{64}\\.(decision|tmp)"));
            if (records != null) {
                for (File record : records) record.delete();
            }
        }
    }

    @Override
    public void close() {
        // Setting closed under the lock stops request and review from adding state; pending is
        // emptied here because shutdownNow drops queued tasks, which then never reach their
        // finally blocks.
        synchronized (lock) {
            closed = true;
            generation++;
            pending.clear();
        }
        // Interrupts the running task and discards queued ones.
        worker.shutdownNow();
    }

    // Hex SHA-256 over length-prefixed fields, so field boundaries cannot collide
    private static String key(String sourceId, String layerId, int zoom, int x, int y) {
        // Each length is written as four big-endian bytes; null ids hash as the text null via
        // String.valueOf, and the revision tag is hashed first.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String[] fields = {ImageryQuality.REVISION, String.valueOf(sourceId), String.valueOf(layerId),
                    zoom + "/" + x + "/" + y};
            for (String field : fields) {
                byte[] bytes = field.getBytes(StandardCharsets.UTF_8);
                digest.update(new byte[] {
                        (byte) (bytes.length >>> 24), (byte) (bytes.length >>> 16),
                        (byte) (bytes.length >>> 8), (byte) bytes.length});
                digest.update(bytes);
            }
            StringBuilder result = new StringBuilder();
            // Two lowercase hex digits per byte turn the 32-byte digest into the 64 characters
            // loadRecords and clear match.
            for (byte value : digest.digest()) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return result.toString();
        } catch (Exception ex) {
            // Only reached if SHA-256 is unavailable; request and decision then fail with this
            // exception.
            throw new IllegalStateException(ex);
        }
    }
}
