/*
 * Forwards animation events to an ISDKPluginTouchListener. It reports not touchable when an
 * animation starts and touchable when it ends. Repeats report nothing.
 */
package com.xxx.sdk.plugin.listener;

import android.view.animation.Animation;

public class XAnimationListener implements Animation.AnimationListener {
    /**
     * Optional and public. When it is null the flag is still updated but nobody is told.
     */
    public ISDKPluginTouchListener touchListener;
    private boolean touchable;
    @Override
    public void onAnimationStart(Animation animation) {
        touchable=false;
        if (touchListener!=null){
            touchListener.onTouchable(touchable);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        touchable=true;
        if (touchListener!=null){
            touchListener.onTouchable(touchable);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
