// Replacement of the tax base module (kd.taxc.bdtaxr) for this project: the declaration that was found.
package kd.taxc.bdtaxr.common.declare.model.response;

import kd.bos.dataentity.entity.DynamicObject;

public class DeclareResponseModel {

    private final DynamicObject declareMain;

    public DeclareResponseModel(DynamicObject declareMain) {
        this.declareMain = declareMain;
    }

    public DynamicObject getDeclareMain() {
        return declareMain;
    }
}
