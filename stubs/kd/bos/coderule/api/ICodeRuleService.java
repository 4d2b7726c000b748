// Stand-in of the Kingdee Cosmic platform (kd.bos) for this project: the code rule (bill number) service.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    /** Makes the object's next bill number. */
    String getNumber(String entity, DynamicObject obj, String org);

    /** The number made for that object by getNumber. */
    String readNumber(String entity, DynamicObject obj, String org);
}
