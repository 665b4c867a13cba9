/*
 * Who may supplement (import) data into analysis models: the orgs the current user holds the
 * query permission of the data supplement form on.
 */
package kd.macc.iba.faf.designer;

import java.util.Set;

import kd.bos.form.IFormView;
import kd.macc.iba.faf.helper.OrgHelper;

public class SupplementaryPermissionServiceHelper {

    /** The data supplement form whose permission counts. */
    public static final String ENTITY = "iba_datasupplementary";

    private SupplementaryPermissionServiceHelper() {
    }

    /**
     * Null when the user may import into every org, else the permitted orgs (empty when none).
     */
    public static Set<Long> getImportDataToModelAllPermOrgs(IFormView view) {
        String appId = view.getFormShowParameter().getAppId();
        OrgHelper.PermOrgResult result = OrgHelper.getPermOrgSet(ENTITY, appId);
        return result.hasAllOrgPerm() ? null : result.getPermOrgs();
    }
}
