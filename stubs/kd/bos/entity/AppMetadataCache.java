// Stands in for the platform's AppMetadataCache: the applications this process knows, by number.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppMetadataCache {

    private static final Map<String, AppInfo> APPS = new ConcurrentHashMap<>();

    private AppMetadataCache() {
    }

    /** The application of that number; one not seen before is known from then on, its id made from the number. */
    public static AppInfo getAppInfo(String appNumber) {
        return APPS.computeIfAbsent(appNumber, number -> new AppInfo(number.toUpperCase() + "_APPID", number, number));
    }
}
