// Stand-in for the IronSource mediation SDK's banner view: an empty frame, as no ad is fetched.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.widget.FrameLayout;

public class IronSourceBannerLayout extends FrameLayout {
    /**
     * The size is ignored, unlike in the SDK's layout.
     */
    public IronSourceBannerLayout(Activity activity, ISBannerSize size) {
        super(activity);
    }
}
