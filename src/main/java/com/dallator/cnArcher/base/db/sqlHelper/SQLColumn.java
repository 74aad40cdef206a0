package com.dallator.cnArcher.base.db.sqlHelper;

import android.text.TextUtils;

/**
 * This class describes SQL Columns and help to create SQL DDL
 */
public final class SQLColumn
{
    private static final String TEXT_SQL_TYPE = "TEXT";

    /**
     * Column name
     */
    private String columnName;

    /**
     * Full name of SQL Type
     */
    private String columnType;

    /**
     * Indicates that current column is primary key
     */
    private boolean primaryKey;

    /**
     * Indicates that current column is not null
     */
    private boolean isNotNull;

    /**
     * Indicates that current is unique
     */
    private boolean isUnique;

    /**
     * Indicates that current column is auto increment
     */
    private boolean isAutoIncrement;

    /**
     * Default value
     */
    private String defaultValue;

    /**
     * Constructor that accepts builder
     *
     * @param builder Builder for SQLColumn
     */
    private SQLColumn(final SQLColumnBuilder builder)
    {
        columnName = builder.name;
        columnType = builder.type;
        primaryKey = builder.isPrimaryKey;
        isNotNull = builder.isNotNull;
        isUnique = builder.isUnique;
        isAutoIncrement = builder.isAutoIncrement;
        defaultValue = builder.defaultValue;
    }


    /**
     * Method to check if column has default value
     *
     * @return true if column has default value. Otherwise returns false.
     */
    public boolean hasDefault()
    {
        return !TextUtils.isEmpty(defaultValue);
    }

    /**
     * Adds string representation of the SQL Column to <code>StringBuilder</code>
     */
    public void build(final StringBuilder sb)
    {
        sb.append(columnName);
        sb.append(" ");
        sb.append(columnType);
        if (primaryKey)
        {
            sb.append(" PRIMARY KEY ");
        }

        if (isNotNull)
        {
            sb.append(" NOT NULL ");
        }

        if (isUnique)
        {
            sb.append(" UNIQUE ");
        }

        if (isAutoIncrement)
        {
            sb.append(" AUTOINCREMENT ");
        }

        if (hasDefault())
        {
            sb.append(" DEFAULT ");
            if (columnType.equals(TEXT_SQL_TYPE))
            {
                sb.append("'");
                sb.append(defaultValue);
                sb.append("'");
            }
            else
            {
                sb.append(defaultValue);
            }
        }
    }

    /**
     * @return String representation of the SQL Column
     */
    public String build()
    {
        StringBuilder sb = new StringBuilder();
        build(sb);
        return sb.toString();
    }

    /**
     * Returns new instance of <code>SQLColumnBuilder</code> with assigned name and type of the column that is passed as arguments
     *
     * @param name Column name
     * @param type Column type
     * @return New instance of <code>SQLColumnBuilder</code>
     */
    public static SQLColumnBuilder newColumnBuilder(final String name, final SqlType type)
    {
        return new SQLColumnBuilder(name, type);
    }

    /**
     * Builder for SQLColumn
     */
    public static class SQLColumnBuilder
    {
        private String name;
        private String type;
        private String defaultValue;
        private boolean isPrimaryKey = false;
        private boolean isNotNull = false;
        private boolean isUnique = false;
        private boolean isAutoIncrement = false;

        public SQLColumnBuilder(final String name, final SqlType type)
        {
            this.name = name;
            this.type = type.getType();
        }

        public SQLColumnBuilder setDefaultValue(final String defaultValue)
        {
            this.defaultValue = defaultValue;
            return this;
        }

        public SQLColumnBuilder setDefaultValue(final int defaultValue)
        {
            this.defaultValue = Integer.toString(defaultValue);
            return this;
        }

        public SQLColumnBuilder setPrimaryKey(final boolean isPrimaryKey)
        {
            this.isPrimaryKey = isPrimaryKey;
            return this;
        }

        public SQLColumnBuilder setNotNull(final boolean isNotNull)
        {
            this.isNotNull = isNotNull;
            return this;
        }

        public SQLColumnBuilder setUnique(final boolean isUnique)
        {
            this.isUnique = isUnique;
            return this;
        }

        public SQLColumnBuilder setAutoIncrement(final boolean isAutoIncrement)
        {
            this.isAutoIncrement = isAutoIncrement;
            return this;
        }

        public SQLColumn build()
        {
            return new SQLColumn(this);
        }
    }
}
