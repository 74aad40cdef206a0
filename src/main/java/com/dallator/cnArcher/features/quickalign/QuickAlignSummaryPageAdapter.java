/*
 * Shows the summary rows in a RecyclerView with two row layouts chosen by each model's item type:
 * 1 for a section header and any other value for a key/value row. During binding, empty values
 * turn a row grey. A Link Test value containing "/" gets uplink and downlink icons placed over
 * single characters, and status 2 adds a warning icon. Taps on any row go to the owning activity
 * through the no-argument RecyclerViewOnclickListener, so the activity learns that a row was
 * tapped but not which one.
 */
package com.dallator.cnArcher.features.quickalign;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;

import java.util.List;

public class QuickAlignSummaryPageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private QuickAlignSummaryActivity activity;
    private List<QuickAlignSummaryModel> modelList;
    private RecyclerViewOnclickListener listener;

    /**
     * The activity is stored twice: as the context for the icon spans and as the click listener.
     */
    public QuickAlignSummaryPageAdapter(QuickAlignSummaryActivity activity, List<QuickAlignSummaryModel> modelList) {
        this.activity = activity;
        this.listener = activity;
        this.modelList = modelList;
    }

    @Override
    public int getItemViewType(int position) {
        // A null model falls back to the default view type 0, which gets the key/value layout but
        // is not bound by onBindViewHolder.
        QuickAlignSummaryModel quickAlignSummaryModel = modelList.get(position);
        if (quickAlignSummaryModel != null) {
            return quickAlignSummaryModel.getItemType();
        }
        return super.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only type 1 gets the header layout; every other type, including 0, gets the key/value
        // layout. Both kinds forward taps to this adapter.
        if (viewType != 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.quick_align_summary_list_item, parent, false);
            view.setOnClickListener(this);
            return new DetailSummeryViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_detail_installation_summary_header, parent, false);
            view.setOnClickListener(this);
            return new DetailSummeryHeaderViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        QuickAlignSummaryModel quickAlignSummaryModel = modelList.get(position);
        switch (getItemViewType(position)) {
            case 1:
                DetailSummeryHeaderViewHolder detailSummeryHeaderViewHolder = (DetailSummeryHeaderViewHolder) viewHolder;
                detailSummeryHeaderViewHolder.tvHeaderItem.setText(quickAlignSummaryModel.getKey());
                break;
            case 2:
                DetailSummeryViewHolder detailSummeryViewHolder = (DetailSummeryViewHolder) viewHolder;
                detailSummeryViewHolder.itemKey.setText(quickAlignSummaryModel.getKey());
                // Empty values (such as the header-style filler rows or a missing link test) get a
                // light grey background with the divider hidden; views are recycled, so the white
                // and visible state must be set again in the other branch.
                if (TextUtils.isEmpty(quickAlignSummaryModel.getValue())) {
                    detailSummeryViewHolder.itemParent.setBackgroundColor(Color.LTGRAY);
                    detailSummeryViewHolder.verticalDivider.setVisibility(View.INVISIBLE);
                } else {
                    detailSummeryViewHolder.itemParent.setBackgroundColor(Color.WHITE);
                    detailSummeryViewHolder.verticalDivider.setVisibility(View.VISIBLE);
                }
                // The Link Test value is expected as "up / down " with spaces around the slash and
                // a trailing space; without a "/" it shows "N/A".
                if (quickAlignSummaryModel.getKey().equals("Link Test")) {
                    String value = quickAlignSummaryModel.getValue();
                    if (!TextUtils.isEmpty(value) && value.contains("/")) {
                        // The character before "/" and the last character are replaced by uplink/downlink icons
                        ImageSpan succesImage = new ImageSpan(activity,R.drawable.ic_uplink);
                        SpannableString spanText = new SpannableString(quickAlignSummaryModel.getValue());
                        int positionSlash = quickAlignSummaryModel.getValue().indexOf("/");
                        // Spans cover one character each: [slash-1, slash) and [length-1, length).
                        // For "50 / 40 " the slash is at index 3, so the uplink icon covers the
                        // space at index 2 and the downlink icon covers the trailing space at
                        // index 7. A value starting with "/" would give a start index of -1.
                        spanText.setSpan(succesImage
                                , positionSlash - 1
                                , positionSlash, 0);

                        ImageSpan downlinkImage = new ImageSpan(activity,R.drawable.ic_downlink);
                        spanText.setSpan(downlinkImage
                                , spanText.length() - 1
                                , spanText.length(), 0);
                        detailSummeryViewHolder.itemValue.setText(spanText);
                    } else {
                        detailSummeryViewHolder.itemValue.setText("N/A");
                    }
                } else {
                    detailSummeryViewHolder.itemValue.setText(quickAlignSummaryModel.getValue());
                }

                // Cleared on every bind because a recycled holder may still carry a warning icon
                // from an earlier row.
                detailSummeryViewHolder.itemValue.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                if(!TextUtils.isEmpty(quickAlignSummaryModel.getValue())) {
                    // Status 2 adds a warning icon to the left of the value, only when the value
                    // is non-empty.
                    if (quickAlignSummaryModel.getStatus() == 2) {
                        detailSummeryViewHolder.itemValue.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning, 0, 0, 0);
                    }
                }
                break;
            default:
        }
    }

    @Override
    public int getItemCount() {
        if (modelList != null) {
            return modelList.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onClick(View v) {
        // Row position is not passed, so every tap leads to the same action in the listener.
        listener.onClick();
    }

    /**
     * Implemented by QuickAlignSummaryActivity, which opens the detailed summary.
     */
    public interface RecyclerViewOnclickListener {
        void onClick();
    }

    static class DetailSummeryHeaderViewHolder extends RecyclerView.ViewHolder {

        TextView tvHeaderItem;

        public DetailSummeryHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            tvHeaderItem = itemView.findViewById(R.id.tvHeaderItem);
        }
    }

    static class DetailSummeryViewHolder extends RecyclerView.ViewHolder {

        LinearLayout itemParent;
        TextView itemKey;
        TextView itemValue;
        View horizontalDivider;
        View verticalDivider;

        public DetailSummeryViewHolder(@NonNull View itemView) {
            super(itemView);
            itemParent = itemView.findViewById(R.id.itemParent);
            itemKey = itemView.findViewById(R.id.itemKey);
            itemValue = itemView.findViewById(R.id.itemValue);
            horizontalDivider = itemView.findViewById(R.id.horizontalDivider);
            verticalDivider = itemView.findViewById(R.id.verticalDivider);
        }
    }
}
