// Stand-in of the Kingdee Cosmic platform (kd.bos) for this project: the signed-in user.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
