package com.lanrovia.mobile.android.app.radioid;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Shrinks and fades the pages beside the one in view while the pager scrolls.
 */
class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;

    private static final float MIN_ALPHA = 0.5f;

    /**
     * Position is the page's offset from the centre in page widths: 0 in view, -1 and 1 beside.
     */
    @Override
    public void transformPage(View page, float position) {
        // Pages more than one width from the centre are only hidden; their scale and offset are
        // left as they were.
        if (position < -1 || position > 1) {
            page.setAlpha(0);
            return;
        }

        // Scale is 1 at the centre and falls to 0.85 by position 0.15; for example position 0.5
        // gives max(0.85, 0.5) = 0.85.
        float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
        // Moves the page back towards the centre by the width lost to scaling: 1000 px at scale
        // 0.85 gives 75 px.
        float horizontalMargin = page.getWidth() * (1 - scale) / 2;
        page.setTranslationX(position < 0 ? horizontalMargin : -horizontalMargin);
        page.setScaleX(scale);
        page.setScaleY(scale);
        // Alpha maps scale 0.85..1 onto 0.5..1. Scale 0.85 gives 0.5 and scale 1 gives 1.
        page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
    }
}
