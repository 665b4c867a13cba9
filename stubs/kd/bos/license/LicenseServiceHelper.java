// Stands in for the platform's licence service: there is no licence server here, so every check is refused.
package kd.bos.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    /** Checks the licence of an application's business object; always refused. */
    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjNumber) {
        return refuse();
    }

    /** Checks a product group's licence; always refused. */
    public static LicenseCheckResult checkGroup(String groupNumber) {
        return refuse();
    }

    private static LicenseCheckResult refuse() {
        return new LicenseCheckResult(ResManager.loadKDString(
                "没有可用的许可，请联系管理员。", "LicenseServiceHelper_0", "bos-license"));
    }
}
