/*
 * Lazily creates one instance whose private constructor loads the native library "karatube". The
 * library is therefore loaded before any native method of this class can be called.
 */
package vn.bririvex.karatube;

import android.app.Activity;

public class JNI {

	private static JNI instance = null;

	public static JNI getInstance() {
		if (instance == null) {
			instance = new JNI();
		}
		return instance;
	}

	private JNI() {
		System.loadLibrary("karatube");
	}

	public native String f01();

	public native int f07();

	public native int f03();

	public native String f04();

	public native String f05();

	public native void f02(Activity activity, String first, String second);

	public native String f10();

	public native String f09();

	public native int f11();

	public native int f12();

	public native int f13();

	public native String f14();

	public native String f15();

	public native String f16();
}
