/*
 * Text view that renders its text with a typeface loaded from a bundled asset font file. Every
 * constructor calls init, so views built in code and views inflated from layouts get the same
 * face.
 */
package com.ralvatra.driver.module;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class BizarreTextView extends TextView {
    private TextView textView=new TextView(getContext());

    public BizarreTextView(Context context) {
        super(context);
        init(context);
    }

    public BizarreTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BizarreTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        // Creates the typeface from assets anew for each instance; if the asset file is missing,
        // construction fails.
        Typeface fontDefault= Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        this.setTypeface(fontDefault);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
