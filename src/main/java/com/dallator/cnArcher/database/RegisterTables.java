/*
 * Supplies the database layer with one new instance of each of the app's 22 table classes by
 * appending them to the list it is given, so a table class is only created and upgraded if it is
 * added here.
 */
package com.dallator.cnArcher.database;

import android.content.Context;

import com.dallator.cnArcher.base.db.manager.DBTableRegisterListener;
import com.dallator.cnArcher.base.db.table.DbTable;

import java.util.List;

public class RegisterTables implements DBTableRegisterListener {
    @Override
    public void registerTables(Context context, List<DbTable> tables) {
        // WorkOrderTable is appended ahead of StaticConfigTable, whose foreign key names the
        // WorkOrders table.
        tables.add(new BandwidthTable());
        tables.add(new FrequencyTable());
        tables.add(new APScanResultTable());
        tables.add(new LinkTestResultTable());
        tables.add(new WorkOrderTable());
        tables.add(new StaticConfigTable());
        tables.add(new PPPoEConfigTable());
        tables.add(new InstallSummaryTable());
        tables.add(new InstallSummaryStaticIPConfigTable());
        tables.add(new InstallSummaryPPPoEConfigTable());
        tables.add(new PSKTable());
        tables.add(new AAATable());
        tables.add(new InstallationImagesTable());
        tables.add(new APePMPScanResultTable());
        tables.add(new APTable());
        tables.add(new TowerTable());
        tables.add(new PilotSummaryTable());
        tables.add(new SpectrumTable());
        tables.add(new SiteTable());
        tables.add(new AccountTable());
        tables.add(new APcnRangerScanResultTable());
        tables.add(new CnRangerSummaryTable());
    }
}
