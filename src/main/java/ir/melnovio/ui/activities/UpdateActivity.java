package ir.melnovio.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ir.melnovio.ui.fragments.UpdateFragment;
import ir.speedapp.driver.R;

/**
 * Hosts UpdateFragment. forceUpdate is read from the intent extra that start writes.
 */
public class UpdateActivity extends BaseActivity {
    private boolean forceUpdate;
    private UpdateFragment updateFragment;

    // Adds the update fragment unless it is already shown.
    private void dismissProgressDialog() {
        String nameTag = UpdateFragment.class.getSimpleName();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looked up by tag so that a recreated activity does not add a second fragment.
        updateFragment = (UpdateFragment) fragmentManager.findFragmentByTag(nameTag);
        if (updateFragment == null) {
            updateFragment = UpdateFragment.newInstance(this.forceUpdate);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(0);
            transaction.replace(R.id.frameContent, updateFragment, nameTag);
            transaction.commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        // Same extra key as in start. A missing extra means no forced update.
        this.forceUpdate = getIntent().getBooleanExtra("dr$#htdrjt4856", false);
        dismissProgressDialog();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key never closes this activity on its own.
        if (this.updateFragment != null) {
            this.updateFragment.canGoBack();
        }
    }

    /**
     * Opens the update screen without forcing the update.
     */
    public static void applyFarsiContext(Context context) {
        start(context, false);
    }

    @Override
    public void updateAppStateDefault() {
    }

    public static void start(Context context, boolean forceUpdate) {
        Intent intent = new Intent(context, UpdateActivity.class);
        intent.putExtra("dr$#htdrjt4856", forceUpdate);
        context.startActivity(intent);
    }
}
