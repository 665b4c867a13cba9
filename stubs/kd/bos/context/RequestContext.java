// Stands in for the platform's RequestContext: the current user and org of this process.
package kd.bos.context;

import kd.bos.url.UrlService;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId = Long.getLong("iba.user.id", 1L);
    private long orgId = Long.getLong("iba.org.id", 1L);
    private String userName = System.getProperty("iba.user.name", "administrator");

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    /** The address the client reached this server by, ending with "/". */
    public String getClientFullContextPath() {
        return UrlService.getDomainContextUrl() + "/";
    }
}
