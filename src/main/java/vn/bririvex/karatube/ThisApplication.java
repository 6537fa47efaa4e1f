package vn.bririvex.karatube;

import android.content.Context;

public class ThisApplication extends android.support.c.b_2 {

    private static Context appContext;

	public static SongConfig sharedState;
    public static String appTag;
	public static boolean debugMode = false;
    public static boolean soundEnabled = true;

    public static Context getAppContext() {
        return ThisApplication.appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ThisApplication.appContext = getApplicationContext();
    }
}
