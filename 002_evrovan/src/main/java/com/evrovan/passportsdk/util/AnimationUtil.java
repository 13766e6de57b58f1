package com.evrovan.passportsdk.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

/**
 * An AnimationSet built by calls: each setter adds one animation. Duration and listener are set on
 * the set (setDuration, setAnimationListener) and apply to everything added.
 */
public class AnimationUtil extends AnimationSet {

    public AnimationUtil() {
        super(true);
    }

    /**
     * Fade from one alpha to another, e.g. (0, 1) to show and (1, 0) to hide.
     */
    public void setAlpha(float fromAlpha, float toAlpha) {
        addAnimation(new AlphaAnimation(fromAlpha, toAlpha));
    }

    /**
     * Move from (fromX, fromY) to (toX, toY), in pixels relative to the view's place. (w, 0, 0, 0)
     * slides in from the right; (0, 0, -w, 0) slides out to the left.
     */
    public void setTranslate(float fromX, float fromY, float toX, float toY) {
        addAnimation(new TranslateAnimation(fromX, toX, fromY, toY));
    }
}
