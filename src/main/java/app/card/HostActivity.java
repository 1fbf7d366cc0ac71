/*
 * An Activity that only runs the base onCreate and adds nothing of its own.
 */
package app.card;

import android.app.Activity;
import android.os.Bundle;

public class HostActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
