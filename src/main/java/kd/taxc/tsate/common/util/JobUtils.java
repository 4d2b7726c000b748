/*
 * Forwards job parameter maps to the platform job queue, one dispatch per map, in list order.
 */
package kd.taxc.tsate.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.schedule.JobQueue;

/**
 * 向平台作业队列下发任务
 */
public class JobUtils {

    public static void submitJob(Map<String, Object> params) {
        JobQueue.dispatch(params);
    }

    public static void submitJobs(List<Map<String, Object>> paramsList) {
        // An empty list dispatches nothing.
        for (Map<String, Object> params : paramsList) {
            submitJob(params);
        }
    }
}
