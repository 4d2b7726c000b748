// Stand-in of the Kingdee Cosmic platform (kd.bos) for this project: the job queue; keeps each dispatched job's parameters in order.
package kd.bos.schedule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JobQueue {

    private static final List<Map<String, Object>> DISPATCHED = new ArrayList<>();

    public static synchronized void dispatch(Map<String, Object> params) {
        DISPATCHED.add(new LinkedHashMap<>(params));
    }

    public static synchronized List<Map<String, Object>> getDispatched() {
        return new ArrayList<>(DISPATCHED);
    }

    public static synchronized void clear() {
        DISPATCHED.clear();
    }
}
