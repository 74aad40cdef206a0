/*
 * Holds the static IP address, subnet, gateway and preferred DNS for one work order and carries
 * them across a Parcel. writeToParcel and the private Parcel constructor must handle the fields in
 * the same order, with the base model fields first.
 */
package com.dallator.cnArcher.features.workorder;

import android.os.Parcel;
import android.os.Parcelable;

import com.dallator.cnArcher.base.db.model.BaseModel;

/**
 * Represents static IP Models for a work order.
 */
public class StaticIpConfig extends BaseModel {

    private int workOrderId;
    private String ip;
    private String subnet;
    private String gateway;
    private String prefDns;

    /**
     * Alias for workOrderId, so both accessor pairs read and write one field.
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

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getSubnet() {
        return subnet;
    }

    public void setSubnet(String subnet) {
        this.subnet = subnet;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getPrefDns() {
        return prefDns;
    }

    public void setPrefDns(String prefDns) {
        this.prefDns = prefDns;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // This order is the read order in the Parcel constructor: id, ip, subnet, gateway, DNS. A
        // field added to one side must be added to the other at the same spot.
        dest.writeInt(workOrderId);
        dest.writeString(ip);
        dest.writeString(subnet);
        dest.writeString(gateway);
        dest.writeString(prefDns);
    }

    /**
     * Required by the platform to rebuild instances from a Parcel. newArray only allocates an
     * empty array of the given size.
     */
    public static final Parcelable.Creator<StaticIpConfig> CREATOR
            = new Parcelable.Creator<StaticIpConfig>() {
        public StaticIpConfig createFromParcel(Parcel in) {
            return new StaticIpConfig(in);
        }

        public StaticIpConfig[] newArray(int size) {
            return new StaticIpConfig[size];
        }
    };

    public StaticIpConfig() {
        super();
    }

    private StaticIpConfig(Parcel in) {
        super(in);
        workOrderId = in.readInt();
        ip = in.readString();
        subnet = in.readString();
        gateway = in.readString();
        prefDns = in.readString();
    }

}
