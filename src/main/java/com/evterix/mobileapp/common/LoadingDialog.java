/*
 * A single injected dialog in the spinner style: onCreate applies setWindowStyle to its window,
 * then inflates the loading layout as content. As a singleton it stays bound to the Context it was
 * first built with.
 */
package com.evterix.mobileapp.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import app.swish.WindowSecurity;

import com.evterix.mobileapp.template.R;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class LoadingDialog extends Dialog {

    @Inject
    public LoadingDialog(final Context context) {
        super(context, R.style.SpinnerDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowSecurity.setWindowStyle(getWindow());
        setContentView(getLayoutInflater().inflate(R.layout.loading_dialog, null));
    }

}
