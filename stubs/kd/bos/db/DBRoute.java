// Stands in for the platform's DBRoute: names the database a statement runs on (here every route reaches the one H2 database).
package kd.bos.db;

import java.io.Serializable;

public class DBRoute implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final DBRoute basedata = new DBRoute("sys");
    public static final DBRoute meta = new DBRoute("meta");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DBRoute && java.util.Objects.equals(routeKey, ((DBRoute) o).routeKey);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
