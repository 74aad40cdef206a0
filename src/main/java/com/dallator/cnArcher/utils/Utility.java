/*
 * Static helpers shared across the app. They read connection settings with fallbacks from
 * PrefManager, convert numbers and units, seed and select the band, bandwidth and frequency
 * tables, pick up to three nearby access points for a subscriber location, store per-device config
 * files, and compare or save security settings for an install summary. The main chains are these:
 * getNearbyAPs fills distance, bearing and sub-band on AP rows and then filters them through
 * isSameDirection and normalize; updateScanListFromAPList clears all scan selections before
 * selectBandwidths reselects them; areSettingsUpdated builds two SecurityBundle values and saves
 * the source one when they differ. State is shared through PrefManager keys and database tables.
 * The frequency seeders depend on the order of the band resource arrays, because each band's
 * frequencies are picked by its index.
 */
package com.dallator.cnArcher.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Environment;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dallator.cnArcher.AppConfig;
import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.ConfigureRadioScanFragment;
import com.dallator.cnArcher.base.gson.GsonExclusionPolicy;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.database.AAATable;
import com.dallator.cnArcher.database.APTable;
import com.dallator.cnArcher.database.BandwidthModel;
import com.dallator.cnArcher.database.BandwidthTable;
import com.dallator.cnArcher.database.FrequencyModel;
import com.dallator.cnArcher.database.FrequencyTable;
import com.dallator.cnArcher.database.InstallSummaryTable;
import com.dallator.cnArcher.database.PSKTable;
import com.dallator.cnArcher.database.TowerTable;
import com.dallator.cnArcher.features.installsummary.InstallSummary;
import com.dallator.cnArcher.features.scan.APModel;
import com.dallator.cnArcher.features.workorder.WorkOrder;
import com.dallator.cnArcher.model.AAAConfig;
import com.dallator.cnArcher.model.PSKConfig;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.model.SecurityModel;
import com.dallator.cnArcher.model.Tower;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.snmp4j.smi.OID;

public class Utility {

  private static final String TAG="Utility";
  /**
   * Shared formatter set up in the static block below: no grouping, exactly one fraction digit,
   * and '.' as the separator whatever the device locale, so 1234.56 prints as "1234.6" and 3
   * prints as "3.0".
   */
  public static DecimalFormat decimalFormat = null;

  static
  {
    decimalFormat = new DecimalFormat();
    decimalFormat.setGroupingUsed(false);
    decimalFormat.setMinimumFractionDigits(1);
    decimalFormat.setMaximumFractionDigits(1);
    DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
    decimalFormatSymbols.setDecimalSeparator('.');
    decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
  }

  /**
   * Picks the subscriber module address. A non-empty DHCP/static pref wins; otherwise the
   * user-configured IP is used, and the built-in link-local default fills in when that is missing.
   */
  public static String readSMIP() {
    final PrefManager prefManager = PrefManager.getInstance();
    String savedIP = prefManager.getString("UserConfiguredIP", "169.254.1.1");
    String DHCPIP = prefManager.getString("DHCPStaticIp");

    // The empty check on savedIP is still needed after getString's default, because a key stored
    // as an empty string comes back empty rather than as the default.
    if (!TextUtils.isEmpty(DHCPIP))
      return DHCPIP;
    else
      return savedIP.isEmpty() ? "169.254.1.1" : savedIP;
  }

  /**
   * Returns the stored HTTP port as text, or "80" when the pref is null or empty; the value is not
   * checked to be numeric.
   */
  public static String getPortNumber() {
    final PrefManager prefManager = PrefManager.getInstance();
    String port = prefManager.getString("HTTP_PORT");
    port = TextUtils.isEmpty(port) ? "80" : port;
    return port;
  }

  /**
   * Falls back to a fixed community string when none is stored, so SNMP callers never get null or
   * empty.
   */
  public static String getCommunityString() {
    final PrefManager prefManager = PrefManager.getInstance();
    String communityString = prefManager.getString("UserCommunityString");

    if(TextUtils.isEmpty(communityString))
      communityString = "Canopy";

    return communityString;
  }

  /**
   * The stored override URL applies only while the engineering-mode flag is true and the override
   * is non-empty; otherwise the fixed production manifest URL is returned.
   */
  public static String getSoftwareURL()
  {
    final PrefManager prefManager = PrefManager.getInstance();
    String proURL = "https://images.vendor.example/installer/device-software.manifest";
    String url;

    if(prefManager.getBoolean("IsEngineeringMode"))
    {
      url = prefManager.getString("PREF_SW_URL");
      if(TextUtils.isEmpty(url))
        url = proURL;
    }
    else
    {
      url = proURL;
    }

    return url;
  }

  /**
   * Returns 0 both for null or empty input (no log) and for unparsable input such as "12a"
   * (logged), so a caller cannot tell a real 0 from a failure.
   */
  public static int parseStringToInt(String val)
  {
    int n = 0;
    if (!TextUtils.isEmpty(val)) {
      try {
        n = Integer.parseInt(val);
      } catch (NumberFormatException e) {
        InstallerLog.e(TAG, "parseStringToInt: Error in formating val  " + val);
      }
    }
    return n;
  }

  /**
   * Same fallback as parseStringToInt: "3.5" gives 3.5, while "abc", null or "" gives 0.0.
   */
  public static float parseStringToFloat(String val)
  {
    float n = 0.0f;
    if (!TextUtils.isEmpty(val)) {
      try {
        n = Float.parseFloat(val);
      } catch (NumberFormatException e) {
        InstallerLog.e(TAG, "parseStringToFloat: Error in formating val " + val);
      }
    }
    return n;
  }

  /**
   * Divides bits per second by 1,000,000 and truncates to one decimal, e.g. "12345678" gives 12.3.
   * Null or non-numeric input is caught and yields 0.
   */
  public static BigDecimal getSpeedInMbps(String speed) {
    BigDecimal s;
    try {
      s = new BigDecimal(speed).divide(new BigDecimal(1000000), 1, BigDecimal.ROUND_DOWN);
    } catch (Exception e) {
      s = new BigDecimal(0);
    }

    return s;
  }

  public static String getEfficiency(String efficiency)
  {
    return efficiency+"%";
  }


  /**
   * Same as getSpeedInMbps but divides by 1000, e.g. "2500" gives 2.5 and "2599" gives 2.5 because
   * of ROUND_DOWN.
   */
  public static BigDecimal getSpeedInMb(String speed) {
    BigDecimal s;
    try {
      s = new BigDecimal(speed).divide(new BigDecimal(1000), 1, BigDecimal.ROUND_DOWN);
    } catch (Exception e ){
      s = new BigDecimal(0);
    }

    return s;
  }


  /**
   * Result lies in [min, max). Random.nextInt throws IllegalArgumentException when max is not
   * greater than min.
   */
  public static int getRandomNumber(int min, int max)
  {
    Random r = new Random();
    return r.nextInt(max - min) + min;
  }

  /**
   * Draws a float in [min, max) and rounds it to one decimal by formatting with Locale.US and
   * parsing back, e.g. min 1, max 2, draw 0.4567 gives 1.4567, then "1.5", then 1.5. Locale.US
   * keeps '.' so Float.valueOf can parse the text.
   */
  public static float getRandomFloat(float min, float max)
  {
    float finalVal;
    Random r = new Random();
    float random = min + r.nextFloat() * (max - min);
    finalVal = Float.valueOf(String.format(Locale.US,"%.1f", random));
    return finalVal;
  }

