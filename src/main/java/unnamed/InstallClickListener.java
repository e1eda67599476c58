/*
 * Forwards a tap on the install row to MainActivity.startInstallFlow; which view was tapped is not
 * used.
 */
package unnamed;

import android.view.View;

import com.lanredex.container.MainActivity;

/** A tap on the install row starts the install flow. */
public final class InstallClickListener implements View.OnClickListener {
    private final MainActivity activity;

    public InstallClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startInstallFlow();
    }
}
