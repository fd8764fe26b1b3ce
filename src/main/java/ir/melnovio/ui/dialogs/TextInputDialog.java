/*
 * Dialog with a title, a text field and a submit button that passes the entered text to a listener
 * without closing the dialog. The listener decides whether to dismiss it or call setError. The
 * title and listener are stored by setters and used only once onCreate builds the views.
 */
package ir.melnovio.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ir.speedapp.driver.R;

public class TextInputDialog extends ir.melnovio.ui.dialogs.BaseDialog {

    private OnSubmitListener listener;
    private View submitButton;
    private TextView inputField;

    private TextView titleView;
    private CharSequence title;

    public TextInputDialog(Context context) {
        super(context);
    }

    private void setupViews() {
        setupSubmit();
        setupInput();
        setupTitle();
    }

    private void setupTitle() {
        titleView = (TextView) findViewById(R.id.titleTextView);
        // setTitle only records the text and does not call the platform method, so a title set
        // after the dialog is shown never reaches this view.
        titleView.setText(title);
    }

    private void setupInput() {
        inputField = (TextView) findViewById(R.id.editText);
    }

    private void setupSubmit() {
        submitButton = findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A listener must be set before the button is pressed.
                listener.onSubmit(TextInputDialog.this, inputField.getText().toString());
            }
        });
    }

    public TextInputDialog setOnSubmitListener(OnSubmitListener listener) {
        this.listener = listener;
        return this;
    }

    public void setError(String errorMessage) {
        // Works only after onCreate, because inputField is looked up there.
        inputField.setError(errorMessage);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_get_text);
        setupViews();
    }

    @Override
    public void setTitle(CharSequence titleText) {
        this.title = titleText;

    }

    public interface OnSubmitListener {
        public void onSubmit(TextInputDialog dialog, String password);
    }

}
