/*
 * Builds an about dialog from an inflated layout: the title joins the app name and installed
 * version name, an optional home link becomes a clickable anchor, and a neutral button opens this
 * package's market page.
 */
package de.seldania.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import de.seldania.R;

class DialogHelper {
  /**
   * Private so the class is used only through its static factory methods.
   */
  private DialogHelper() {
  }

  static Dialog createAboutDialog(Context ctx, int appNameId, int dialogIconId) {
    // Passes -1 so the home link view is collapsed.
    return createAboutDialog(ctx, appNameId, dialogIconId, -1);
  }
  
  static Dialog createAboutDialog(final Context ctx, int appNameId, int dialogIconId, int appHomeId) {
    String versionInfo = "";
    try {
      PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
      // If the lookup fails, versionInfo stays empty and the title is the name plus a trailing
      // space.
      versionInfo = pInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // ignore
    }
    String title = ctx.getString(appNameId) + " " + versionInfo;
    
    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    View aboutDialogView = View.inflate(ctx, R.layout.about_dialog, null);
    TextView textView = (TextView) aboutDialogView.findViewById(R.id.appHome);
    if (textView != null) {
      if (appHomeId == -1) {
        // With the -1 sentinel the view is kept but given zero height.
        textView.setHeight(0);
      } else {
        textView.setText(Html.fromHtml("<a href=\"" + ctx.getString(appHomeId) + "\">" +ctx.getString(appHomeId) + "</a>"));
        // Without a movement method the anchor renders but taps do not open it.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
      }
    }
    builder.setView(aboutDialogView);
    builder.setTitle(title).setIcon(dialogIconId).setCancelable(true).setNeutralButton(R.string.android_market, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        try {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse("market://details?id=" + ctx.getPackageName()));
          ctx.startActivity(intent);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        dialog.cancel();
      }
    });
    return builder.create();
  }
}
