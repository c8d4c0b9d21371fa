/*
 * Base for splash dialogs: each is built with the SpinnerDialog style and inflates the subclass's
 * getResource layout as its content.
 */
package com.evterix.mobileapp.common.splashScreen;

import android.app.Dialog;
import android.content.Context;

import com.evterix.mobileapp.template.R;

public abstract class AbstractSplashScreenDialog extends Dialog {

    public AbstractSplashScreenDialog(Context context) {
        super(context, R.style.SpinnerDialog);
        setContentView(getLayoutInflater().inflate(getResource(), null));
    }

    public abstract int getResource();
}
