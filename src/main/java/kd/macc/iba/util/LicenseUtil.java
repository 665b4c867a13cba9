/*
 * Asks the platform's licence service whether the application's business object (a form or a
 * list's bill) is licensed, and hands its answer on unchanged: the caller cancels the open, shows
 * the message and the form that the answer names.
 */
package kd.macc.iba.util;

import kd.bos.license.LicenseServiceHelper;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseUtil {

    private LicenseUtil() {
    }

    /**
     * 校验应用下业务对象的许可
     *
     * @param bizAppId 应用标识
     * @param formId 业务对象（表单）标识
     * @return 平台许可服务的校验结果
     */
    public static LicenseCheckResult Check(String bizAppId, String formId) {
        return LicenseServiceHelper.checkByAppAndBizObj(bizAppId, formId);
    }
}
