/*
 * Shows saved work orders and claimed devices in one RecyclerView, and lets the user start a new
 * work order by hand or from a scanned barcode. onCreate first checks that the terms were
 * accepted; if not, it sends the user to SplashActivity and finishes. Otherwise it wires the views
 * and both buttons, and passes a file-based create action on to NewWorkOrderActivity. The list is
 * rebuilt from the tables on every onResume and again when the cursor loader finishes. Both paths
 * pick between the empty view and the list from the combined count. The first non-null location
 * fix after the adapter exists stops location updates and is handed to the adapter.
 */
package com.dallator.cnArcher.features.workorder;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.LocationActivity;
import com.dallator.cnArcher.base.db.loaders.BaseCursorLoader;
import com.dallator.cnArcher.base.db.util.DbUtil;
import com.dallator.cnArcher.database.PilotSummaryTable;
import com.dallator.cnArcher.database.WorkOrderTable;
import com.dallator.cnArcher.features.barcode.BarcodeScanActivity;
import com.dallator.cnArcher.features.cnPilot.ClaimedDevice;
import com.dallator.cnArcher.features.initialsetup.SplashActivity;
import com.dallator.cnArcher.features.welcome.NewUserHelper;
import com.dallator.cnArcher.utils.InstallerLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkOrdersActivity extends LocationActivity {

    private static final String TAG = WorkOrdersActivity.class.getSimpleName();

    /**
     * Request code that onActivityResult checks to tell the barcode result apart from results the
     * parent activity handles.
     */
    private static final int REQ_READ_BARCODE = 222;
    private View emptyView;
    private RecyclerView recyclerView;
    private WorkOrderListAdapter adapter;
    private WorkOrderTable mTable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // finish() inside onCreate makes the system skip onResume, so the fields left unset by
        // this early return are never read. The flags clear the whole task so the user cannot
        // navigate back here before accepting.
        if(!NewUserHelper.INSTANCE.isTNCAccepted()){
            final Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            finish();
            Toast.makeText(this, "Please accept T&C first", Toast.LENGTH_LONG).show();
            startActivity(intent);
            return;
        }

        setContentView(R.layout.activity_work_orders);
        setupToolbar();
        emptyView = findViewById(R.id.emptyView);
        recyclerView = findViewById(com.dallator.cnMaestro.installer.R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.fabNew).setOnClickListener(this);
        findViewById(R.id.fabScan).setOnClickListener(this);

        // onResume and onCreateLoader both read mTable, so it must be assigned here before either
        // of them runs.
        mTable = new WorkOrderTable();

        // The action and the ScanResult string extra are passed on unchanged, and this list stays
        // underneath in the back stack.
        if("com.dallator.cnArcher.actions.CREATE_WORK_ORDER_FROM_FILE".equals(getIntent().getAction())){
            Intent intent = new Intent(this, NewWorkOrderActivity.class);
            intent.setAction("com.dallator.cnArcher.actions.CREATE_WORK_ORDER_FROM_FILE");
            intent.putExtra("ScanResult", getIntent().getStringExtra("ScanResult"));
            startActivity(intent);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both tables are reloaded on each resume so that records saved in NewWorkOrderActivity
        // show up on return. A fresh adapter replaces the old one, and onLocationUpdate forwards
        // fixes to that adapter.
        List<WorkOrder> workOrders = mTable.getAll();
        List<com.dallator.cnArcher.features.cnPilot.ClaimedDevice> claimedDevices = new PilotSummaryTable().getAll();
        adapter = new WorkOrderListAdapter(this, workOrders, claimedDevices);
        recyclerView.setAdapter(adapter);
        // The empty view shows only when both lists are empty. For example, 0 work orders plus 2
        // claimed devices still shows the list.
        if (workOrders.size() + claimedDevices.size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabNew:
                startActivity(new Intent(this, NewWorkOrderActivity.class));
                break;
            case R.id.fabScan:
                // The result comes back through onActivityResult under REQ_READ_BARCODE.
                startActivityForResult(BarcodeScanActivity.Companion.newIntent(this, 3), REQ_READ_BARCODE);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_READ_BARCODE) {
            if (resultCode == RESULT_OK) {
                // The scan must be a JSON object whose "type" is "cnArcherWO". A missing "type"
                // key or unparsable text throws JSONException and gives the same invalid-scan
                // message as a wrong type.
                String result = data.getStringExtra("ScanResult");
                JSONObject object = null;
                try {
                    object = new JSONObject(result);
                    if (object.getString("type").equals("cnArcherWO")) {

                        WorkOrder workOrder = WorkOrder.createFromJSON(object);
                        Intent intent = new Intent(this, NewWorkOrderActivity.class);
                        intent.putExtra("WorkOrder", workOrder);
                        // Here ScanResult is a boolean flag that marks the scan origin, whereas
                        // onCreate forwards ScanResult as a string.
                        intent.putExtra("ScanResult", true);
                        startActivity(intent);

                    } else {
                        Toast.makeText(this, R.string.err_scan_invalid, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(this, R.string.err_scan_invalid, Toast.LENGTH_LONG).show();
                }
            } else {
                // Any result other than RESULT_OK, including a plain back press, is reported as
                // cancelled.
                Toast.makeText(this, R.string.err_scan_cancelled, Toast.LENGTH_LONG).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onLocationUpdate(Location location) {
        InstallerLog.d(TAG, "Location update: " + location);
        // adapter is null until onResume runs, so earlier fixes are dropped. Updates stop after
        // the first accepted fix.
        if (location != null && adapter != null) {
            stopLocationUpdates();
            adapter.updateLocation(location);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader watches the work order table URI, so changes there trigger onLoadFinished.
        return new BaseCursorLoader(this, mTable.getUri());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // Here the empty view is shown only when there are no work orders and no claimed
        // devices.
        List<WorkOrder> workOrders = DbUtil.getList(data, mTable);
        List<ClaimedDevice> claimedDevices = new PilotSummaryTable().getAll();
        adapter = new WorkOrderListAdapter(this, workOrders, claimedDevices);
        recyclerView.setAdapter(adapter);
        if (workOrders.size() + claimedDevices.size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }
}
