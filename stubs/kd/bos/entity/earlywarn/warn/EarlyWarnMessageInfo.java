// Stands in for the platform's EarlyWarnMessageInfo: one warning message to send (title, text and links).
package kd.bos.entity.earlywarn.warn;

public class EarlyWarnMessageInfo {

    private String title;
    private String content;
    private String contentUrl;
    private String mobContentUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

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

    @Override
    public String toString() {
        return "EarlyWarnMessageInfo{title=" + title + ", content=" + content + ", contentUrl=" + contentUrl
                + ", mobContentUrl=" + mobContentUrl + "}";
    }
}
