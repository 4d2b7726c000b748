// Stand-in of the Kingdee Cosmic platform (kd.bos) for this project: the signed-in user and request, set by the caller.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static volatile RequestContext current;

    private final long userId;
    private final String requestId = UUID.randomUUID().toString();

    public RequestContext(long userId) {
        this.userId = userId;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getRequestId() {
        return requestId;
    }
}
