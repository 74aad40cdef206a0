/*
 * Static helpers that turn numeric device codes into display text and turn user choices back into
 * the codes, bit masks and OIDs written to the device. The codes covered are session state,
 * bandwidth, product model, DFS state, network mode, duplex and security. Bandwidth handling forms
 * a chain: getBandwidthSet collects distinct labels from database models, prepareScanListMap
 * builds a frequency list for each label, and getBandwidthOID picks the OID each list is written
 * to. Several methods read string resources or the database through application-wide singletons,
 * so the application must exist before they run. The password dialogs loop back into login through
 * the HTTP helper.
 */
package com.dallator.cnArcher.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.db.manager.DBManager;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.base.snmp.EPMPConstants;
import com.dallator.cnArcher.database.BandwidthModel;
import com.dallator.cnArcher.database.FrequencyModel;
import com.dallator.cnArcher.features.installsummary.InstallSummary;
import com.dallator.cnArcher.model.APePMPScanModel;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.snmp4j.smi.OID;

public class EPMPUtils {
    private static final String TAG = EPMPUtils.class.getName();

    /**
     * Fallback strings that the mappers below return when a code is missing, unparseable or not
     * listed.
     */
    private static final String NA = "N/A";
    private static final String UNKNOWN = "Unknown";
    private static final String NO_DATA = "No Data";

    /**
     * Provides readable name for current session state
     */
    public static String getSessionStatus(String status) {
        // The status must not be null, because a switch on a null String throws. Any other value,
        // including "0" or an empty string, reads as Not Detected.
        switch (status) {
            case "1":
                return "SCANNING";
            case "2":
                return "CONNECTING";
            case "3":
                return "REGISTERED";
            default:
                return "Not Detected";
        }
    }

    /**
     * Decodes one bandwidth bit flag (1, 2, 4 or 8, the same bits readBandwidths tests) into its
     * label. Null and combined values such as "5" return Unknown.
     */
    public static String getBandwidth(String bandwidth) {
        if (bandwidth == null) {
            return UNKNOWN;
        }
        switch (bandwidth) {
            case "1":
                return "20MHz";
            case "4":
                return "10MHz";
            case "8":
                return "5MHz";
            case "2":
                return "40MHz";
            default:
                return UNKNOWN;
        }
    }

    /**
     * Reverse of getBandwidth. Substrings are checked in the order 20, 40, 10, 5 and the first
     * match wins, so "20MHz" gives "1" and "5MHz" gives "8". A label that matches none of them,
     * such as "80MHz", returns null, and a null argument throws.
     */
    public static String getBandwidthCodeHT(String bandwidth) {
        if (bandwidth.contains("20")) {
            return "1";
        } else if (bandwidth.contains("40")) {
            return "2";
        } else if (bandwidth.contains("10")) {
            return "4";
        } else if (bandwidth.contains("5")) {
            return "8";
        }

        return null;
    }

    /**
     * Any parse failure, including null or non-numeric text, gives Unknown instead of an
     * exception; a parsed number goes to the int overload.
     */
    public static String getProduct(String size) {
        try {
            return getProduct(Integer.valueOf(size));
        } catch (Exception e) {
            return UNKNOWN;
        }
    }

