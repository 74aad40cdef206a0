/*
 * Inflates the same scan-bandwidth row layout and looks up its views, but reports no items and
 * binds nothing, so any list using this adapter stays empty.
 */
package com.dallator.cnArcher.features.scan;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;

public class ScanProgressAdapter extends RecyclerView.Adapter<ScanProgressAdapter.Holder> {


  @Override
  public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_scan_bandwidth, parent, false);
    return new Holder(view);
  }

  @Override
  public void onBindViewHolder(Holder holder, int position) {

  }

  @Override
  public int getItemCount() {
    // Zero items means RecyclerView never creates or binds a holder for this adapter.
    return 0;
  }

  /**
   * Finds the bandwidth label, done icon and spinner by the same ids the activity's adapter uses.
   */
  class Holder extends RecyclerView.ViewHolder {

    private TextView bandwidth;
    private ImageView imgScanDone;
    private ProgressBar progressBar;

    public Holder(View itemView) {
      super(itemView);
      bandwidth = itemView.findViewById(R.id.tvBandwidth);
      imgScanDone = itemView.findViewById(R.id.scanDone);
      progressBar = itemView.findViewById(R.id.progressBar);
    }
  }
}
