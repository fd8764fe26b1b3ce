package ir.melnovio.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ir.melnovio.ui.fragments.UpdateFragment;
import ir.speedapp.driver.R;

/**
 * Hosts UpdateFragment. regularUpdateMode is read from the intent extra that start writes.
 */
public class UpdateActivity extends BaseActivity {
    private boolean regularUpdateMode;
    private UpdateFragment updateFragment;

    // Adds the update fragment unless it is already shown.
    private void showUpdateFragment() {
        String nameTag = UpdateFragment.class.getSimpleName();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looked up by tag so that a recreated activity does not add a second fragment.
        updateFragment = (UpdateFragment) fragmentManager.findFragmentByTag(nameTag);
        if (updateFragment == null) {
            updateFragment = UpdateFragment.newInstance(this.regularUpdateMode);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            transaction.replace(R.id.frameContent, updateFragment, nameTag);
            transaction.commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        // Same extra key as in start. A missing extra means a required update.
        this.regularUpdateMode = getIntent().getBooleanExtra("dr$#htdrjt4856", false);
        showUpdateFragment();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key never closes this activity on its own.
        if (this.updateFragment != null) {
            this.updateFragment.canGoBack();
        }
    }

    /**
     * Opens the update screen for a required update.
     */
    public static void startRequired(Context context) {
        start(context, false);
    }

    @Override
    public void updateAppStateDefault() {
    }

    public static void start(Context context, boolean regularUpdateMode) {
        Intent intent = new Intent(context, UpdateActivity.class);
        intent.putExtra("dr$#htdrjt4856", regularUpdateMode);
        context.startActivity(intent);
    }
}
