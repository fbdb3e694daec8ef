package com.ralvatra.driver.utilities;

import android.content.Context;
import android.widget.ImageView;

/**
 * Hands image loading on to NetworkImage.
 */
public class ImageLoader {

	private Context context;

	public ImageLoader(Context context) {
		this.context = context;
	}

	public void DisplayImage(String url, ImageView imageView) {
		new NetworkImage(context, url, imageView);
	}
}
