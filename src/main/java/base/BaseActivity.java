package base;

import android.app.Activity;

/**
 * Base of the container's activities.
 */
public class BaseActivity extends Activity {
}
