package de.seldania.cashcounter.app;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own ViewAnimator shadow keeps the shown child apart from the one that
 * ViewSwitcher.getNextView reads, so a digit changed twice shows a stale text. This shadow
 * replaces it and lets the real code run.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
