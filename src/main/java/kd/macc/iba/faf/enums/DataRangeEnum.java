/*
 * Range of a detail-data query: "0" all data, "1" source data only. The data-query detail list and
 * review forms offer it.
 */
package kd.macc.iba.faf.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 明细数据查询范围：全部数据，或仅源数据
 */
public enum DataRangeEnum {

    ALL("0", "全部数据", "DataRangeEnum_0"),
    SOURCE("1", "仅源数据", "DataRangeEnum_1");

    private final String code;
    private final String name;
    private final String resKey;

    DataRangeEnum(String code, String name, String resKey) {
        this.code = code;
        this.name = name;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "macc-iba-common");
    }
}
