/*
 * Mutable holder of an SM's identity and status strings, filled through setters and read by the
 * description screen, with most accessors package-private. The frame period starts as "-", and the
 * two temperature values are joined into one display string.
 */
package com.dallator.cnArcher.features.description;

import android.text.TextUtils;

public class SMDetails {
	private String product;
	private String msn;
	private String esn;
	private String software;
	private String uptime;
	private String dfs;
	private String temperatureC;
    private String temperatureF;
	private String imei;
    private String imsi;
	private String framePeriod = "-";
    private String antennaType;

	String getProduct() {
		return product;
	}
	void setProduct(String product) {
		this.product = product;
	}

	String getMsn() {
		return msn;
	}
	void setMsn(String msn) {
		this.msn = msn;
	}

	String getEsn() {
		return esn;
	}
	void setEsn(String esn) {
		this.esn = esn;
	}

	public String getSoftware() {
		return software;
	}
	public void setSoftware(String software) {
		this.software = software;
	}

	String getUptime() {
		return uptime;
	}
	void setUptime(String uptime) {
		this.uptime = uptime;
	}

	String getDfs() {
		return dfs;
	}
	void setDfs(String dfs) {
		this.dfs = dfs;
	}

	String getFramePeriod() {
		return framePeriod;
	}
	void setFramePeriod(String framePeriod) {
		this.framePeriod = framePeriod;
	}

	void setTemperatureC(String temperatureC) {
		this.temperatureC = temperatureC;
	}
	void setTemperatureF(String temperatureF) {
		this.temperatureF = temperatureF;
	}
	/**
	 * Returns "-" only when both values are null or empty; otherwise both are joined as they are,
	 * so "45" and "113" give "45°C / 113°F" and an unset one appears as "null".
	 */
	String getTemperature() {
        if(TextUtils.isEmpty(temperatureC) && TextUtils.isEmpty(temperatureF))
            return "-";

        return temperatureC + "°C / " +temperatureF + "°F";
	}

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

	public void setImei(String imei) {
        this.imei = imei;
    }
    public String getImei() {
		return imei;
	}

    public String getImsi() {
        return imsi;
    }
    
    public void setAntennaType(String antennaType) {
        this.antennaType = antennaType;
    }

    public String getAntennaType() {
        return antennaType;
    }
}
