/*
 * Runs tasks on background executors and hands their results to callbacks on the main thread
 * through a Handler bound to the main looper. A lazily created singleton owns a cached thread
 * pool, a single-thread executor and the handler, and the static helpers all go through it. Void
 * tasks are wrapped in CallableTask, and completion listeners are wrapped in a result callback
 * that ignores its argument, so every path ends in execute.
 */
package app.ringtone;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public class AsyncTaskRunner {
    /**
     * This is volatile so that the unlocked first read in getInstance sees a fully constructed
     * runner.
     */
    public static volatile AsyncTaskRunner instance;
    public final Executor cachedExecutor;
    public final Executor singleExecutor;
    public final Handler mainHandler;

    @Nullable
    public static Void runVoidTask(@NonNull AsyncTaskRunner.VoidTask task) {
        task.call();
        return null;
    }

    public AsyncTaskRunner() {
        cachedExecutor = Executors.newCachedThreadPool();
        singleExecutor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public final void execute(@NonNull Executor executor, @NonNull TaskWithCallback taskWithCallback) {
        executor.execute(() -> {
            try {
                // Gives the main-thread callback lambda an effectively final holder for the result
                // computed on the worker thread.
                final AtomicReference result = new AtomicReference();
                final ResultTask task = taskWithCallback.task;
                if (task != null)
                    result.set(task.call());

                // The callback is still posted when the task is null, and it then receives null.
                // If the task throws, it receives null too.
                if (taskWithCallback.callback != null) {
                    mainHandler.post(() -> taskWithCallback.callback.onResult(result.get()));
                }
            } catch (Exception e) {
                if (taskWithCallback.callback != null) {
                    mainHandler.post(() -> taskWithCallback.callback.onResult(null));
                }
            }
        });
    }

    public interface ResultTask {
        @Nullable
        Object call();
    }

    public interface ResultCallback {
        void onResult(@Nullable Object result);
    }

    public static class TaskWithCallback {
        public final ResultTask task;
        public final ResultCallback callback;

        public TaskWithCallback(@Nullable ResultTask task, @Nullable ResultCallback callback) {
            this.task = task;
            this.callback = callback;
        }
    }

    public interface VoidTask {
        void call();
    }

    public interface Task {
        void call();
    }

    public interface CompleteListener {
        void onComplete();
    }

    public static AsyncTaskRunner getInstance() {
        final AsyncTaskRunner result = instance;
        if (result != null)
            return result;

        // Double-checked locking: the lock is taken only while no instance exists, and the second
        // check stops two threads from creating two runners.
        synchronized (AsyncTaskRunner.class) {
            if (instance == null) {
                instance = new AsyncTaskRunner();
            }
            return instance;
        }
    }

    public static void executeOn(@NonNull Executor executor, @Nullable ResultTask task, @Nullable ResultCallback callback) {
        getInstance().execute(executor, new TaskWithCallback(task, callback));
    }

    public static void executeVoidOn(@NonNull Executor executor, @Nullable final VoidTask task, @Nullable final CompleteListener completeListener) {
        getInstance().execute(executor, new TaskWithCallback(
                (task == null) ? null : new CallableTask(task),
                (completeListener == null) ? null : result -> completeListener.onComplete()));
    }

    public static void executeOnCachedPool(@Nullable ResultTask task, @Nullable ResultCallback callback) {
        executeOn(getInstance().cachedExecutor, task, callback);
    }

    public static void executeVoidOnCachedPool(@Nullable final VoidTask task, @Nullable final CompleteListener completeListener) {
        executeVoidOn(getInstance().cachedExecutor, task, completeListener);
    }

    public static void executeAsync(@Nullable final Task task) {
        // The Task is passed as the completion listener and there is no background work, so it
        // runs on the main thread after an empty trip through the cached pool.
        executeVoidOnCachedPool(null, (task == null) ? null : () -> task.call());
    }
}
