package com.dallator.cnArcher.base.db.sqlHelper;

/**
 * SQLite column types; {@link #getType()} is the name written into the CREATE TABLE statement.
 */
public enum SqlType {
    TEXT("TEXT"),
    INTEGER("INTEGER"),
    REAL("REAL"),
    BOOLEAN("BOOLEAN"),
    DATETIME("DATETIME");

    private final String type;

    SqlType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
