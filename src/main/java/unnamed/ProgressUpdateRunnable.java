/*
 * Captures the label and the percent at construction, so a worker thread can post it and the UI
 * thread later writes that snapshot; "Install" with 40 gives "Install 40%".
 */
package unnamed;

import com.lanredex.container.MainActivity;

/** Shows the install progress on the install row: the label with the percentage. Runs on the UI thread. */
public final class ProgressUpdateRunnable implements Runnable {
    private final MainActivity activity;
    private final String label;
    private final int percent;

    public ProgressUpdateRunnable(MainActivity activity, String label, int percent) {
        this.activity = activity;
        this.label = label;
        this.percent = percent;
    }

    @Override
    public void run() {
        activity.views.installAppText.setText(label + " " + percent + "%");
    }
}
