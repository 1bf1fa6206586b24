/*
 * Abstract ListActivity base that stores the app name, layout and dialog icon resource ids,
 * applies the layout in onCreate and returns the about dialog for DIALOG_ABOUT. One Toast instance
 * is created lazily, reused by both showToast overloads and cancelled when the activity pauses.
 */
package de.seldania.app;

import android.app.Dialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Same as SeldaniaActivity but on ListActivity, and the about dialog never gets a home link.
 */
public abstract class SeldaniaListActivity extends ListActivity {
  protected static final int DIALOG_ABOUT = 1000;
  
  private Toast toast;
  
  protected int appNameId;
  protected int contentViewId;
  protected int dialogIconId;
  
  protected SeldaniaListActivity(int appNameId, int contentViewId, int dialogIconId) {
    this.appNameId = appNameId;
    this.contentViewId = contentViewId;
    this.dialogIconId = dialogIconId;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // contentViewId must name a layout; as a ListActivity it needs a ListView with the android
    // list id.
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
      // Duration is reset each time since the existing instance is reused rather than recreated.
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
      toast.cancel();
    }
  }
  
  @Override
  protected void onPause() {
    // Cancelled before the superclass pause so no message stays visible after leaving.
    dismissToast();
    super.onPause();
  }
}
