/*
 * Compound status widget that shows a message next to either a spinner or a tinted icon, using the
 * same visuals as ProgressAdapter's rows. Each constructor ends in init, which inflates the layout
 * and finds the three child views. setMessage and setState keep the stored fields and the visible
 * views in step.
 */
package com.dallator.cnArcher.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.model.ProgressStatus;

public class ProgressView extends LinearLayout {
    private CharSequence message;

    /**
     * Starts as IN_PROGRESS, but init never applies it, so until setState is called the look comes
     * from the layout.
     */
    private ProgressStatus state = ProgressStatus.IN_PROGRESS;

    private ProgressBar progressBar;
    private ImageView imageView;
    private TextView textView;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, @Nullable AttributeSet attrs) {
        // The one- and two-argument constructors chain into the three-argument one, so init runs
        // once for each construction.
        this(context, attrs, 0);
    }

    public ProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        inflate(getContext(), R.layout.progress_view_layout, this);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        imageView = (ImageView) findViewById(R.id.image);
        textView = (TextView) findViewById(R.id.tvStatus);
    }

    public CharSequence getMessage() {
        return message;
    }

    public void setMessage(CharSequence message) {
        this.message = message;
        textView.setText(message);
    }

    public void setMessage(int resId) {
        // The resolved text is stored so that getMessage returns the string, not the resource id.
        message = getResources().getString(resId);
        textView.setText(resId);
    }

    public ProgressStatus getState() {
        return state;
    }

    public void setState(ProgressStatus newState){
        // The state is stored before the switch, so a status with no case here, such as WARNING,
        // is kept even though the default branch then throws.
        this.state = newState;
        switch (state){
            case IN_PROGRESS:
                progressBar.setVisibility(VISIBLE);
                imageView.setVisibility(GONE);
                break;

            case COMPLETED:
                progressBar.setVisibility(GONE);
                imageView.setVisibility(VISIBLE);
                imageView.setImageResource(R.drawable.ic_check);
                imageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
                break;

            case ERROR:
                progressBar.setVisibility(GONE);
                imageView.setVisibility(VISIBLE);
                imageView.setImageResource(R.drawable.ic_cancel);
                imageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.color_red));
                break;

            default:
                throw new IllegalStateException("Invalid ProgressStatus: " + state);
        }
    }
}
