/*
 * Opens the URL in the website_url string resource with an ACTION_VIEW intent on each tap; Android
 * picks the app, and when nothing handles the URL, startActivity throws ActivityNotFoundException.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import battle.shooter.fps.online.game.m1.R;

/** A tap on the website image opens the website in a browser. */
public final class WebsiteClickListener implements View.OnClickListener {
    private final Activity activity;

    public WebsiteClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.website_url))));
    }
}
