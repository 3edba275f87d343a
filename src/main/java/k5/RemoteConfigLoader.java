package k5;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Holds the remote config that was last fetched and tells its listeners of each load.
 */
public class RemoteConfigLoader {
    public interface LoadListener {
        void onLoad();
    }

    private final List<LoadListener> listeners = new CopyOnWriteArrayList<>();
    private volatile JSONObject config = new JSONObject();

    public JSONObject getConfig() {
        return config;
    }

    public void addLoadListener(LoadListener listener) {
        listeners.add(listener);
    }

    /**
     * Takes a fetched config and tells every listener.
     */
    public void onConfigLoaded(JSONObject config) {
        this.config = config;
        for (LoadListener listener : listeners) {
            listener.onLoad();
        }
    }
}
