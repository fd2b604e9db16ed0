/*
 * Every public method builds one SQL string from the caller's table and column names, while the
 * private where, set and joins helpers add each value to a parameter list in the same order as its
 * "?" placeholder. The execute pair then opens a new connection, binds those parameters in order
 * and turns each result row into a map. Inserts go through insert, which appends RETURNING * so
 * the caller gets the stored row back with its generated keys. addRecordToPrimaryAndForeignTables
 * is the one method that runs two statements on one connection with auto-commit off.
 */
package com.adventnet.me.opmanager.service.tpiservice.handler;

import com.adventnet.me.opmanager.service.tpiservice.dao.TPICriteriaModel;
import com.adventnet.me.opmanager.service.tpiservice.dao.TPIJoinModel;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIModelList;
import com.adventnet.me.opmanager.service.tpiservice.service.TPIService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The JDBC layer over PostgreSQL. Table and column names come from the callers' code, and every
 * value is bound as a parameter. Rows come back as maps keyed by upper-case column name, with the
 * values JDBC gives (BIGINT as Long). SQL errors surface as IllegalStateException. The service
 * argument names the caller and is not needed here.
 */
public class DBHandler {

    /**
     * Opened again for every call by connect, so no connection outlives a method.
     */
    private final String url;
    /**
     * Passed to every connection; the constructor's stringtype setting therefore applies to every
     * statement.
     */
    private final Properties properties = new Properties();

    /**
     * url is a PostgreSQL JDBC URL, for example
     * jdbc:postgresql://127.0.0.1:5432/test?user=postgres&currentSchema=rdb.
     */
    public DBHandler(String url) {
        this.url = url;
        // Strings are sent untyped, so the server reads a numeric string into a BIGINT column.
        properties.setProperty("stringtype", "unspecified");
    }

    public List<Map<String, Object>> queryRecord(String table, TPIService service) {
        // No WHERE clause, so every row of the table comes back.
        return execute("SELECT * FROM " + table, new ArrayList<>());
    }

    public List<Map<String, Object>> queryRecordWithColumns(String table, List<String> columnNames, TPIService service) {
        return execute("SELECT " + String.join(", ", columnNames) + " FROM " + table, new ArrayList<>());
    }

    /**
     * An empty criteria map adds no WHERE and returns every row; {ID=7} gives "SELECT * FROM t
     * WHERE ID = ?" bound to [7].
     */
    public List<Map<String, Object>> queryRecordWithCriteria(String table, Map<String, Object> criteria, TPIService service) {
        List<Object> params = new ArrayList<>();
        return execute("SELECT * FROM " + table + where(criteria, params), params);
    }

    /**
     * Rows matching the criteria, ordered by sortColumn, ascending or else descending.
     */
    public List<Map<String, Object>> sortedQueryRecordWithCustomCriteria(String table, String sortColumn, boolean ascending, TPIModelList<TPICriteriaModel> criteriaList, TPIService service) {
        // where fills params, and the ORDER BY added after it has no placeholders, so the list
        // lines up with the SQL.
        List<Object> params = new ArrayList<>();
        return execute("SELECT * FROM " + table + where(criteriaList, params) + " ORDER BY " + sortColumn + (ascending ? " ASC" : " DESC"), params);
    }

    /**
     * Selects, per table, each column under its label (column name to label), from baseTable and
     * the joined tables, ordered per table by each column, ascending when true.
     */
    public List<Map<String, Object>> joinTablesAndQueryRecord(String baseTable, Map<String, Map<String, String>> selectTableVsColumns, TPIModelList<TPIJoinModel> joinDetails, Map<String, Map<String, Boolean>> sortingDetails, TPIService service) {
        // For example {"A": {"ID": "AID"}} adds "A.ID AS AID"; execute then keys that column
        // "AID", upper-cased.
        List<String> columns = new ArrayList<>();
        selectTableVsColumns.forEach((table, columnNames) -> columnNames.forEach((column, label) -> columns.add(table + "." + column + " AS " + label)));
        List<String> order = new ArrayList<>();
        // Both the select list and the ORDER BY follow the maps' iteration order, so only ordered
        // maps give a fixed column and sort order.
        sortingDetails.forEach((table, sortMap) -> sortMap.forEach((column, ascending) -> order.add(table + "." + column + (ascending ? " ASC" : " DESC"))));
        // An empty sortingDetails adds no ORDER BY; joins throws IllegalArgumentException for any
        // join type other than 2.
        return execute("SELECT " + String.join(", ", columns) + " FROM " + baseTable + joins(joinDetails) + (order.isEmpty() ? "" : " ORDER BY " + String.join(", ", order)), new ArrayList<>());
    }

