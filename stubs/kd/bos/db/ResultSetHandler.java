// Stands in for the platform's ResultSetHandler: reads a JDBC ResultSet into the caller's result (DB.query).
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
