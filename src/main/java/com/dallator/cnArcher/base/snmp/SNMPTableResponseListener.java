package com.dallator.cnArcher.base.snmp;

/**
 * Callbacks for a row-by-row table traversal. Each carries the requestId given to getTable, so one
 * listener can serve several traversals.
 */
public interface SNMPTableResponseListener {

    /**
     * Method that will be called when one row is received from an SNMP table
     *
     * @param requestId that is associated with the current request
     * @param row       that is received from the SNMP Table
     */
    void onRowReceived(int requestId, Object[] row);

    /**
     * Method that will be called when all rows are received and the table's traverse completed
     *
     * @param requestId that is associated with the current request
     */
    void onTableFinished(int requestId);

    /**
     * Method that will be called when table traverse is unsuccessful.
     *
     * @param requestId that is associated with the current request
     * @param error     that prevented the table traverse
     */
    void onTableRetrieveError(int requestId, String error);
}
