/*
 * Holds the PPPoE connection settings tied to one work order and carries them across a Parcel. The
 * summary-id and work-order-id accessors read and write the same field. The Parcel constructor
 * reads values back in exactly the order writeToParcel wrote them, after the base model's own
 * fields.
 */
package com.dallator.cnArcher.features.workorder;

import android.os.Parcel;
import android.os.Parcelable;

import com.dallator.cnArcher.base.db.model.BaseModel;

public class PPPoEConfig extends BaseModel {

    private int workOrderId;
    private String accessConcentrator;
    private String serviceName;
    /**
     * New instances start with "none", but an instance built from a Parcel takes whatever value
     * was written, which may be null.
     */
    private String authType = "none";
    private String username;
    private String password;

    /**
     * Alias for workOrderId, so both accessor pairs share one field.
     */
    public int getSummaryId() {
        return workOrderId;
    }

    public void setSummaryId(int summaryId) {
        this.workOrderId = summaryId;
    }

    public int getWorkOrderId() {
        return workOrderId;
    }

    public void setWorkOrderId(int workOrderId) {
        this.workOrderId = workOrderId;
    }

    public String getAccessConcentrator() {
        return accessConcentrator;
    }

    public void setAccessConcentrator(String accessConcentrator) {
        this.accessConcentrator = accessConcentrator;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first, and the constructor calls super(in) first to match. Adding or
        // reordering a field here needs the same change in the constructor.
        super.writeToParcel(dest, flags);
        dest.writeInt(workOrderId);
        dest.writeString(accessConcentrator);
        dest.writeString(serviceName);
        dest.writeString(authType);
        dest.writeString(username);
        dest.writeString(password);
    }

    public static final Parcelable.Creator<PPPoEConfig> CREATOR
            = new Parcelable.Creator<PPPoEConfig>() {
        public PPPoEConfig createFromParcel(Parcel in) {
            return new PPPoEConfig(in);
        }

        public PPPoEConfig[] newArray(int size) {
            return new PPPoEConfig[size];
        }
    };

    /**
     * Used when building a new config, where authType keeps its default.
     */
    public PPPoEConfig() {
    }

    private PPPoEConfig(Parcel in) {
        super(in);
        workOrderId = in.readInt();
        accessConcentrator = in.readString();
        serviceName = in.readString();
        authType = in.readString();
        username = in.readString();
        password = in.readString();
    }

}
