package com.dallator.cnArcher.features.settings;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;

/**
 * Shown in the cnMaestro settings when no cnMaestro server type is chosen: a note with nothing to
 * validate or save.
 */
public class NotUsedFragment extends CambiumBaseFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView textView = new TextView(inflater.getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setText(R.string.no_cn_maestro);
        return textView;
    }
}
