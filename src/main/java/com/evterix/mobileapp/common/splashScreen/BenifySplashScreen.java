/*
 * Runs the Benify splash in two stages: the globe scales from half to full size in 500 ms, then
 * the globe and the text cover slide left while the text slides right, each over 500 ms.
 * Completion is reported only from the end of the globe's slide, after a 300 ms delay, to the
 * AnimationListener if one is set; otherwise the dialog is hidden. The views are looked up once in
 * the constructor, and the pixel offsets are fixed there from the screen density.
 */
package com.evterix.mobileapp.common.splashScreen;

import android.animation.Animator;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.evterix.mobileapp.template.R;

public class BenifySplashScreen extends AbstractSplashScreen {

    private boolean animating;
    private ImageView globeView;
    private ImageView textView;
    private ImageView textCover;

    /**
     * Horizontal slide distances in pixels, derived from dp values in the constructor.
     */
    private float offsetGlobe;

    private float offsetCover;

    private float offsetText;


    public BenifySplashScreen(Context context) {
        super(new BenifySplashScreenDialog(context), context);
        globeView = getDialog().findViewById(R.id.imageViewBenifyGlobe);
        textView = getDialog().findViewById(R.id.imageViewBenifyText);
        textCover = getDialog().findViewById(R.id.imageViewBenifyTextCover);

        // Converts dp to pixels: at density 2.0 the globe moves 92 px, the cover 100 px and the
        // text 50 px.
        float scale = context.getResources().getDisplayMetrics().density;
        offsetGlobe = 46 * scale;
        offsetCover = 50 * scale;
        offsetText = 25 * scale;
    }

    @Override
    public void animate() {
        animating = true;
        // The text stays hidden during the globe scale-in and is revealed by animateTextRight.
        textView.setVisibility(View.INVISIBLE);
        getDialog().show();

        // Scale in the globe, then slide globe and cover left and text right
        animateGlobeScaleIn();
    }

    private void animateGlobeScaleIn() {
        globeView.setScaleX(0.5f);
        globeView.setScaleY(0.5f);
        globeView.animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(500)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // These three start together; only animateGlobeLeft carries a listener, so
                        // its end stands for the whole slide.
                        animateGlobeLeft();
                        animateTextCoverLeft();
                        animateTextRight();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                })
                .start();
    }

    private void animateGlobeLeft() {
        globeView.animate()
                .translationX(-offsetGlobe)
                .setDuration(500)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (getAnimationListener() != null) {
                            // Short delay before notifying the listener
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Cleared only after the 300 ms delay, so isAnimating remains
                                    // true until the listener is called.
                                    animating = false;
                                    getAnimationListener().onComplete();
                                }
                            }, 300);
                        } else {
                            animating = false;
                            getDialog().hide();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                })
                .start();
    }

    private void animateTextCoverLeft() {
        textCover.animate()
                .translationX(-offsetCover)
                .setDuration(500)
                .start();
    }

    private void animateTextRight() {
        textView.setVisibility(View.VISIBLE);
        textView.animate()
                .translationX(offsetText)
                .setDuration(500)
                .start();
    }

    @Override
    public boolean isAnimating() {
        return animating;
    }
}
