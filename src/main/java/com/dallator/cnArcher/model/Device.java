/*
 * Describes a device: tower, type, MAC, network id, location, mode, model, parent MAC, a managed
 * flag and an optional nested Info. Because Device itself extends Info, getInfo falls back to the
 * device when no nested Info is set. config() fills the onboarding display fields on that
 * effective Info. It defaults a missing username to "Unknown" and turns the numeric onboarding
 * state into a label, icon and colour, so call it before showing onboarding status.
 */
package com.dallator.cnArcher.model;

import android.graphics.Color;

import androidx.databinding.BaseObservable;

import com.dallator.cnArcher.R;

import java.util.List;

public class Device extends Info {

    private static final String UNKNOWN = "Unknown";

    private String tid;
    private String eType;
    private String mac;
    private String nid;
    private Loc loc;
    private String mode;
    private String model;
    private String pmac;

    /**
     * When info is null, getInfo returns this, so callers always get a non-null Info.
     */
    private Info info;
    private boolean isMgd;

    public String getEType() {
        return eType;
    }

    public void setEType(String eType) {
        this.eType = eType;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getNid() {
        return nid;
    }

    public void setNid(String nid) {
        this.nid = nid;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }


    public Loc getLoc() {
        return loc;
    }

    public void setLoc(Loc loc) {
        this.loc = loc;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getPmac() {
        return pmac;
    }

    public void setPmac(String pmac) {
        this.pmac = pmac;
    }

    public Info getInfo() {
        return info == null ? this : info;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public boolean isIsMgd() {
        return isMgd;
    }

    public void setIsMgd(boolean isMgd) {
        this.isMgd = isMgd;
    }

    public void config() {
        try {
            // The username default goes onto whichever Info is in effect: the nested one if set,
            // otherwise this device.
            if(this.info != null){
                if (info.getOnboarding().getUsername() == null) {
                    info.getOnboarding().setUsername(UNKNOWN);
                }
            }else {
                if (this.getOnboarding().getUsername() == null) {
                    this.getOnboarding().setUsername(UNKNOWN);
                }
            }

        } catch (Exception e) {
            // Any exception above, such as a null onboarding, lands here. The username is set only
            // if onboarding exists, so a null onboarding is left untouched.
            if (getInfo().getOnboarding() != null) {
                getInfo().getOnboarding().setUsername(UNKNOWN);
            }
        }

        // This local shadows the field and is never null, because getInfo falls back to this.
        Info info = getInfo();
        try {
            // State codes map as follows: -1 Not running, 1 Running, -2 Failed, 2 Success, -3
            // Skipped, 3 Complete. Negative codes are red, positive ones green, and all share one
            // icon. Any other value, such as 0, leaves the display fields unchanged.
            if (info.getOnboarding().getState() == -1) {
                info.getOnboarding().redableState = "Not running";
                info.getOnboarding().redableStateIcon = R.drawable.ic_view_module_black_24dp;
                info.getOnboarding().redableStateColor = Color.parseColor(RED);
            } else if (info.getOnboarding().getState() == 1) {
                info.getOnboarding().redableState = "Running";
                info.getOnboarding().redableStateIcon = R.drawable.ic_view_module_black_24dp;
                info.getOnboarding().redableStateColor = Color.parseColor(GREEN);
            } else if (info.getOnboarding().getState() == -2) {
                info.getOnboarding().redableState = "Failed";
                info.getOnboarding().redableStateIcon = R.drawable.ic_view_module_black_24dp;
                info.getOnboarding().redableStateColor = Color.parseColor(RED);
            } else if (info.getOnboarding().getState() == 2) {
                info.getOnboarding().redableState = "Success";
                info.getOnboarding().redableStateIcon = R.drawable.ic_view_module_black_24dp;
                info.getOnboarding().redableStateColor = Color.parseColor(GREEN);
            } else if (info.getOnboarding().getState() == -3) {
                info.getOnboarding().redableState = "Skipped";
                info.getOnboarding().redableStateIcon = R.drawable.ic_view_module_black_24dp;
                info.getOnboarding().redableStateColor = Color.parseColor(RED);
            } else if (info.getOnboarding().getState() == 3) {
                info.getOnboarding().redableState = "Complete";
                info.getOnboarding().redableStateIcon = R.drawable.ic_view_module_black_24dp;
                info.getOnboarding().redableStateColor = Color.parseColor(GREEN);
            }
        } catch (Exception ex) {
            // A null onboarding returns without changes; any other failure in the state mapping
            // marks the state "Unknown" in red.
            if (info.getOnboarding() == null) return;
            info.getOnboarding().redableState = "Unknown";
            info.getOnboarding().redableStateIcon = R.drawable.ic_view_module_black_24dp;
            info.getOnboarding().redableStateColor = Color.parseColor(RED);
        }
    }

    /**
     * Hex strings that Color.parseColor turns into the state colours above.
     */
    private static final String GREEN = "#0ba200";
    private static final String RED = "#ff0000";

    /**
     * Location with a type string and coordinates kept as strings. It extends BaseObservable so it
     * can be used with data binding.
     */
    public static class Loc extends BaseObservable{
        private String type;
        private List<String> coordinates;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public List<String> getCoordinates() {
            return coordinates;
        }

        public void setCoordinates(List<String> coordinates) {
            this.coordinates = coordinates;
        }
    }

}
