/*
 * Checks commitSync against SyncDbService's background saving. A commit made while a save is
 * pending adds nothing, and a commit made during a save causes one more save after it. A failing
 * save is tried COMMIT_TIMES times, and stop completes pending saves and refuses later commits.
 * The latch in saveDb holds a save open so the test can commit while it runs.
 */
package com.server.syncdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SyncDbTest {

    static class Record extends SyncObject {
        final AtomicInteger saves = new AtomicInteger();
        /**
         * When this is set, saveDb blocks until the latch is released, for at most 5 seconds.
         */
        volatile CountDownLatch gate;
        volatile boolean fail;

        @Override
        public void saveDb() {
            // The count is taken before blocking, so awaitSaves sees a save that has started but
            // not finished.
            saves.incrementAndGet();
            try {
                if (gate != null) {
                    gate.await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            if (fail) {
                throw new RuntimeException("db down");
            }
        }

        void awaitSaves(int count) throws InterruptedException {
            // This polls for up to 5 seconds, 500 times 10 ms, then requires the exact count.
            for (int i = 0; i < 500 && saves.get() < count; i++) {
                Thread.sleep(10);
            }
            assertEquals(count, saves.get());
        }
    }

    /** One test only: it ends with stop, which no later commit survives. */
    @Test
    public void savesOnceWhilePendingAgainAfterChangeWhileSavingRetriesOnceAndDrainsOnStop() throws Exception {
        Record record = new Record();
        record.gate = new CountDownLatch(1);
        record.commitSync();
        record.awaitSaves(1);
        record.commitSync(); // changed while saving: saved again once this save ends
        record.commitSync(); // still pending: no third save
        record.gate.countDown();
        record.awaitSaves(2);
        // Waiting a little longer shows that no third save follows.
        Thread.sleep(200);
        assertEquals(2, record.saves.get());
        record.commitSync(); // the save has ended
        record.awaitSaves(3);

        Record failing = new Record();
        failing.fail = true;
        failing.commitSync();
        failing.awaitSaves(SyncObject.COMMIT_TIMES);
        Thread.sleep(200);
        assertEquals(SyncObject.COMMIT_TIMES, failing.saves.get());
        // After the last failed try, nothing is left in the queue.
        assertEquals(0, SyncDbService.getInstance().getDbQueueSize());

        Record last = new Record();
        last.commitSync();
        SyncDbService.getInstance().stop(5);
        // stop waited for the pending commit, so it was saved exactly once.
        assertEquals(1, last.saves.get());
        record.commitSync(); // refused once stopped
        assertTrue(SyncDbService.getInstance().getDbQueueSize() == 0);
    }
}
