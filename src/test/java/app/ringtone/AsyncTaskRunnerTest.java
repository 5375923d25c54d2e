/*
 * Checks that AsyncTaskRunner hands a background task's result to its callback on the main
 * looper's thread, that executeAsync runs its action on that same thread, and that a task which
 * throws leads to a null callback value. The settle helper connects the worker to Robolectric's
 * paused main looper: it waits for the task to start, then sleeps and drains the main looper in
 * turns until the test's condition holds.
 */
package app.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskRunnerTest {

    /**
     * Waits up to 5 s for the task to count down, then polls up to 100 times, 50 ms apart (about 5
     * s more). It returns quietly on timeout and leaves the failure to the asserts that follow.
     */
    private static void settle(CountDownLatch ran, BooleanSupplier done) throws InterruptedException {
        ran.await(5, TimeUnit.SECONDS);
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Robolectric's main looper runs posted messages only when idled, so without this the
            // callback would never run.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void resultReachesTheCallbackOnTheMainThreadAndAsyncTasksRunThere() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        AtomicReference<Thread> thread = new AtomicReference<>();
        CountDownLatch ran = new CountDownLatch(1);
        AsyncTaskRunner.executeOnCachedPool(() -> {
            ran.countDown();
            return "done";
        }, value -> {
            result.set(value);
            thread.set(Thread.currentThread());
        });
        settle(ran, () -> result.get() != null);
        assertEquals("done", result.get());
        assertSame(Looper.getMainLooper().getThread(), thread.get());

        AtomicReference<Thread> asyncThread = new AtomicReference<>();
        AsyncTaskRunner.executeAsync(() -> asyncThread.set(Thread.currentThread()));
        // A latch with count zero makes await return at once, because this action has no start
        // signal to wait for.
        settle(new CountDownLatch(0), () -> asyncThread.get() != null);
        assertSame(Looper.getMainLooper().getThread(), asyncThread.get());
    }

    @Test
    public void aThrowingTaskGivesTheCallbackNull() throws Exception {
        // Starts as false rather than null, so the null check can pass only once the callback has
        // actually run with null.
        AtomicReference<Object> called = new AtomicReference<>(false);
        CountDownLatch ran = new CountDownLatch(1);
        AsyncTaskRunner.executeOnCachedPool(() -> {
            ran.countDown();
            throw new IllegalStateException();
        }, called::set);
        settle(ran, () -> called.get() == null);
        assertNull(called.get());
    }
}
