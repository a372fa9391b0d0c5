/*
 * Runs database saves of SyncObject instances in the background. Callers commit objects into a
 * shared concurrent queue. One control thread takes up to twice synCount objects per round, hands
 * each to a fixed worker pool, then sleeps speed milliseconds. Each worker task calls saveDb,
 * requeues a failed object until the retry limit and requeues an object that changed during its
 * save. stop sets the shared flag, shortens the sleep, waits for the controller to exit once the
 * queue is empty, then shuts the pool down.
 */
package com.server.syncdb;

import com.server.util.MyTheadFactory;
import com.server.util.ServerLogger;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SyncDbService {
    /**
     * Eager singleton: loading the class runs the constructor, which starts the control thread.
     */
    private static SyncDbService instance = new SyncDbService();

    private ConcurrentLinkedQueue<SyncObject> syncQueue;
    /**
     * Sleep in milliseconds between controller rounds; volatile so the value stop lowers is seen
     * by the control thread.
     */
    private volatile int speed = 20;
    private ExecutorService syncService;
    /**
     * Read in the constructor to size the pool, so setSynCount later changes only how many objects
     * each round polls.
     */
    private int synCount = 5;

    private volatile boolean stop = false;
    private Thread controlThread;

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setSynCount(int synCount) {
        this.synCount = synCount;
    }

    private SyncDbService() {
        syncQueue = new ConcurrentLinkedQueue<SyncObject>();
        // Field initializers run first, so the pool gets synCount threads, 5 unless changed before
        // this line.
        syncService = Executors.newFixedThreadPool(synCount, new MyTheadFactory("DbSync"));

        controlThread = new Thread(new SyncController());
        controlThread.start();
    }

    public static SyncDbService getInstance() {
        return instance;
    }

    public void commitSync(SyncObject object) {
        // Once stopped, new commits are logged and dropped.
        if (stop) {
            ServerLogger.err(null, "syn db has stop...");
            return;
        }

        // setCommit(true) succeeds only when the object is not already pending, so each object is
        // queued at most once until its save ends; a commit while it is pending marks it changed.
        if (object.setCommit(true)) {
            syncQueue.add(object);
        } else {
            object.changed.set(true);
        }
    }

    public void stop(int timeout) {
        ServerLogger.info("begin to stop sync db...");
        ServerLogger.info("sync queue count:" + syncQueue.size());

        stop = true;
        // Example: speed 20 becomes max(5, 2) = 5 ms, so the remaining queue is handed out faster.
        speed = Math.max(5, speed / 10);
        try {
            // join returns after the controller sees stop with an empty queue; awaitTermination
            // then gives running saves up to timeout seconds.
            controlThread.join();
            syncService.shutdown();
            syncService.awaitTermination(timeout, TimeUnit.SECONDS);

            ServerLogger.info("stop sync db successfully...");
        } catch (InterruptedException e) {
            ServerLogger.err(e, "stop sync db err...");
        } finally {
            // Workers can requeue objects after the controller has exited; such objects are only
            // reported here.
            if (syncQueue.size() > 0) {
                ServerLogger.warn("still remain sync object: " + syncQueue.size());
            }
        }
    }

    public int getDbQueueSize() {
        return syncQueue.size();
    }

    class SyncController implements Runnable {

        @Override
        public void run() {
            while (true) {
                try {
                    // With synCount 5 a round polls at most 10 objects, stopping early when the
                    // queue is empty.
                    for (int i = 0; i < synCount * 2; ++i) {
                        final SyncObject synObj = syncQueue.poll();
                        if (synObj == null) {
                            break;
                        }

                        syncService.execute(new Runnable() {

                            @Override
                            public void run() {
                                boolean result = false;
                                try {
                                    // Cleared before saving so a commit that arrives during saveDb
                                    // sets it again and is caught below.
                                    synObj.changed.set(false);
                                    synObj.saveDb();
                                    result = true;
                                } catch (Exception e) {
                                    ServerLogger.err(e, "update sync obj err");
                                }

                                // commit失败的，会重新提交
                                if (!result) {
                                    synObj.incCommitTimes();

                                    // With COMMIT_TIMES 2, the first failure makes the count 1 and
                                    // requeues; the second makes it 2 and gives up.
                                    if (synObj.getCommitTimes() < SyncObject.COMMIT_TIMES) {
                                        // The commit flag stays true, so concurrent commits only
                                        // mark the object changed instead of queueing it twice.
                                        syncQueue.add(synObj);
                                    } else {
                                        // Releases the pending state; setCommit(false) also resets
                                        // the retry count to 0.
                                        synObj.setCommit(false);
                                    }
                                } else {
                                    synObj.setCommit(false);
                                }

                                // Changed while this save ran and no longer pending: queue it again.
                                if (synObj.changed.get() && synObj.setCommit(true)) {
                                    syncQueue.add(synObj);
                                }
                            }
                        });
                    }

                    // The loop ends only when stop is set and nothing is left to hand out.
                    if (stop && syncQueue.isEmpty()) {
                        break;
                    }

                    Thread.sleep(speed);
                } catch (Exception e) {
                    // Any exception, including an interrupt during sleep, is logged and the loop
                    // keeps running.
                    ServerLogger.err(e, "sync run err!");
                }
            }
        }
    }
}
