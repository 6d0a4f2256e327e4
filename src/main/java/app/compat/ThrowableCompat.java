package app.compat;

import java.lang.reflect.Field;

import kotlin.internal.PlatformImplementations;
import kotlin.jvm.internal.Intrinsics;

/**
 * Chooses between the platform's own suppression and the base class fallback, depending on the
 * Android SDK level found at run time.
 */
public class ThrowableCompat extends PlatformImplementations {
	// Android SDK level read by reflection; null when it is unknown or not positive
	private static final class SdkVersion {
		public static final SdkVersion instance = new SdkVersion();

		public static final Integer sdkInt;

		static {
			Integer sdk;
			try {
				Class<?> klass = Class.forName("android.os.Build$VERSION");
				Field field = klass.getField("SDK_INT");
				Object obj = field.get(null);
				sdk = (obj instanceof Integer)? (Integer) obj: null;
			} catch (Throwable ignored) {
				sdk = null;
			}
			// Zero, negative or non-Integer values are treated as unknown.
			sdkInt = ((sdk != null) && (sdk > 0))? sdk: null;
		}
	}

	/**
	 * An unknown SDK level counts as new enough, so off Android the platform addSuppressed is
	 * used.
	 */
	private final boolean isSdkAtLeast(int version) {
		Integer sdk = SdkVersion.sdkInt;
		return ((sdk == null) || (sdk >= version));
	}

	/**
	 * Add an exception that was suppressed to another exception, if the platform supports it.
	 * @param cause exception to which the suppressed one is added
	 * @param exception exception to suppress
	 */
	@Override
	public void addSuppressed(Throwable cause, Throwable exception) {
		Intrinsics.checkNotNull(cause, "cause");
		Intrinsics.checkNotNull(exception, "exception");
		// Level 19 is the first Android SDK level where Throwable.addSuppressed exists.
		if (isSdkAtLeast(19))
			cause.addSuppressed(exception);
		else
			super.addSuppressed(cause, exception);
	}
}
