/*
 * Stores the application context statically in onCreate for code without a Context, and holds
 * process-wide flags such as playing. getAppContext returns null until onCreate runs.
 */
package vn.bririvex.karatube;

import android.content.Context;

public class ThisApplication extends android.app.Application {

    private static Context appContext;

	public static SongConfig CURRENT_CONFIG;
    public static String appFolder = "";
	public static boolean playing = false;
    public static boolean scoreEnabled = true;

    public static Context getAppContext() {
        return ThisApplication.appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ThisApplication.appContext = getApplicationContext();
    }
}
