// Stands in for the platform's EarlyWarnMessageInfo: one warning message to send (the links to the warning).
package kd.bos.entity.earlywarn.warn;

public class EarlyWarnMessageInfo {

    private String contentUrl;
    private String mobContentUrl;

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getMobContentUrl() {
        return mobContentUrl;
    }

    public void setMobContentUrl(String mobContentUrl) {
        this.mobContentUrl = mobContentUrl;
    }
}
