/*
 * An editable text field, built on the AppCompat edit text, that applies a cached typeface named
 * by the fontName attribute. Each constructor runs the platform setup and then init, which reads
 * the CFView styleable and passes the font name to setFont. Construction applies no tint; callers
 * use tintMe to apply the accent color.
 */
package com.lordalor.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.lordalor.R;
import com.lordalor.utils.TypefaceCache;
import com.lordalor.utils.Utils;

public class CFEditText extends AppCompatEditText {

    public CFEditText(Context context) {
        super(context);
        init(context,null);
    }

    public CFEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    public CFEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs);
    }

    private void init(Context context,AttributeSet attrs){
        String fontName = null;
        boolean shouldTint = true;
        if(attrs!=null){
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CFView);
            fontName = typedArray.getString(R.styleable.CFView_fontName);
            shouldTint = typedArray.getBoolean(R.styleable.CFView_shouldTint,true);
            // Recycling returns the TypedArray to the shared pool, so it happens right after the
            // reads.
            typedArray.recycle();
        }

        setFont(fontName);
    }


    public void setFont(String fontName){
        // In the preview, isInEditMode is true and typeface loading is skipped. An empty or null
        // name selects roboto_regular.
        if(!isInEditMode()) {
            setTypeface(TypefaceCache.fetchTypeface(getContext(),
                    TextUtils.isEmpty(fontName) ? getContext().getString(R.string.roboto_regular) : fontName));
        }
    }

    public void tintMe(){
        // The accent color is resolved from the view's own context on each call.
        if(getContext()!=null){
            Utils.tintWidget(this, ContextCompat.getColor(getContext(), R.color.accentColor));
        }
    }
}
