/*
 * Stand-in for the billing base activity com.billing.base.BaseBillingActivity (not served).
 * It answers unpaid: the purchase button only tells the user that the purchase did not go
 * through. It writes no subscription state and no purchase record.
 */
package com.billing.base;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

/**
 * Base of the screens that offer the subscription. Each subclass builds its own AppCompatDelegate
 * and sets its own content.
 */
public abstract class BaseBillingActivity extends FragmentActivity {

    private static final String PURCHASE_NOT_COMPLETED = "Purchase not completed";

    /** The layout the subclass shows. */
    protected abstract int getContentLayoutId();

    /** Called by the subscribe buttons. No purchase can be made here, so the answer is unpaid. */
    public void onPurchaseButtonClicked(View view) {
        Toast.makeText(this, PURCHASE_NOT_COMPLETED, Toast.LENGTH_LONG).show();
    }
}
