// Stands in for the platform's AppParam: which application parameters (app, view type, org, book) are meant.
package kd.bos.entity.param;

import java.io.Serializable;

public class AppParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String viewType;
    private Long orgId;
    private Long actBookId;

    public AppParam(String appId, Long orgId) {
        this(appId, null, orgId, 0L);
    }

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookId = actBookId;
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrgId() {
        return orgId;
    }
}
