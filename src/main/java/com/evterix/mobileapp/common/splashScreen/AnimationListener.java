/*
 * Callback fired once a splash animation has finished.
 */
package com.evterix.mobileapp.common.splashScreen;

public interface AnimationListener {

    void onComplete();

}