    /**
     * Maps a device model code to its product name. Codes not listed, for example 7, 21 or 24 to
     * 32, give Unknown, and -1 gives N/A.
     */
    public static String getProduct(int value) {
        String product;
        switch (value) {
            case 0:
                product = "5 GHz Connectorized Radio with Sync";
                break;
            case 1:
                product = "5 GHz Connectorized Radio";
                break;
            case 2:
                product = "5 GHz Integrated Radio";
                break;
            case 3:
                product = "2.4 GHz Connectorized Radio with Sync";
                break;
            case 4:
                product = "2.4 GHz Connectorized Radio";
                break;
            case 5:
                product = "2.4 GHz Integrated Radio";
                break;
            case 6:
                product = "5 GHz Force 200 (ROW)";
                break;
            case 8:
                product = "5 GHz Force 200 (FCC)";
                break;
            case 9:
                product = "2.4 GHz Force 200";
                break;
            case 10:
                product = "ePMP 2000";
                break;
            case 11:
                product = "5 GHz Force 180 (ROW)";
                break;
            case 12:
                product = "5 GHz Force 180 (FCC)";
                break;
            case 13:
                product = "5 GHz Force 190 Radio (ROW/ETSI)";
                break;
            case 14:
                product = "5 GHz Force 190 Radio (FCC)";
                break;
            case 15:
                product = "Hawkeye with different clocking scheme for FPGA";
                break;
            case 16:
                product = "6 GHz Force 200 Radio";
                break;
            case 17:
                product = "6 GHz Connectorized Radio with Sync";
                break;
            case 18:
                product = "6 GHz Connectorized Radio";
                break;
            case 19:
                product = "2.5 GHz Connectorized Radio with Sync";
                break;
            case 20:
                product = "2.5 GHz Connectorized Radio";
                break;
            case 22:
                product = "5 GHz Force 130 Radio";
                break;
            case 23:
                product = "2.4 GHz Force 130 Radio";
                break;
            case 33:
                product = "5 GHz PTP550 Integrated Radio";
                break;
            case 34:
                product = "5 GHz PTP550 Connectorized Radio";
                break;
            case 35:
                product = "5 GHz Force300-25 Radio (FCC)";
                break;
            case 36:
                product = "5 GHz Force300-25 Radio (ROW/ETSI)";
                break;
            case 37:
                product = "ePMP3000";
                break;
            case 38:
                product = "5 GHz Force300-16 Radio (FCC)";
                break;
            case 39:
                product = "5 GHz Force300-16 Radio (ROW/ETSI)";
                break;
            case 40:
                product = "ePMP3000 (ROW/ETSI)";
                break;
            case 41:
                product = "5 GHz PTP 550E Integrated Radio";
                break;
            case 42:
                product = "5 GHz PTP 550E Connectorized Radio";
                break;
            case 43:
                product = "5 GHz ePMP3000L (FCC)";
                break;
            case 44:
                product = "5 GHz ePMP3000L (ROW/ETSI)";
                break;
            case 45:
                product = "5 GHz Force 300 Connectorized Radio without GPS (FCC)";
                break;
            case 46:
                product = "5 GHz Force 300 Connectorized Radio without GPS (ROW/ETSI)";
                break;
            case 47:
                product = "5 GHz Force 300-13 Radio (FCC)";
                break;
            case 48:
                product = "5 GHz Force 300-13 Radio (ROW/ETSI)";
                break;
            case 49:
                product = "5 GHz Force 300-19 Radio (FCC)";
                break;
            case 50:
                product = "5 GHz Force 300-19 Radio (ROW/ETSI)";
                break;
            case 51:
                product = "5 GHz Force 300-19 IP67 Radio (ROW/ETSI)";
                break;
            case 52:
                product = "5 GHz Force 300-19 IP67 Radio (FCC)";
                break;
            case -1:
                product = NA;
                break;
            default:
                // Every unlisted code at or above 100 shares one label, so 100 and 150 both map to
                // the unsupported text.
                if (value >= 100) {
                    product = "ePMP Elevate (Unsupported)";
                } else {
                    product = UNKNOWN;
                }
        }

        return product;
    }

    /**
     * Sorts a model code into one of four family labels, using the same codes as getProduct. The
     * value must be numeric: unlike getProduct(String), a parse failure here throws
     * NumberFormatException.
     */
    public static String getProductType(String value) {
        int productCode = Integer.valueOf(value);
        switch (productCode) {
            case 0:
                return "GPS";
            case 3:
                return "GPS";
            case 10:
                return "GPS";
            case 15:
                return "GPS";
            case 17:
                return "GPS";
            case 19:
                return "GPS";
            case 1:
                return "NON_GPS";
            case 2:
                return "NON_GPS";
            case 4:
                return "NON_GPS";
            case 5:
                return "NON_GPS";
            case 6:
                return "NON_GPS";
            case 8:
                return "NON_GPS";
            case 9:
                return "NON_GPS";
            case 11:
                return "NON_GPS";
            case 12:
                return "NON_GPS";
            case 13:
                return "NON_GPS";
            case 14:
                return "NON_GPS";
            case 16:
                return "NON_GPS";
            case 18:
                return "NON_GPS";
            case 20:
                return "NON_GPS";
            case 22:
                return "Force130";
            case 23:
                return "Force130";
            case 33:
                return "AC";
            case 34:
                return "AC";
            case 35:
                return "AC";
            case 36:
                return "AC";
            case 37:
                return "AC";
            case 38:
                return "AC";
            case 39:
                return "AC";
            case 40:
                return "AC";
            case 41:
                return "AC";
            case 42:
                return "AC";
            case 43:
                return "AC";
            case 44:
                return "AC";
            case 45:
                return "AC";
            case 46:
                return "AC";
            case 47:
                return "AC";
            case 48:
                return "AC";
            case 49:
                return "AC";
            case 50:
                return "AC";
            case 51:
                return "AC";
            case 52:
                return "AC";
            // Codes that have a product name but no family here, such as -1 or anything at or
            // above 100, return Unknown.
            default:
                return UNKNOWN;
        }
    }

