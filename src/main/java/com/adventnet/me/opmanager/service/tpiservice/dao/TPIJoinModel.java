package com.adventnet.me.opmanager.service.tpiservice.dao;

/**
 * Joins joinTable to table on columns[i] = joinColumns[i]. Join type 2 is an inner join, the only
 * type the DB handler takes.
 */
public class TPIJoinModel {
    private final String table;
    private final String joinTable;
    private final String[] columns;
    private final String[] joinColumns;
    private final int joinType;

    public TPIJoinModel(String table, String joinTable, String[] columns, String[] joinColumns, int joinType) {
        this.table = table;
        this.joinTable = joinTable;
        this.columns = columns;
        this.joinColumns = joinColumns;
        this.joinType = joinType;
    }

    public String getTable() {
        return this.table;
    }

    public String getJoinTable() {
        return this.joinTable;
    }

    public String[] getColumns() {
        return this.columns;
    }

    public String[] getJoinColumns() {
        return this.joinColumns;
    }

    public int getJoinType() {
        return this.joinType;
    }
}
