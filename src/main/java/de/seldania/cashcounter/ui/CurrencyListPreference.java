/*
 * Shows a currency choice list with an image per row and marks currencies not yet owned with the
 * preview string. The constructor turns the entryImages attribute into drawable ids once. Each
 * time the dialog opens, onPrepareDialogBuilder rebuilds the labels from the shared factory's
 * owned flags. Row i is looked up as currency id i, so the entries must follow the factory ids.
 */
package de.seldania.cashcounter.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import de.seldania.cashcounter.R;
import de.seldania.cashcounter.model.CurrencyFactory;
import de.seldania.ui.ImageArrayAdapter;

public class CurrencyListPreference extends ListPreference {
    protected static CurrencyFactory currencyFactory = CurrencyFactory.getInstance();
    private int[] resourceIds = null;


    public CurrencyListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read parameters from attributes
        String ns = "http://schemas.android.com/apk/res/" + context.getPackageName();
        // The attribute must be set, because the -1 default is no valid array id and
        // getStringArray would then throw.
        int entryImagesId = attrs.getAttributeResourceValue(ns, "entryImages", -1);
        String[] entryImages = context.getResources().getStringArray(entryImagesId);
        resourceIds = new int[entryImages.length];
        for (int i = 0; i < entryImages.length; i++) {
            // Extract the resource name
            String resName = entryImages[i].substring(entryImages[i].lastIndexOf('/') + 1, entryImages[i].lastIndexOf('.'));
            // Get resource ID from resource name
            resourceIds[i] = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Uses "1" when nothing is stored; findIndexOfValue returns -1 if the value is not among
        // the entry values.
        int selectedIndex = findIndexOfValue(getSharedPreferences().getString(this.getKey(), "1"));
        String preview = getContext().getResources().getString(R.string.preview);
        String[] entries = new String[this.getEntries().length];
        for (int i = 0; i < this.getEntries().length; i++) {
            entries[i] = this.getEntries()[i].toString();
            if (!currencyFactory.getCurrency(i).isOwned()) {
                entries[i] = entries[i] + " " + preview;
            }
        }
        ListAdapter ia = new ImageArrayAdapter(getContext(), R.layout.listitem, entries, resourceIds, selectedIndex);
        builder.setAdapter(ia, this);
        super.onPrepareDialogBuilder(builder);
    }

}
