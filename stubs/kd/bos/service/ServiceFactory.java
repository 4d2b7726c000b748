// Stand-in of the Kingdee Cosmic platform (kd.bos) for this project: serves the platform services (the code rule stand-in).
package kd.bos.service;

import kd.bos.coderule.api.CodeRuleService;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.exception.KDBizException;

public class ServiceFactory {

    private static final ICodeRuleService CODE_RULE_SERVICE = new CodeRuleService();

    public static <T> T getService(Class<T> clazz) {
        if (clazz == ICodeRuleService.class) {
            return clazz.cast(CODE_RULE_SERVICE);
        }
        // Only the code rule service is served here; the platform serves others too.
        throw new KDBizException("No service: " + clazz.getName());
    }
}
