/*
 * Shows nearby access points as cards in a RecyclerView and lets the user select one at a time.
 * onBindViewHolder turns each APModel into a distance in miles, bearing, signal, frequency and
 * bandwidth, an identifier line and a security label. It also highlights the card whose position
 * matches lastCheckedPosition. Taps handled in Holder toggle that position, report the choice
 * through NearbyAPInterface and rebind every row. setApList swaps the backing list, and the static
 * meetsAuthCriteria filters models by a numeric security-type string without touching adapter
 * state.
 */
package com.dallator.cnArcher.features.scan;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.R;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.Utility;

import java.util.List;

public class NearbyAPAdapter extends RecyclerView.Adapter<NearbyAPAdapter.Holder> {
    /**
     * Backing list read by position in onBindViewHolder, getItemCount and the click handler, and
     * replaced as a whole by setApList.
     */
    private List<APModel> list;
    private NearbyAPInterface callback;
    private Context ctx;
    private final int colorGray;
    private final int colorWhite;
    private final String securityType;

    /**
     * Adapter position of the highlighted card, or -1 for none; binding reads it and the click
     * handler writes it.
     */
    private int lastCheckedPosition = -1;

    /**
     * Both colors are resolved once from the application context, so binding does not look them up
     * for every row.
     */
    NearbyAPAdapter(List<APModel> list, NearbyAPInterface callback, String securityType) {
        colorGray = ContextCompat.getColor(CambiumApplication.getAppContext(), R.color.light_gray);
        colorWhite = ContextCompat.getColor(CambiumApplication.getAppContext(), R.color.white);
        this.list = list;
        this.callback = callback;
        this.ctx = CambiumApplication.getAppContext();
        this.securityType = securityType;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_nearby_ap, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final APModel model = list.get(position);

        // The distance is divided by the number of metres in a mile, so 2414.016 gives 1.5, which
        // is shown to one decimal through Utility.round.
        double distanceInMiles = model.getDistance() / 1609.344;

        holder.txtDistance.setText(String.valueOf(Utility.round(distanceInMiles, 1)));

        holder.txtAngle.setText(ctx.getString(R.string.angle_degree, model.getBearing()));
        // The arrow image is rotated by the same bearing in degrees that the angle text shows.
        holder.imgDirection.setRotation(model.getBearing());
        holder.txtSignal.setText(ctx.getString(R.string.signal_dbm, model.getSignalStrength()));
        holder.txtFrequencyBandwidth.setText(ctx.getString(R.string.frequency_bw, model.getFrequency(), model.getBandwidth()));
        holder.txtAPName.setText(model.getDeviceName());
        if (model.getDeviceType() == SMType.PMP) {
            holder.txtColorCode.setVisibility(View.VISIBLE);
            holder.txtColorCode.setText(ctx.getString(R.string.status_sm_color_code, model.getColorCode()));
        } else if (model.getDeviceType() == SMType.PMP) {
            holder.txtColorCode.setVisibility(View.VISIBLE);
            holder.txtColorCode.setText(ctx.getString(R.string.status_sm_pci, model.getColorCode()));
        } else {
            holder.txtColorCode.setVisibility(View.VISIBLE);
            holder.txtColorCode.setText(ctx.getString(R.string.status_sm_SSID, model.getColorCode()));
        }
        holder.txtTower.setText(model.getTowerName());
        // The tower text and its icon hide together when the name is null or empty. They are set
        // visible again when a recycled holder binds a row that has a name.
        if (TextUtils.isEmpty(model.getTowerName())) {
            holder.txtTower.setVisibility(View.GONE);
            holder.icTower.setVisibility(View.GONE);
        } else {
            holder.txtTower.setVisibility(View.VISIBLE);
            holder.icTower.setVisibility(View.VISIBLE);
        }

        // Both branches set elevation and color because holders are recycled. The selected card is
        // raised and gray, and every other card is lower and white.
        if (position == lastCheckedPosition) {
            holder.cardView.setCardElevation(16.0F);
            holder.cardView.setCardBackgroundColor(colorGray);
        } else {
            holder.cardView.setCardElevation(8.0F);
            holder.cardView.setCardBackgroundColor(colorWhite);
        }
        // PMP and other device types map the same auth codes to different labels. A code outside
        // the listed cases leaves whatever text the recycled holder showed before.
        if (model.getDeviceType() == SMType.PMP) {
            switch (model.getAuthType()) {
                case 1:
                    holder.txtSecurity.setText(ctx.getString(R.string.security_, "Disabled"));
                    break;
                case 2:
                    holder.txtSecurity.setText(ctx.getString(R.string.security_, "Authentication Server"));
                    break;
                case 3:
                    holder.txtSecurity.setText(ctx.getString(R.string.security_, "Pre-Shared Key"));
                    break;
                case 4:
                    holder.txtSecurity.setText(ctx.getString(R.string.security_, "Radius AAA"));
                    break;
            }
        } else {
            switch (model.getAuthType()) {
                case 1:
                    holder.txtSecurity.setText(ctx.getString(R.string.security_, "Open"));
                    break;
                case 2:
                    holder.txtSecurity.setText(ctx.getString(R.string.security_, "WPA2"));
                    break;
                case 3:
                    holder.txtSecurity.setText(ctx.getString(R.string.security_, "RADIUS"));
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private TextView txtDistance;
        private TextView txtUnit;
        private TextView txtAngle;
        private ImageView imgDirection;
        private TextView txtSignal;
        private TextView txtFrequencyBandwidth;
        private TextView txtTower;
        private TextView txtAPName;
        private ImageView icTower;
        private TextView txtColorCode;
        private TextView txtSecurity;

        Holder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.card);
            txtDistance = (TextView) itemView.findViewById(R.id.txtDistance);
            txtUnit = (TextView) itemView.findViewById(R.id.txtUnit);
            txtAngle = (TextView) itemView.findViewById(R.id.txtAngle);
            imgDirection = (ImageView) itemView.findViewById(R.id.imgDirection);
            txtSignal = (TextView) itemView.findViewById(R.id.txtSignal);
            txtFrequencyBandwidth = (TextView) itemView.findViewById(R.id.txtFrequencyBandwidth);
            txtTower = (TextView) itemView.findViewById(R.id.txtTower);
            txtAPName = (TextView) itemView.findViewById(R.id.txtAPName);
            icTower = (ImageView) itemView.findViewById(R.id.icTower);
            txtColorCode = (TextView) itemView.findViewById(R.id.txtColorCode);
            txtSecurity = (TextView) itemView.findViewById(R.id.txtSecurity);

            // Tapping the selected card again clears the selection
            itemView.setOnClickListener(v -> {
                if (getAdapterPosition() == lastCheckedPosition) {
                    lastCheckedPosition = -1;
                    callback.onAPSelected(null);
                } else {

                    // Otherwise the tapped row becomes the selection and its model is passed to
                    // the callback.
                    APModel item = list.get(getAdapterPosition());
                    lastCheckedPosition = getAdapterPosition();
                    if (TextUtils.isEmpty(item.getTowerName())) {
                        item.getBearing();
                    }
                    callback.onAPSelected(item);
                }
                // A full rebind updates both the previously selected card and the new one.
                notifyDataSetChanged();
            });
        }
    }

    /**
     * lastCheckedPosition is kept, so the highlight stays on the same index of the new list.
     */
    public void setApList(List<APModel> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    interface NearbyAPInterface {
        void onAPSelected(APModel model);
    }

    /**
     * For PMP, auth 4 passes only securityType "2", 3 only "1" and 1 only "0", and any other auth
     * type fails. For other devices the test is securityType equal to authType minus one, so auth
     * 2 passes "1". securityType must parse as an integer, or Integer.parseInt throws
     * NumberFormatException.
     */
    public static boolean meetsAuthCriteria(APModel model, String securityType) {

        // checking Auth also to show only selected Security
        if (model.getDeviceType() == SMType.PMP) {
            if (model.getAuthType() == 4) { // Radius AAA
                if (Integer.parseInt(securityType) == 2) {
                    return true;
                }
            }

            if (model.getAuthType() == 3) { // Pre-Shared Key
                if (Integer.parseInt(securityType) == 1) {
                    return true;
                }
            }

            if (model.getAuthType() == 1) { // Disabled
                if (Integer.parseInt(securityType) == 0) {
                    return true;
                }
            }
        } else {
            if (Integer.parseInt(securityType) == (model.getAuthType() - 1)) {
                return true;
            }
        }
        return false;
    }
}
