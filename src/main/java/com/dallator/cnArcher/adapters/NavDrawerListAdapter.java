/*
 * Backs a RecyclerView with a list of drawer items, inflating one row layout per item and filling
 * the row's icon, title text and title colour from that item. Each row's holder sends clicks to
 * the single listener set on the adapter, along with the clicked view and the row's position;
 * until a listener is set, clicks do nothing.
 */
package com.dallator.cnArcher.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.R;
import com.dallator.cnArcher.model.NavDrawerItem;

import java.util.ArrayList;

/**
 * <h1>NavDrawerListAdapter handles list of links shown on left side drawer</h1>
 */
public class NavDrawerListAdapter extends RecyclerView.Adapter<NavDrawerListAdapter.NavViewHolder> {
    /**
     * Kept as the caller passed it, so the rows show whatever that same list holds when they are
     * bound.
     */
    final private ArrayList<NavDrawerItem> list;
    private ItemClickListener mClickListener;

    public NavDrawerListAdapter(ArrayList<NavDrawerItem> list) {

        this.list = list;
    }

    @Override
    public NavViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_list_item, parent, false);

        return new NavViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes when items before it are added or
        // removed.
        return position;
    }

    @Override
    public void onBindViewHolder(NavViewHolder holder, int position) {
        NavDrawerItem item = list.get(position);
        holder.icon.setImageResource(item.getIcon());
        holder.title.setText(item.getTitle());
        // The item holds a colour resource id, which is resolved to an actual colour through the
        // application context.
        holder.title.setTextColor(ContextCompat.getColor(CambiumApplication.getAppContext(), item.getTxtColor()));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public class NavViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView title;
        private ImageView icon;

        NavViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the click happens, so it is the row's current place in the
            // adapter rather than its place at bind time.
            if (mClickListener != null)
                mClickListener.onItemClick(view, getAdapterPosition());
        }
    }
}
