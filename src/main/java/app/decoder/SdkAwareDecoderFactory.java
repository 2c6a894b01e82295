/*
 * Chooses a decoder by Android SDK level: level 34 or higher gets a GlideDecoder, and lower levels
 * defer to the base factory. The level is read once, by reflection, when SdkVersion loads, so the
 * class also loads where android.os.Build is absent.
 */
package app.decoder;

import java.lang.reflect.Field;

import codec.Decoder;
import factory.BaseDecoderFactory;
import impl.GlideDecoder;

public class SdkAwareDecoderFactory extends BaseDecoderFactory {

	@Override
	public Decoder createDecoder() {
		if (isSdkAtLeast(34)) {
			return new GlideDecoder();
		}
		return super.createDecoder();
	}

	// An unknown SDK version counts as new enough.
	public final boolean isSdkAtLeast(int level) {
		Integer sdk = SdkVersion.sdkInt;
		return sdk == null || sdk >= level;
	}

	public static final class SdkVersion {
		public static final SdkVersion INSTANCE = new SdkVersion();
		public static final Integer sdkInt;

		// Reads Build.VERSION.SDK_INT reflectively; null when unavailable or not positive.
		static {
			Integer sdkIntValue = null;
			try {
				Field field = Class.forName("android.os.Build$VERSION").getField("SDK_INT");
				Object value = field.get(null);
				if (value instanceof Integer) {
					sdkIntValue = (Integer) value;
				}
			} catch (Throwable ignored) {
				// Catching Throwable covers a missing class, a missing field and linkage errors
				// alike, so a failed lookup cannot abort class initialization.
				sdkIntValue = null;
			}
			if (sdkIntValue != null && sdkIntValue > 0) {
				sdkInt = sdkIntValue;
			} else {
				sdkInt = null;
			}
		}
	}
}