    /**
     * Parse failures and codes outside 2 to 6, including 0 and 1, return N/A.
     */
    public static String getDFS(String code) {
        try {
            switch (Integer.valueOf(code)) {
                case 2:
                    return "Channel Availability Check";
                case 3:
                    return "In-Service";
                case 4:
                    return "Radar Signal Detected";
                case 5:
                    return "In-Service Monitoring at Alternative Channel";
                case 6:
                    return "System Not In Service due to DFS";
                default:
                    return NA;
            }
        } catch (Exception e) {
            return NA;
        }
    }

    public static String getNetworkMode(String code) {
        try {
            switch (Integer.valueOf(code)) {
                case 1:
                    return "NAT";
                case 2:
                    return "Bridge";
                case 3:
                    return "Router";
                default:
                    return NA;
            }
        } catch (Exception e) {
            return NA;
        }
    }

    /**
     * For unparseable or unlisted values, duplex uses No Data rather than N/A, the same text
     * getSpeed uses.
     */
    public static String getDuplex(String code) {
        try {
            switch (Integer.valueOf(code)) {
                case 0:
                    return "Half Duplex";
                case 1:
                    return "Full Duplex";
                default:
                    return NO_DATA;
            }
        } catch (Exception e) {
            return NO_DATA;
        }
    }

    /**
     * Only the exact string "-1" counts as missing. Any other value, even an empty string, gets
     * the unit appended, so "100" gives "100 Mb/s".
     */
    public static String getSpeed(String speed) {
        if ("-1".equals(speed)) {
            return NO_DATA;
        } else {
            return speed + " Mb/s";
        }
    }

    /**
     * Groups model codes by the sub-band string array they support and returns that array's
     * entries in resource order, as a fixed-size list from Arrays.asList. Codes with no group,
     * such as -1, 7, 15 or 21, throw IllegalArgumentException even when getProduct names them.
     */
    public static List<String> getSubBandsByModel(int deviceModel) throws IllegalArgumentException {
        Context application = CambiumApplication.getAppContext();
        Resources resources = application.getResources();

        switch (deviceModel) {
            case 1:
            case 2:
            case 6:
            case 0:
            case 12:
            case 13:
            case 14:
            case 11:
            case 36:
            case 37:
            case 39:
            case 40:
            case 42:
            case 44:
            case 46:
            case 48:
            case 50:
            case 51:
            case 22:
            case 41:
                return Arrays.asList(resources.getStringArray(R.array.ePMP_sub_bands_4to5));

            case 3:
            case 4:
            case 5:
            case 9:
            case 23:
                return Arrays.asList(resources.getStringArray(R.array.ePMP_sub_bands_2pt4));

            case 8:
            case 10:
            case 33:
            case 34:
            case 35:
            case 38:
            case 43:
            case 45:
            case 47:
            case 49:
            case 52:
                return Arrays.asList(resources.getStringArray(R.array.ePMP_sub_bands_5GHz));

            case 16:
            case 17:
            case 18:
                return Arrays.asList(resources.getStringArray(R.array.ePMP_sub_bands_6GHz));

            case 19:
            case 20:
                return Arrays.asList(resources.getStringArray(R.array.ePMP_sub_bands_2pt5));

            default:
                throw new IllegalArgumentException("Device model not supported. Code: " + deviceModel);
        }
    }

