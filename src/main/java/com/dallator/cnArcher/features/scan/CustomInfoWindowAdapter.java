/*
 * Fills the Google Maps info window for a nearby-AP marker from the APModel stored as the marker's
 * tag. Because getInfoWindow returns null, the map keeps its default window frame and asks
 * getInfoContents for the body. getInfoContents inflates a fresh layout on every call. It sets
 * distance, signal, frequency, name and tower, then picks the color code label, security text and
 * button text by device type.
 */
package com.dallator.cnArcher.features.scan;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.Utility;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    /**
     * Supplies the layout inflater and the formatted string resources.
     */
    NearByAPonMaps apActivity;

    public CustomInfoWindowAdapter(NearByAPonMaps nearByAPonMaps) {
        this.apActivity = nearByAPonMaps;
    }


    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View v = apActivity.getLayoutInflater().inflate(R.layout.maps_marker_info, null);
        TextView txtDistance = v.findViewById(R.id.txtDistance);
        TextView txtDistanceUnit = v.findViewById(R.id.txtUnit);
        TextView txtSignal = v.findViewById(R.id.txtSignal);
        TextView txtFreq = v.findViewById(R.id.txtFrequencyBandwidth);
        TextView txtTwrName = v.findViewById(R.id.txtTower);
        TextView txtAp = v.findViewById(R.id.txtAPName);
        ImageView icTwr = v.findViewById(R.id.icTower);
        TextView colorCodeTxt = v.findViewById(R.id.txtColorCode);
        TextView securityTxt = v.findViewById(R.id.txtSecurity);
        Button select = v.findViewById(com.dallator.cnMaestro.installer.R.id.btnNext);
        // Each marker must carry an APModel tag: another tag type throws ClassCastException, and a
        // null tag fails at the first getter.
        APModel model = (APModel) marker.getTag();

        // Distance is stored in meters and shown in miles
        txtDistance.setText(String.valueOf(Utility.round(model.getDistance() / 1609.344, 1)));
        // The miles value above is rounded to one decimal, so 2414.016 m gives 1.5; the signal is
        // formatted into the signal_dbm string resource.
        txtSignal.setText(apActivity.getString(R.string.signal_dbm, model.getSignalStrength()));
        txtFreq.setText(apActivity.getString(R.string.frequency_bw, model.getFrequency(), model.getBandwidth()));
        txtAp.setText(model.getDeviceName());

        // The same field is relabeled per type: color code for PMP, SSID for ePMP and PCI for
        // cnRanger, matching what APModel.createFromJSON stores in it. For any other type the
        // layout's own state is left as is.
        if (model.getDeviceType() == SMType.PMP) {
            colorCodeTxt.setVisibility(View.VISIBLE);
            colorCodeTxt.setText(apActivity.getString(R.string.status_sm_color_code, model.getColorCode()));
        } else if (model.getDeviceType() == SMType.ePMP) {
            colorCodeTxt.setVisibility(View.VISIBLE);
            colorCodeTxt.setText(apActivity.getString(R.string.status_sm_SSID, model.getColorCode()));
        } else if (model.getDeviceType() == SMType.cnRanger) {
            colorCodeTxt.setVisibility(View.VISIBLE);
            colorCodeTxt.setText(apActivity.getString(R.string.status_sm_pci, model.getColorCode()));
        }
        txtTwrName.setText(model.getTowerName());

        // A null or empty tower name hides the tower icon along with the text.
        if (TextUtils.isEmpty(model.getTowerName())) {
            txtTwrName.setVisibility(View.GONE);
            icTwr.setVisibility(View.GONE);
        } else {
            txtTwrName.setVisibility(View.VISIBLE);
            icTwr.setVisibility(View.VISIBLE);
        }
        if (model.getDeviceType() == SMType.PMP) {

            // authType codes map to different labels for PMP and ePMP; a code outside the listed
            // cases leaves the layout's default security text.
            switch (model.getAuthType()) {
                case 1:
                    securityTxt.setText(apActivity.getString(R.string.security_, "Disabled"));
                    break;
                case 2:
                    securityTxt.setText(apActivity.getString(R.string.security_, "Authentication Server"));
                    break;
                case 3:
                    securityTxt.setText(apActivity.getString(R.string.security_, "Pre-Shared Key"));
                    break;
                case 4:
                    securityTxt.setText(apActivity.getString(R.string.security_, "Radius AAA"));
                    break;
            }
        } else if (model.getDeviceType() == SMType.ePMP) {
            switch (model.getAuthType()) {
                case 1:
                    securityTxt.setText(apActivity.getString(R.string.security_, "Open"));
                    break;
                case 2:
                    securityTxt.setText(apActivity.getString(R.string.security_, "WPA2"));
                    break;
                case 3:
                    securityTxt.setText(apActivity.getString(R.string.security_, "RADIUS"));
                    break;
            }
        } else if (model.getDeviceType() == SMType.cnRanger) {

            // INVISIBLE keeps the row's space in the window, unlike GONE.
            securityTxt.setVisibility(View.INVISIBLE);
        }


        // PMP keeps the button text defined in the layout.
        if (model.getDeviceType() == SMType.ePMP) {
            select.setText("SET A PREFERRED AP");
        } else if (model.getDeviceType() == SMType.cnRanger) {
            select.setText("ADD CELL TO PRIORITY LIST");
        }

        return v;
    }
}
