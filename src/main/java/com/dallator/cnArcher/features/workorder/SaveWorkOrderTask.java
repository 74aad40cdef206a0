/*
 * Saves a work order and its IP and security settings to the local tables in the background, then
 * closes the calling screen on success or shows the error. The arguments are positional: the work
 * order, a static IP config, a PPPoE config, a PSK config and an AAA config. doInBackground
 * returns null on success or a message on failure, and onPostExecute acts on that string and
 * closes the progress dialog opened in onPreExecute. The activity is held weakly, so the UI steps
 * are skipped once it is gone.
 */
package com.dallator.cnArcher.features.workorder;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.database.AAATable;
import com.dallator.cnArcher.database.PPPoEConfigTable;
import com.dallator.cnArcher.database.PSKTable;
import com.dallator.cnArcher.database.StaticConfigTable;
import com.dallator.cnArcher.database.WorkOrderTable;
import com.dallator.cnArcher.model.AAAConfig;
import com.dallator.cnArcher.model.PSKConfig;
import com.dallator.cnArcher.utils.InstallerLog;

import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;

public class SaveWorkOrderTask extends AsyncTask<Object, Void, String> {
    public static final String TAG = "SaveWorkOrderTask";

    /**
     * Weak, so a running save does not keep a closed activity alive, and each use checks get() for
     * null.
     */
    private WeakReference<CambiumBaseActivity> ctx;
    private PSKTable pskTable = new PSKTable();
    private AAATable aaaTable = new AAATable();

    SaveWorkOrderTask(CambiumBaseActivity ctx) {
        super();
        this.ctx = new WeakReference<>(ctx);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (ctx.get() != null) {
            ctx.get().startProgressDialog("Saving...");
        }
    }

