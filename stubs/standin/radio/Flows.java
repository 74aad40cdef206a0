// Stand-in for the SM's own reactions to the app's SNMP SETs, only those the app's flows wait for:
// PMP scan list, rescan, registration by color code, reboot, software update, link test, spectrum analysis and
// cnMaestro onboarding; ePMP configuration save/apply flags, reboot, link test and cnMaestro onboarding.
package standin.radio;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Flows {

    private static final String EPMP_CONFIG = "1.3.6.1.4.1.17713.21.3.";

    private Flows() {
    }

    static void onSet(Radio radio, SnmpAgent agent, String key, String value, String oid) {
        if ("ePMP".equals(radio.family)) {
            onSetEPMP(radio, agent, key, value, oid);
            return;
        } else if (!"PMP".equals(radio.family)) {
            return;
        }
        switch (key) {
            case "rescan":
                rescan(radio, agent);
                break;
            case "rfScanList":
                // "0" empties the scan list; each rfScanListFrequency written then adds a row.
                if ("0".equals(value)) {
                    for (String row : radio.all().keySet()) {
                        if (row.startsWith("rfScanListFrequency.")) agent.remove(row);
                    }
                }
                break;
            case "rfScanListFrequency":
                int rows = 0;
                for (String row : radio.all().keySet()) {
                    if (row.startsWith("rfScanListFrequency.")) rows++;
                }
                agent.write("rfScanListFrequency." + (rows + 1), "int:" + value);
                break;
            case "colorCode":
                radio.later(3, () -> register(radio, agent));
                break;
            case "setDefaults":
                agent.write("sessionStatus", "SCANNING");
                break;
            case "reboot":
                agent.write("sessionStatus", "REBOOTING");
                radio.later(5, () -> register(radio, agent));
                break;
            case "updateDevice":
                agent.write("updateStatus", "int:100");
                radio.later(4, () -> agent.write("updateStatus", "int:1"));
                break;
            case "linkTestActionBox":
                agent.write("linkTestLastRunTime", "int:" + (System.currentTimeMillis() / 1000));
                break;
            case "spectrumAnalysisActionBox":
                if ("1".equals(value)) {
                    double seconds = Math.min(5, Double.parseDouble(agent.read("timedSpectrumAnalysisDurationBox").replaceAll("\\D", "")));
                    radio.later(seconds, () -> agent.write("spectrumAnalysisActionBox", "int:4"));
                }
                break;
            case "cnMaestroEnable":
                onboard(radio, agent, "cnMaestroStatus", value);
                break;
            default:
        }
    }

    private static void onSetEPMP(Radio radio, SnmpAgent agent, String key, String value, String oid) {
        int state = Integer.parseInt(agent.read("cambiumpmp80211ConfigurationState").replaceAll("\\D", ""));
        if (oid.startsWith(EPMP_CONFIG)) {
            // A changed setting waits for save (bit 1) and apply (bit 2).
            agent.write("cambiumpmp80211ConfigurationState", "int:" + (state | 6));
        }
        switch (key) {
            case "cambiumpmp80211ConfigurationSave":
                agent.write("cambiumpmp80211ConfigurationState", "int:" + (state & ~2));
                break;
            case "cambiumpmp80211ConfigurationApply":
                agent.write("cambiumpmp80211ConfigurationState", "int:" + (state & ~4));
                break;
            case "cambiumpmp80211DeviceReboot":
                // Back from the reboot, the SM scans (1) and registers (3) to its AP again.
                agent.write("cambiumpmp80211ConfigurationState", "int:0");
                agent.write("wirelessInterfaceConnectionState", "int:1");
                radio.later(5, () -> agent.write("wirelessInterfaceConnectionState", "int:3"));
                break;
            case "cambiumLinkTestStartForMAC":
                agent.write("cambiumLinkTestStatus", "int:1");
                radio.later(3, () -> agent.write("cambiumLinkTestStatus", "int:3"));
                break;
            case "cambiumDeviceAgentEnable":
                onboard(radio, agent, "cambiumCnsServConsStat", value);
                break;
            default:
        }
    }

    /** Enabling the device agent makes it connect to the cloud, which then waits for approval. */
    private static void onboard(Radio radio, SnmpAgent agent, String status, String enable) {
        if ("1".equals(enable)) {
            agent.write(status, "Connecting");
            radio.later(3, () -> agent.write(status, "Device Approval Pending"));
        } else {
            agent.write(status, "Disabled");
        }
    }

    /**
     * PMP scan: SCANNING, currentBandwidth steps through the bandwidths of the APs in the eval table every
     * 2 s, then scanCycleCount moves on by 2, which tells the app the scan is done.
     */
    private static void rescan(Radio radio, SnmpAgent agent) {
        agent.write("sessionStatus", "SCANNING");
        List<String> bandwidths = new ArrayList<>();
        for (Map.Entry<String, String> e : radio.all().entrySet()) {
            if (e.getKey().startsWith("evalChannelBandwidth.") && !bandwidths.contains(e.getValue())) {
                bandwidths.add(e.getValue());
            }
        }
        for (int i = 0; i < bandwidths.size(); i++) {
            String bandwidth = bandwidths.get(i);
            radio.later(2 * (i + 1), () -> agent.write("currentBandwidth", bandwidth));
        }
        radio.later(2 * bandwidths.size() + 2, () -> {
            int count = Integer.parseInt(agent.read("scanCycleCount").replaceAll("\\D", ""));
            agent.write("scanCycleCount", "int:" + (count + 2));
        });
    }

    /** The SM registers to the AP of the eval table whose color code it is set to; else it keeps scanning. */
    private static void register(Radio radio, SnmpAgent agent) {
        String colorCode = agent.read("colorCode").replaceAll("\\D", "");
        for (Map.Entry<String, String> e : radio.all().entrySet()) {
            if (e.getKey().startsWith("evalColorCode.") && !"0".equals(colorCode)
                    && e.getValue().replaceAll("\\D", "").equals(colorCode)) {
                String row = e.getKey().substring("evalColorCode.".length());
                agent.write("currentColorCode", colorCode);
                agent.write("currentChannelFreq", agent.read("evalFrequency." + row));
                agent.write("currentBandwidth", agent.read("evalChannelBandwidth." + row));
                agent.write("registeredToAp", agent.read("evalESN." + row));
                agent.write("sessionStatus", "REGISTERED");
                return;
            }
        }
        agent.write("sessionStatus", "SCANNING");
    }
}