    /**
     * Builds the bandwidth bit mask written to the device by comparing the selection against the
     * localized resource strings, so the set must hold exactly those values. Example: a set with
     * the twenty and ten MHz labels gives 0x01 | 0x04 = 5; an empty set gives 0.
     */
    public static int getWritableBandwidth(Set<String> bandwidthValues) {
        Context application = CambiumApplication.getAppContext();
        Resources resources = application.getResources();

        int bandwidth = 0;

        if (bandwidthValues.contains(resources.getString(R.string.twenty_mhz))) {
            bandwidth |= 0x01;
        }
        if (bandwidthValues.contains(resources.getString(R.string.forty_mhz))) {
            bandwidth |= 0x02;
        }
        if (bandwidthValues.contains(resources.getString(R.string.ten_mhz))) {
            bandwidth |= 0x04;
        }
        if (bandwidthValues.contains(resources.getString(R.string.five_mhz))) {
            bandwidth |= 0x08;
        }
        if (bandwidthValues.contains(resources.getString(R.string.eighty_mhz))) {
            bandwidth |= 0x10;
        }

        return bandwidth;
    }

    /**
     * Decodes a numeric bit mask into localized labels, the reverse of getWritableBandwidth. The
     * value must parse as a long, or Long.valueOf throws. Example: "5" has bits 0 and 2 set and
     * yields the twenty and then the ten MHz label; bits above 4 are ignored.
     */
    public static List<String> readBandwidths(String value) {
        List<String> bandwidths = new ArrayList<>();
        Context application = CambiumApplication.getAppContext();
        Resources resources = application.getResources();

        // BigInteger keeps the two's-complement bits of a negative long, so "-1" has all five bits
        // set and yields all five labels.
        BigInteger bandwidth = BigInteger.valueOf(Long.valueOf(value));

        // Bits 0 to 4 are decoded here.
        if (bandwidth.testBit(0)) {
            bandwidths.add(resources.getString(R.string.twenty_mhz));
        }
        if (bandwidth.testBit(1)) {
            bandwidths.add(resources.getString(R.string.forty_mhz));
        }
        if (bandwidth.testBit(2)) {
            bandwidths.add(resources.getString(R.string.ten_mhz));
        }
        if (bandwidth.testBit(3)) {
            bandwidths.add(resources.getString(R.string.five_mhz));
        }
        if (bandwidth.testBit(4)) {
            bandwidths.add(resources.getString(R.string.eighty_mhz));
        }

        return bandwidths;
    }

    /**
     * Keeps each model's bandwidth label once, in no fixed order; an empty list gives an empty
     * set.
     */
    public static Set<String> getBandwidthSet(List<BandwidthModel> bandwidthModels) {
        Set<String> set = new HashSet<>();

        for (BandwidthModel model : bandwidthModels) {
            set.add(model.getBandwidths());
        }

        return set;
    }

    /**
     * Builds one frequency scan list per bandwidth label. bandwidthSet must contain every label
     * that appears in bandwidthModels, as getBandwidthSet provides; otherwise get returns null and
     * the add below throws. Models that share a label append to the same list, so a frequency can
     * appear twice when two such models have the same band.
     */
    public static HashMap<String, ArrayList<String>> prepareScanListMap(Set<String> bandwidthSet, List<BandwidthModel> bandwidthModels, List<FrequencyModel> frequencyModels) {
        HashMap<String, ArrayList<String>> bandwidthScanListMap = new HashMap<>();

        // initialize bandwidths as keys and empty scan list as values
        for (String bandwidth : bandwidthSet) {
            // A key that no model matches stays mapped to an empty list.
            bandwidthScanListMap.put(bandwidth, new ArrayList<String>());
        }

        // fill scan list for each bandwidth
        for (BandwidthModel bandwidthModel : bandwidthModels) {
            ArrayList<String> scanList = bandwidthScanListMap.get(bandwidthModel.getBandwidths());

            // A 40 MHz list only takes frequencies from 4930 to 5960 inclusive, so 5960 is kept
            // and 5965 is dropped. Other bandwidths take every frequency of the model's band.
            if ("40MHz".equals(bandwidthModel.getBandwidths())) {
                for (FrequencyModel frequencyModel : frequencyModels) {
                    // Bands are compared with equals, so the strings must match exactly, including
                    // case.
                    if (bandwidthModel.getBand().equals(frequencyModel.getBand())) {
                        if (frequencyModel.getFrequencyAsInt() >= 4930 && frequencyModel.getFrequencyAsInt() <= 5960) {
                            scanList.add(frequencyModel.getFrequency());
                        }
                    }
                }
            } else {
                for (FrequencyModel frequencyModel : frequencyModels) {
                    if (bandwidthModel.getBand().equals(frequencyModel.getBand())) {
                        scanList.add(frequencyModel.getFrequency());
                    }
                }
            }

        }

        return bandwidthScanListMap;
    }

