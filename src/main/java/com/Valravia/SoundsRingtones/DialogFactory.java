package com.Valravia.SoundsRingtones;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class DialogFactory {
    public static Dialog create(Activity activity) {
        return new AlertDialog.Builder(activity).create();
    }
}
