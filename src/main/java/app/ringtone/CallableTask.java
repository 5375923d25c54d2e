/*
 * Adapts a VoidTask to ResultTask so it can run through AsyncTaskRunner; each call runs the task
 * and yields null.
 */
package app.ringtone;

import androidx.annotation.NonNull;

public final class CallableTask implements AsyncTaskRunner.ResultTask {
    @NonNull
    private final AsyncTaskRunner.VoidTask task;

    public CallableTask(@NonNull AsyncTaskRunner.VoidTask task) {
        this.task = task;
    }

    @Override
    public final Object call() {
        return AsyncTaskRunner.runVoidTask(task);
    }
}
