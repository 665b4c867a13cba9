/*
 * Parameters of this app (set on the root org, view "15"), with their defaults.
 */
package kd.macc.iba.faf.mservice;

import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class AppParamServiceHelper {

    /** Parameter: how many orgs one data fetch may cover. */
    public static final String PARAM_SYNC_DATA_ORG_SIZE = "syncdataorgsize";
    /** Its value when the parameter is not set. */
    public static final int DEFAULT_SYNC_DATA_ORG_SIZE = 50;

    private AppParamServiceHelper() {
    }

    /**
     * How many orgs one data fetch may cover.
     */
    public static int getSyncDataOrgSize() {
        AppParam param = new AppParam(AppMetadataCache.getAppInfo("iba").getId(), "15", OrgUnitServiceHelper.getRootOrgId(), 0L);
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(param, PARAM_SYNC_DATA_ORG_SIZE);
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            return DEFAULT_SYNC_DATA_ORG_SIZE;
        }
        try {
            int size = new java.math.BigDecimal(String.valueOf(value).trim()).intValue();
            return size > 0 ? size : DEFAULT_SYNC_DATA_ORG_SIZE;
        } catch (NumberFormatException ex) {
            return DEFAULT_SYNC_DATA_ORG_SIZE;
        }
    }
}
