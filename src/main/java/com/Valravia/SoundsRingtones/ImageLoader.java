package com.Valravia.SoundsRingtones;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Puts a drawable resource into a view; the list screen's background image is a small drawable,
 * so it is loaded at once on the main thread.
 */
public class ImageLoader {
    public static void setImage(ImageView view, Resources res, int resId) {
        view.setImageDrawable(res.getDrawable(resId));
    }
}
