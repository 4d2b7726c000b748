/*
 * Keeps the default text, resource id and project name of one enum label. The label is resolved
 * through ResManager each time loadKDString is called, so the text is looked up at call time
 * rather than stored.
 */
package kd.taxc.tsate.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举多语言文本：保存文本、资源id和项目名，取值时经ResManager加载
 */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
