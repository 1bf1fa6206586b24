/*
 * Abstract FragmentActivity base that takes the app name, layout, dialog icon and optional home
 * link resource ids in its constructor, sets the layout in onCreate and builds the about dialog
 * through DialogHelper when DIALOG_ABOUT is requested. It keeps one Toast per activity, reused by
 * both showToast overloads and cancelled in onPause.
 */
package de.seldania.app;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

public abstract class SeldaniaActivity extends FragmentActivity {
  protected static final int DIALOG_ABOUT = 1000;

  /**
   * Reused so a new message replaces the one on screen instead of queuing behind it.
   */
  private Toast toast;

  protected int appNameId;
  protected int contentViewId;
  protected int dialogIconId;
  protected int appHomeId;

  protected SeldaniaActivity(int appNameId, int contentViewId, int dialogIconId) {
    this.appNameId = appNameId;
    this.contentViewId = contentViewId;
    this.dialogIconId = dialogIconId;
    // -1 tells DialogHelper to hide the home link.
    this.appHomeId = -1;
  }

  protected SeldaniaActivity(int appNameId, int contentViewId, int dialogIconId, int appHomeId) {
    this(appNameId, contentViewId, dialogIconId);
    // Set after chaining, overriding the -1 default.
    this.appHomeId = appHomeId;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(contentViewId);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    if (id == DIALOG_ABOUT) {
      return DialogHelper.createAboutDialog(this, appNameId, dialogIconId, appHomeId);
    } else {
      return super.onCreateDialog(id);
    }
  }

  protected void showToast(CharSequence text) {
    if (toast != null) {
      toast.setDuration(Toast.LENGTH_SHORT);
      toast.setText(text);
    } else {
      toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
    }
    toast.show();
  }

  protected void showToast(int textResourceId) {
    if (toast != null) {
      toast.setDuration(Toast.LENGTH_SHORT);
      toast.setText(textResourceId);
    } else {
      toast = Toast.makeText(this, textResourceId, Toast.LENGTH_SHORT);
    }
    toast.show();
  }

  protected void dismissToast() {
    if (toast != null) {
      // The reference is kept, so the next showToast reuses this instance.
      toast.cancel();
    }
  }

  @Override
  protected void onPause() {
    dismissToast();
    super.onPause();
  }
}