    /**
     * Chooses the OID for the scan-frequency list of the given bandwidth. The label must be one of
     * the five exact strings, for example "20MHz" and not "20 MHz", or IllegalArgumentException is
     * thrown.
     */
    public static OID getBandwidthOID(String bandwidth) throws IllegalArgumentException {
        switch (bandwidth) {
            case "20MHz":
                return EPMPConstants.wirelessInterfaceAttemptScanFrequencyListTwenty;
            case "40MHz":
                return EPMPConstants.wirelessInterfaceAttemptScanFrequencyListForty;
            case "10MHz":
                return EPMPConstants.wirelessInterfaceAttemptScanFrequencyListTen;
            case "5MHz":
                return EPMPConstants.wirelessInterfaceAttemptScanFrequencyListFive;
            case "80MHz":
                return EPMPConstants.wirelessInterfaceAttemptScanFrequencyListEighty;
            default:
                throw new IllegalArgumentException("Unsupported Bandwidth: " + bandwidth);
        }
    }

    /**
     * Accepts both the form codes "0", "1" and "2" and the displayed or scanned names, and maps
     * them to the written values: 6 for no security, 5 for WPA2 or pre-shared key, 3 for RADIUS.
     * Unrecognized text, including lower-case variants, falls back to 6.
     */
    public static int getWritableSecurityValue(String value) {
        switch (value) {
            case "0": // "None"
            case "NONE":
            case "Open":
            case "None":
                return 6;
            case "1": // "WPA2"
            case "WPA2":
            case "PSK":
                return 5;
            case "2": // "RADIUS"
            case "AAA":
            case "RADIUS":
                return 3;
            default:
                return 6;
        }
    }

    /**
     * Reverses getWritableSecurityValue into the form code, so "WPA2" becomes 5 and then "1". The
     * value must be numeric or Integer.valueOf throws; any number other than 5 or 3 becomes "0".
     */
    public static String getSecurity(String value) {
        int securityValue = Integer.valueOf(value);
        switch (securityValue) {
            case 5:
                return "1";
            case 3:
                return "2";
            default:
                return "0";
        }
    }

