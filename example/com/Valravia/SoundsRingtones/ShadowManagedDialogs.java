package com.Valravia.SoundsRingtones;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for managed dialogs, registered in robolectric.properties: on a device,
 * Activity.showDialog prepares a managed dialog each time it is shown. Robolectric prepares it
 * only when it creates it, so a dialog shown again is prepared here first, then shown as before.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = getDialogById(id);
        if (dialog != null)
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
                    from(int.class, id), from(Dialog.class, dialog), from(Bundle.class, args));
        return super.showDialog(id, args);
    }
}
