/*
 * Shows a progress layout and publishes its live instance in a static field for other code to
 * reach.
 */
package com.ralvatra.driver;

import android.app.Activity;
import android.os.Bundle;

public class InDeterminatePrgress extends Activity {
    public static Activity indeterminateProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_determinate_prgress);
        indeterminateProgress = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the field only if it still points here, so an older instance's teardown keeps a
        // newer one's reference.
        if (indeterminateProgress == this) {
            indeterminateProgress = null;
        }
    }
}
