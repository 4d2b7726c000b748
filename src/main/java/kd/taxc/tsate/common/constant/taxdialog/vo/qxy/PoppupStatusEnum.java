/*
 * Maps the two popup statuses to the codes stored in the popup's status field.
 */
package kd.taxc.tsate.common.constant.taxdialog.vo.qxy;

/**
 * 税局反馈弹窗状态：UNREAD 待设置提示，READ 已读
 */
public enum PoppupStatusEnum {
    UNREAD("0"),
    READ("1");

    private final String code;

    PoppupStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static PoppupStatusEnum valueOfCode(String code) {
        // Unknown or null codes yield null.
        for (PoppupStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
