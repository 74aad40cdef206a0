/*
 * Turns a list of summary rows into four kinds of list items, chosen by each row's item type: a
 * header, a key/value pair, a title with an edit icon, or a single value. getItemViewType reads
 * the type from the row, onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder casts the holder back to that same class. Both switches must therefore map each
 * type number to the same holder. The list is held by reference, and one click listener serves
 * every edit icon.
 */
package com.dallator.cnArcher.features.installsummary;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;

import java.util.List;

public class DetailedSummeryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied, so changes to the caller's list appear only after the adapter
     * is notified and RecyclerView rebinds.
     */
    private List<DetailedSummaryModel> modelList;
    /**
     * The same listener object is attached to the edit icon of every editable title row, so the
     * clicked view is all it receives to tell rows apart.
     */
    private final View.OnClickListener listener;

    public DetailedSummeryAdapter(List<DetailedSummaryModel> modelList, View.OnClickListener listener) {
        this.modelList = modelList;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        DetailedSummaryModel model = modelList.get(position);
        // A null row falls back to the base type 0, which onCreateViewHolder routes to the
        // single-value layout through its default case.
        if (model != null) {
            return model.getItemType();
        }
        return super.getItemViewType(position);
    }

    // View types: 1 = header, 2 = key/value pair, 4 = editable title, anything else = single value.
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1: {
                // attachToRoot is false because RecyclerView adds the item view itself; parent is
                // passed only so the layout's params are resolved against it.
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_detail_installation_summary_header, parent, false);
                return new DetailSummeryHeaderViewHolder(view);
            }
            case 2: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_detail_installation_summary, parent, false);
                return new DetailSummaryPairHolder(view);
            }
            case 4: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_detail_installation_summary_editable_header, parent, false);
                return new EditableTitleHolder(view);
            }
            default: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_single_item_detail_installation_summary, parent, false);
                return new DetailSummarySingleHolder(view);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        DetailedSummaryModel model = modelList.get(position);
        // The type is read again from the same row that produced the holder, so the cast in each
        // case matches the class created for that type.
        int itemType = getItemViewType(position);
        switch (itemType) {
            case 1: {
                DetailSummeryHeaderViewHolder headerViewHolder = (DetailSummeryHeaderViewHolder) holder;
                headerViewHolder.tvHeaderItem.setText(model.getKey());
                break;
            }
            case 2: {
                DetailSummaryPairHolder summaryPairHolder = (DetailSummaryPairHolder) holder;
                summaryPairHolder.itemKey.setText(model.getKey());
                // An empty or null value draws the row gray and hides the divider; INVISIBLE
                // rather than GONE keeps the divider's space in the layout.
                if (TextUtils.isEmpty(model.getValue())) {
                    summaryPairHolder.itemParent.setBackgroundColor(Color.LTGRAY);
                    summaryPairHolder.verticalDivider.setVisibility(View.INVISIBLE);
                } else {
                    // Both branches set colour and divider because holders are recycled: without
                    // this reset, a reused holder would keep the gray of an earlier empty row.
                    summaryPairHolder.itemParent.setBackgroundColor(Color.WHITE);
                    summaryPairHolder.verticalDivider.setVisibility(View.VISIBLE);
                }
                summaryPairHolder.itemValue.setText(model.getValue());
                break;
            }
            case 4: {
                EditableTitleHolder editableTitleHolder = (EditableTitleHolder) holder;
                editableTitleHolder.tvTitle.setText(model.getKey());
                // Setting the listener on every bind is harmless since the same object is reused
                // for all rows.
                editableTitleHolder.imgEdit.setOnClickListener(listener);
                break;
            }
            default: {
                DetailSummarySingleHolder summarySingleHolder = (DetailSummarySingleHolder) holder;
                // A null row reaches this case through type 0 and gets its text set to null.
                summarySingleHolder.itemValue.setText(model != null ? model.getValue() : null);
            }
        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so nothing is shown.
        return modelList != null ? modelList.size() : 0;
    }

    /**
     * Each holder looks up its views once when created, so binding only sets text, colour and
     * visibility.
     */
    static class DetailSummarySingleHolder extends RecyclerView.ViewHolder {
        TextView itemValue;
        LinearLayout itemParent;
        View horizontalDivider;

        DetailSummarySingleHolder(View itemView) {
            super(itemView);
            itemParent = itemView.findViewById(R.id.itemParent);
            itemValue = itemView.findViewById(R.id.itemValue);
            horizontalDivider = itemView.findViewById(R.id.horizontalDivider);
        }
    }

    static class DetailSummaryPairHolder extends RecyclerView.ViewHolder {
        TextView itemKey;
        TextView itemValue;
        LinearLayout itemParent;
        View horizontalDivider;
        /**
         * The only view that binding shows or hides, depending on whether the row has a value.
         */
        View verticalDivider;

        DetailSummaryPairHolder(View itemView) {
            super(itemView);
            itemParent = itemView.findViewById(R.id.itemParent);
            itemKey = itemView.findViewById(R.id.itemKey);
            itemValue = itemView.findViewById(R.id.itemValue);
            horizontalDivider = itemView.findViewById(R.id.horizontalDivider);
            verticalDivider = itemView.findViewById(R.id.verticalDivider);
        }
    }

    static class DetailSummeryHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView tvHeaderItem;

        DetailSummeryHeaderViewHolder(View itemView) {
            super(itemView);
            tvHeaderItem = itemView.findViewById(R.id.tvHeaderItem);
        }
    }

    static class EditableTitleHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle;
        private ImageView imgEdit;

        public EditableTitleHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            imgEdit = itemView.findViewById(R.id.imgEdit);
        }
    }
}
