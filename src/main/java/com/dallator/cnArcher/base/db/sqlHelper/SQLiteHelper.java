package com.dallator.cnArcher.base.db.sqlHelper;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains method that will help to create SQL queries for SQLite database
 */
public final class SQLiteHelper
{

    /**
     * Private constructor to prevent SQL Helper class from being instantiated.
     */
    private SQLiteHelper()
    {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Static method to get SQL table create query
     *
     * @param tableName Name of the table
     * @param pColumns  List of the columns
     * @return SQL Table Create Query
     */
    public static String getTableCreateDDL (final String tableName, final List<SQLColumn> pColumns)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(tableName);
        sb.append("(");

        int countOfColumns = pColumns.size();
        for (int i = 0; i < countOfColumns; i++)
        {
            pColumns.get(i).build(sb);
            if (i < countOfColumns - 1)
            {
                sb.append(",");
            }
        }

        sb.append(")");

        return sb.toString();
    }

    /**
     * Static method to get SQL table create query
     *
     * @param tableName   Name of the table
     * @param pColumns    List of the columns
     * @param constraints List of constraints in SQL table
     * @return SQL Table Create Query
     */
    public static String getTableCreateDDL(final String tableName,
                                           final List<SQLColumn> pColumns,
                                           final List<String> constraints)
    {
        StringBuilder oSB = new StringBuilder();
        List<String> columnsInString = new ArrayList<>();
        for (SQLColumn c : pColumns)
        {
            columnsInString.add(c.build());
        }
        oSB.append("CREATE TABLE IF NOT EXISTS ");
        oSB.append(tableName);
        oSB.append("(");
        String jColumns = TextUtils.join(",", columnsInString);
        oSB.append(jColumns);

        int countOfConstraints = constraints.size();

        if (countOfConstraints > 0)
        {
            oSB.append(",");
            String jConstraints = TextUtils.join(",", constraints);
            oSB.append(jConstraints);
        }

        oSB.append(")");

        return oSB.toString();
    }

    /**
     * Static method to get SQL Query to drop the table in SQL
     *
     * @param tableName Name of table to be dropped
     * @return SQL Query to drop the table
     */
    public static String getTableDropDDL (final String tableName)
    {
        return "DROP TABLE IF EXISTS " + tableName;
    }
}
