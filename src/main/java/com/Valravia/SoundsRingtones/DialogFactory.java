package com.Valravia.SoundsRingtones;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds the activity's dialog 0. Nothing shows that dialog, so it is a plain empty alert.
 */
public class DialogFactory {
    public static Dialog create(Activity activity) {
        return new AlertDialog.Builder(activity).create();
    }
}
