/*
 * Shows a technician's jobs in one RecyclerView with three sections: pending work orders sorted by
 * distance, completed work orders, and onboarded devices. A title row sits before the second and
 * third sections. The constructor splits the incoming orders by completion state and sorts all
 * three lists. getItemViewType, onBindViewHolder, the shared click listener and OnBoardHolder each
 * map an adapter position back into these lists with the same offset arithmetic, so a change to
 * the layout must be made in all of them. Row buttons edit, delete, copy, sync, navigate or start
 * an install, and deletes remove the database row before the in-memory entry and refresh.
 * updateLocation recomputes distances, geocoding addresses that lack coordinates on a background
 * task, then re-sorts and redraws.
 */
package com.dallator.cnArcher.features.workorder;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.HomeActivity;
import com.dallator.cnArcher.base.logger.Log;
import com.dallator.cnArcher.database.InstallSummaryTable;
import com.dallator.cnArcher.database.InstallationImagesTable;
import com.dallator.cnArcher.database.PilotSummaryTable;
import com.dallator.cnArcher.database.WorkOrderTable;
import com.dallator.cnArcher.features.cnPilot.ClaimedDevice;
import com.dallator.cnArcher.features.cnPilot.DeviceHistoryComparator;
import com.dallator.cnArcher.features.cnPilot.PilotSummaryActivity;
import com.dallator.cnArcher.features.installsummary.DetailedSummary;
import com.dallator.cnArcher.features.installsummary.InstallSummary;
import com.dallator.cnArcher.features.installsummary.InstallSummaryUpload;
import com.dallator.cnArcher.features.installsummary.InstallationSummary;
import com.dallator.cnArcher.model.GeocodeResult;
import com.dallator.cnArcher.utils.DateUtils;
import com.dallator.cnArcher.utils.DialogUtil;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.Utility;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WorkOrderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "WorkOrderAdapter";
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder. TITLE is
     * used for both section headers, which onBindViewHolder tells apart by position.
     */
    private static final int WORK_ORDER = 1;
    private static final int TITLE = 2;
    private static final int HISTORY = 3;
    private static final int ONBOARD = 4;

    /**
     * Onboarded devices for the last section. This is the caller's own list, sorted in place by
     * the constructor and shrunk by the device delete dialog.
     */
    private List<ClaimedDevice> devices;
    /**
     * Pending orders for the first section, kept in DistanceComparator order. Clones appended by
     * the copy button are the exception until the next updateLocation re-sorts.
     */
    private List<WorkOrder> workOrders = new ArrayList<>();
    /**
     * Completed orders for the history section, in HistoryComparator order.
     */
    private List<WorkOrder> prevWorkOrders = new ArrayList<>();
    /**
     * Database IDs of orders whose install summary is deferred, read once in the constructor. A
     * history row whose order ID is here shows the not-onboarded label instead of the summary
     * label.
     */
    private List<Integer> deferredWorkOrders;

    /**
     * Used for strings and colors and to start every activity launched from a row.
     */
    private Context context;

    /**
     * Splitting on isCompleted puts each order in exactly one of the two lists. Those lists are
     * new, so the caller's order list is not reordered, but devices is sorted in place and kept as
     * given.
     */
    WorkOrderListAdapter(Context context, List<WorkOrder> workOrders, List<ClaimedDevice> devices) {
        this.context = context;

        for (WorkOrder order : workOrders) {
            if (order.isCompleted()) {
                prevWorkOrders.add(order);
            } else {
                this.workOrders.add(order);
            }
        }

        Collections.sort(this.workOrders, new DistanceComparator());
        Collections.sort(this.prevWorkOrders, new HistoryComparator());
        Collections.sort(devices, new DeviceHistoryComparator());

        InstallSummaryTable installSummaryTable = new InstallSummaryTable();
        deferredWorkOrders = installSummaryTable.getDeferredWorkOrdersIDs();
        this.devices = devices;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case WORK_ORDER:
                View orderView = inflater.inflate(R.layout.list_item_work_order, parent, false);
                return new WorkOrderHolder(orderView);

            case TITLE:
                View titleView = inflater.inflate(R.layout.list_item_wo_title, parent, false);
                return new TitleHolder(titleView);

            case HISTORY:
                View historyView = inflater.inflate(R.layout.list_item_work_order_history, parent, false);
                return new WorkOrderHistoryHolder(historyView);
            case ONBOARD:
                View onboardView = inflater.inflate(R.layout.list_item_onboard_history, parent, false);
                return new OnBoardHolder(onboardView);

            default:
                throw new IllegalStateException("Invalid viewType: " + viewType);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int workOrdersEndIndex = workOrders.size() - 1;
        int titleTwoIndex = workOrders.size();

        int historyEndIndex = titleTwoIndex + prevWorkOrders.size();
        int titleThreeIndex = historyEndIndex + 1;

        if (position <= workOrdersEndIndex) {
            return WORK_ORDER;
        } else if (position == titleTwoIndex) {
            return TITLE;
        } else if (prevWorkOrders.size() > 0 && position <= historyEndIndex) {
            return HISTORY;
        } else if (position == titleThreeIndex) {
            return TITLE;
        }
        return ONBOARD;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        // The title at position W gets the history string; the other title gets the onboard
        // string.
        if (type == TITLE) {
            TitleHolder titleHolder = (TitleHolder) holder;
            if (position == workOrders.size()) {
                titleHolder.bind(context.getString(R.string.histroy));
            } else {
                titleHolder.bind(context.getString(R.string.onboard));
            }
        } else if (type == WORK_ORDER) {
            WorkOrder order = workOrders.get(position);
            ((WorkOrderHolder) holder).bind(order);
        } else if (type == HISTORY) {
            // Subtracts the W pending rows and the history title. With W=2, position 3 maps to
            // prevWorkOrders index 0.
            int subtractPosition = (position - workOrders.size()) - 1;
            WorkOrder order = prevWorkOrders.get(subtractPosition);
            ((WorkOrderHistoryHolder) holder).bind(order);
        } else if (type == ONBOARD) {
            // Subtracts both order lists and both titles. With W=2 and P=3, position 7 maps to
            // devices index 0.
            int subtractPosition = (position - workOrders.size()) - prevWorkOrders.size()-2;
            ClaimedDevice device = devices.get(subtractPosition);
            ((OnBoardHolder) holder).bind(device);
        }
    }

    @Override
    public int getItemCount() {
        // Both title rows are always counted, so an adapter with no data still shows two headers.
        return workOrders.size() + prevWorkOrders.size() + devices.size() + 2;
    }

    /**
     * Row for a pending order. Every button and the phone number forward clicks with the adapter
     * position to the shared listener, which tells them apart by view ID.
     */
    private class WorkOrderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView txtId;
        TextView txtName;
        TextView txtAddress;
        TextView txtPhone;
        TextView txtDistance;

        ImageView btnDelete;
        ImageView btnEdit;
        ImageView btnNavigate;
        ImageView btnCopy;

        Button btnStart;

        WorkOrderHolder(View itemView) {
            super(itemView);
            txtId = itemView.findViewById(R.id.txtId);
            txtName = itemView.findViewById(R.id.txtName);
            txtAddress = itemView.findViewById(R.id.txtAddress);
            txtPhone = itemView.findViewById(R.id.txtPhone);
            txtDistance = itemView.findViewById(R.id.txtDistance);

            btnDelete = itemView.findViewById(R.id.btnDelete);
            btnEdit = itemView.findViewById(R.id.btnEdit);
            btnNavigate = itemView.findViewById(R.id.btnNavigate);
            btnCopy = itemView.findViewById(R.id.btnCopy);
            btnStart = itemView.findViewById(R.id.btnStartInstall);

            btnDelete.setOnClickListener(this);
            btnEdit.setOnClickListener(this);
            btnNavigate.setOnClickListener(this);
            btnCopy.setOnClickListener(this);
            btnStart.setOnClickListener(this);

            txtPhone.setOnClickListener(this);
        }

        /**
         * Each optional field is hidden when empty and explicitly shown otherwise, because holders
         * are recycled and may keep a hidden view from an earlier row. The navigate button follows
         * the address, since navigation needs one.
         */
        void bind(WorkOrder order) {
            txtId.setText(order.getCustomerId());
            if (TextUtils.isEmpty(order.getCustomerName())) {
                txtName.setVisibility(View.GONE);
            } else {
                txtName.setVisibility(View.VISIBLE);
                txtName.setText(order.getCustomerName());
            }

            if (TextUtils.isEmpty(order.getAddress())) {
                btnNavigate.setVisibility(View.GONE);
                txtAddress.setVisibility(View.GONE);
            } else {
                btnNavigate.setVisibility(View.VISIBLE);
                txtAddress.setVisibility(View.VISIBLE);
                txtAddress.setText(order.getAddress());
            }

            if (TextUtils.isEmpty(order.getPhone())) {
                txtPhone.setVisibility(View.GONE);
            } else {
                txtPhone.setVisibility(View.VISIBLE);
                txtPhone.setText(order.getPhone());
            }

            // Distance is in meters and stays 0 until updateLocation sets it, so orders without a
            // measured distance show no distance line. Nonzero values are converted to miles for
            // display.
            if (order.getDistance() > 0) {
                txtDistance.setVisibility(View.VISIBLE);
                double miles = Utility.getMilesFromMeters(order.getDistance());
                txtDistance.setText(String.format("%s Miles away", Utility.decimalFormat.format(miles)));
            } else {
                txtDistance.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            listener.onViewClick(v, getAdapterPosition());
        }
    }

    /**
     * Row for a completed order; its buttons also forward to the shared listener.
     */
    private class WorkOrderHistoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView txtId;
        TextView txtName;
        TextView txtDesc;
        TextView txtType;
        TextView txtDemoMode;

        Button btnSummary;
        ImageView btnDelete;
        ImageView btnCopy;
        ImageView btnSync;


        WorkOrderHistoryHolder(View itemView) {
            super(itemView);
            txtId = itemView.findViewById(R.id.txtId);
            txtName = itemView.findViewById(R.id.txtName);
            txtDesc = itemView.findViewById(R.id.txtDesc);
            txtType = itemView.findViewById(R.id.txtType);
            txtDemoMode = itemView.findViewById(R.id.txtDemoMode);

            btnSummary = itemView.findViewById(R.id.btnSummary);
            btnSummary.setOnClickListener(this);

            btnDelete = itemView.findViewById(R.id.btnDelete);
            btnCopy = itemView.findViewById(R.id.btnCopy);
            btnSync = itemView.findViewById(R.id.btnSync);

            btnDelete.setOnClickListener(this);
            btnCopy.setOnClickListener(this);
            btnSync.setOnClickListener(this);
        }

        void bind(WorkOrder order) {
            txtId.setText(order.getCustomerId());
            if (TextUtils.isEmpty(order.getCustomerName())) {
                txtName.setVisibility(View.GONE);
            } else {
                txtName.setVisibility(View.VISIBLE);
                txtName.setText(order.getCustomerName());
            }

            // Demo mode is marked by the literal comments value "IsDemoMode".
            boolean isDemoMode = "IsDemoMode".equals(order.getComments());
            txtDemoMode.setVisibility(isDemoMode ? View.VISIBLE : View.GONE);

            // The summary is read from the database on every bind, so the redraw after a sync
            // re-reads the stored sync status. The sync button needs a stored summary that
            // InstallationSummary accepts for sync, a server type other than "3", a non-demo order
            // and a sync status other than 1.
            InstallSummary installSummary = new InstallSummaryTable().getByWorkOrderId(order.getDbID());
            boolean isNeedUploadSummary = installSummary != null ? InstallationSummary.doesServerSuitsInstallSummarySync(installSummary) : false;
            if (isNeedUploadSummary && !"3".equals(installSummary.getServerType()) && !isDemoMode && installSummary.getInstallSummarySyncStatus() != 1) {
                btnSync.setVisibility(View.VISIBLE);
            } else {
                btnSync.setVisibility(View.GONE);
            }

            // Only manual orders hide the copy button; the label and icon name the order's mode.
            switch (order.getMode()) {
                case "AUTOMATED":
                    txtType.setText(context.getString(R.string.work_order_type, "Automated"));
                    txtType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bot, 0, 0, 0);
                    btnCopy.setVisibility(View.VISIBLE);
                    break;
                case "MANUAL":
                    txtType.setText(R.string.no_work_order);
                    txtType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_build, 0, 0, 0);
                    btnCopy.setVisibility(View.GONE);
                    break;
                case "EDITABLE":
                    txtType.setText(context.getString(R.string.work_order_type, "Editable"));
                    txtType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_work_order_small, 0, 0, 0);
                    btnCopy.setVisibility(View.VISIBLE);
                    break;
            }

            // Date
            Date date = new Date(order.getCompletedTimeStamp());
            // Formats with the device's default locale and time zone.
            String dateString = DateFormat.getDateTimeInstance().format(date);

            //Install Time
            String installTime = DateUtils.diffMillisToHMS(order.getCompletedTimeStamp() - order.getStartTimeStamp());
            // Install time is the span from the start timestamp to the completion timestamp,
            // formatted by DateUtils.
            txtDesc.setText("Completed: " + dateString + "\nInstall time: " + installTime);

            // Runs after the sync check, so a deferred order ends with the sync button hidden. The
            // tint is applied after the icon is set, because getCompoundDrawables()[0] is the left
            // drawable just installed.
            if (deferredWorkOrders.contains(order.getDbID())) {
                btnSummary.setText(R.string.not_onboarded_yet);
                btnSummary.setTextColor(ContextCompat.getColor(context, R.color.orange));
                btnSummary.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_error, 0, 0, 0);
                btnSync.setVisibility(View.GONE);
                DrawableCompat.setTint(btnSummary.getCompoundDrawables()[0], ContextCompat.getColor(context, R.color.orange));
            } else {
                btnSummary.setText(R.string.summary);
                btnSummary.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                // Clearing the drawable removes the error icon a recycled holder may still show
                // from a deferred row.
                btnSummary.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }

        @Override
        public void onClick(final View v) {
            listener.onViewClick(v, getAdapterPosition());
        }
    }

    /**
     * Row for an onboarded device. Unlike the work order rows, it handles its own clicks instead
     * of going through the shared listener.
     */
    private class OnBoardHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView txtMSN;
        TextView txtModel;
        TextView txtTime;
        View btnDelete;
        View btnSummary;

        OnBoardHolder(View itemView) {
            super(itemView);
            txtMSN = itemView.findViewById(R.id.txtMSN);
            txtModel = itemView.findViewById(com.dallator.cnMaestro.installer.R.id.txtModel);
            txtTime = itemView.findViewById(R.id.txtTime);
            btnDelete = itemView.findViewById(R.id.btnDelete);
            btnSummary = itemView.findViewById(R.id.btnSummary);

            btnDelete.setOnClickListener(this);
            btnSummary.setOnClickListener(this);
        }

        /**
         * Shows serial, model, completion time and install duration taken from the device's start
         * and end timestamps.
         */
        void bind(ClaimedDevice order) {
            txtMSN.setText(order.getMsn());
            txtModel.setText(order.getModel());
            Date date = new Date(order.getEndTS());
            String d = DateFormat.getDateTimeInstance().format(date);
            String installTime = DateUtils.diffMillisToHMS(order.getEndTS() - order.getStartTS());
            txtTime.setText("Completed: " + d + "\nInstall time: " + installTime);
        }

        @Override
        public void onClick(View v) {
            // Uses the same offset as onBindViewHolder for devices. A position of NO_POSITION
            // (-1), or a device removed in the meantime, gives an invalid index, and the catch
            // then ignores the click.
            int index =getAdapterPosition() - workOrders.size() - prevWorkOrders.size()-2;
            ClaimedDevice order = null;
            try {
                order = devices.get(index);
            } catch (Exception e) {
                return;
            }

            if (order == null) return;
            // Summary opens the pilot summary screen for the device's DB ID; delete asks for
            // confirmation first.
            if (v.getId() == R.id.btnSummary) {
                context.startActivity(PilotSummaryActivity.Companion.newIntent(context, order.getDbID(), false));
            } else if (v.getId() == R.id.btnDelete) {
                showDeleteDialog(order);
            }
        }

    }

    /**
     * Header row; only its text is set, to the history or onboard string.
     */
    private static class TitleHolder extends RecyclerView.ViewHolder {
        TextView txtTitle;
        ImageView imageView;

        TitleHolder(View itemView) {
            super(itemView);
            txtTitle = itemView.findViewById(com.dallator.cnMaestro.installer.R.id.txtTitle);
            imageView = itemView.findViewById(R.id.image);
        }

        void bind(String title) {
            txtTitle.setText(title);
        }
    }

    /**
     * Callback from row holders with the clicked view and its adapter position.
     */
    interface OnItemClickListener {
        void onViewClick(View v, int position);
    }

    /**
     * Deletes only after the user confirms, and touches images and lists only if the database
     * delete removed at least one row. The order is removed from the list that matches its
     * completion state, the same split the constructor made. The whole list is then redrawn
     * because positions shift in every later section.
     */
    private void showDeleteDialog(final WorkOrder order) {
        DialogUtil.alert(context, R.string.alert, R.string.msg_delete_work_order, R.string.delete, android.R.string.cancel, (dialog, which) -> {
            if (new WorkOrderTable().delete(order) > 0) {
                // Delete Photos from table too
                new InstallationImagesTable().deleteByWorkOrderId(order.getDbID());
                if (order.isCompleted()) {
                    prevWorkOrders.remove(order);
                } else {
                    workOrders.remove(order);
                }
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Same confirm-then-delete flow for a device's pilot summary. Its images are deleted by
     * passing the negated device DB ID to the images table.
     */
    private void showDeleteDialog(final ClaimedDevice order) {
        DialogUtil.alert(context, R.string.alert, R.string.msg_delete_summary, R.string.delete, android.R.string.cancel, (dialog, which) -> {
            if (new PilotSummaryTable().delete(order.getDbID()) > 0) {
                new InstallationImagesTable().deleteByWorkOrderId(order.getDbID()*-1);
                devices.remove(order);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Shared handler for pending and history rows. It maps the position to an order with the same
     * offsets as onBindViewHolder, then acts on the clicked view's ID.
     */
    private OnItemClickListener listener = new OnItemClickListener() {
        @Override
        public void onViewClick(final View v, int position) {

            // Title and device positions leave order null and return at the null check.
            // NO_POSITION (-1) ends in the catch, because getItemViewType(-1) reports WORK_ORDER
            // and get(-1) throws.
            int itemViewType = getItemViewType(position);
            WorkOrder order = null;

            try {
                if (itemViewType == WORK_ORDER) {
                    order = workOrders.get(position);
                } else if (itemViewType == HISTORY) {
                    int subtractPosition = (position - workOrders.size()) - 1;
                    order = prevWorkOrders.get(subtractPosition);
                }
            } catch (IndexOutOfBoundsException | NullPointerException e) {
                InstallerLog.e(TAG, "OnItemClickListener err: " + e.getMessage());
                return;
            }

            if (order == null) return;

            switch (v.getId()) {
                case R.id.btnDelete:
                    showDeleteDialog(order);
                    break;

                case R.id.btnEdit:
                    // Passes the whole order to the edit screen as the extra "WorkOrder".
                    Intent editIntent = new Intent(context, NewWorkOrderActivity.class);
                    editIntent.putExtra("WorkOrder", order);
                    context.startActivity(editIntent);
                    break;

                case R.id.btnSync:
                    // Uploads the stored summary for this order. The callback shows the returned
                    // message and redraws, so history rows re-read their sync status.
                    InstallSummaryUpload.syncWithCloud(new InstallSummaryTable().getByWorkOrderId(order.getDbID()),
                            new InstallSummaryUpload.SummaryUploadCallback() {
                                @Override
                                public void callback(boolean status, String msg) {
                                    InstallerLog.i(TAG, "Syncing Complete");
                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                    notifyDataSetChanged();
                                }
                            });
                    System.out.println("print line");
                    break;

                case R.id.btnNavigate:
                    // Uri.encode leaves spaces and commas unescaped and encodes other reserved
                    // characters. The intent is pinned to the Google Maps package, so without that
                    // app resolveActivity returns null and an error dialog shows instead.
                    Uri navigationUri = Uri.parse(String.format(Locale.ENGLISH, "google.navigation:q=%s", Uri.encode(order.getAddress(), " ,")));
                    Intent navigationIntent = new Intent(Intent.ACTION_VIEW, navigationUri);
                    navigationIntent.setPackage("com.google.android.apps.maps");
                    if (navigationIntent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(navigationIntent);
                    } else {
                        DialogUtil.alert(context, R.string.error, R.string.err_no_app, android.R.string.ok);
                    }
                    break;

                case R.id.btnCopy:
                    // Clones the order in the database and appends the clone to the pending list,
                    // where it stays unsorted until the next updateLocation.
                    workOrders.add(WorkOrder.cloneInDB(order));
                    notifyDataSetChanged();
                    Toast.makeText(CambiumApplication.getAppContext(), R.string.work_order_cloned, Toast.LENGTH_SHORT).show();
                    break;

                case R.id.btnStartInstall:
                    // Starts HomeActivity with the order's DB ID. The flags clear the current
                    // task, so HomeActivity becomes its only activity.
                    Intent workOrderIntent = new Intent(context, HomeActivity.class);
                    workOrderIntent.putExtra("WorkOrderID", order.getDbID());
                    workOrderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(workOrderIntent);
                    break;

                case R.id.btnSummary:
                    // Opens the detailed summary for a completed order, keyed by DB ID.
                    Intent summaryIntent = new Intent(context, DetailedSummary.class);
                    summaryIntent.putExtra("WorkOrderID", order.getDbID());
                    context.startActivity(summaryIntent);
                    break;

                case R.id.txtPhone:
                    // ACTION_DIAL opens the dialer with the number filled in; it does not place
                    // the call.
                    Intent intentCall = new Intent(Intent.ACTION_DIAL);
                    intentCall.setData(Uri.parse("tel:" + order.getPhone()));
                    context.startActivity(intentCall);
                    break;
                case R.id.txtAddress:
                    Log.v(TAG, "Lat: " + order.getLatitude() + " Lng:" + order.getLongitude());
                    Log.v(TAG, "WLat: " + order.getLocation().getLatitude() + " WLng:" + order.getLocation().getLongitude());
                    Log.v(TAG, "distance: " +order.getDistance());
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.ENGLISH, "geo:0,0?q=%f,%f(%s)",
                            order.getLatitude(), order.getLongitude(), order.getCustomerName()))));
                    break;
            }
        }
    };

    /**
     * Does nothing for a null location or an empty pending list. Orders with coordinates get a
     * straight-line distance at once, and those with only an address are geocoded. Sorting and
     * redraw happen either right away or in the geocode callback, never both.
     */
    void updateLocation(Location location) {
        if (location != null && workOrders.size() != 0) {
            InstallerLog.d(TAG, "updateLocation: updating distances");
            List<String> addresses = new ArrayList<>();
            for (WorkOrder order : workOrders) {
                if (order.isCompleted()) continue;
                // A latitude of exactly 0 is treated as having no coordinates.
                if (order.getLatitude() != 0) {
                    float distance = location.distanceTo(order.getLocation());
                    Log.v(TAG, "Distance: " + distance);
                    order.setDistance(distance);
                } else if (!TextUtils.isEmpty(order.getAddress())) {
                    // An address is added once per order, so duplicates can each fill one order
                    // through the match in the callback.
                    addresses.add(order.getAddress());
                }
            }
            if (addresses.size() > 0) {
                InstallerLog.d(TAG, "Geocode count: " + addresses.size());
                // The callback measures from the location captured here, so geocoded distances
                // come from this fix even if a newer one arrives before the task finishes.
                GeocodeTask geocodeTask = new GeocodeTask(results -> {
                    Log.v(TAG, "Geocode results: " + results.size());
                    for (GeocodeResult result : results) {
                        if (result == null) continue;
                        String addr = result.getAddress();
                        for (WorkOrder order : workOrders) {
                            // Matching is by exact address string. Each result updates only the
                            // first order with that address that still has no coordinates.
                            if (order.getLatitude() == 0 && order.getAddress() != null && order.getAddress().equals(addr)) {
                                order.setLatitude(result.getLatitude());
                                order.setLongitude(result.getLongitude());
                                order.setDistance(location.distanceTo(result.toLocation()));

                                // Saving the coordinates lets later calls measure directly instead
                                // of geocoding the same address again.
                                new WorkOrderTable().update(order);
                                break;
                            }
                        }
                    }

                    // Re-sorting is needed because the geocoded orders now have distances.
                    Collections.sort(workOrders, new DistanceComparator());
                    notifyDataSetChanged();
                });

                // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
                // queueing on the default serial executor.
                geocodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addresses.toArray(new String[0]));
            } else {
                InstallerLog.d(TAG, "No address to geocode");
                // Still sorts, because the distances measured directly above may have changed the
                // order.
                Collections.sort(workOrders, new DistanceComparator());
                notifyDataSetChanged();
            }
        }
    }
}
