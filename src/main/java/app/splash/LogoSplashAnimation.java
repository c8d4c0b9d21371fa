/*
 * Plays a three-icon logo animation inside a parent view. The center icon first scales up from
 * half size. It then slides left with the left icon while the right icon appears and slides right.
 * When the center slide ends, completion goes to the callback after a 300 ms delay, or, with no
 * callback, the view removes itself. The running flag is set by start and cleared right before
 * completion or removal, so isRunning reports whether that sequence is still in progress.
 */
package app.splash;

import android.animation.Animator;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evterix.mobileapp.template.R;

public class LogoSplashAnimation extends SplashAnimation {

    private boolean running;
    private View container;
    private ImageView leftIcon, centerIcon, rightIcon;
    /**
     * Pixel distances computed once from dp values in the constructor; the center offset and left
     * shift both move icons left.
     */
    private float leftShift, rightShift, leftOffset;

    public LogoSplashAnimation(Context context, ViewGroup parent) {
        // Inflating with a non-null parent attaches the layout and returns the parent, so the
        // container is looked up inside it; dismiss later detaches that container.
        container = LayoutInflater.from(context)
                .inflate(R.layout.pulse_icons, parent)
                .findViewById(R.id.pulse_icons_container);
        centerIcon = container.findViewById(R.id.icon_center);
        rightIcon = container.findViewById(R.id.icon_right);
        leftIcon = container.findViewById(R.id.icon_left);

        // Converts dp to px, e.g. at density 2.0 leftOffset is 92 px, leftShift 100 px and
        // rightShift 50 px.
        float density = context.getResources().getDisplayMetrics().density;
        leftOffset = density * 46;
        leftShift = density * 50;
        rightShift = density * 25;
    }

    @Override
    public void start() {
        running = true;
        // The right icon stays hidden until the center scale-in ends and showRightIcon makes it
        // visible.
        rightIcon.setVisibility(View.INVISIBLE);
        animateIn();
    }

    private void animateIn() {
        centerIcon.setScaleX(0.5f);
        centerIcon.setScaleY(0.5f);
        // Scales from 0.5 to 1 over 500 ms; its end starts the three follow-on animations
        // together.
        centerIcon.animate().scaleX(1f).scaleY(1f).setDuration(500).setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                //Nothing to do on animation start listen
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                slideOutIcon();
                slideLeftIcon();
                showRightIcon();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                //Nothing to do on animation canceled
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                //Nothing to do on animation repeated
            }
        }).start();
    }

    private void slideOutIcon() {
        // Only this slide has an end listener, so it alone decides completion; the left and right
        // slides share its 500 ms duration.
        centerIcon.animate().translationX(-leftOffset).setDuration(500).setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                //Nothing to do on animation start listen
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // With a callback the view is left in place, and clearing running and notifying
                // wait 300 ms; without one the view is removed at once.
                if (getCallback() != null) {
                    // new Handler() binds to the looper of the thread delivering the animation
                    // end, so the runnable runs back on that thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            running = false;
                            getCallback().onComplete();
                        }
                    }, 300);
                } else {
                    running = false;
                    dismiss();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                //Nothing to do on animation canceled
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                //Nothing to do on animation repeated
            }
        }).start();
    }

    private void slideLeftIcon() {
        leftIcon.animate().translationX(-leftShift).setDuration(500).start();
    }

    private void showRightIcon() {
        rightIcon.setVisibility(View.VISIBLE);
        rightIcon.animate().translationX(rightShift).setDuration(500).start();
    }

    @Override
    public void dismiss() {
        // Does nothing if the container was never attached or was already removed, so repeated
        // dismiss calls are harmless.
        if (container != null && container.getParent() != null) {
            ViewGroup parent = (ViewGroup) container.getParent();
            parent.removeView(container);
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
