package webservice;

import org.json.JSONObject;

/**
 * Implemented by the container's caller and handed in through ServiceRegistry.register.
 */
public interface WebService {
    /**
     * Returns true when the caller handled the event, so the container does nothing more.
     */
    boolean handleEvent(String name, JSONObject data);

    void release();
}