    /**
     * Selects every column of the given tables, the first being the one the others are joined to.
     */
    public List<Map<String, Object>> joinTablesAndQueryRecord(String[] tables, TPIModelList<TPIJoinModel> joinDetails, TPIService service) {
        // For {"A", "B"} this gives "SELECT A.*, B.* FROM A" plus the joins. A column name found
        // in both tables becomes one map key, and the later column overwrites the earlier one.
        return execute("SELECT " + String.join(".*, ", tables) + ".* FROM " + tables[0] + joins(joinDetails), new ArrayList<>());
    }

    /**
     * The caller writes its own placeholders; params is bound to them in list order.
     */
    public List<Map<String, Object>> getQueryOutput(String query, List<Object> params, TPIService service) {
        return execute(query, params);
    }

    /**
     * A record with no columns adds nothing.
     */
    public void addRecord(String table, Map<String, Object> record, TPIService service) {
        // An empty map would produce "INSERT INTO t () VALUES ()", which is invalid SQL, so it is
        // skipped.
        if (!record.isEmpty()) {
            try (Connection connection = connect()) {
                // The returned row is dropped here.
                insert(connection, table, record);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    /**
     * Inserts the primary row, then the foreign row with the primary row's generated
     * foreignKeyColumn, in one transaction. Returns the primary row with that key.
     */
    public Map<String, Object> addRecordToPrimaryAndForeignTables(String primaryTable, String foreignKeyColumn, String foreignTable, Map<String, Map<String, Object>> tableNamesVsColumnsAndValues, TPIService service) {
        try (Connection connection = connect()) {
            // Both inserts share this transaction. If either one throws, commit is never reached,
            // so neither row is committed.
            connection.setAutoCommit(false);
            Map<String, Object> primaryRow = insert(connection, primaryTable, tableNamesVsColumnsAndValues.get(primaryTable));
            // Copied so that adding the key does not change the caller's map. A missing
            // foreignTable entry makes this copy throw NullPointerException.
            Map<String, Object> foreignRow = new HashMap<>(tableNamesVsColumnsAndValues.get(foreignTable));
            // primaryRow keys are upper-case, because execute upper-cases every label.
            // foreignKeyColumn must therefore be passed upper-case, or the lookup gives null and
            // the foreign row is inserted with a null key.
            foreignRow.put(foreignKeyColumn, primaryRow.get(foreignKeyColumn));
            insert(connection, foreignTable, foreignRow);
            connection.commit();
            return primaryRow;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public void updateRecord(String table, Map<String, Object> record, Map<String, Object> criteria, TPIService service) {
        List<Object> params = new ArrayList<>();
        // set must run before where so the SET values come first in params. For example {STATUS=1}
        // with criteria {ID=7} gives "UPDATE t SET STATUS = ? WHERE ID = ?" bound to [1, 7].
        String set = set(record, params);
        execute("UPDATE " + table + set + where(criteria, params), params);
    }

    public void updateRecordWithCustomCriteria(String table, Map<String, Object> record, TPIModelList<TPICriteriaModel> criteriaList, TPIService service) {
        List<Object> params = new ArrayList<>();
        // The same ordering rule holds here: the SET values are added before the criteria values.
        String set = set(record, params);
        execute("UPDATE " + table + set + where(criteriaList, params), params);
    }

    public void deleteRecord(String table, Map<String, Object> criteria, TPIService service) {
        List<Object> params = new ArrayList<>();
        // An empty criteria map adds no WHERE, so every row of the table is deleted.
        execute("DELETE FROM " + table + where(criteria, params), params);
    }

    private Connection connect() throws SQLException {
        return DriverManager.getConnection(url, properties);
    }

    private List<Map<String, Object>> execute(String sql, List<Object> params) {
        try (Connection connection = connect()) {
            return execute(connection, sql, params);
        } catch (SQLException e) {
            // Unchecked, so callers do not need to declare SQLException; the message and cause are
            // kept.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private List<Map<String, Object>> execute(Connection connection, String sql, List<Object> params) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            // true only when the statement produces a result set, as SELECT and INSERT ...
            // RETURNING do. UPDATE and DELETE give an empty list.
            if (statement.execute()) {
                try (ResultSet resultSet = statement.getResultSet()) {
                    ResultSetMetaData metaData = resultSet.getMetaData();
                    while (resultSet.next()) {
                        Map<String, Object> row = new HashMap<>();
                        for (int i = 1; i <= metaData.getColumnCount(); i++) {
                            // Locale.ROOT keeps the upper-casing independent of the default
                            // locale; for example, a Turkish locale would turn "id" into a dotted
                            // capital I.
                            row.put(metaData.getColumnLabel(i).toUpperCase(Locale.ROOT), resultSet.getObject(i));
                        }
                        rows.add(row);
                    }
                }
            }
        }
        return rows;
    }

    private Map<String, Object> insert(Connection connection, String table, Map<String, Object> record) throws SQLException {
        // values() and keySet() of one unchanged map iterate in the same order, so each bound
        // value lines up with its column.
        List<Object> params = new ArrayList<>(record.values());
        String sql = "INSERT INTO " + table + " (" + String.join(", ", record.keySet()) + ") VALUES (" + String.join(", ", Collections.nCopies(params.size(), "?")) + ") RETURNING *";
        // One record inserts exactly one row, so RETURNING * yields one row at index 0.
        return execute(connection, sql, params).get(0);
    }

    private static String set(Map<String, Object> record, List<Object> params) {
        List<String> columns = new ArrayList<>();
        record.forEach((column, value) -> {
            columns.add(column + " = ?");
            params.add(value);
        });
        // An empty record leaves " SET " with nothing after it, which the database rejects.
        return " SET " + String.join(", ", columns);
    }

    private static String where(Map<String, Object> criteria, List<Object> params) {
        TPIModelList<TPICriteriaModel> criteriaList = new TPIModelList<>();
        // Each entry becomes an "equals" condition joined by "and". This order follows the map's
        // iteration order, which does not change the result.
        criteria.forEach((column, value) -> criteriaList.add(new TPICriteriaModel(column, value, 0, "and")));
        return where(criteriaList, params);
    }

    private static String where(TPIModelList<TPICriteriaModel> criteriaList, List<Object> params) {
        StringBuilder where = new StringBuilder();
        for (TPICriteriaModel criteria : criteriaList) {
            // Rejected before any SQL runs, and thrown as IllegalArgumentException rather than
            // wrapped.
            if (criteria.getComparator() != 0) {
                throw new IllegalArgumentException("Unsupported comparator " + criteria.getComparator());
            }
            where.append(where.length() == 0 ? " WHERE " : " " + criteria.getOperator() + " ").append(criteria.getColumn()).append(" = ?");
            params.add(criteria.getValue());
        }
        return where.toString();
    }

    private static String joins(TPIModelList<TPIJoinModel> joinDetails) {
        StringBuilder joins = new StringBuilder();
        for (TPIJoinModel join : joinDetails) {
            if (join.getJoinType() != 2) {
                throw new IllegalArgumentException("Unsupported join type " + join.getJoinType());
            }
            joins.append(" INNER JOIN ").append(join.getJoinTable()).append(" ON ");
            // Table "A" joined to "B" with columns {X, Y} and join columns {P, Q} gives " INNER
            // JOIN B ON A.X = B.P AND A.Y = B.Q". joinColumns must be at least as long as columns.
            for (int i = 0; i < join.getColumns().length; i++) {
                joins.append(i == 0 ? "" : " AND ").append(join.getTable()).append('.').append(join.getColumns()[i]).append(" = ").append(join.getJoinTable()).append('.').append(join.getJoinColumns()[i]);
            }
        }
        return joins.toString();
    }
}
