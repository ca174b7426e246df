/*
 * Shadows Activity.showDialog(int, Bundle) so that the dialog is built by the activity's
 * onCreateDialog(int, Bundle), called by reflection, and then shown through ShadowActivity's own
 * showDialog. Dialogs are cached per id in the private map dialogForId, which the superclass then
 * reads.
 */
package ru.calbeto.taxi.driver.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part: a phone's showDialog asks the activity's onCreateDialog(int, Bundle), where
 * Robolectric asks only onCreateDialog(int).
 */
@Implements(Activity.class)
public class PhoneActivityShadow extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Override
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
        // Only an id not yet cached asks the activity, so a second showDialog with the same id
        // shows the dialog built the first time.
        if (!dialogs.containsKey(id)) {
            Dialog dialog = ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onCreateDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
            // A null dialog is not cached, and nothing shows.
            if (dialog == null) {
                return false;
            }
            dialogs.put(id, dialog);
        }
        return super.showDialog(id, args);
    }
}
