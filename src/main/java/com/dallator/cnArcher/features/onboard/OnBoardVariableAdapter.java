/*
 * Shows template variables as rows of a fixed label and an editable value, backed by a list of
 * VariableData. Either constructor fills the list once. Text typed into a row is written back into
 * its VariableData by the row's TextWatcher, so getVariableData returns the current values without
 * reading views. disableEditTexts and enableEditTexts set every item's enabled flag, then rebind
 * all rows so onBindViewHolder applies it.
 */
package com.dallator.cnArcher.features.onboard;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class OnBoardVariableAdapter extends RecyclerView.Adapter<OnBoardVariableAdapter.Holder> {
    private List<VariableData> data = new ArrayList<>();

    OnBoardVariableAdapter() {
    }

    /**
     * Each string is split at its first "=" only, so "mode=a=b" gives label "mode" and value
     * "a=b"; a string without "=" gives an empty value.
     */
    OnBoardVariableAdapter(List<String> arrayData) {
        this();
        for (String arrayDataString : arrayData) {
            VariableData variableData = new VariableData();
            if (arrayDataString.contains("=")) {
                String[] split = arrayDataString.split("=", 2);
                variableData.setLabel(split[0]);
                variableData.setValue(split[1]);
            } else {
                variableData.setLabel(arrayDataString);
                variableData.setValue("");
            }
            data.add(variableData);
        }
    }

    OnBoardVariableAdapter(JSONObject jsonData) {
        this();
        Iterator<String> keys = jsonData.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            VariableData variableData = new VariableData();
            variableData.setLabel(key);
            // optString gives text for any value, so numbers and booleans become strings.
            variableData.setValue(jsonData.optString(key));
            data.add(variableData);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_onboard_vars, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        VariableData variableData = data.get(position);
        holder.tvLabel.setText(variableData.getLabel());
        // Value and enabled state both come from the item, so a recycled row shows this item's
        // state rather than the one it showed before.
        holder.etValue.setText(variableData.getValue());
        if (variableData.isEnabled()) {
            holder.etValue.setEnabled(true);
        } else {
            holder.etValue.setEnabled(false);
        }
    }

    List<VariableData> getVariableData() {
        return data;
    }

    void disableEditTexts() {
        for (VariableData variableData : data) {
            variableData.setEnabled(false);
        }
        // Rebinding every row is what applies the new flag to the visible EditTexts.
        notifyDataSetChanged();
    }

    void enableEditTexts() {
        for (VariableData variableData : data) {
            variableData.setEnabled(true);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        TextView tvLabel;
        EditText etValue;

        Holder(View itemView) {
            super(itemView);
            tvLabel = itemView.findViewById(R.id.tvLabel);
            etValue = itemView.findViewById(R.id.etValue);
            etValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // NO_POSITION occurs while the holder is unbound or its item has been removed,
                    // and there is then no item to write to.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    VariableData varData = data.get(position);
                    // Every keystroke updates the backing item, which keeps the data in step with
                    // the screen.
                    varData.setValue(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }
}
