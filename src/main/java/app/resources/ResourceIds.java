/*
 * Exposes the splash view's resource id as a static int for other code.
 */
package app.resources;

import com.evterix.mobileapp.template.R;

public abstract class ResourceIds {

	public static final int splashLayout = R.id.view_splash_main;
}
