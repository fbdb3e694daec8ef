/*
 * Loads four italic typefaces from the app's assets into static fields when the activity is
 * created. The fields stay null until some instance's onCreate has run, and each later creation
 * replaces them.
 */
package com.ralvatra.driver;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;

public class TypefaceFont extends Activity {

	public static Typeface boldItalic, lightItalic, mediumItalic, regularItalic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Font files are loaded from the assets folder
		boldItalic = Typeface.createFromAsset(getAssets(), "FF_DIN_Pro_Bold_Italic");
		lightItalic = Typeface.createFromAsset(getAssets(), "FF_DIN_Pro_Light_Italic");
		mediumItalic = Typeface.createFromAsset(getAssets(), "FF_DIN_Pro_Medium_Italic");
		regularItalic = Typeface.createFromAsset(getAssets(), "FF_DIN_Pro_Regular_Italic");
	}
}
