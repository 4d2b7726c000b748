// Replacement of the tax base module (kd.taxc.bdtaxr) for this project: operations on a declaration main.
package kd.taxc.bdtaxr.common.enums.tpo;

public enum DeclareOperationEnum {
    DIRECTDECLARE,
    DIRECTPAY
}
