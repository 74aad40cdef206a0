/*
 * Holds one nearby access point for the scan screens: identity, radio settings, antenna geometry
 * and position. createFromJSON turns a response shaped as data.devices[] into a list of these. For
 * each device it reads top-level keys together with the cfg and radio objects, and picks
 * frequency, bandwidth, range and color code by device type. Distance and signal strength are not
 * read from JSON and stay 0 until their setters are called; everything else is read back through
 * plain getters and setters.
 */
package com.dallator.cnArcher.features.scan;

import android.location.Location;

import com.dallator.cnArcher.base.db.model.BaseModel;
import com.dallator.cnArcher.model.APePMPScanModel;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.EPMPUtils;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APModel extends BaseModel {
    /**
     * colorCode holds a PMP color code, an ePMP SSID or a cnRanger PCI, depending on deviceType;
     * createFromJSON sets pmac to an empty string unless the device mode is rrh.
     */
    private String deviceName, mac, pmac, bandwidth, frequency, towerName, colorCode;
    private double latitude, longitude;
    private SMType deviceType;
    /**
     * createFromJSON fills authType only for device types other than cnRanger, so for cnRanger it
     * stays 0.
     */
    private int signalStrength, bearing, azimuth, beamWidth, authType;
    /**
     * createFromJSON fixes maxRange at 20 for cnRanger, and txPower is -1 when the radio object
     * has no txPower.
     */
    private float distance, height, elevation, txPower, antennaGain, maxRange;
    private String subBand;

    public APModel() {
        super();
    }


    /**
     * Sets only type and auth type; every other field keeps its Java default of null or 0 until
     * set.
     */
    public APModel(SMType type, int authType) {
        this.deviceType = type;
        this.authType = authType;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(String bandwidth) {
        this.bandwidth = bandwidth;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getTowerName() {
        return towerName;
    }

    public void setTowerName(String towerName) {
        this.towerName = towerName;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public int getBearing() {
        return bearing;
    }

    public void setBearing(int bearing) {
        this.bearing = bearing;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Builds a new Location on each call from the stored coordinates, with provider name GPS; a
     * device whose location failed to parse yields 0,0.
     */
    public Location getLocation() {
        Location location = new Location("GPS");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public void setPmac(String pmac) {
        this.pmac = pmac;
    }


    public String getPmac() {
        return pmac;
    }


    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getElevation() {
        return elevation;
    }

    public void setElevation(float elevation) {
        this.elevation = elevation;
    }

    public int getAzimuth() {
        return azimuth;
    }

    public void setAzimuth(int i) {
        azimuth = i;
    }


    public int getBeamWidth() {
        return beamWidth;
    }


    public void setBeamWidth(int beamWidth) {
        this.beamWidth = beamWidth;
    }


    public float getTxPower() {
        return txPower;
    }

    public void setTxPower(float txPower) {
        this.txPower = txPower;
    }


    public float getAntennaGain() {
        return antennaGain;
    }

    public void setAntennaGain(float antennaGain) {
        this.antennaGain = antennaGain;
    }

    public float getMaxRange() {
        return maxRange;
    }

    public void setMaxRange(float maxRange) {
        this.maxRange = maxRange;
    }

    public SMType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(SMType deviceType) {
        this.deviceType = deviceType;
    }

    public String getSubBand() {
        return subBand;
    }

    public void setSubBand(String subBand) {
        this.subBand = subBand;
    }


    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public String getColorCode() {
        return this.colorCode;
    }


    public int getAuthType() {
        return authType;
    }


    public void setAuthType(int authType) {
        this.authType = authType;
    }

    /**
     * Either parses the whole response or throws. A missing required key (data, devices, mac, cfg,
     * cfg.name, mode, eType, tid, radio, and per type authType, maxrange, rfFreq or chWidth)
     * raises JSONException and no list is returned. Malformed coordinates only zero that one
     * device's position. An eType other than cnranger must match an SMType constant name exactly,
     * because Enum.valueOf throws IllegalArgumentException otherwise.
     */
    public static List<APModel> createFromJSON(String response) throws JSONException {
        List<APModel> apModels = new ArrayList<>();
        JSONObject jsonResponse = new JSONObject(response);
        JSONObject jsonData = jsonResponse.getJSONObject("data");
        JSONArray devices = jsonData.getJSONArray("devices");
        String tag = "APModel";
        String tag1 = "device";
        for (int i = 0; i < devices.length(); i++) {

            APModel apModel = new APModel();
            JSONObject device = devices.getJSONObject(i);
            InstallerLog.i(tag1, device.toString());
            JSONObject description = device.getJSONObject("cfg");

            apModel.setMac(device.getString("mac"));
            apModel.setDeviceName(description.getString("name"));

            String click = device.getString("mode");

            // Only rrh devices carry a pmac; other devices get an empty string rather than null.
            if (click.equals("rrh"))
                apModel.setPmac(device.getString("pmac"));
            else
                apModel.setPmac("");

            String inst = device.getString("eType");

            // The lower-case value cnranger does not match the constant name cnRanger, so it is
            // mapped by hand. authType is read only in the other branch, so a cnranger entry may
            // omit it.
            if (inst.equals("cnranger")) {

                apModel.setDeviceType(SMType.cnRanger);

            } else {

                apModel.setDeviceType(SMType.valueOf(device.getString("eType")));
                apModel.setAuthType(description.getInt("authType"));

            }

            if (apModel.getDeviceType() == SMType.ePMP) {
                APePMPScanModel.createFromJSON(device);
            }


            apModel.setTowerName(device.getString("tid"));


            try {
                // Coordinates are read longitude first (index 0, then index 1), as in a GeoJSON
                // point. Any failure, such as a missing loc, a short array or a non-number, is
                // logged and sets both values to 0.
                apModel.setLongitude(Double.valueOf(device.getJSONObject("loc").getJSONArray("coordinates").get(0).toString()));
                apModel.setLatitude(Double.valueOf(device.getJSONObject("loc").getJSONArray("coordinates").get(1).toString()));
            } catch (Exception e) {
                InstallerLog.e(tag, "Error parsing location: " + e.getMessage());
                apModel.setLatitude(0);
                apModel.setLongitude(0);
            }

            // Height, elevation and gain keep their fraction. maxrange is read with getLong, so a
            // maxrange of 12.7 becomes 12.0.
            apModel.setHeight((float) description.optDouble("height", 0));
            apModel.setElevation((float) description.optDouble("elevation", 0));
            apModel.setAzimuth(description.optInt("azimuth", 0));
            // A missing or zero beam width falls back to 90 degrees
            int beamwidth = description.optInt("beamWidth", 0);
            if (beamwidth == 0) {
                beamwidth = 90;
            }
            apModel.setBeamWidth(beamwidth);
            apModel.setAntennaGain((float) description.optDouble("gain", 0));

            JSONObject range = device.getJSONObject("radio");

            // txPower is read as an int, so a fractional value such as 12.5 becomes 12, and -1
            // marks an absent value.
            apModel.setTxPower(range.optInt("txPower", -1));

            float frequency1;
            // PMP radios, and cnRanger devices in rrh mode, give rfFreq as a string that is parsed
            // and reformatted with Utility.decimalFormat. chWidth has its spaces stripped, so 20
            // MHz becomes 20MHz. A non-numeric rfFreq throws NumberFormatException.
            if (apModel.getDeviceType() == SMType.PMP || (device.getString("mode").equals("rrh") && apModel.getDeviceType() == SMType.cnRanger)) {
                frequency1 = Float.valueOf(range.getString("rfFreq"));
                String channelfreq = Utility.decimalFormat.format(frequency1);

                apModel.setFrequency(channelfreq);

                String Bandw = range.getString("chWidth");
                Bandw = Bandw.replaceAll(" ", "");

                apModel.setBandwidth(Bandw);


            } else if (apModel.getDeviceType() == SMType.ePMP) {
                // ePMP keeps rfFreq as sent and maps the integer chWidth to a label through
                // EPMPUtils; for any other combination, frequency and bandwidth stay null.
                apModel.setFrequency(range.getString("rfFreq"));
                apModel.setBandwidth(EPMPUtils.getCnMaestroBandWidthMappingValue(range.getInt("chWidth")));

            }

            // cnRanger gets a fixed range of 20 whatever cfg holds, and takes the sys.pci value as
            // its color code only in rrh mode.
            if (apModel.deviceType == SMType.cnRanger) {
                apModel.setMaxRange(20);

                if (device.getString("mode").equals("rrh")) {
                    apModel.setColorCode(device.getJSONObject("sys").getInt("pci") + "");
                }
            } else {
                apModel.setMaxRange(description.getLong("maxrange"));
            }


            // Runs after the PCI step, so a cfg colorCode or ssid replaces a cnRanger PCI.
            // colorCode wins over ssid, and with neither present the earlier value, or null, is
            // kept.
            if (description.has("colorCode")) {
                apModel.setColorCode(description.getString("colorCode"));
            } else if (description.has("ssid")) {
                apModel.setColorCode(description.getString("ssid"));
            }


            apModels.add(apModel);
        }
        return apModels;
    }
}
