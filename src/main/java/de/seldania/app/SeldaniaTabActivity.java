/*
 * Abstract TabActivity base holding the app name, layout and dialog icon resource ids given by the
 * subclass; onCreate sets that layout and onCreateDialog answers DIALOG_ABOUT through
 * DialogHelper, passing other ids to TabActivity. A lazily made Toast is shared by both showToast
 * overloads and cancelled on pause.
 */
package de.seldania.app;

import android.app.Dialog;
import android.app.TabActivity;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Same as SeldaniaListActivity but on TabActivity; the about dialog has no home link.
 */
public abstract class SeldaniaTabActivity extends TabActivity {
  protected static final int DIALOG_ABOUT = 1000;
  
  private Toast toast;
  
  protected int appNameId;
  protected int contentViewId;
  protected int dialogIconId;
  
  protected SeldaniaTabActivity(int appNameId, int contentViewId, int dialogIconId) {
    this.appNameId = appNameId;
    this.contentViewId = contentViewId;
    this.dialogIconId = dialogIconId;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // TabActivity expects this layout to contain a TabHost with the android tabhost id.
    setContentView(contentViewId);
  }
  
  @Override
  protected Dialog onCreateDialog(int id) {
    if (id == DIALOG_ABOUT) {
      return DialogHelper.createAboutDialog(this, appNameId, dialogIconId);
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
      // Repeated calls update the one toast rather than stacking new ones.
      toast.setText(textResourceId);
    } else {
      toast = Toast.makeText(this, textResourceId, Toast.LENGTH_SHORT);
    }
    toast.show();
  }
  
  protected void dismissToast() {
    if (toast != null) {
      // Cancel leaves the reference set, so later calls reuse it.
      toast.cancel();
    }
  }
  
  @Override
  protected void onPause() {
    dismissToast();
    super.onPause();
  }
}
