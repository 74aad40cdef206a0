/*
 * Collects the four values a content-provider query call takes through chained setters that each
 * return the builder. Each getter returns exactly what was last set, and any part never set stays
 * null.
 */
package com.dallator.cnArcher.base.db.sqlHelper;

/**
 * Holds the parts of a content-provider query (projection, selection with its arguments, order).
 */
public class QueryBuilder {
    private String[] projection;
    private String selection;
    private String[] selectionArgs;
    private String sortOrder;

    public QueryBuilder addSelection(String selection, Object... args) {
        this.selection = selection;
        // A null varargs array clears the arguments, while a call with no arguments gives an empty
        // array rather than null.
        if (args == null) {
            selectionArgs = null;
        } else {
            selectionArgs = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                // Each argument becomes its String.valueOf text, and a null argument stays null;
                // for example (5, null, true) gives {"5", null, "true"}.
                selectionArgs[i] = args[i] == null ? null : String.valueOf(args[i]);
            }
        }
        return this;
    }

    public QueryBuilder setSearchColumns(String[] columns) {
        this.projection = columns;
        return this;
    }

    public QueryBuilder orderBy(String sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }

    public String[] getProjection() {
        return projection;
    }

    public String getSelection() {
        return selection;
    }

    public String[] getSelectionArgs() {
        return selectionArgs;
    }

    public String getSortOrder() {
        return sortOrder;
    }
}