    @Override
    protected String doInBackground(Object... objects) {
        if(!(objects[0] instanceof WorkOrder)) {
            throw new InvalidParameterException("First param type must be " + WorkOrder.class.getName());
        }
        WorkOrder wo = (WorkOrder)objects[0];
        // A positive database id means the order already has a row to update, while zero or less
        // means a new row. For example, dbID 7 takes the edit path and dbID 0 the insert path.
        boolean isEdit = wo.getDbID() > 0;
        // update or insert workorder
        if (isEdit) {
            InstallerLog.d(TAG, "Updating WorkOrder");
            WorkOrderTable woTable = new WorkOrderTable();
            int rowEffected = woTable.update(wo);
            InstallerLog.d(TAG, rowEffected + " rows updated");
            // Zero rows means no row matched the id, so nothing below runs and the message goes
            // back to the UI.
            if (rowEffected <= 0) {
                return "Unable to update WorkOrder";
            } else {
                StaticConfigTable sTable = new StaticConfigTable();
                PPPoEConfigTable pppoeTable = new PPPoEConfigTable();
                StaticIpConfig existingSConfig = sTable.get(wo.getDbID());
                PPPoEConfig existingPppoeConfig = pppoeTable.get(wo.getDbID());

                // Only one IP config may remain for the order: the chosen kind is updated or
                // inserted and the other kind deleted, keyed by the order's id. For order 7
                // switched to "PPPoE", the PPPoE row is written and any static row for 7 is
                // removed.
                switch (wo.getIpSetting()) {
                    case "Static": {
                        StaticIpConfig staticIpConfig = (StaticIpConfig) objects[1];
                        if (existingSConfig != null) {
                            sTable.update(staticIpConfig);
                        } else {
                            sTable.insert(staticIpConfig);
                        }
                        if (existingPppoeConfig != null) {
                            pppoeTable.delete(wo.getDbID());
                        }
                        break;
                    }
                    case "PPPoE": {
                        PPPoEConfig pppoeConfig = (PPPoEConfig) objects[2];
                        if (existingPppoeConfig != null) {
                            pppoeTable.update(pppoeConfig);
                        } else {
                            pppoeTable.insert(pppoeConfig);
                        }
                        if (existingSConfig != null) {
                            sTable.delete(wo.getDbID());
                        }
                        break;
                    }
                    default:
                        // work order has dhcp type. Make sure no static config or pppoe config exist in database
                        if (existingSConfig != null) {
                            sTable.delete(wo.getDbID());
                        }
                        if (existingPppoeConfig != null) {
                            pppoeTable.delete(wo.getDbID());
                        }
                        break;
                }
            }
        } else {
            // insert work order
            InstallerLog.d(TAG, "Inserting new WorkOrder");
            // The new row id is read from the last segment of the returned Uri and stored on the
            // order so the child rows below can point to it.
            Uri uri = new WorkOrderTable().insert(wo);
            int id = Integer.valueOf(uri.getLastPathSegment());
            InstallerLog.d(TAG, "id: " + id);
            if (id > 0) {
                wo.setDbID(id);
            } else {
                return "Unable to save WorkOrder";
            }

            // A new order has no earlier rows, so only the matching config is inserted once its
            // work order id is set. Any other IP setting writes nothing.
            switch (wo.getIpSetting()) {
                case "Static": {
                    InstallerLog.d(TAG, "Inserting new StaticIpConfig");
                    StaticIpConfig sconf = (StaticIpConfig) objects[1];
                    sconf.setWorkOrderId(wo.getDbID());
                    StaticConfigTable stable = new StaticConfigTable();
                    stable.insert(sconf);
                    break;
                }
                case "PPPoE": {
                    InstallerLog.d(TAG, "Inserting new PPPoEConfig");
                    PPPoEConfig pconf = (PPPoEConfig) objects[2];
                    pconf.setWorkOrderId(wo.getDbID());
                    PPPoEConfigTable ptable = new PPPoEConfigTable();
                    ptable.insert(pconf);
                    break;
                }
            }
        }

        // save PSK and AAA config
        PSKConfig psk = (PSKConfig) objects[3];
        AAAConfig aaa = (AAAConfig) objects[4];

        // Security codes: "1" keeps a PSK row, "2" an AAA row and "0" neither, all keyed by type
        // "WORK_ORDER" and the order's id. Any other code leaves these tables untouched.
        switch(wo.getSecurity()) {
            case "1":   // PSK key
                psk.setForType("WORK_ORDER");
                psk.setForId(wo.getDbID());
                if(isEdit) {
                    PSKConfig existing = pskTable.get("WORK_ORDER", wo.getDbID());
                    if (existing != null) {
                        // Copying the stored row's id lets updateById overwrite that row instead
                        // of adding a second one. The AAA row is then dropped, since only one
                        // security kind applies.
                        psk.setDbID(existing.getDbID());
                        pskTable.updateById(psk);
                    } else {
                        pskTable.insert(psk);
                    }
                    aaaTable.delete("WORK_ORDER", wo.getDbID());
                } else {
                    pskTable.insert(psk);
                }
                break;
            case "2":   // AAA config
                aaa.setForId(wo.getDbID());
                aaa.setForType("WORK_ORDER");
                if(isEdit) {
                    AAAConfig existing = aaaTable.get("WORK_ORDER", wo.getDbID());
                    if (existing != null) {
                        // Same pattern as the PSK case, with the roles swapped.
                        aaa.setDbID(existing.getDbID());
                        aaaTable.updateById(aaa);
                    } else {
                        aaaTable.insert(aaa);
                    }
                    pskTable.delete("WORK_ORDER", wo.getDbID());
                } else {
                    aaaTable.insert(aaa);
                }
                break;
            case "0" :      // no security
                // A new order has no security rows yet, so deletes are needed only on edit.
                if(isEdit) {
                    pskTable.delete("WORK_ORDER", wo.getDbID());
                    aaaTable.delete("WORK_ORDER", wo.getDbID());
                }
        }

        return null;
    }

    @Override
    protected void onPostExecute(String err) {
        super.onPostExecute(err);
        if (ctx.get() != null) {
            ctx.get().stopProgressDialog();
            // Success is a null or empty message.
            if(TextUtils.isEmpty(err)) {
                // exit from activity if successful
                ctx.get().finish();
                // If this screen was the only one in its task, finishing would leave nothing
                // behind it, so the work order list is opened.
                if (ctx.get().isTaskRoot()) {
                    ctx.get().startActivity(new Intent(ctx.get(), WorkOrdersActivity.class));
                }
            } else {
                InstallerLog.e(TAG, err);
                ctx.get().showSnackbar(err);
            }
        } else {
            // With the activity gone, an error can only be logged.
            if(!TextUtils.isEmpty(err)) {
                InstallerLog.e(TAG, err);
            }
        }
    }
}