    /**
     * Returns each selected band, once, that has a row in the frequencies table with status 1 and
     * the fixed device type. A database error is printed, and the bands read up to that point,
     * possibly none, are returned instead of an exception.
     */
    public static List<String> getSelectedSupportedBands(List<String> selectedBands) {
        List<String> bandList = new ArrayList<>();

        // selected bands are passed as bound arguments
        String placeholders = TextUtils.join(",", Collections.nCopies(selectedBands.size(), "?"));
        // String.format fills in only the fixed table and column names; the band values reach
        // SQLite as bind arguments.
        String query = String.format("SELECT DISTINCT %1$s FROM %2$s WHERE %3$s=1 AND %4$s='ePMP' AND %1$s IN (%5$s)",
                "bands", "frequencies", "status", "deviceType", placeholders);

        // Try-with-resources closes the cursor even when reading fails.
        try (Cursor cursor = DBManager.getInstance().getWritableDatabase().rawQuery(query, selectedBands.toArray(new String[0]))){
            while (cursor.moveToNext()) {
                bandList.add(cursor.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bandList;
    }

    /**
     * Splits the ESN into two-character groups and joins them with deviceName as the separator, so
     * an odd length leaves a one-character last group. Example: "A1B2C" with ":" gives "A1:B2:C",
     * and an empty ESN gives an empty string.
     */
    public static String formatESN(String originalESN, String deviceName) {
        List<String> groups = new ArrayList<>();

        // split 2 char chunks
        for (int i = 0; i < originalESN.length(); i += 2) {
            groups.add(originalESN.substring(i, Math.min(i + 2, originalESN.length())));
        }

        return TextUtils.join(deviceName, groups);
    }

    /**
     * "All" and any unrecognized label both give 0, and a null label throws.
     */
    public static int getPPPoEAuthType(String channelSize) {
        switch (channelSize) {
            case "All":
                return 0;
            case "PAP":
                return 1;
            case "CHAP":
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Shows the installer-password error alert. The first listener opens the change dialog below;
     * the second retries login through the helper without a new password.
     */
    public static void showEPMPPasswordDialog(final Context context, final EPMPHTTPHelper.LoginCallback callback) {
        DialogUtil.alert(context, R.string.installer_password, R.string.err_installer_password, R.string.change_password, R.string.retry,
                (dialog, which) -> showEPMPInstallerPasswordChangeDialog(context, callback),
                (dialog, which) -> EPMPHTTPHelper.getInstance().login(callback));
    }

    /**
     * Asks for a new installer password and fills in the stored one, or "installer" if none is
     * stored. The dialog cannot be cancelled, so OK is the only way out, and it always leads to a
     * new login attempt.
     */
    private static void showEPMPInstallerPasswordChangeDialog(final Context context, final EPMPHTTPHelper.LoginCallback callback) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        alertDialog.setTitle(R.string.installer_password);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The value returned for 24 becomes the left and right margin of the input field.
        int padding = OSUtil.dipToPixelsV1(context, 24.0F);
        layoutParams.setMargins(padding, 0, padding, 0);
        final EditText edittext = new EditText(context);
        edittext.setLayoutParams(layoutParams);

        edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edittext.setLines(1);
        edittext.setMaxLines(1);
        edittext.setHint(R.string.installer_password);
        int icon = R.drawable.ic_eye;
        edittext.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
        String previousPassword = PrefManager.getInstance().getString("ePMP_HTTP_PASS", "installer");
        edittext.setText(previousPassword);
        linearLayout.addView(edittext, 0);

        PasswordUtil.setUp(edittext);

        alertDialog.setView(linearLayout);
        alertDialog.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            String newPassword = edittext.getText().toString();
            // The password is saved before the login call, so the next time this dialog opens it
            // shows this value, whatever the login result.
            PrefManager.getInstance().putString("ePMP_HTTP_PASS", newPassword);
            EPMPHTTPHelper.getInstance().login(callback, newPassword);
        });

        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Checks whether a scanned access point's authentication method fits the security code in the
     * install summary: "1" with WPA2, "2" with RADIUS, "0" with None, all case-insensitive. A null
     * model, summary or auth method counts as a match. installSummary.getSecurity() must not be
     * null when the others are set.
     */
    public static boolean meetsCriteria(APePMPScanModel apScanModel, InstallSummary installSummary) {
        if ((null == apScanModel) || (null == installSummary) || (null == apScanModel.getAuthMethod())) {
            return true;
        }

        if (installSummary.getSecurity().equalsIgnoreCase("1") && apScanModel.getAuthMethod().equalsIgnoreCase("WPA2")) {
            return true;
        }

        if (installSummary.getSecurity().equalsIgnoreCase("2") && apScanModel.getAuthMethod().equalsIgnoreCase("RADIUS")) {
            return true;
        }

        if (installSummary.getSecurity().equalsIgnoreCase("0") && apScanModel.getAuthMethod().equalsIgnoreCase("None")) {
            return true;
        }

        return false;
    }

    /**
     * Maps a sequential selector (1 to 4) to a width label. Unlike getBandwidth's bit codes, 3
     * here means 10MHz and 4 means 5MHz; any other value returns Unknown.
     */
    public static String getCnMaestroBandWidthMappingValue(int channelSelectValue) {
        switch (channelSelectValue) {
            case 1:
                return "20MHz";
            case 2:
                return "40MHz";
            case 3:
                return "10MHz";
            case 4:
                return "5MHz";
            default:
                return "Unknown";
        }
    }
}