  /**
   * Bounds the log file size. Each missing precondition (unwritable storage, missing folder,
   * missing file) returns quietly, and any I/O error is only printed.
   */
  public static void deleteLogFileIfSizeExceed()
  {
    try {
      if (!StorageUtil.isExternalStorageWritable()) {
        return;
      }

      String logFilesDir = Environment.getExternalStorageDirectory() + File.separator + "cnArcher";
      File logDir = new File(logFilesDir);
      if (!logDir.exists()) {
        return;
      }

      File logFile = new File(Environment.getExternalStorageDirectory() + File.separator + "cnArcher" + File.separator + "cnArcher_logs.txt");
      if (!logFile.exists()) {
        return;
      }

      // 15 MB limit
      if (logFile.length() >= 15728640L) {
        // Delete-then-create leaves an empty file at the same path, so later writers append to a
        // fresh file instead of finding it gone.
        logFile.delete();
        logFile.createNewFile();
      }
    }catch (Exception e){
      e.printStackTrace();
    }
    }

  /**
   * Creates the image folder under external storage on first use; the File is returned even if
   * creation did not succeed.
   */
  public static File getImageDirectory()
  {
    String imgDir = Environment.getExternalStorageDirectory() + File.separator + "cnArcher" + File.separator + "Installation_Images";
    File imageDir = new File(imgDir);
    if (!imageDir.exists())
      imageDir.mkdirs();
    return imageDir;

  }

  public static boolean isValidIP(String ip)
  {
    return ValidationUtils.isValidIP(ip);
  }

  public static void initTestingPref() {
  }

    /**
     * Seeds default prefs at startup. Every write is guarded by an emptiness or presence check, so
     * values the user has already set are kept.
     */
    public static void initLivePref() {
        try {
            final PrefManager prefManager = PrefManager.getInstance();

            String savedIP = prefManager.getString("UserConfiguredIP");
            if (TextUtils.isEmpty(savedIP))
                prefManager.put("UserConfiguredIP", "169.254.1.1");

            String savedCommStr = prefManager.getString("UserCommunityString");
            if (TextUtils.isEmpty(savedCommStr))
                prefManager.put("UserCommunityString", "Canopy");

            try {
                // Converts keyServerType from int storage to string storage; getSecurityBundle
                // later reads keySecurityType with getString, which depends on this conversion. If
                // the int read throws, the catch skips the conversion and leaves the stored value
                // as it is.
                int keyServerType = 3;
                keyServerType = prefManager.getInt("keyServerType", 3);
                // The key is removed before the string is written, so the old int entry cannot
                // stay under the same name with a different type.
                prefManager.remove("keyServerType");
                prefManager.putString("keyServerType", "" + keyServerType);
            } catch (Exception ex) {
                //Do Nothing
            }

            try {
                int keySecurityType = 0;
                keySecurityType = prefManager.getInt("keySecurityType", 0);
                prefManager.remove("keySecurityType");
                prefManager.putString("keySecurityType", "" + keySecurityType);
            } catch (Exception ex) {
                //Do Nothing
            }

            // These three flags default to true only when absent, so an explicit false chosen
            // earlier survives restarts.
            if (!prefManager.contains("ON_PREMISES_CONFIG_SM"))
                prefManager.putBoolean("ON_PREMISES_CONFIG_SM", true);

            if (!prefManager.contains("PRO_CLOUD"))
                prefManager.putBoolean("PRO_CLOUD", true);

            if (!prefManager.contains("PRO_ON_PREMISES"))
                prefManager.putBoolean("PRO_ON_PREMISES", true);

        } catch (Exception e) {
            InstallerLog.e(TAG,e);
        }
    }

  /**
   * Resolves the theme's actionBarSize attribute to pixels. It returns 0 when the theme does not
   * define it, because of the default passed to getDimension.
   */
  public static int getToolbarHeight(Context context) {
    final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
            new int[] { R.attr.actionBarSize });
    int toolbarHeight = (int) styledAttributes.getDimension(0, 0);
    // The TypedArray must be recycled after reading. That is why the dimension is copied to a
    // local before recycle is called.
    styledAttributes.recycle();

