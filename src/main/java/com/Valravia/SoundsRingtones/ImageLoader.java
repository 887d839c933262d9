package com.Valravia.SoundsRingtones;

import android.content.res.Resources;
import android.widget.ImageView;

public class ImageLoader {
    public static void setImage(ImageView view, Resources res, int resId) {
        view.setImageDrawable(res.getDrawable(resId));
    }
}
