/*
 * Pairs a string array of files with an eTime string, both set only by the constructor.
 */
package com.dallator.cnArcher.features.installsummary;

public class InstallSummaryConfirmModel {
  private String[] files;
  private String eTime;

  public InstallSummaryConfirmModel(String[] files, String eTime) {
    this.files = files;
    this.eTime = eTime;
  }
}
