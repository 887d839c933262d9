/*
 * A TextView that always reports being focused and passes only focus gains to TextView, so a
 * marquee keeps scrolling after focus moves elsewhere.
 */
package com.Valravia.SoundsRingtones;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Custom subclass of TextView, which is always focused 
 * so Android will scroll the TextView's content for us. 
 */
public class ScrollingTextView extends TextView {

	public ScrollingTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ScrollingTextView(Context context) {
		super(context);
	}
	
	@Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) 
	{
        // Focus losses never reach TextView, so it does not stop the scrolling it started.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
  
    @Override
    public void onWindowFocusChanged(boolean focused) 
    {
        // Likewise, a window losing focus is ignored so the text keeps moving.
        if (focused)
            super.onWindowFocusChanged(focused);
    }
  
    @Override
    public boolean isFocused() 
    {
        // Returning true keeps the text treated as focused, which the marquee needs in order to
        // run.
        return true;
    }
}
