/*
 * Binds a list of SummeryModel entries to rows of the installation summary layout, one row per
 * entry in list order. Each row shows the entry's key, shows its value and a separator only when
 * the value is non-empty, and shows a green check icon for status 1 or a warning icon for any
 * other status. The adapter keeps the caller's list object itself, and getModelList hands back
 * that same object, so anyone who changes the list must notify the adapter.
 */
package com.dallator.cnArcher.features.installsummary;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;

import java.util.ArrayList;
import java.util.List;

public class SummeryAdapter extends RecyclerView.Adapter<SummeryAdapter.SummeryViewHolder> {

    /**
     * The constructor overwrites this with its argument, which may be null; getItemCount then
     * reports zero rows.
     */
    private List<SummeryModel> modelList = new ArrayList<>();

    public SummeryAdapter(List<SummeryModel> modelList) {
        this.modelList = modelList;
    }

    @Override
    public SummeryAdapter.SummeryViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_installation_summary, parent, false);
        return new SummeryAdapter.SummeryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SummeryAdapter.SummeryViewHolder holder, int position) {
        SummeryModel model = modelList.get(position);
        holder.tvInstallSummaryItem.setText(model.getKey());
        // INVISIBLE rather than GONE keeps the row's layout space, and clearing the text stops a
        // recycled row from still showing an earlier entry's value.
        if (!TextUtils.isEmpty(model.getValue())) {
            holder.tvSeprator.setVisibility(View.VISIBLE);
            holder.tvInstallSummaryItemDesc.setVisibility(View.VISIBLE);
            holder.tvInstallSummaryItemDesc.setText(model.getValue());
        } else {
            holder.tvSeprator.setVisibility(View.INVISIBLE);
            holder.tvInstallSummaryItemDesc.setVisibility(View.INVISIBLE);
            holder.tvInstallSummaryItemDesc.setText("");
        }
        if (model.getStatus() == 1) {
            holder.imgItem.setImageResource(R.drawable.ic_check_green);
        } else {
            holder.imgItem.setImageResource(R.drawable.ic_warning);
        }
    }

    @Override
    public int getItemCount() {
        if (modelList != null)
            return modelList.size();
        return 0;
    }

    public List<SummeryModel> getModelList() {
        return modelList;
    }

    static class SummeryViewHolder extends RecyclerView.ViewHolder {
        TextView tvInstallSummaryItem;
        TextView tvSeprator;
        TextView tvInstallSummaryItemDesc;
        ImageView imgItem;

        public SummeryViewHolder(View v) {
            super(v);
            imgItem = v.findViewById(R.id.summaryItemImage);
            tvInstallSummaryItem = v.findViewById(R.id.tvInstallSummaryItem);
            tvSeprator = v.findViewById(R.id.tvSeprator);
            tvInstallSummaryItemDesc = v.findViewById(R.id.tvInstallSummaryItemDesc);
        }
    }
}
