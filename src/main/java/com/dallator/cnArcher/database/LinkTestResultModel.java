/*
 * Holds one link test result for a work order: test time and mode plus downlink and uplink
 * throughput, modulation, vertical and horizontal SNR and efficiency, with every measurement kept
 * as a string. Getters and setters only store and return fields. The class moves between Android
 * components as a Parcelable: writeToParcel writes the parent's state and then each field, the
 * Parcel constructor reads them back in the same order, and CREATOR builds instances from a
 * parcel.
 */
package com.dallator.cnArcher.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.dallator.cnArcher.base.db.model.BaseModel;

public class LinkTestResultModel extends BaseModel
{

    /**
     * Written to and read from the parcel, but LinkTestResultTable fills the inherited dbID from
     * the _id column and never sets this field.
     */
    private int id;
    private int workOrderId;
    /**
     * Test time as text; LinkTestResultTable writes it only when it is non-empty and otherwise
     * leaves the TestTime column to its default.
     */
    private String time;
    private int testMode;
    private String downlinkThroughput;
    private String uplinkThroughput;
    private String downlinkModulation;
    private String uplinkModulation;
    /**
     * SNR values are split by direction and by V or H: the table stores uplinkSNRV in SNR_V_UP,
     * uplinkSNRH in SNR_H_UP, and the downlink pair in the matching _DOWN columns.
     */
    private String uplinkSNRV;
    private String uplinkSNRH;
    private String downlinkSNRV;
    private String downlinkSNRH;
    private String downlinkEfficiency;
    private String uplinkEfficiency;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getWorkOrderId()
    {
        return workOrderId;
    }

    public void setWorkOrderId(int workOrderId)
    {
        this.workOrderId = workOrderId;
    }

    public String getTime()
    {
        return time;
    }

    public void setTime(String time)
    {
        this.time = time;
    }

    public int getTestMode()
    {
        return testMode;
    }

    public void setTestMode(int testMode)
    {
        this.testMode = testMode;
    }

    public String getDownlinkThroughput()
    {
        return downlinkThroughput;
    }

    public void setDownlinkThroughput(String downlinkThroughput)
    {
        this.downlinkThroughput = downlinkThroughput;
    }

    public String getUplinkThroughput()
    {
        return uplinkThroughput;
    }

    public void setUplinkThroughput(String uplinkThroughput)
    {
        this.uplinkThroughput = uplinkThroughput;
    }

    public String getDownlinkModulation()
    {
        return downlinkModulation;
    }

    public void setDownlinkModulation(String downlinkModulation)
    {
        this.downlinkModulation = downlinkModulation;
    }

    public String getUplinkModulation()
    {
        return uplinkModulation;
    }

    public void setUplinkModulation(String uplinkModulation)
    {
        this.uplinkModulation = uplinkModulation;
    }


    public String getUplinkSNRV()
    {
        return uplinkSNRV;
    }

    public void setUplinkSNRV(String uplinkSNRV)
    {
        this.uplinkSNRV = uplinkSNRV;
    }

    public String getUplinkSNRH()
    {
        return uplinkSNRH;
    }

    public void setUplinkSNRH(String uplinkSNRH)
    {
        this.uplinkSNRH = uplinkSNRH;
    }

    public String getDownlinkSNRV()
    {
        return downlinkSNRV;
    }

    public void setDownlinkSNRV(String downlinkSNRV)
    {
        this.downlinkSNRV = downlinkSNRV;
    }

    public String getDownlinkSNRH()
    {
        return downlinkSNRH;
    }

    public void setDownlinkSNRH(String downlinkSNRH)
    {
        this.downlinkSNRH = downlinkSNRH;
    }

    public String getDownlinkEfficiency()
    {
        return downlinkEfficiency;
    }

    public void setDownlinkEfficiency(String downlinkEfficiency)
    {
        this.downlinkEfficiency = downlinkEfficiency;
    }

    public String getUplinkEfficiency()
    {
        return uplinkEfficiency;
    }

    public void setUplinkEfficiency(String uplinkEfficiency)
    {
        this.uplinkEfficiency = uplinkEfficiency;
    }

    @Override
    public String toString()
    {
        // Shows only the time and the two throughputs, leaving out mode, modulation, SNR and
        // efficiency.
        return "Test Time :: " + time + " , Downlink Throughput :: " + downlinkThroughput + " , Uplink Throughput : " + uplinkThroughput;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The parent's fields go first so that super(in) in the Parcel constructor reads exactly
        // what is written here, and the field order below must match the reads one for one, or
        // every later value shifts into the wrong field.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.id);
        dest.writeInt(this.workOrderId);
        dest.writeString(this.time);
        dest.writeInt(this.testMode);
        dest.writeString(this.downlinkThroughput);
        dest.writeString(this.uplinkThroughput);
        dest.writeString(this.downlinkModulation);
        dest.writeString(this.uplinkModulation);
        dest.writeString(this.uplinkSNRV);
        dest.writeString(this.uplinkSNRH);
        dest.writeString(this.downlinkSNRV);
        dest.writeString(this.downlinkSNRH);
        dest.writeString(this.downlinkEfficiency);
        dest.writeString(this.uplinkEfficiency);
    }

    /**
     * No-argument constructor used by LinkTestResultTable.toModelItem; every field starts at 0 or
     * null until the setters fill it.
     */
    public LinkTestResultModel()
    {
    }

    protected LinkTestResultModel(Parcel in)
    {
        // Reads the parent's state first, mirroring writeToParcel.
        super(in);
        this.id = in.readInt();
        this.workOrderId = in.readInt();
        this.time = in.readString();
        this.testMode = in.readInt();
        this.downlinkThroughput = in.readString();
        this.uplinkThroughput = in.readString();
        this.downlinkModulation = in.readString();
        this.uplinkModulation = in.readString();
        this.uplinkSNRV = in.readString();
        this.uplinkSNRH = in.readString();
        this.downlinkSNRV = in.readString();
        this.downlinkSNRH = in.readString();
        this.downlinkEfficiency = in.readString();
        this.uplinkEfficiency = in.readString();
    }

    /**
     * Parcelable requires this field so Android can rebuild single instances and arrays of this
     * type from a parcel.
     */
    public static final Parcelable.Creator<LinkTestResultModel> CREATOR = new Parcelable.Creator<LinkTestResultModel>()
    {
        @Override
        public LinkTestResultModel createFromParcel(Parcel source)
        {
            return new LinkTestResultModel(source);
        }

        @Override
        public LinkTestResultModel[] newArray(int size)
        {
            return new LinkTestResultModel[size];
        }
    };

    @Override
    public int describeContents()
    {
        // Returns 0, reporting no special content flags.
        return 0;
    }
}