    return toolbarHeight;
  }

  /**
   * Serializes any model with Gson, skipping the fields that GsonExclusionPolicy rejects; a new
   * Gson is built on each call.
   */
  public static <T> String createJson(T model) {
    Gson gson = new GsonBuilder().setExclusionStrategies(new GsonExclusionPolicy()).create();

    return gson.toJson(model);
  }

  /**
   * Lower-cases the list in place through the ListIterator and returns the same list instance,
   * using the default locale. A null element throws NullPointerException.
   */
  public static List<String> toLowerCase(List<String> list)
  {
    ListIterator i = list.listIterator();
    while (i.hasNext()) {
      String val = (String)i.next();
      i.set(val.toLowerCase());
    }
    return list;
  }

  /**
   * Inserts one bandwidth row per (band, width) pair with status 0, choosing the width resource
   * array by device type and by the band's first character. Rows are inserted one at a time
   * through BandwidthTable, with no shared transaction.
   */
  public static void insertBandWidthData(String[] supportedBands, SMType device)
  {
    BandwidthTable bandwidthTable = new BandwidthTable();
    BandwidthModel bandwidthModel = null;
    Resources resources = CambiumApplication.getAppContext().getResources();

    for (String band : supportedBands) {
      String[] bandWidths = new String[0];
      // For ePMP, bands starting with "2" get the first width array and every other band gets the
      // second. For other types, bands starting with "5" or "4" get bandwidth5 and the rest get
      // bandwidth3.
      if (device == SMType.ePMP) {
        if (band.startsWith("2")) {
          bandWidths = resources.getStringArray(R.array.bandwidths_ePMP);
        } else {
          bandWidths = resources.getStringArray(R.array.bandwidths_ePMP_AC);
        }
      } else {
          if (band.startsWith("5") || band.startsWith("4")) {
              bandWidths = resources.getStringArray(R.array.bandwidth5);
          } else {
              bandWidths = resources.getStringArray(R.array.bandwidth3);
          }
      }
      for(String width : bandWidths) {
          bandwidthModel = new BandwidthModel();
          bandwidthModel.setBand(band);
          bandwidthModel.setBandwidths(width);
          bandwidthModel.setStatus(0);
          bandwidthModel.setDeviceType(device.toString());
          bandwidthTable.insert(bandwidthModel);
      }
    }

  }

  /**
   * Frequencies are picked by each band's position i in the array, not by its text, so bands must
   * be ordered to match the case numbers in addFrequencyList or addFrequencyListEPMP. An index
   * with no case adds no rows.
   */
  public static void insertFrequencyData(String[] bands, SMType device)
  {
    FrequencyTable frequencyTable = new FrequencyTable();
    FrequencyModel freqModel = null;

    for (int i = 0; i < bands.length; i++) {
      String band = bands[i];
      ArrayList<String> frequencyList = new ArrayList<String>();
      if (device == SMType.ePMP)
        addFrequencyListEPMP(frequencyList, i);
      else
        addFrequencyList(frequencyList, i);

      for (int j = 0; j < frequencyList.size(); j++) {
        freqModel = new FrequencyModel();
        freqModel.setBand(band);
        freqModel.setFrequency(frequencyList.get(j));
        freqModel.setStatus(0);
        freqModel.setDeviceType(device.toString());
        frequencyTable.insert(freqModel);
      }
    }
  }

  /**
   * Seeds ePMP bandwidths on the given database handle. All models are built first, then written
   * in one transaction. The table name literal must match the one BandwidthTable uses, since
   * db.insert is called directly.
   */
  public static void insertBandwidthsEPMP(SQLiteDatabase db) {
      Resources resources = CambiumApplication.getAppContext().getResources();
      String[] bands = resources.getStringArray(R.array.bands_epmp);
      List<BandwidthModel> bandWidthList = new ArrayList<>();
      String[] bWidths = null;

      for (String band : bands) {
          if (band.startsWith("2"))
              bWidths = resources.getStringArray(R.array.bandwidths_ePMP);
          else
              bWidths = resources.getStringArray(R.array.bandwidths_ePMP_AC);
          for (String width : bWidths) {
              BandwidthModel bandwidthModel = new BandwidthModel();
              bandwidthModel.setBand(band);
              bandwidthModel.setBandwidths(width);
              bandwidthModel.setStatus(0);
              bandwidthModel.setDeviceType(SMType.ePMP.toString());
              bandWidthList.add(bandwidthModel);
          }

      }
      // If any insert throws, setTransactionSuccessful is skipped and endTransaction in finally
      // rolls back the whole batch, so a partial seed is never committed.
      db.beginTransaction();
      try {
          BandwidthTable bandwidthTable = new BandwidthTable();
          for (BandwidthModel model : bandWidthList) {
              db.insert("bandwidths", null, bandwidthTable.toContentValues(model));
          }
          db.setTransactionSuccessful();
      } finally {
          db.endTransaction();
      }
    }

  /**
   * PMP counterpart of insertBandwidthsEPMP, using the same width rule by first character as
   * insertBandWidthData and the same all-or-nothing transaction.
   */
  public static void insertBandwidthsPMP(SQLiteDatabase db) {
      Resources resources = CambiumApplication.getAppContext().getResources();
      String[] bands = resources.getStringArray(R.array.bands);
      List<BandwidthModel> bandWidthList = new ArrayList<>();

      for (String band : bands) {
          String[] bWidths = new String[0];

          if (band.startsWith("5") || band.startsWith("4"))
              bWidths = resources.getStringArray(R.array.bandwidth5);
          else
              bWidths = resources.getStringArray(R.array.bandwidth3);
          for (String width : bWidths) {
              BandwidthModel bandwidthModel = new BandwidthModel();
              bandwidthModel.setBand(band);
              bandwidthModel.setBandwidths(width);
              bandwidthModel.setStatus(0);
              bandwidthModel.setDeviceType(SMType.PMP.toString());
              bandWidthList.add(bandwidthModel);
          }
      }
      db.beginTransaction();
      try {
          BandwidthTable bandwidthTable = new BandwidthTable();
          for (BandwidthModel model : bandWidthList) {
              db.insert("bandwidths", null, bandwidthTable.toContentValues(model));
          }
          db.setTransactionSuccessful();
      } finally {
          db.endTransaction();
      }
    }

  /**
   * Seeds ePMP frequencies for every band in bands_epmp in a single transaction. The order of the
   * resource array must line up with the cases in addFrequencyListEPMP.
   */
  public static void insertFrequenciesEPMP(SQLiteDatabase db) {
      List<FrequencyModel> freqList = new ArrayList<FrequencyModel>();

      Resources res = CambiumApplication.getAppContext().getResources();

      String[] bands = res.getStringArray(R.array.bands_epmp);

      for (int i = 0; i < bands.length; i++) {
          String band = bands[i];
          ArrayList<String> frequencyList = new ArrayList<String>();
          addFrequencyListEPMP(frequencyList, i);

          for (String freq : frequencyList) {
              FrequencyModel freqModel = new FrequencyModel();
              freqModel.setBand(band);
              freqModel.setFrequency(freq);
              freqModel.setStatus(0);
              freqModel.setDeviceType(SMType.ePMP.toString());
              freqList.add(freqModel);
          }
      }
      db.beginTransaction();
      try {
          FrequencyTable frequencyTable = new FrequencyTable();
          for (FrequencyModel model : freqList) {
              db.insert("frequencies", null, frequencyTable.toContentValues(model));
          }
          db.setTransactionSuccessful();
      } finally {
          db.endTransaction();
      }
  }

  /**
   * PMP counterpart of insertFrequenciesEPMP. The order of the bands array must line up with the
   * cases in addFrequencyList.
   */
  public static void insertFrequenciesPMP(SQLiteDatabase db)
  {
      Resources res = CambiumApplication.getAppContext().getResources();
      String[] bands = res.getStringArray(R.array.bands);
      List<FrequencyModel> freqList = new ArrayList<FrequencyModel>();

      for (int i = 0; i < bands.length; i++) {
          String band = bands[i];
          ArrayList<String> frequencyList = new ArrayList<String>();
          addFrequencyList(frequencyList, i);

          for (String freq : frequencyList) {
              FrequencyModel freqModel = new FrequencyModel();
              freqModel.setBand(band);
              freqModel.setFrequency(freq);
              freqModel.setStatus(0);
              freqModel.setDeviceType(SMType.PMP.toString());
              freqList.add(freqModel);
          }
      }
      db.beginTransaction();
      try {
          FrequencyTable frequencyTable = new FrequencyTable();
          for (FrequencyModel model : freqList) {
              db.insert("frequencies", null, frequencyTable.toContentValues(model));
          }
          db.setTransactionSuccessful();
      } finally {
          db.endTransaction();
      }
  }

  /**
   * Appends frequencies from a start to an inclusive end using the step in AppConfig. Values are
   * doubles, so String.valueOf writes "5727.5" and, for whole numbers, a trailing ".0".
   */
  private static void addFrequencyList(ArrayList<String> list, int bandIndex)
  {
    switch (bandIndex)
    {
      case 0:
        for (double i = 5727.5; i <= 5922.5; i += AppConfig.STEP_SIZE_PMP)
          list.add(String.valueOf(i));
        break;
      case 1:
        for (double i = 5472.5; i <= 5722.5; i += AppConfig.STEP_SIZE_PMP)
          list.add(String.valueOf(i));
        break;
      case 2:
        for (double i = 5252.5; i <= 5347.5; i += AppConfig.STEP_SIZE_PMP)
          list.add(String.valueOf(i));
        break;
      case 3:
        for (double i = 5152.5; i <= 5247.5; i += AppConfig.STEP_SIZE_PMP)
          list.add(String.valueOf(i));
        break;
      case 4:
        for (double i = 4942.5; i <= 4987.5; i += AppConfig.STEP_SIZE_PMP)
          list.add(String.valueOf(i));
        break;
      case 5:
        for (double i = 3302.5; i <= 3847.5; i += AppConfig.STEP_SIZE_PMP)
          list.add(String.valueOf(i));
        break;
      case 6:
        // The loop starts at a whole number, so this band's first entry is stored as "2415.0"
        // rather than "2415". Any code matching these strings must use the same form.
        for (double i = 2415; i <= 2457.5; i += AppConfig.STEP_SIZE_PMP)
          list.add(String.valueOf(i));
        break;
      case 7: // 900 Mhz
        for (double i = 906; i <= 924; i += AppConfig.STEP_SIZE_900)
          if (i != 921)// 921 should be removed from frequency range
            list.add(String.valueOf(i));
        break;
    }
  }


  /**
   * ePMP version of addFrequencyList. It uses int counters, so entries are plain integers such as
   * "5980". An unknown index leaves the list unchanged.
   */
  private static void addFrequencyListEPMP(ArrayList<String> list, int bandIndex)
  {
    switch (bandIndex)
    {
      case 0:
        for (int i = 5980; i <= 6215; i += AppConfig.STEP_SIZE_EPMP)
          list.add(String.valueOf(i));
        break;
      case 1:
        for (int i = 5725; i <= 5975; i += AppConfig.STEP_SIZE_EPMP)
          list.add(String.valueOf(i));
        break;
      case 2:
        for (int i = 5475; i <= 5725; i += AppConfig.STEP_SIZE_EPMP)
          list.add(String.valueOf(i));
        break;
      case 3:
        for (int i = 5355; i <= 5470; i += AppConfig.STEP_SIZE_EPMP)
          list.add(String.valueOf(i));
        break;
      case 4:
        for (int i = 5250; i <= 5350; i += AppConfig.STEP_SIZE_EPMP)
          list.add(String.valueOf(i));
        break;
      case 5:
        for (int i = 5155; i <= 5250; i += AppConfig.STEP_SIZE_EPMP)
          list.add(String.valueOf(i));
        break;
      case 6:
        for (int i = 4920; i <= 5150; i += AppConfig.STEP_SIZE_EPMP)
          list.add(String.valueOf(i));
        break;
      case 7:
        for (int i = 2505; i <= 2685; i += AppConfig.STEP_SIZE_EPMP)
          list.add(String.valueOf(i));
        break;
      case 8:
        for (int i = 2407; i <= 2492; i += AppConfig.STEP_SIZE_EPMP)
          list.add(String.valueOf(i));
        break;
    }
  }

  /**
   * Converts dp to pixels with the display density and adds 0.5, so truncating the result to int
   * rounds to nearest; e.g. density 2 and 10 dp give 20.5, which truncates to 20.
   */
  public static float dp2px(Resources resources, float dp) {
      final float scale = resources.getDisplayMetrics().density;
      return dp * scale + 0.5f;
  }

  /**
   * Uses scaledDensity, so the result follows the user's font-size setting as well as screen
   * density.
   */
  public static float sp2px(Resources resources, float sp) {
      final float scale = resources.getDisplayMetrics().scaledDensity;
      return sp * scale;
  }

  /**
   * Get list of nearby APs for a given SM Location
   * @param smLocation location of the SM device. Should NOT be empty.
   * @return Sorted list of nearby APs up to 3
   */
  public static List<APModel> getNearbyAPs(Location smLocation, SMType deviceType, String bands) {
    // smLocation is dereferenced at once for logging, so a null location throws here.
    InstallerLog.i(TAG,"Loc: " +smLocation.getLatitude()+","+smLocation.getLongitude()+" Device: "+deviceType);

    // Demo mode returns the fixed list before any database access, and skips all of the filtering
    // below.
    if (PrefManager.getInstance().getBoolean("IsDemoMode"))
      return getDemoNearbyAPList();

    List<APModel> apList;
    // cnRanger rows come from a separate query; the BBU lookup below then fills in their
    // coordinates.
    if (deviceType == SMType.cnRanger) {
      apList = new APTable().getAllRangerRRH(deviceType);
    } else {
      apList = new APTable().getAll(deviceType);
    }

    InstallerLog.d(TAG, "Total APs for "+deviceType +":"+apList.size());
    InstallerLog.d(TAG, "Initializing distance, bearing & Sub-Band for APs");

    FrequencyTable frequencyTable = new FrequencyTable();
    for (APModel apModel : apList) {
      // A row with a pmac takes its latitude and longitude from the matching BBU record before
      // distance and bearing are computed from that location.
      if(!TextUtils.isEmpty(apModel.getPmac())){
        APModel bbuModel =new APTable().getAllRangerBBU(deviceType,apModel.getPmac());
        apModel.setLatitude(bbuModel.getLatitude());
        apModel.setLongitude(bbuModel.getLongitude());
      }

      // Initialize distance
      apModel.setDistance(smLocation.distanceTo(apModel.getLocation()));
      // Initialize bearing
      apModel.setBearing(Math.round(smLocation.bearingTo(apModel.getLocation())));

      // Initialize Sub-Band
      String subBand = frequencyTable.getBandForFrequency(apModel.getFrequency(), deviceType);
      // The sub-band is looked up from the AP's frequency text, and the later filter matches it
      // against the bands the SM supports.
      apModel.setSubBand(subBand);
    }

    InstallerLog.i(TAG, apList.size()+ " valid APs in DB for "+ deviceType);

    // Sorting by distance, nearest first, is what lets the range check below stop the loop at the
    // first AP that is out of range.
    Collections.sort(apList, (ap1, ap2) -> Float.compare(ap1.getDistance(), ap2.getDistance()));

    // Get the Sub-Bands supported by the SM
    List<String> smSupportedBands = new ArrayList<>();
    if (deviceType == SMType.ePMP)
    {
       // Integer.valueOf throws NumberFormatException when bands is not numeric for ePMP.
       smSupportedBands = EPMPUtils.getSubBandsByModel(Integer.valueOf(bands));
      InstallerLog.d(TAG, "SM Supported Bands: "+smSupportedBands.toString());
    }
    else if(deviceType == SMType.PMP)
    {
      List<String> subBands = ConfigureRadioScanFragment.getBands(bands);
      smSupportedBands = subBands;
    }


    InstallerLog.d(TAG, "SM Supported Bands: " + smSupportedBands.toString());

    // Removal walks backwards by index so that removing an entry does not shift the entries not
    // yet visited. For any type other than ePMP or PMP, smSupportedBands stays empty, so this loop
    // removes every AP.
    if (deviceType != SMType.cnRanger)
      for (int i = apList.size() - 1; i >= 0; i--)
      {
          APModel apModel = apList.get(i);
          if (!smSupportedBands.contains(apModel.getSubBand()))
          {
              InstallerLog.d(TAG, "AP(" + apModel.getDeviceName() + ") not supported by SM");
              apList.remove(i);
          }
      }

    // For cnRanger, entries with no frequency or with a latitude of exactly 0 are dropped instead
    // of being filtered by band.
    if (deviceType == SMType.cnRanger)
      for (int i = apList.size() - 1; i >= 0; i--)
      {
        APModel apModel = apList.get(i);
        if (TextUtils.isEmpty(apModel.getFrequency()) || apModel.getLatitude() == 0) {
          InstallerLog.d(TAG, "AP(" + apModel.getDeviceName() + ") is cnRanger BBU");
          apList.remove(i);
        }
      }

    // Tracks the tower names already accepted, so at most one AP per named tower reaches the
    // result. APs with no tower name are never deduplicated.
    List<APModel> finalAPList   = new ArrayList<>();
    Set<String> towerNameSet    = new HashSet<>();

    // Max 3 APs to show in UI
    for (int i=0; i < apList.size() && finalAPList.size() < 3; i++) {
      APModel apModel = apList.get(i);
      String towerName = apModel.getTowerName();
      Location apLocation = apModel.getLocation();

      // This bearing runs from the AP to the SM, the opposite of the stored SM-to-AP bearing,
      // because the facing test compares it with the AP's azimuth.
      int bearing = Math.round(apLocation.bearingTo(smLocation));

      InstallerLog.i(TAG, "AP: " + apModel.getDeviceName() + "("
              + apLocation.getLatitude() + "," + apLocation.getLongitude()
              + ") Distance: " + apModel.getDistance()
              +" Az:"+apModel.getAzimuth()
              +" BeamWidth:"+apModel.getBeamWidth()
              +" Bearing: "+apModel.getBearing());

      // AP from same tower is already added
      if (!TextUtils.isEmpty(towerName) && towerNameSet.contains(towerName)) {
        // If we have more nearby APs after this one, then continue looping
        InstallerLog.d(TAG, towerName+": AP from the same tower is already added. Skipping...");
        continue;
      }

      // check if the AP is within max range
      float maxRangeInMeters = apModel.getMaxRange() * 1609.344f; // miles to meters
      // Max range is in miles, e.g. 5 miles becomes 8046.72 m, so an AP at 9000 m fails. Since the
      // list is sorted ascending, every AP after it is also farther away.
      if (maxRangeInMeters < apModel.getDistance()) {
        InstallerLog.d(TAG, "AP is beyond MAX RANGE: "+apModel.getMaxRange());
        break; // remaining APs are further away
      }

      // Check if the AP is facing the SM
      if ( isSameDirection( normalize(apModel.getAzimuth()),
                            apModel.getBeamWidth(),
                            bearing ))
      {
        InstallerLog.i(TAG,"Same Direction!!");
        // A tower name is recorded only when its AP is accepted, so an AP that does not face the
        // SM does not block another AP on the same tower.
        finalAPList.add(apModel);
        if (!TextUtils.isEmpty(towerName)) // Add tower only if BBU has unique tower name
          towerNameSet.add(towerName);
      }
      else {
        InstallerLog.i(TAG,"Nope");
      }

    }

    return finalAPList;
  }

  /**
   * Checks if two bearings are in same direction considering beamwidth
   * @param azimuth1 azimuth of AP (1st)
   * @param beamwidth beamwidth of the antenna
   * @param azimuth2 azimuth from AP to SM
   * @return true if the bearings are in the same direction, false if not
   */
  private static boolean isSameDirection(int azimuth1, int beamwidth, int azimuth2) {
    InstallerLog.d(TAG, "isSameDirection: Az: "+azimuth1 +" BeamWidth: "+beamwidth+" Bearing:"+azimuth2);
    // Integer division drops odd halves: a beamwidth of 61 gives 30.
    int halfBeamWidth = beamwidth / 2;
    int start = normalize(Math.round(azimuth1 - halfBeamWidth));
    int end   = normalize(Math.round(azimuth1 + halfBeamWidth));
    InstallerLog.d(TAG, "isSameDirection: start: "+start+" end: "+end);
    // When start < end the sector does not cross ±180, e.g. azimuth 350 normalizes to -10,
    // beamwidth 60 gives -40..20, and bearing 5 is inside. When it wraps, e.g. azimuth 170 gives
    // start 140 and end -160, a bearing is outside only if it lies between -160 and 140, so 150
    // and -170 pass while 0 fails.
    if (start < end)
      return (azimuth2 < start || azimuth2 > end) ? false : true;
    else
      return (azimuth2 < start && azimuth2 > end) ? false : true;
  }

  /**
   * Normalizes an angle. For example, 376 will become 16 after normalization.
   * @param angle the angle in degree
   * @return the normalized angle
   */
  private static int normalize(int angle) {
    // Adds or subtracts 360 once, e.g. 200 becomes -160, which brings the value into the -180..180
    // range that Location.bearingTo returns, so the two can be compared directly.
    int normalized = angle;
    if (normalized > 180) {
        normalized = normalized - 360;
    }
    if (normalized < -180) {
        normalized = normalized + 360;
    }
    InstallerLog.d(TAG, "normalize: input: "+angle+" output: "+normalized);
    return normalized;
}

  /**
   * Scales, rounds and scales back, e.g. 3.14159 with 2 places gives round(314.159) / 100 = 3.14.
   */
  public static double round(double value, int places) {
    double scale = (int) Math.pow(10, places);
    return Math.round(value * scale) / scale;
  }

  /**
   * Rebuilds the scan selection from scratch: every frequency and bandwidth row is deselected,
   * then the frequencies of all APs in the database are selected, then bandwidths are selected per
   * device type. Any exception is logged and swallowed, and steps already done are not undone.
   */
  public static void updateScanListFromAPList(List<APModel> apModelList) {
    try {
      FrequencyTable frequencyTable = new FrequencyTable();
      frequencyTable.updateAllRowsDeselected();

      BandwidthTable bandwidthTable = new BandwidthTable();
      bandwidthTable.updateAllRowsDeselected();

      List<String> uniqueFreqList = new APTable().getUniqueFrequencies();
      int freqCount = frequencyTable.selectAllFrequencies(uniqueFreqList);

      InstallerLog.i(TAG, freqCount+" frequencies selected!");

      // selectBandwidths removes matched APs from apModelList, so the PMP pass runs first and the
      // ePMP pass sees only the APs that PMP did not use. The caller's list is also changed.
      int count = selectBandwidths(apModelList, uniqueFreqList, SMType.PMP);
      InstallerLog.i(TAG, count+" Bandwidths selected for "+SMType.PMP);

      count = selectBandwidths(apModelList, uniqueFreqList, SMType.ePMP);
      InstallerLog.i(TAG, count+" Bandwidths selected for "+SMType.ePMP);
    }
    catch (Exception e) {
      InstallerLog.e(TAG, "Scan List update error: "+e.getMessage());
      InstallerLog.e(TAG, e);
    }

  }

  /**
   * Builds a band-to-bandwidths map from the AP list and passes it to BandwidthTable to select
   * rows. It returns the count that selectBandwidths reports there.
   */
  private static int selectBandwidths(List<APModel> apList, List<String> uniqueFreqList, SMType devType) {
    // Get frequency models
    FrequencyTable frequencyTable = new FrequencyTable();
    List<FrequencyModel> freqModels = frequencyTable.getFrequencyModels(uniqueFreqList, devType);
    InstallerLog.i(TAG, "Frequency Models: "+freqModels.size());
    InstallerLog.i(TAG, "Nearby AP Models: "+apList.size());

    // get unique bands from frequency models
    Set<String> bands = new HashSet<>();
    for (FrequencyModel fm : freqModels) {
      bands.add(fm.getBand());
    }

    InstallerLog.i(TAG, "Bands: "+bands.size());

    // Initialize band:bandwidth map
    Map<String, Set<String>> bandWidthMap = new HashMap<>();
    for (String b : bands) {
      bandWidthMap.put(b, new HashSet<>());
    }

    // An AP matches when its frequency text equals the model's exactly, e.g. "5550" matches "5550"
    // but not "5550.0". Each matched AP adds its bandwidth to that band's set and is removed
    // through the iterator, so it counts for only one frequency.
    for (FrequencyModel fm : freqModels) {
      String frqNum = fm.getFrequency();
      String bandVal = fm.getBand();
      Iterator<APModel> it = apList.iterator();
      while (it.hasNext()) {
        APModel apModel = it.next();
        String bandwidth = apModel.getBandwidth();
        if (apModel.getFrequency().equals(frqNum)) {
          Set<String> bandWidthSet = bandWidthMap.get(bandVal);
          bandWidthSet.add(bandwidth);
          InstallerLog.i(TAG, bandVal+": "+frqNum+"/"+bandwidth+": "+bandWidthMap.get(bandVal).toString());
          // remove the AP model because it is already used
          it.remove();
        }
      }
    }

    // Now convert the bandwidth sets to array list
    HashMap<String, ArrayList<String>> listBandWidthMap = new HashMap<>();
    // The sets are copied into ArrayLists because BandwidthTable.selectBandwidths takes lists.
    // Duplicate bandwidths were already merged by the sets.
    for (String b : bands) {
      listBandWidthMap.put(b, new ArrayList<>(bandWidthMap.get(b)));
    }

    InstallerLog.i("Bandwidth map", listBandWidthMap.toString());
    BandwidthTable bandwidthTable = new BandwidthTable();

    // Select bandwidths
    return bandwidthTable.selectBandwidths(listBandWidthMap, devType);
  }

  /**
   * Fills in coordinates for APs that have a tower name but a latitude and longitude of exactly 0,
   * using the first tower with an equal name. Each change is written back by _id, and count adds
   * up the row counts that update returns.
   */
  public static void updateAPLocationFromTowers() {
    APTable apTable = new APTable();
    TowerTable towerTable = new TowerTable();
    List<APModel> apModels = apTable.getAll();
    List<Tower> towers = towerTable.getAll();

    int count = 0;
    for (APModel ap : apModels) {
      String towerName = ap.getTowerName();
      // if AP has tower name but no location
      if(!TextUtils.isEmpty(towerName) && ap.getLatitude() == 0 && ap.getLongitude() == 0) {
        // Towers are loaded once before the loop and scanned linearly for each AP; break stops at
        // the first match, so duplicate tower names resolve to the earliest one.
        for (Tower tower : towers) {
          if (TextUtils.equals(tower.getName(), towerName)) {
            ap.setLatitude(tower.getLatitude());
            ap.setLongitude(tower.getLongitude());
            // Update AP to DB
            String where = "_id=?";
            String[] args = {String.valueOf(ap.getDbID())};
            count += apTable.update(ap, where, args);
            break;
          }
        }
      }
    }

    InstallerLog.i(TAG, count + " APs location updated");
  }

  /**
   * Maps the device type to a fixed file name in the app's private files directory and overwrites
   * that file with data as UTF-8. UNKNOWN is logged and any other type returns silently, without
   * writing.
   */
  public static void writeConfigToFile(String data, SMType deviceType) throws IOException {
    String fileName;
    switch (deviceType) {
      case PMP:
        fileName = "pmp.cfg";
        break;
      case ePMP:
        fileName = "epmp.json";
        break;
      case UNKNOWN:
        InstallerLog.e(TAG, "Error: UNKNOWN Device Type. Aborting storage operation.");
        return;
      default:
        return;
    }
    File configFile = new File(CambiumApplication.getAppContext().getFilesDir(), fileName);
    String encoding = "UTF-8";
    FileUtils.writeStringToFile(configFile, data, encoding);
  }

  /**
   * Deletes both per-device config files. File.delete returns false for a missing file, so a log
   * line appears only for files that actually existed.
   */
  public static void deleteConfigFiles() {
    File context_dir = CambiumApplication.getAppContext().getFilesDir();
    File pmp_config = new File(context_dir, "pmp.cfg");
    boolean pmpDeleted = pmp_config.delete();
    if (pmpDeleted)
      InstallerLog.i(TAG, "PMP Initial Config Deleted");

    File epmp_config = new File(context_dir, "epmp.json");
    boolean epmpDeleted = epmp_config.delete();
    if (epmpDeleted)
      InstallerLog.i(TAG, "ePMP Initial Config Deleted");
  }

  /**
   * Deletes only the file for the given type; other types do nothing. A null smType throws
   * NullPointerException at the equals call.
   */
  public static void deleteConfigFiles(SMType smType) {
    File context_dir = CambiumApplication.getAppContext().getFilesDir();

    if (smType.equals(SMType.ePMP)) {
      File epmp_config = new File(context_dir, "epmp.json");
      boolean epmpDeleted = epmp_config.delete();
      if (epmpDeleted)
        InstallerLog.i(TAG, "ePMP Initial Config Deleted");
    }

    else if (smType.equals(SMType.PMP)) {
      File pmp_config = new File(context_dir, "pmp.cfg");
      boolean pmpDeleted = pmp_config.delete();
      if (pmpDeleted)
        InstallerLog.i(TAG, "PMP Initial Config Deleted");
    }
  }

  /**
   * Suppresses repeat reports: when both activity and OID equal the last saved pair and timestamp
   * is at most 120000 ms after the saved one, the call returns before logging. Any other call
   * overwrites the saved triple and forwards to Analytics.
   */
  public static void logAgentTimeout(String activity, SMType deviceType, String ipAddress, OID oid, long timestamp) {
    final PrefManager prefManager = PrefManager.getInstance();

    String lastActivity = prefManager.getString("ATO_ACTIVITY");
    String lastOID = prefManager.getString("ATO_OID");
    if (activity.equals(lastActivity) && oid.toDottedString().equals(lastOID)) {
      long lastTimestamp = prefManager.getLong("ATO_TIMESTAMP");
      // Example: last at 1,000,000 and now at 1,100,000 gives a gap of 100000, which is within the
      // window, so the call returns. A gap of exactly 120000 also counts as within. The timestamp
      // must use the same clock and unit as the stored one.
      if (timestamp - lastTimestamp > 120000) { // more than 2 min
        InstallerLog.i(TAG, "Same OID log was reported before 2 min");
      }
      else { // Within 2 min since last report
        InstallerLog.i(TAG, "Same OID log already reported within 2 min");
        return;
      }
    }
    InstallerLog.e(TAG, "logAgentTimeout:: " + activity + "::" + deviceType + ":" + oid.toDottedString());
    // Save the new data
    prefManager.putString("ATO_ACTIVITY", activity);
    prefManager.putString("ATO_OID", oid.toDottedString());
    prefManager.putLong("ATO_TIMESTAMP", timestamp);
    // Log the error to Analytics
    Analytics.logAgentTimeout(activity, deviceType, ipAddress, oid.toDottedString());
  }

  /**
   * Three fixed APs in ascending distance order, the same order getNearbyAPs produces. They are
   * returned as they are in demo mode, with no range, tower or direction checks.
   */
  public static List<APModel> getDemoNearbyAPList() {
    List<APModel> apModelList = new ArrayList<>();
    APModel apModel;

    apModel = new APModel();
    apModel.setTowerName("Tower 1");
    apModel.setDeviceName("AP 1");
    apModel.setDistance(600);
    apModel.setLatitude(11.997319635239515);
    apModel.setLongitude(75.72637260513969);
    apModel.setBearing(90);
    apModel.setMac("88:98:57:88:89:89");

    apModel.setColorCode("99");
    apModel.setBandwidth("10MHz");
    apModel.setFrequency("5550");
    apModelList.add(apModel);

    apModel = new APModel();
    apModel.setTowerName("Tower 2");
    apModel.setDeviceName("AP Controller Vendor 2");
    apModel.setDistance(1200);
    apModel.setBearing(-75);
    apModel.setMac("88:98:57:88:89:89");

    apModel.setColorCode("85");
    apModel.setBandwidth("10MHz");
    apModel.setFrequency("5560");
    apModel.setLatitude(11.98400668588642);
    apModel.setLongitude(75.67484743588327);
    apModelList.add(apModel);

    apModel = new APModel();
    apModel.setTowerName("Tower 3");
    apModel.setMac("88:98:57:88:89:89");
    apModel.setDeviceName("AP 3");
    apModel.setDistance(1800);
    apModel.setBearing(45);

    apModel.setColorCode("78");
    apModel.setBandwidth("10MHz");
    apModel.setFrequency("5570");
    apModel.setLatitude(11.89982915351466);
    apModel.setLongitude(75.73506669829861);
    apModelList.add(apModel);

    return apModelList;
  }

  /**
   * Returns false when minVersionRequired is empty. Otherwise it returns true when appVersion
   * orders at or below minVersionRequired under ComparableVersion, e.g. "1.2" against "1.10" gives
   * true.
   */
  public static boolean checkIfServerVersionSuits(String appVersion, String minVersionRequired) {
    if (TextUtils.isEmpty(minVersionRequired))
      return false;
    ComparableVersion requiredComVer = new ComparableVersion(minVersionRequired);
    ComparableVersion appComVer = new ComparableVersion(appVersion);
    return appComVer.compareTo(requiredComVer) <= 0;
  }

  /**
   * Server type "1" reads syncTimestamp and "2" reads SyncTimestampOP; any other value throws
   * IllegalArgumentException. A stored 0 means no sync has happened and yields "Never".
   */
  public static String getLastSyncTime(String serverType)
  {
    long syncTime;
    String prettyTime;

    switch (serverType) {
      case "1":
        syncTime = PrefManager.getInstance().getLong("syncTimestamp");
        break;
      case "2":
        syncTime = PrefManager.getInstance().getLong("SyncTimestampOP");
        break;
      default:
        throw new IllegalArgumentException("Invalid Server Type: "+serverType);
    }

    if(syncTime == 0)
      return "Never";

    long currentTime = System.currentTimeMillis();
    long diffMillis = currentTime - syncTime;
    // Hours are total hours, not hours within the day, while mins are minutes within the hour.
    // Example: a 90-minute gap gives days 0, hours 1, mins 30, so the text is "1 hour ago"; 40
    // seconds gives "less than a minute ago".
    int hours = (int)(diffMillis / (1000 * 60 * 60));
    int mins = (int) (diffMillis / (1000 * 60) % 60);
    long days = TimeUnit.MILLISECONDS.toDays(diffMillis);

    if (days >= 1)
      prettyTime = (days == 1) ?  days + " Day ago" : days + " Days ago";
    else if (hours >= 1)
      prettyTime = (hours == 1) ? hours + " hour ago" : hours+" hours ago";
    else
      prettyTime = (mins < 1) ? "less than a minute ago" : (mins == 1) ? mins + " minute ago" : mins + " minutes ago";
    return prettyTime;
  }


  /**
   * Receivers registered with this filter get the four download and cancel actions. The strings
   * must match the actions the broadcaster sends exactly.
   */
  public static IntentFilter getDownloadBroadcastFilter()
  {
      IntentFilter intent_filter = new IntentFilter();
      intent_filter.addAction("DOWNLOAD_COMPLETE");
      intent_filter.addAction("DOWNLOAD_PROGRESS");
      intent_filter.addAction("DOWNLOAD_ERROR");
      intent_filter.addAction("CANCEL_SUCCESS");
      return intent_filter;
  }

  /**
   * Shows a one-field password dialog pre-filled with the stored password for the device type. The
   * field is stored only when OK is pressed.
   */
  public static void showInstallerPasswordChangeDialog(Context context, SMType type) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.installer_password);

    LinearLayout linearLayout = new LinearLayout(context);
    linearLayout.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);

    int margin_line = OSUtil.dipToPixelsV1(context, 24f);
    lp.setMargins(margin_line, 0, margin_line, 0);

    final EditText editText = new EditText(context);
    editText.setLayoutParams(lp);
    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    editText.setLines(1);
    editText.setMaxLines(1);
    editText.setHint(R.string.installer_password);

    editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_eye, 0);

    // Any type other than PMP or ePMP uses the cnRangerPass key, both here and in the OK handler,
    // so reading and saving always go to the same key.
    if (type == SMType.PMP)
      editText.setText(PrefManager.getInstance().getString("PMP_HTTP_PASS"));
    else if (type == SMType.ePMP)
      editText.setText(PrefManager.getInstance().getString("ePMP_HTTP_PASS"));
    else
      editText.setText(PrefManager.getInstance().getString("cnRangerPass"));

    linearLayout.addView(editText, 0);

    PasswordUtil.setUp(editText);
    builder.setView(linearLayout);
    // The lambda keeps the final editText and reads its text when the button is clicked, not when
    // the dialog is built.
    builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
      String password = editText.getText().toString();
      if (type == SMType.PMP)
        PrefManager.getInstance().putString("PMP_HTTP_PASS", password);
      else if (type == SMType.ePMP)
        PrefManager.getInstance().putString("ePMP_HTTP_PASS", password);
      else
        PrefManager.getInstance().putString("cnRangerPass", password);
    });
    // With cancelable off, back presses and outside taps do not dismiss the dialog, so OK is the
    // only way to close it.
    builder.setCancelable(false);
    builder.show();
  }

  /**
   * Returns the security type code and its model. Code "1" means PSK and "2" means AAA; any other
   * code gets a null model. With no install summary, the values come from prefs keyed by device
   * type; otherwise the stored type is read from the summary and its row is loaded from the PSK or
   * AAA table.
   */
  public static SecurityBundle getSecurityBundle(InstallSummary installSummary,
                                                  PrefManager prefManager, SMType smType) {
    SecurityBundle bundle;
    SecurityModel securityModel;
    String securityType;

    // PMP reads keySecurityType as a string, which is the form initLivePref converts it to; ePMP
    // reads its own key.
    if (installSummary == null) {
      // Reading values from prefs
      if (smType == SMType.PMP)
        securityType = prefManager.getString("keySecurityType", "0");
      else securityType = prefManager.getString("keySecurityTypeEPMP", "0");
      switch (securityType) { // from prefs
        case "1":
          PSKConfig pskConfig = new PSKConfig();
          // forType is set to INSTALL_SUMMARY so the built model has the same owner type as rows
          // loaded for a summary, which lets areSettingsUpdated compare it and save it directly.
          pskConfig.setForType("INSTALL_SUMMARY");
          if (smType == SMType.PMP) {
            // PMP
            int pskType = prefManager.getInt("PSK_KEY_TYPE", 0);
            int pskType256 = prefManager.getInt("PSK_KEY_TYPE_256", 0);
            pskConfig.setPskType(pskType);
            pskConfig.setPskType256(pskType256);
            pskConfig.setKey(prefManager.getString("PSK_KEY_VALUE", null));
            pskConfig.setKey256(prefManager.getString("PSK_KEY_VALUE_256", null));
          } else {
            // ePMP
            int pskType = prefManager.getInt("PSK_KEY_TYPE_ePMP", 0);
            pskConfig.setPskType(pskType);
            // For ePMP, PSK type 0 always uses the resource default key and ignores any stored
            // value. Other types use the stored key, with that default as a fallback.
            if (pskType == 0)
              pskConfig.setKey(ResourceUtil.getString(R.string.default_psk_ePMP));
            else
              pskConfig.setKey(prefManager.getString("PSK_KEY_VALUE_ePMP",
                      ResourceUtil.getString(R.string.default_psk_ePMP)));
          }
          securityModel = pskConfig;
          break;
        case "2":
          AAAConfig aaaConfig = new AAAConfig();
          aaaConfig.setForType("INSTALL_SUMMARY");
          if (smType == SMType.PMP) {
            // PMP
            aaaConfig.setAaaSecurityType(prefManager.getInt("AAASecurityType"));
            aaaConfig.setUsername(prefManager.getString("AAA_USERNAME"));
            aaaConfig.setPassword(prefManager.getString("AAA_PASSWORD", "password"));
            aaaConfig.setPhase1(prefManager.getInt("PHASE1", 0));
            aaaConfig.setPhase2(prefManager.getInt("PHASE2", 2));
            aaaConfig.setIdentity(prefManager.getString("IDENTITY", ResourceUtil.getString(R.string.identity_default_value)));
            aaaConfig.setRealmEnabled(prefManager.getBoolean("REALM_ENABLED", true));
            aaaConfig.setRealm(prefManager.getString("REALM", ResourceUtil.getString(R.string.realm_default_value)));
          } else {
            // ePMP
            aaaConfig.setAaaSecurityType(prefManager.getInt("AAASecurityTypeEPMP"));
            aaaConfig.setUsername(prefManager.getString("AAA_USERNAME_ePMP"));
            aaaConfig.setPassword(prefManager.getString("AAA_PASSWORD_ePMP", "cambium"));
            aaaConfig.setIdentity(prefManager.getString("IDENTITY_ePMP", ResourceUtil.getString(R.string.identity_default_value)));
            aaaConfig.setRealm(prefManager.getString("REALM_ePMP", ResourceUtil.getString(R.string.realm_default_value_ePMP)));
            // The ePMP path fixes phase1, phase2 and realm-enabled instead of reading them from
            // prefs.
            aaaConfig.setPhase1(0);
            aaaConfig.setPhase2(0);
            aaaConfig.setRealmEnabled(true);
          }
          securityModel = aaaConfig;
          break;
        default:
          securityModel = null;
          break;
      }
    } else {
      // Reading values from database
      PSKTable pskTable;
      AAATable aaaTable;
      securityType = installSummary.getSecurity();

      // The type code comes from the saved summary, and the row is looked up by owner type
      // INSTALL_SUMMARY and the summary's database id.
      switch (securityType) {
        case "1":
          pskTable = new PSKTable();
          securityModel = pskTable.get("INSTALL_SUMMARY", installSummary.getDbID());
          break;
        case "2":
          aaaTable = new AAATable();
          securityModel = aaaTable.get("INSTALL_SUMMARY", installSummary.getDbID());
          break;
        default:
          securityModel = null;
          break;
      }
    }

    bundle = new SecurityBundle(securityType, securityModel);
    return bundle;
  }

  /**
   * Loads the security row owned by a work order and re-owns it for the install summary. Resetting
   * dbID to 0 makes areSettingsUpdated insert it as a new summary row rather than update the work
   * order's row.
   */
  private static SecurityBundle getWorkOrderSecurityBundle(WorkOrder workOrder,
                                                           InstallSummary installSummary) {

    SecurityBundle bundle;
    SecurityModel securityModel;
    String securityType;

    // Reading values from database
    PSKTable pskTable;
    AAATable aaaTable;
    securityType = workOrder.getSecurity();

    switch (securityType) {
      case "1":
        pskTable = new PSKTable();
        PSKConfig pskConfig = pskTable.get("WORK_ORDER", workOrder.getDbID());
        pskConfig.setDbID(0);
        pskConfig.setForType("INSTALL_SUMMARY");
        pskConfig.setForId(installSummary.getDbID());
        securityModel = pskConfig;
        break;
      case "2":
        aaaTable = new AAATable();
        AAAConfig aaaConfig = aaaTable.get("WORK_ORDER", workOrder.getDbID());
        aaaConfig.setDbID(0);
        aaaConfig.setForType("INSTALL_SUMMARY");
        aaaConfig.setForId(installSummary.getDbID());
        securityModel = aaaConfig;
        break;
      default:
        securityModel = null;
        break;
    }

    bundle = new SecurityBundle(securityType, securityModel);
    return bundle;
  }

 /**
  * Compares the summary's saved security with the source, which is prefs when workOrder is null
  * and the work order otherwise. If they differ, the source is written to the summary and its
  * tables. Returns whether a difference was found.
  */
 public static boolean areSettingsUpdated(InstallSummary installSummary,
                                          WorkOrder workOrder,
                                          PrefManager prefManager) {
    SMType smType = installSummary.getSmType();
    SecurityBundle workOrderBundle;
    SecurityBundle prefBundle;
    // workOrderBundle holds the summary's saved values in both branches; prefBundle holds the
    // source being applied.
    if (workOrder == null) {
      workOrderBundle = getSecurityBundle(installSummary, prefManager, smType);
      prefBundle = getSecurityBundle(null, prefManager, smType);
      // The prefs model is pointed at this summary's id so that a later insert or update links it
      // to the summary. Type "0" is skipped because its model is null.
      if(!prefBundle.securityType.equals("0"))
        prefBundle.securityModel.setForId(installSummary.getDbID());
    }
    else {
      workOrderBundle = getSecurityBundle(installSummary, prefManager, smType);
      prefBundle = getWorkOrderSecurityBundle(workOrder, installSummary);
    }

    // A saved type of "0" differs only when the source is not "0", so the null models are never
    // compared. Otherwise a different code, or a nonzero compareTo between models, counts as
    // changed; e.g. saved "1" and source "2" gives true.
    boolean isDiff = workOrderBundle.securityType.equals("0") ? !prefBundle.securityType.equals("0")
            : !workOrderBundle.securityType.equals(prefBundle.securityType) ||
            workOrderBundle.securityModel.compareTo(prefBundle.securityModel) != 0;
    // The summary's security code is updated before the tables, and the switch below reads the new
    // code back from the summary.
    if (isDiff) {
      installSummary.setSecurity(prefBundle.securityType);
      InstallSummaryTable installSummaryTable = new InstallSummaryTable();
      installSummaryTable.updateByDbId(installSummary);
      PSKTable pskTable = new PSKTable();
      AAATable aaaTable = new AAATable();
      switch (installSummary.getSecurity()) {
        case "1":
          PSKConfig pskConfig = (PSKConfig) prefBundle.securityModel;
          // A model with a positive dbID updates its existing row; others, such as re-owned
          // work-order models with dbID 0, are inserted.
          if (pskConfig.getDbID() > 0)
            pskTable.updateById(pskConfig);
          else pskTable.insert(pskConfig);
          // Each branch deletes the other kind's row for this summary, so at most one security row
          // stays linked to it; type "0" deletes both.
          aaaTable.delete("INSTALL_SUMMARY", installSummary.getDbID());
          break;
        case "2":
          AAAConfig aaaConfig = (AAAConfig) prefBundle.securityModel;
          if (aaaConfig.getDbID() > 0)
            aaaTable.updateById(aaaConfig);
          else aaaTable.insert(aaaConfig);
          pskTable.delete("INSTALL_SUMMARY", installSummary.getDbID());
          break;
        case "0":
          pskTable.delete("INSTALL_SUMMARY", installSummary.getDbID());
          aaaTable.delete("INSTALL_SUMMARY", installSummary.getDbID());
          break;
      }
    }
    return isDiff;
  }

  /**
   * Inverse of the 1609.344 miles-to-meters factor used in getNearbyAPs, e.g. 1609.344 m gives
   * about 1.0.
   */
  public static double getMilesFromMeters(float metres) {
    return metres * 0.000621371192;
  }

  /**
   * Pairs a security type code with its model, which is null for "0" or an unrecognized code. The
   * fields are package-private and are read directly by areSettingsUpdated.
   */
  static class SecurityBundle {
    String securityType;
    SecurityModel securityModel;

    SecurityBundle(String securityType, SecurityModel securityModel) {
      this.securityType = securityType;
      this.securityModel = securityModel;
    }
  }
}
