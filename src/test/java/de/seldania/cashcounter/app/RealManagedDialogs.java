/*
 * Robolectric shadow for Activity. It replaces ShadowActivity's showDialog with a call to
 * Activity's own method, so a managed dialog is created and then prepared in the platform's order.
 */
package de.seldania.cashcounter.app;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Robolectric's own showDialog prepares a managed dialog before the dialog is created, so its
 * views cannot be found in onPrepareDialog as they can on a device. This shadow lets the real
 * code run.
 */
@Implements(Activity.class)
public class RealManagedDialogs extends ShadowActivity {
    /**
     * The activity being shadowed, set by Robolectric.
     */
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // Through the @Direct reflector this reaches the activity's real showDialog, not this
        // shadow again, which would recurse.
        return reflector(ActivityDialogs.class, activity).showDialog(id, args);
    }

    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);
    }
}
