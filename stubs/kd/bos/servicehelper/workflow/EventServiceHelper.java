// Stand-in of the Kingdee Cosmic platform (kd.bos) for this project: the event bus; keeps each published event.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventServiceHelper {

    private static final Map<String, List<String>> EVENTS = new HashMap<>();

    public static synchronized void triggerEventSubscribe(String eventNumber, String json) {
        // This only records the event; no subscriber is called here, unlike the platform.
        EVENTS.computeIfAbsent(eventNumber, k -> new ArrayList<>()).add(json);
    }

    /** What was published under the event number, in order. */
    public static synchronized List<String> getEvents(String eventNumber) {
        return new ArrayList<>(EVENTS.getOrDefault(eventNumber, new ArrayList<>()));
    }
}
