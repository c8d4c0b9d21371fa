/*
 * Closes a resource without hiding an earlier failure. With a cause, any exception from close is
 * added to it as suppressed instead of being thrown; with no cause, close exceptions propagate,
 * and a null receiver is ignored.
 */
package app.util;

import java.io.Closeable;
import java.io.IOException;

public abstract class Closeables {

	public static final void closeSuppressed(
        Closeable receiver,
		Throwable cause) throws IOException {
			if (receiver != null) {
				if (cause == null) {
					receiver.close();
				} else {
					try {
						receiver.close();
					} catch(Throwable closeException) {
						cause.addSuppressed(closeException);
					}
				}
			}
	}
}
