/*
 * Supplies the mercer_splash_screen layout, which the base splash dialog inflates in its
 * constructor.
 */
package com.evterix.mobileapp.common.splashScreen;

import android.content.Context;

import com.evterix.mobileapp.template.R;

public class MercerSplashScreenDialog extends AbstractSplashScreenDialog {

    public MercerSplashScreenDialog(Context context) {
        super(context);
    }

    @Override
    public int getResource() {
        return R.layout.mercer_splash_screen;
    }
}
