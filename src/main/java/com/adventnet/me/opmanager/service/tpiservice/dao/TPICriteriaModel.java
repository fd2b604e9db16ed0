package com.adventnet.me.opmanager.service.tpiservice.dao;

/**
 * One condition on a column. Comparator 0 is "equals", the only one the DB handler takes. The
 * operator, such as "and", joins this condition to the one before it and is ignored on the first.
 */
public class TPICriteriaModel {
    private final String column;
    private final Object value;
    private final int comparator;
    private final String operator;

    public TPICriteriaModel(String column, Object value, int comparator, String operator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.operator = operator;
    }

    public String getColumn() {
        return this.column;
    }

    public Object getValue() {
        return this.value;
    }

    public int getComparator() {
        return this.comparator;
    }

    public String getOperator() {
        return this.operator;
    }
}
