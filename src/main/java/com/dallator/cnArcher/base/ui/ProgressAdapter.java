/*
 * Keeps an ordered list of progress steps for a RecyclerView, showing the last entry as the
 * current step. Each row shows either a spinner or a tinted icon, depending on its status. The
 * publish and update methods mostly change only the last item, or add one, and then call
 * notifyDataSetChanged to redraw the whole list. rollbackToMsg cuts the list back to a named step.
 */
package com.dallator.cnArcher.base.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.model.ProgressModel;
import com.dallator.cnArcher.model.ProgressStatus;

import java.util.ArrayList;
import java.util.List;

public class ProgressAdapter extends RecyclerView.Adapter<ProgressAdapter.Holder> {

    private List<ProgressModel> data = new ArrayList<>();
    /**
     * Captured in onCreateViewHolder and used for colour lookups when binding; binding always
     * follows holder creation, so it is set by then.
     */
    private Context ctx;

    static class Holder extends RecyclerView.ViewHolder {
        private View progressBar;
        private ImageView imageView;
        private TextView tvStatus;

        Holder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
            imageView = (ImageView) itemView.findViewById(R.id.image);
            tvStatus = (TextView) itemView.findViewById(R.id.tvStatus);
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_progress_view, parent, false);
        ctx = parent.getContext();
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ProgressModel item = data.get(position);
        holder.tvStatus.setText(item.getMsg());
        // WARNING reuses the check icon and tells itself apart only by the orange tint.
        switch (item.getStatus()){

            case IN_PROGRESS:
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                break;

            case COMPLETED:
                holder.progressBar.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.VISIBLE);
                holder.imageView.setImageResource(R.drawable.ic_check);
                holder.imageView.setColorFilter(ContextCompat.getColor(ctx, R.color.colorAccent));
                break;

            case ERROR:
                holder.progressBar.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.VISIBLE);
                holder.imageView.setImageResource(R.drawable.ic_cancel);
                holder.imageView.setColorFilter(ContextCompat.getColor(ctx, R.color.color_red));
                break;

            case WARNING:
                holder.progressBar.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.VISIBLE);
                holder.imageView.setImageResource(R.drawable.ic_check);
                holder.imageView.setColorFilter(ContextCompat.getColor(ctx, R.color.orange));
                break;

            default:
                throw new IllegalStateException("Invalid ProgressStatus: " + item.getStatus());
        }

    }

    @Override
    public int getItemCount() {
        return data.size();
    }



    public void publishProgress(String progress){
        // A null message is treated as empty text, so the equals check below cannot fail on null.
        if(progress == null){
            progress = "";
        }
        if( this.data.size() > 0 ){
            ProgressModel old = data.get(data.size()-1);
            // A repeat of the current message is ignored. Otherwise the previous step is marked
            // COMPLETED before the new one is added. For example, ["Connect"] plus "Read" becomes
            // ["Connect" completed, "Read"], and a second "Read" changes nothing.
            if( progress.equals(old.getMsg()) ){
                return;
            }else{
                old.setStatus(ProgressStatus.COMPLETED);
            }
        }
        ProgressModel model = new ProgressModel(progress);
        this.data.add(model);
        this.notifyDataSetChanged();
    }

    public void publishError(@Nullable String errorMsg){
        // The failure is written onto the current step, keeping its text unless a non-empty
        // message replaces it. On an empty list a new ERROR row is added, even with a null
        // message.
        if( this.data.size() > 0 ){
            ProgressModel old = data.get(data.size()-1);
            old.setStatus(ProgressStatus.ERROR);
            if (!TextUtils.isEmpty(errorMsg)){
                old.setMsg(errorMsg);
            }

        }else{
            ProgressModel model = new ProgressModel(errorMsg, ProgressStatus.ERROR);
            this.data.add(model);
        }
        this.notifyDataSetChanged();
    }

    public void publishError() {
        publishError(null);
    }


    private void publishSuccess(@Nullable String msg) {
        if( this.data.size() > 0 ){
            ProgressModel old = data.get(data.size()-1);
            // A step already marked WARNING keeps its orange state; a later success does not
            // overwrite it.
            if (ProgressStatus.WARNING == old.getStatus()){
                return;
            }
            old.setStatus(ProgressStatus.COMPLETED);
            if (!TextUtils.isEmpty(msg)){
                old.setMsg(msg);
            }
        }else if (!TextUtils.isEmpty(msg)){
            ProgressModel model = new ProgressModel(msg, ProgressStatus.COMPLETED);
            this.data.add(model);
        }
        this.notifyDataSetChanged();
    }

    public void publishSuccess() {
        publishSuccess(null);
    }


    public void publishWaring(String msg) {
        if( this.data.size() > 0 ){
            ProgressModel old = data.get(data.size()-1);
            old.setStatus(ProgressStatus.WARNING);
                // The warning text is added to the end of the existing text on a new line. For
                // example, "Scanning" and "Weak signal" become "Scanning\nWeak signal".
                old.setMsg(old.getMsg() + "\n" + msg);
            this.data.set(this.data.size()-1, old);
        }else{
            ProgressModel model = new ProgressModel(msg, ProgressStatus.WARNING);
            this.data.add(model);
        }
        this.notifyDataSetChanged();
    }

    public void publishWarningWithProgress(String msg){
        if( this.data.size() > 0 ){
            ProgressModel old = data.get(data.size()-1);
            // Only an IN_PROGRESS step is split: it becomes a WARNING row holding msg, and a new
            // IN_PROGRESS row is added with the old text. For example, ["Aligning"] becomes
            // ["warn" warning, "Aligning" in progress]. Any other last status leaves the list
            // unchanged.
            if (old.getStatus() == ProgressStatus.IN_PROGRESS) {
                String progressMsg = old.getMsg();
                old.setStatus(ProgressStatus.WARNING);
                old.setMsg(msg);

                ProgressModel warningWithProgress = new ProgressModel(progressMsg, ProgressStatus.IN_PROGRESS);
                this.data.add(warningWithProgress);
            }
        }else{
            ProgressModel model = new ProgressModel(msg, ProgressStatus.WARNING);
            this.data.add(model);
        }
        this.notifyDataSetChanged();
    }


    public void updateLastItem(ProgressStatus newStatus, @Nullable String msg){
        // An empty list first gets a "Processing..." row, so there is always a last item to
        // update.
        if( this.data.size() == 0 ){
            ProgressModel model = new ProgressModel("Processing...", newStatus);
            this.data.add(model);
        }

        ProgressModel old = data.get(data.size()-1);
        old.setStatus(newStatus);
        if (!TextUtils.isEmpty(msg)){
            old.setMsg(msg);
        }
        this.notifyDataSetChanged();
    }

    public void updateLastItem(ProgressStatus newStatus){
        updateLastItem(newStatus, null);
    }



    public void rollbackToMsg(String msg){
        for (int i = 0; i < data.size(); i++) {
            ProgressModel model = data.get(i);

            // The first row whose text matches is reopened as IN_PROGRESS, and every row after it
            // is dropped. No redraw is requested here, so the caller must refresh the list.
            if( model.getMsg().equals(msg) ){
                model.setStatus(ProgressStatus.IN_PROGRESS);

                // drop every item after the matched one
                while (data.size() > i + 1) {
                    data.remove(i + 1);
                }
                break;
            }
        }
    }
}
