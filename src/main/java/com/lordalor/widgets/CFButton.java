/*
 * A button that applies a cached typeface and, only when the layout asks for it, a tint. init
 * reads fontName, shouldTint and tintColor from the CFView styleable, sets the font first and then
 * tints. Tinting defaults to off, and each view can set its own tint color in its layout.
 */
package com.lordalor.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import com.lordalor.R;
import com.lordalor.utils.TypefaceCache;
import com.lordalor.utils.Utils;

public class CFButton extends Button {

    public CFButton(Context context) {
        super(context);
        init(context,null);
    }

    public CFButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    public CFButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs);
    }

    private void init(Context context,AttributeSet attrs){
        String fontName = null;
        boolean shouldTint = false;
        int tintColor = 0;
        if(attrs!=null){
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CFView);
            fontName = typedArray.getString(R.styleable.CFView_fontName);
            shouldTint = typedArray.getBoolean(R.styleable.CFView_shouldTint,false);
            // The default 0 is the unset marker that is tested below.
            tintColor = typedArray.getInteger(R.styleable.CFView_tintColor,0);
            typedArray.recycle();
        }

        setFont(fontName);


        if(shouldTint){
            // no tint color set (opaque colors are negative)
            if(tintColor==0){
                // A layout that turns tinting on without giving a color gets the accent color. An
                // explicit color value of 0 also ends up here.
                tintColor = ContextCompat.getColor(context, R.color.accentColor);
            }
            Utils.tintWidget(this, tintColor);
        }

    }

    public void setFont(String fontName){
        // A null or empty name selects the roboto_regular resource. In the layout editor preview
        // no typeface is set.
        if(!isInEditMode()) {
            setTypeface(TypefaceCache.fetchTypeface(getContext(),
                    TextUtils.isEmpty(fontName) ? getContext().getString(R.string.roboto_regular) : fontName));
        }
    }
}
