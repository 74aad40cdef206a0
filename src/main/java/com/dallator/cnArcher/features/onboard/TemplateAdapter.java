/*
 * Backs a RecyclerView list of editable label/value rows, each held as a VariableData object. Rows
 * come from "label=value" strings, from the keys and values of a JSON object, or are added empty
 * one at a time. In onBindViewHolder, text watchers are attached to each row's two EditTexts and
 * write every edit straight back into that row's VariableData. getVariableData returns that same
 * list, so callers read the current edits from it. Deleting a row removes it from the list and
 * notifies the RecyclerView so the later rows are rebound.
 */
package com.dallator.cnArcher.features.onboard;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.Holder> {
    private List<VariableData> data = new ArrayList<>();

    public TemplateAdapter() {
    }

    public TemplateAdapter(List<String> keys) {
        this();
        for (String key : keys) {
            VariableData variableData = new VariableData();
            if (key.contains("=")) {
                // The limit of -1 keeps trailing empty pieces, so "host=" gives ["host", ""] and
                // keyVal[1] always exists. Only the first two pieces are used, so "a=b=c" becomes
                // label "a" and value "b".
                String[] keyVal = key.split("=", -1);
                variableData.setLabel(keyVal[0]);
                variableData.setValue(keyVal[1]);
            } else {
                variableData.setLabel(key);
                variableData.setValue("");
            }
            this.data.add(variableData);
        }
    }

    public TemplateAdapter(JSONObject jsonObject) {
        this();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String label = keys.next();
            VariableData variableData = new VariableData();
            variableData.setLabel(label);
            // optString gives the value as text, so a number such as 5 becomes "5".
            variableData.setValue(jsonObject.optString(label));
            this.data.add(variableData);
        }
    }

    /**
     * The new row keeps VariableData's default label and value. onBindViewHolder shows empty text
     * for these because TextUtils.isEmpty treats null and "" alike.
     */
    public void addEmptyVariable() {
        VariableData variableData = new VariableData();
        this.data.add(variableData);
        notifyItemInserted(data.size() - 1);
    }

    public void removeVariable(int position) {
        // A negative position is ignored rather than passed to List.remove.
        if (position > -1) {
            data.remove(position);
            notifyItemRemoved(position);
            // Rebinds the rows from the removed position onward, so each delete listener captures
            // its shifted position. For example, after row 1 of 4 is removed, the old row 2 is
            // rebound as row 1.
            notifyItemRangeChanged(position, data.size());
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_template_varibale, parent, false);

        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        final VariableData variableData = data.get(position);
        // The old watchers still point at the VariableData of whatever row this recycled holder
        // showed before. They must be detached before setText, or the new text would overwrite
        // that other row's data.
        holder.etLabel.removeTextChangedListener(holder.labelWatcher);
        holder.etValue.removeTextChangedListener(holder.valueWatcher);
        if (!TextUtils.isEmpty(variableData.getLabel())) {
            holder.etLabel.setText(variableData.getLabel());
        } else {
            holder.etLabel.setText("");
        }
        if (!TextUtils.isEmpty(variableData.getValue())) {
            holder.etValue.setText(variableData.getValue());
        } else {
            holder.etValue.setText("");
        }

        // The new watchers capture this row's VariableData, so the model is updated on every
        // keystroke through onTextChanged.
        holder.labelWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                variableData.setLabel(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        holder.etLabel.addTextChangedListener(holder.labelWatcher);
        holder.valueWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                variableData.setValue(charSequence.toString());

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        holder.etValue.addTextChangedListener(holder.valueWatcher);
        holder.btnDeleteVar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is fixed when the row is bound. It stays correct after deletions only
                // because removeVariable rebinds the rows that follow.
                removeVariable(position);
            }
        });
    }

    /**
     * Returns the live list rather than a copy, so it reflects edits typed so far and later
     * additions or removals.
     */
    public List<VariableData> getVariableData() {
        return data;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    /**
     * The holder keeps the watchers it currently has attached, so the next bind can remove exactly
     * those.
     */
    static
    class Holder extends RecyclerView.ViewHolder {

        EditText etLabel;
        EditText etValue;
        ImageView btnDeleteVar;
        TextWatcher labelWatcher;
        TextWatcher valueWatcher;

        public Holder(View itemView) {
            super(itemView);
            etLabel = (EditText) itemView.findViewById(R.id.etLabel);
            etValue = (EditText) itemView.findViewById(R.id.etValue);
            btnDeleteVar = (ImageView) itemView.findViewById(R.id.btnDeleteVar);
        }
    }
}
