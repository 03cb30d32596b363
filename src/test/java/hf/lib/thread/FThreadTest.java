/*
 * Checks FThread's singleton pools in plain JUnit. Each of the four execute methods runs a task on
 * some thread and takes a null task without throwing. After onDestroy, the next task runs on a
 * different thread. The single-task pool also keeps submission order.
 */
package hf.lib.thread;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class FThreadTest {

    /** Runs one task on the pool that run picks and returns the thread it ran on. */
    private interface Pool {
        void run(FThread f, Runnable r);
    }

    private Thread runOn(Pool pool) throws InterruptedException {
        final Thread[] ran = new Thread[1];
        final CountDownLatch done = new CountDownLatch(1);
        pool.run(FThread.getInstance(), new Runnable() {
            @Override
            public void run() {
                ran[0] = Thread.currentThread();
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The latch countdown happens-before the await returns, so ran[0] is visible here.
        return ran[0];
    }

    @Test
    public void runsOnEveryPoolAndRenewsAfterDestroy() throws Exception {
        Pool[] pools = {
                (f, r) -> f.executeSingleTask(r),
                (f, r) -> f.executeDataTask(r),
                (f, r) -> f.executeHttpTask(r),
                (f, r) -> f.executeHighPriorityTask(r)};
        for (Pool pool : pools) {
            Thread before = runOn(pool);
            // A null task must be accepted without an exception.
            pool.run(FThread.getInstance(), null);
            FThread.getInstance().onDestroy();
            // A different thread after onDestroy shows that the pool was renewed, not reused.
            assertNotEquals(before, runOn(pool));
        }
        // Shuts the pools down so no worker threads outlive the test.
        FThread.getInstance().onDestroy();
    }

    @Test
    public void singlePoolKeepsOrder() throws Exception {
        final List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
        for (int i = 0; i < 20; i++) {
            final int n = i;
            FThread.getInstance().executeSingleTask(new Runnable() {
                @Override
                public void run() {
                    order.add(n);
                }
            });
        }
        // One more single task acts as a barrier. The pool runs in order, so when this finishes
        // all 20 earlier tasks have run.
        runOn((f, r) -> f.executeSingleTask(r));
        for (int i = 0; i < 20; i++) {
            assertEquals(i, (int) order.get(i));
        }
    }
}
