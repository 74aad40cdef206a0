// Stand-in for com.satsuware.usefulviews.LabelledSpinner (usefulviews library, not served here): a
// label above a Spinner. Layouts set app:labelText and app:spinnerEntries (stubs/res/values/attrs.xml);
// choosing an item is passed on to the OnItemChosenListener with this view as its first argument.
package com.satsuware.usefulviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LabelledSpinner extends LinearLayout {

    public interface OnItemChosenListener {
        void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id);

        void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView);
    }

    private final TextView label;
    private final Spinner spinner;

    public LabelledSpinner(Context context) {
        this(context, null);
    }

    public LabelledSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        label = new TextView(context);
        spinner = new Spinner(context);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(spinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Read by name, so the stand-in needs no R class of the app that declares the attributes.
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            int resId = attrs.getAttributeResourceValue(i, 0);
            // Only labelText and spinnerEntries are read in this stub, and any other attribute is
            // ignored, unlike the library's view, which also reads attributes such as widgetColor
            // and applies them.
            if ("labelText".equals(attrs.getAttributeName(i))) {
                label.setText(resId != 0 ? context.getText(resId) : attrs.getAttributeValue(i));
            } else if ("spinnerEntries".equals(attrs.getAttributeName(i)) && resId != 0) {
                setItemsArray(resId);
            }
        }
    }

    public Spinner getSpinner() {
        return spinner;
    }

    public void setLabelText(int resId) {
        label.setText(resId);
    }

    public void setItemsArray(int arrayResId) {
        setItemsArray(Arrays.asList(getResources().getTextArray(arrayResId)));
    }

    public void setItemsArray(List<?> items) {
        ArrayAdapter<Object> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, new ArrayList<Object>(items));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    public void setSelection(int position) {
        spinner.setSelection(position);
    }

    public void setOnItemChosenListener(final OnItemChosenListener listener) {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemChosen(LabelledSpinner.this, parent, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingChosen(LabelledSpinner.this, parent);
            }
        });
    }
}
