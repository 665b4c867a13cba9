// Stands in for the platform's DB: runs SQL for real on one H2 in-memory database for the process (every
// DBRoute reaches it), with values as JDBC parameters; new long ids come from the store's counter.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DB {

    /** Unquoted names are folded to lower case; a few words that are column names in business tables are not keywords. */
    private static final String URL = "jdbc:h2:mem:kdbos;DB_CLOSE_DELAY=-1;MODE=MySQL;DATABASE_TO_LOWER=TRUE;"
            + "CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY,USER";

    private static Connection connection;

    private DB() {
    }

    /**
     * The one connection is opened on first use and opened again if closed. A connection from
     * DriverManager starts in auto-commit mode, and nothing here changes that, so every statement
     * is stored at once and no rollback can undo it. The platform's DB differs: its statements
     * join the current transaction.
     */
    private static synchronized Connection connection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection(URL, "sa", "");
        }
        return connection;
    }

    private static KDException fail(SQLException e, String sql) {
        return new KDException(e, new ErrorCode("bos.db.sql", "%s"), e.getMessage() + " [SQL: " + sql + "]");
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                if (p instanceof java.util.Date && !(p instanceof java.sql.Date) && !(p instanceof java.sql.Timestamp)) {
                    p = new java.sql.Timestamp(((java.util.Date) p).getTime());
                }
                ps.setObject(i + 1, p);
            }
        }
        return ps;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (SQLException e) {
            throw fail(e, sql);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("bos.db.handler", "%s"), String.valueOf(e.getMessage()));
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /** The query's rows as a DataSet; fields are named by the column labels (lower case), typed from JDBC. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            Field[] fields = new Field[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(), DataType.fromSqlType(md.getColumnType(i + 1)));
            }
            DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
            while (rs.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                builder.append(row);
            }
            return builder.build();
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    /** Runs any statement; true when it was a query. */
    public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw fail(e, sql);
        }
    }

    /** Runs an insert, update or delete; the number of rows it changed. */
    public static synchronized int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw fail(e, sql);
        }
    }

    /** Runs the statement once per parameter row. */
    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = update(route, sql, paramsList.get(i));
        }
        return counts;
    }

    /** A new id from the store's one id counter (ORM.nextId). */
    public static long genGlobalLongId() {
        return kd.bos.orm.ORM.nextId();
    }

    /**
     * Stand-in member for the runner: fills raw tables. tables: table name -> {"columns": {"name": "sqltype"},
     * "rows": [[values in column order] or {"name": value}]}. A missing table is created; rows are added.
     */
    public static synchronized void loadTables(JSONObject tables) {
        for (Map.Entry<String, Object> entry : tables.entrySet()) {
            String table = entry.getKey().toLowerCase();
            JSONObject spec = (JSONObject) entry.getValue();
            JSONObject columns = spec.getJSONObject("columns");
            List<String> names = new ArrayList<>();
            StringBuilder create = new StringBuilder("create table if not exists \"" + table + "\" (");
            for (Map.Entry<String, Object> column : columns.entrySet()) {
                String name = column.getKey().toLowerCase();
                create.append(names.isEmpty() ? "" : ", ").append('"').append(name).append("\" ").append(column.getValue());
                names.add(name);
            }
            execute(null, create.append(')').toString());
            JSONArray rows = spec.getJSONArray("rows");
            if (rows == null) {
                continue;
            }
            StringBuilder insert = new StringBuilder("insert into \"" + table + "\" (");
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < names.size(); i++) {
                insert.append(i == 0 ? "\"" : ", \"").append(names.get(i)).append('"');
                marks.append(i == 0 ? "?" : ", ?");
            }
            String sql = insert.append(") values (").append(marks).append(')').toString();
            for (Object row : rows) {
                Object[] params = new Object[names.size()];
                if (row instanceof JSONObject) {
                    for (int i = 0; i < params.length; i++) {
                        params[i] = getIgnoreCase((JSONObject) row, names.get(i));
                    }
                } else {
                    JSONArray values = (JSONArray) row;
                    for (int i = 0; i < params.length && i < values.size(); i++) {
                        params[i] = values.get(i);
                    }
                }
                update(null, sql, params);
            }
        }
    }

    private static Object getIgnoreCase(JSONObject row, String name) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }
}
