/*
 * Collect status of model data (collectstatus): 0 detail data, 1 collected (summed) data. The data
 * sync and the data-query detail forms use it.
 */
package kd.macc.iba.faf.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 模型数据的汇总状态（collectstatus）：明细数据或汇总数据
 */
public enum FAFCollectStatusEnum {

    DETAIL(0L, "明细", "FAFCollectStatusEnum_0"),
    COLLECT(1L, "汇总", "FAFCollectStatusEnum_1");

    private final long code;
    private final String name;
    private final String resKey;

    FAFCollectStatusEnum(long code, String name, String resKey) {
        this.code = code;
        this.name = name;
        this.resKey = resKey;
    }

    public long getLongCode() {
        return code;
    }

    public String getCodeString() {
        return String.valueOf(code);
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "macc-iba-common");
    }
}
