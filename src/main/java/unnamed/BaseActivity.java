package unnamed;

import android.app.Activity;

/** The superclass of the app's activities. */
public abstract class BaseActivity extends Activity {
}
