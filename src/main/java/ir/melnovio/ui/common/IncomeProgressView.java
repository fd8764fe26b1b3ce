/*
 * Shows a title and two labelled progress bars, each scaled from 0 to 100. Every constructor calls
 * init, which inflates the income_progress layout into this frame and looks up the five child
 * views once. After that the public setters write straight to those views, so they work as soon as
 * the view has been constructed.
 */
package ir.melnovio.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ir.speedapp.driver.R;

public class IncomeProgressView extends FrameLayout {


    private ProgressBar primaryProgressBar;
    private TextView primaryTextView;
    private ProgressBar secondaryProgressBar;
    private TextView secondaryTextView;
    private TextView titleTextView;

    public IncomeProgressView(Context context) {
        super(context);
        init();
    }

    public IncomeProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IncomeProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public IncomeProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Inflates with attachToRoot false and then adds the result, so the layout root becomes this
     * frame's only child. The lookups that follow must run here, because every setter relies on
     * the fields they fill.
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View contentView = inflater.inflate(R.layout.income_progress, this, false);
        addView(contentView);
        setupPrimaryProgressBar(contentView);
        setupPrimaryTextView(contentView);
        setupSecondaryTextView(contentView);
        setupSecondaryProgressBar(contentView);
        setupTitleTextView(contentView);
        invalidate();

    }


    private void setupPrimaryProgressBar(View view) {
        primaryProgressBar = (ProgressBar) view.findViewById(R.id.primaryProgressBar);
        // A maximum of 100 makes setPrimaryProgress take a percentage. ProgressBar clamps values
        // outside 0 to 100, so 130 is drawn as a full bar.
        primaryProgressBar.setMax(100);
    }

    private void setupPrimaryTextView(View view) {
        this.primaryTextView = (TextView) view.findViewById(R.id.primaryTextView);

    }


    private void setupSecondaryProgressBar(View view) {
        secondaryProgressBar = (ProgressBar) view.findViewById(R.id.secondaryProgressBar);
        // Also capped at 100, so setSecondaryProgress takes a percentage too, whatever its
        // parameter name says.
        secondaryProgressBar.setMax(100);
    }

    private void setupSecondaryTextView(View view) {
        this.secondaryTextView = (TextView) view.findViewById(R.id.secondaryTextView);

    }


    private void setupTitleTextView(View view) {
        this.titleTextView = (TextView) view.findViewById(R.id.titleTextView);

    }


    public void setPrimaryProgress(int percent) {
        primaryProgressBar.setProgress(percent);
    }

    public void setPrimaryText(String message) {
        primaryTextView.setText(message);
    }

    public void setSecondaryProgress(int progress) {
        secondaryProgressBar.setProgress(progress);
    }

    public void setSecondaryText(String message) {
        secondaryTextView.setText(message);
    }

    public void setTitle(String message) {
        titleTextView.setText(message);
    }
}
