/*
 * Loads an image from a path or URL into an ImageView with Picasso as a side effect of
 * construction. A fallback account icon shows while loading and stays if loading fails.
 */
package com.ralvatra.driver.utilities;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.ralvatra.driver.R;
import com.squareup.picasso.Picasso;

public class NetworkImage {

    public  NetworkImage(Context activity, String imagePath, ImageView imageResource){

        Picasso.with(activity)
                .load(imagePath).error(R.drawable.account_icon).placeholder(R.drawable.account_icon)
                .into(imageResource);
    }

    public  NetworkImage(Activity activity, String imagePath, ImageView imageResource, int height, int width){

        Picasso.with(activity)
                .load(imagePath).error(R.drawable.account_icon).placeholder(R.drawable.account_icon)
                .resize(width,height)
                .into(imageResource);
    }
}
