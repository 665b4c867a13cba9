// Stands in for the platform's AppInfo: an application's id and number.
package kd.bos.entity;

public class AppInfo {

    private final String id;
    private final String appId;
    private final String name;

    public AppInfo(String id, String appId, String name) {
        this.id = id;
        this.appId = appId;
        this.name = name;
    }

    /** The application's primary key. */
    public String getId() {
        return id;
    }

    /** The application's number, such as "iba". */
    public String getAppId() {
        return appId;
    }
}
