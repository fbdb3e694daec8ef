package com.ralvatra.driver.utilities;

import android.content.Context;
import android.widget.ImageView;

import com.ralvatra.driver.ServiceHandler;

/**
 * Hands image loading on to NetworkImage, at the address ServiceHandler sends the calls to.
 */
public class ImageLoader {

	private Context context;

	public ImageLoader(Context context) {
		this.context = context;
	}

	public void DisplayImage(String url, ImageView imageView) {
		new NetworkImage(context, ServiceHandler.resolve(url), imageView);
	}
}
