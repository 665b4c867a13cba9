// Stands in for the platform's UrlService: the server's address, taken from a setting that points at this machine.
package kd.bos.url;

public class UrlService {

    private UrlService() {
    }

    /** Setting "iba.domain.url" (default http://localhost:8080/ierp), without a trailing "/". */
    public static String getDomainContextUrl() {
        String url = System.getProperty("iba.domain.url", "http://localhost:8080/ierp");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
