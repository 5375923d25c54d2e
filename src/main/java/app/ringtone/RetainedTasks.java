package app.ringtone;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A retained headless fragment that keeps an activity's long-running tasks, one per task class,
 * so a rotation finds the running task again instead of starting a new one. Tasks that report to
 * the activity do it through deliver(), which waits while no activity is attached.
 */
public class RetainedTasks extends Fragment {
    private static final String TAG = "RetainedTasks";

    /** A task that reports to the activity through its RetainedTasks. */
    public interface Hosted {
        void setHost(RetainedTasks host);
    }

    private final Map<Class<?>, Object> tasks = new HashMap<>();
    private final List<Consumer<FragmentActivity>> pending = new ArrayList<>();

    public RetainedTasks() {
        setRetainInstance(true);
    }

    /**
     * The task of the supplier's class kept for this activity; the supplied one when none is kept
     * yet.
     */
    @SuppressWarnings("unchecked")
    public static <T> T obtain(@NonNull FragmentActivity activity, @NonNull Supplier<T> supplier) {
        final FragmentManager manager = activity.getSupportFragmentManager();
        RetainedTasks host = (RetainedTasks) manager.findFragmentByTag(TAG);
        if (host == null) {
            host = new RetainedTasks();
            manager.beginTransaction().add(host, TAG).commitNowAllowingStateLoss();
        }
        final T created = supplier.get();
        Object task = host.tasks.get(created.getClass());
        if (task == null) {
            host.tasks.put(created.getClass(), created);
            task = created;
        }
        if (task instanceof Hosted) {
            ((Hosted) task).setHost(host);
        }
        return (T) task;
    }

    /**
     * Runs the action with the resumed activity now, or once one is resumed. Call on the main
     * thread.
     */
    public void deliver(@NonNull Consumer<FragmentActivity> action) {
        if (isResumed() && getActivity() != null) {
            action.accept(getActivity());
        } else {
            pending.add(action);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final List<Consumer<FragmentActivity>> actions = new ArrayList<>(pending);
        pending.clear();
        for (Consumer<FragmentActivity> action : actions) {
            action.accept(requireActivity());
        }
    }
}
