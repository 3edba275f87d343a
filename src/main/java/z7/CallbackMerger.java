package z7;

import java.util.HashMap;
import java.util.List;

/**
 * Waits for each listed task. When all complete with a true result the listener hears
 * onAllComplete with every result; a false result or a failed task makes it hear onTasksHasError.
 * Either way it hears once.
 */
public class CallbackMerger {
    public interface Listener {
        void onAllComplete(HashMap<String, Object> results);

        void onTasksHasError(Throwable e);
    }

    private final List<String> taskIds;
    private final Listener listener;
    private final HashMap<String, Object> results = new HashMap<>();
    private boolean done;

    public CallbackMerger(List<String> taskIds, Listener listener) {
        this.taskIds = taskIds;
        this.listener = listener;
    }

    public void completeTask(Object result, String id) {
        if (Boolean.FALSE.equals(result)) {
            failTask(id, new Exception("task failed: " + id));
            return;
        }
        synchronized (this) {
            if (done) {
                return;
            }
            results.put(id, result);
            if (!results.keySet().containsAll(taskIds)) {
                return;
            }
            done = true;
        }
        listener.onAllComplete(results);
    }

    public void failTask(String id, Throwable e) {
        synchronized (this) {
            if (done) {
                return;
            }
            done = true;
        }
        listener.onTasksHasError(e);
    }
}
