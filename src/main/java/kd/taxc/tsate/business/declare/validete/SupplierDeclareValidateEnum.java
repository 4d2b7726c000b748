/*
 * Maps each combination of supplier and declaration type to a validation service instance and the
 * name of the validation method to run. Each constant holds a supplier list, a declaration type
 * list and a single service object, created when the enum loads and reused on every lookup.
 * getBySuppplierAndDeclareType scans the constants in declaration order. It returns the first
 * constant whose supplier list and type list both contain the arguments, or null when none does.
 */
package kd.taxc.tsate.business.declare.validete;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.taxc.tsate.business.declare.validete.service.SzyhDeclareValidateService;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

public enum  SupplierDeclareValidateEnum {
    /**
     * SZYH uses its own service subclass, while QXY and YZF share the base service. Both constants
     * name specialValidTysb.
     */
    SZYH_TYSBB(Collections.singletonList(SupplierEnum.SZYH), new SzyhDeclareValidateService(), Arrays.asList(DeclareTypeEnum.QTSF_TYSBB, DeclareTypeEnum.QTSF_FSSTYSBB), "specialValidTysb"),
    QXY_YZF_TYSBB(Arrays.asList(SupplierEnum.QXY, SupplierEnum.YZF), new AbstractDeclareValidateService(), Arrays.asList(DeclareTypeEnum.QTSF_TYSBB, DeclareTypeEnum.QTSF_FSSTYSBB), "specialValidTysb"),
    ;

    /**
     * 服务商
     */
    private List<SupplierEnum> supplier;

    /**
     * 校验服务
     */
    private AbstractDeclareValidateService validateService;

    /**
     * 申报类型
     */
    private List<DeclareTypeEnum> declareTypes;

    /**
     * 校验方法
     */
    private String validateMethod;

    SupplierDeclareValidateEnum(List<SupplierEnum> supplier, AbstractDeclareValidateService validateService, List<DeclareTypeEnum> declareTypes, String validateMethod) {
        this.supplier = supplier;
        this.validateService = validateService;
        this.declareTypes = declareTypes;
        this.validateMethod = validateMethod;
    }

    public List<SupplierEnum> getSupplier() {
        return supplier;
    }

    public AbstractDeclareValidateService getValidateService() {
        return validateService;
    }

    public List<DeclareTypeEnum> getDeclareTypes() {
        return declareTypes;
    }

    public String getValidateMethod(){
        return validateMethod;
    }

    /**
     * With the current constants the supplier lists do not overlap, so at most one constant can
     * match.
     */
    public static SupplierDeclareValidateEnum getBySuppplierAndDeclareType(SupplierEnum supplier, DeclareTypeEnum declareType) {
        for (SupplierDeclareValidateEnum validateEnum : SupplierDeclareValidateEnum.values()) {
            if (validateEnum.getSupplier().contains(supplier)
                    && validateEnum.getDeclareTypes().contains(declareType)) {
                return validateEnum;
            }
        }
        return null;
    }
}
