/*
 * Shows the Mercer splash dialog and fades its logo from 20% to full opacity over 1.2 seconds.
 * When the fade ends, a listener that has been set is told after a 300 ms delay; with no listener
 * the dialog is only hidden. The animating flag is true from animate until that point, for callers
 * polling isAnimating.
 */
package com.evterix.mobileapp.common.splashScreen;

import android.animation.Animator;
import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;

import com.evterix.mobileapp.template.R;

public class MercerSplashScreen extends AbstractSplashScreen {

    private boolean animating;

    public MercerSplashScreen(Context context) {
        super(new MercerSplashScreenDialog(context), context);
    }

    @Override
    public void animate() {
        animating = true;
        getDialog().show();

        final ImageView mercerView = getDialog().findViewById(R.id.imageViewMercerSplash);
        mercerView.setAlpha(0.2f);
        // A ViewPropertyAnimator starts by itself on the next frame, so no start call is needed.
        mercerView.animate()
                .alpha(1.0f)
                .setDuration(1200)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (getAnimationListener() != null) {
                            // Short delay before notifying the listener
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Cleared inside the delayed runnable, so isAnimating stays
                                    // true for the extra 300 ms.
                                    animating = false;
                                    getAnimationListener().onComplete();
                                }
                            }, 300);
                        } else {
                            animating = false;
                            // hide only makes the window invisible; the dialog is not dismissed,
                            // and isDismissed is unchanged.
                            getDialog().hide();
                        }
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
    }

    @Override
    public boolean isAnimating() {
        return animating;
    }

}
