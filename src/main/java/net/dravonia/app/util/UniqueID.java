package net.dravonia.app.util;

import android.content.Context;
import android.provider.Settings;

import java.util.Locale;

/**
 * An unique ID consisting of a prefix, unique and suffix.
 * Although these 3 parts are just string concatenated, this class defines them in one place.
 */
public class UniqueID {
	public static final String UID_PREFIX = "4B4E58";
	public static final String UID_SUFFIX = "00";

    private Context context = null;

    public UniqueID(Context context) {
        this.context = context;
    }

	/**
	 * Try to get a serial number to identify our device.
	 * @return unique serial number from ANDROID_ID, or from the installation UUID, or null.
	 */
	public String getSerial() {
		// Any exception, including from Installation.getId, leaves the result null.
		String serial = null;
		try {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// Only 16-character IDs are used, and the two listed values are rejected.
			if (androidId != null && androidId.length() == 16 && 
					!"9774d56d682e549c".equals(androidId) &&
					!"0000000000000000".equals(androidId)) {
				serial = androidId; // happy path
			} else {
                String installationId = Installation.getId(context);
                // only take the trailing part: "d6e939dd-8a22-40b8-8f51-4f32be7d3f26"
                int uuidStart = installationId.lastIndexOf('-');
                // The check guarantees four characters before the last dash. In the sample, that
                // dash is at index 23, so the result is substring(19, 23) plus substring(24): 4 +
                // 12 = 16 characters.
                if (uuidStart > 4) {
                    // e.g. "8f51" + "4f32be7d3f26"
                    installationId = installationId.substring(uuidStart - 4, uuidStart) + installationId.substring(uuidStart + 1);
                    // An installation ID that is not UUID-shaped fails this check and yields null.
                    if (installationId.length() == 16)
                        serial = installationId.toUpperCase(Locale.US); // further happy path
                }
			}
		} catch (Exception e) {
			// fall back to null
		}

		return serial;
	}

	/**
	 * Get a UID built from prefix, serial and suffix.
	 * @return the uniqueID
	 */
	public String getUniqueID() {
		String serial = getSerial();
		// The 24-character fallback is cut to 16 below, so every device without a serial gets the
		// same ID.
		if (serial == null)
			serial = "000000000000000000000000"; // init with zeros, just to have some "well known" string
		// With a 16-character serial the result is always 6 + 16 + 2 = 24 characters.
		if (serial.length() > 16)
			serial = serial.substring(0, 16); // make sure
		// now we can use the 16 hopefully unique bytes
		return UID_PREFIX + serial.toUpperCase(Locale.US) + UID_SUFFIX;
	}
}
