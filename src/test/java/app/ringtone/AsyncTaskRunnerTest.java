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

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskRunnerTest {

    private static void settle(CountDownLatch ran) throws InterruptedException {
        ran.await(5, TimeUnit.SECONDS);
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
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
        settle(ran);
        assertEquals("done", result.get());
        assertSame(Looper.getMainLooper().getThread(), thread.get());

        AtomicReference<Thread> asyncThread = new AtomicReference<>();
        AsyncTaskRunner.executeAsync(() -> asyncThread.set(Thread.currentThread()));
        settle(new CountDownLatch(0));
        assertSame(Looper.getMainLooper().getThread(), asyncThread.get());
    }

    @Test
    public void aThrowingTaskGivesTheCallbackNull() throws Exception {
        AtomicReference<Object> called = new AtomicReference<>(false);
        CountDownLatch ran = new CountDownLatch(1);
        AsyncTaskRunner.executeOnCachedPool(() -> {
            ran.countDown();
            throw new IllegalStateException();
        }, called::set);
        settle(ran);
        assertNull(called.get());
    }
}
