package net.dravonia.app.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A random id made at the first call and kept in the app's files dir, so that it stays the same
 * for this installation.
 */
public class Installation {
	private static final String INSTALLATION = "INSTALLATION";

	public static synchronized String getId(Context context) throws IOException {
		File installation = new File(context.getFilesDir(), INSTALLATION);
		if (!installation.exists()) {
			FileOutputStream out = new FileOutputStream(installation);
			out.write(UUID.randomUUID().toString().getBytes(StandardCharsets.US_ASCII));
			out.close();
		}
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes, StandardCharsets.US_ASCII);
	}
}
