// Stand-in for the ad network: no ads are fetched. The banner is a plain placeholder at the bottom of
// the activity and the interstitial a full-screen placeholder that a tap or Back closes.
package team.gramoxone.onthehook;

import android.app.Dialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaActivity;

public class Admob {
    private CoronaActivity activity;
    private View banner;

    public void init(CoronaActivity activity) {
        this.activity = activity;
    }

    public void setBannerAd() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (banner != null) { return; }
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                        activity.getResources().getDisplayMetrics());
                banner = new View(activity);
                banner.setBackgroundColor(0xFF1565C0);
                activity.addContentView(banner, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
            }
        });
    }

    /** The banner's height in pixels, 0 while none is shown. */
    public float getBannerAdHeight() {
        return banner == null ? 0 : banner.getLayoutParams().height;
    }

    public void showInterstitialAd() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                View placeholder = new View(activity);
                placeholder.setBackgroundColor(0xFFFF8F00);
                placeholder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setContentView(placeholder);
                dialog.show();
            }
        });
    }
}
