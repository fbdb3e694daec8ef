package com.ralvatra.driver;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;

/**
 * Loads four shared typefaces into static fields when this activity is created; they stay null
 * until then.
 */
public class TypefaceFont extends Activity {

	public static Typeface tf1, tf2, tf3, tf4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String font1 = "FF_DIN_Pro_Bold_Italic";
		String font2 = "FF_DIN_Pro_Light_Italic";
		String font3 = "FF_DIN_Pro_Medium_Italic";
		String font4 = "FF_DIN_Pro_Regular_Italic";

		// Font files are loaded from the assets folder
		tf1 = Typeface.createFromAsset(getAssets(), font1);
		tf2 = Typeface.createFromAsset(getAssets(), font2);
		tf3 = Typeface.createFromAsset(getAssets(), font3);
		tf4 = Typeface.createFromAsset(getAssets(), font4);
	}
}
