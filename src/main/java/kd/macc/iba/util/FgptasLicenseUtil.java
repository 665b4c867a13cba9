/*
 * Checks the licence of the product group that the intelligent (GPT) pages belong to before such a
 * page opens. The platform's licence service answers; without a licence the open is cancelled
 * with the service's message and the form it names.
 */
package kd.macc.iba.util;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.LicenseServiceHelper;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FgptasLicenseUtil {

    private static final Log logger = LogFactory.getLog(FgptasLicenseUtil.class);

    /** 智能分析所属的产品分组 */
    public static final String GROUP_NUMBER = "fgptas";

    private FgptasLicenseUtil() {
    }

    /**
     * 校验产品分组许可，未授权时取消打开页面
     */
    public static void checkGroupLicense(PreOpenFormEventArgs e) {
        LicenseCheckResult checkResult = checkGroupLicense();
        if (!checkResult.getHasLicense()) {
            logger.info("group license refused: {}", checkResult.getMsg());
            e.setCancel(true);
            e.setCancelMessage(checkResult.getMsg());
            e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
        }
    }

    /**
     * 产品分组的许可校验结果
     */
    public static LicenseCheckResult checkGroupLicense() {
        return LicenseServiceHelper.checkGroup(GROUP_NUMBER);
    }
}
