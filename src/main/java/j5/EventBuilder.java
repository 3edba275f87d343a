package j5;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tracking event: a name and its fields, logged on send.
 */
public class EventBuilder {
    private final String name;
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public EventBuilder(String name) {
        this.name = name;
    }

    public static EventBuilder of(String name) {
        return new EventBuilder(name);
    }

    public EventBuilder put(Object value, String key) {
        fields.put(key, value);
        return this;
    }

    /** Stamps the event with the time it was made. */
    public EventBuilder prepare() {
        return put(System.currentTimeMillis(), "time");
    }

    public void send() {
        Log.i("Event", name + " " + fields);
    }
}
