package in.ixradex.discover_branding;
// Runs the items of the shared options menu main_menu for whichever screen shows it.

import android.app.Activity;
import android.content.Intent;

public class menuFunctions {
    private final Activity activity;
    private final int itemId;

    public menuFunctions(Activity activity, int itemId) {
        this.activity = activity;
        this.itemId = itemId;
    }

    /**
     * The Up button finishes the screen. The main_menu item itself only opens its submenu.
     */
    public void onClick() {
        if (itemId == android.R.id.home) {
            activity.finish();
        } else if (itemId == R.id.main_menu_notified) {
            activity.startActivity(new Intent(activity, Notifications.class));
        } else if (itemId == R.id.main_menu_info) {
            activity.startActivity(new Intent(activity, AppAbout.class));
        } else if (itemId == R.id.main_menu_howToUse) {
            activity.startActivity(new Intent(activity, HowToUse.class));
        } else if (itemId == R.id.main_menu_contactUs) {
            activity.startActivity(new Intent(activity, ContactPage.class));
        } else if (itemId == R.id.main_menu_feedBack) {
            activity.startActivity(new Intent(activity, Feedback.class));
        } else if (itemId == R.id.main_menu_reload_gallery_data) {
            mCons.updateGallery(activity, new ExtraFunctions(activity), new OfflineGallery(activity), activity);
        }
    }
}
