package net.dravonia.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Simple helper class to remember which hosts we did white list
 * to allow self signed certificates.
 * We use the hostname as key in our shared preferences
 * and value 1 saying that we trust the host.
 */
public class SSLBypass {

    public static final String TAG = "SSLBypass";

    private static String def_ssl_bypass_file = "ssl_bypass.preferences";

    private Context context = null;
    private String fileName = null;


    private SSLBypass(Context c, String fn) {
        // Only the application context is kept, so an instance never holds an activity.
        this.context = c.getApplicationContext();
        this.fileName = fn;
    }

    public SSLBypass(Context c) {
        this(c, def_ssl_bypass_file);
    }

    /**
     * The lookup uses only the host from Target.getHostname, so every URL on that host shares one
     * entry. A missing entry reads as 0, which means no bypass.
     */
    public boolean isBypassForUrlEnabled(String urlToCheck) {
        String hostname = Target.getHostname(urlToCheck);
        int sslEnabled = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getInt(hostname, 0);
        return (sslEnabled == 1);
    }

    public void setBypassForUrl(String url, boolean enabled) {
        if (url == null)
            return;
        String hostname = Target.getHostname(url);
        SharedPreferences.Editor sslBypassPref = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
        // Disabling removes the key instead of storing 0; both read back as false. apply() writes
        // asynchronously.
        if (enabled)
            sslBypassPref.putInt(hostname, 1);
        else
            sslBypassPref.remove(hostname);
        sslBypassPref.apply();
    }
}
