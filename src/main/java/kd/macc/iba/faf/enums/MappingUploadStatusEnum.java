/*
 * Result of importing mapping relations: "0" all imported, "1" import failed, "2" partly imported.
 * The mapping-relation configuration form reports it through MappingDataUploadDTO.
 */
package kd.macc.iba.faf.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 映射关系引入的结果状态
 */
public enum MappingUploadStatusEnum {

    SUCCESS("0", "引入成功", "MappingUploadStatusEnum_0"),
    FAIL("1", "引入失败", "MappingUploadStatusEnum_1"),
    PARTIAL_SUCCESS("2", "部分引入成功", "MappingUploadStatusEnum_2");

    private final String code;
    private final String name;
    private final String resKey;

    MappingUploadStatusEnum(String code, String name, String resKey) {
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
