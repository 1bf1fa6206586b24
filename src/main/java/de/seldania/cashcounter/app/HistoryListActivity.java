/*
 * Lists the saved counters, one row per counter with its currency flag, title, last count time and
 * formatted amount, and lets the user open, retitle or delete one, delete all of them, or view
 * totals per currency. The database helper is opened in onCreate and closed in onDestroy, and
 * every handler in between goes through it. Each onResume fetches a fresh cursor and binds it
 * through the inner adapter. Opening a counter hands its id back to the calling activity and
 * finishes. The statistics dialog is built once in onCreateDialog, which stores its text views in
 * fields, and onPrepareDialog refills them each time it is shown, so those two must run in that
 * order.
 */
package de.seldania.cashcounter.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import de.seldania.app.SeldaniaListActivity;
import de.seldania.cashcounter.R;
import de.seldania.cashcounter.common.model.AbstractCurrencyFactory;
import de.seldania.cashcounter.common.model.Currency;
import de.seldania.cashcounter.common.util.DatabaseHelper;
import de.seldania.cashcounter.model.CurrencyFactory;

import java.util.Date;

/**
 * Counter history page.
 */
public class HistoryListActivity extends SeldaniaListActivity {

	/**
	 * Dialog ids must stay distinct from each other and from DIALOG_ABOUT, which
	 * onOptionsItemSelected shows and onCreateDialog passes to the superclass.
	 */
	protected static final int DIALOG_DELETE_ALL = Menu.FIRST;
	protected static final int DIALOG_STATISTICS = Menu.FIRST + 1;
	
	protected static final String TAG = "HistoryListActivity";
	
	protected DatabaseHelper dbHelper;
	
	/**
	 * Resolves the currency codes stored in each row to Currency objects for flags and formatting;
	 * the same factory is given to the database helper.
	 */
	protected AbstractCurrencyFactory currencyFactory = CurrencyFactory.getInstance();
	
	/**
	 * Amount views of the statistics dialog, null until onCreateDialog builds it, then written by
	 * onPrepareDialog on every showing.
	 */
	protected TextView usdAmountView;
	protected TextView eurAmountView;
	protected TextView krwAmountView;
	protected TextView jpyAmountView;
	protected TextView gbpAmountView;
	protected TextView chfAmountView;
	protected TextView rubAmountView;
	protected TextView chipsAmountView;
	
	
	public HistoryListActivity() {
		super(R.string.appName, R.layout.history, R.drawable.ic_dialog_cash_counter);
	}
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getListView().setDividerHeight(2);
        
        // init DB
        dbHelper = new DatabaseHelper(this, currencyFactory);
        // The connection stays open for the activity's whole life and is closed only in onDestroy,
        // so every later handler may use dbHelper.
        dbHelper.open();
        
        // Enables the long-press menu on rows, built by onCreateContextMenu and handled by
        // onContextItemSelected.
        registerForContextMenu(getListView());
    }
    
    protected void onResume() {
    	super.onResume();
    	
    	// refresh list adapter
        Cursor cursor = dbHelper.fetchAllCounters();
        startManagingCursor(cursor);
        HistoryAdapter adapter = new HistoryAdapter(this, cursor);
        setListAdapter(adapter);
    }
    
    public void onDestroy() {
    	super.onDestroy();
    	
    	// close DB
        dbHelper.close();
    }
    
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.history_item_context_menu, menu);
        menu.setHeaderTitle(R.string.modifyCounterTitle);
        menu.setHeaderIcon(R.drawable.ic_dialog_cash_counter);
    }
    
    public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        HistoryAdapter adapter = (HistoryAdapter) getListAdapter();
        // getItem returns the adapter's own cursor moved to the pressed row, so a requery on it
        // refreshes the visible list.
        final Cursor cursor = (Cursor) adapter.getItem(info.position);
        startManagingCursor(cursor);
        // Read into a final local now so the dialog listeners act on the pressed row even if the
        // shared cursor moves before the user answers.
        final long counterId = cursor.getLong(cursor.getColumnIndex(DatabaseHelper.COLUMN_COUNTER_ID));
        
        boolean ret = false;
        switch (item.getItemId()) {
        	case R.id.editTitle: {
	            // Prefilled with the row's current title so the user edits rather than retypes it.
	            final EditText input = new EditText(this);
	            input.setText(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_TITLE)));
	            
	        	new AlertDialog.Builder(this)
					.setTitle(R.string.editTitle)
					.setIcon(R.drawable.ic_dialog_cash_counter)
					.setView(input)
					.setPositiveButton(R.string.ok, new OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
		    	            String title = input.getText().toString();
		    	            dbHelper.updateTitle(counterId, title);
		    	            // Reloads the shared list cursor so the new title appears without
		    	            // rebuilding the adapter.
		    	            cursor.requery();
						}
					})
					.setNegativeButton(R.string.cancel, new OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// nothing
				        }
					})
					.show();
	            ret = true;
        		break;
        	}
        	case R.id.open: {
	            openCounter(cursor.getLong(cursor.getColumnIndex(DatabaseHelper.COLUMN_COUNTER_ID)));
	            ret = true;
        		break;
        	}
            case R.id.delete: {
	        	new AlertDialog.Builder(this)
					.setTitle(R.string.deleteCounterTitle)
					.setMessage(R.string.deleteCounterMsg)
					.setIcon(R.drawable.ic_dialog_cash_counter)
					.setPositiveButton(R.string.yes, new OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
		    	            dbHelper.deleteCounter(counterId);
		    	            // Same requery as after a retitle, so the deleted row disappears from
		    	            // the list.
		    	            cursor.requery();
				        }
					})
					.setNegativeButton(R.string.no, new OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// nothing
				        }
					})
					.show();
	            ret = true;
                break;
            }
            default:
            	// Items this menu does not define are left to the superclass, whose answer is
            	// returned.
            	ret = super.onContextItemSelected(item);
        }
        return ret;
	}

    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.history_options_menu, menu);
        return true;
    }
        
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true and only the default branch replaces it with the superclass result.
        boolean ret = true;
        switch (item.getItemId()) {
        	case R.id.statistics: {
				showDialog(DIALOG_STATISTICS);
        		break;
        	}
        	case R.id.about: {
				// DIALOG_ABOUT comes from the superclass, and onCreateDialog hands that id back to
				// it.
				showDialog(DIALOG_ABOUT);
        		break;
        	}
        	case R.id.deleteAll: {
				showDialog(DIALOG_DELETE_ALL);
        		break;
        	}
        	default:
        		ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
    
    /**
     * Called once per id; the activity keeps the dialog and calls onPrepareDialog before each
     * later showing.
     */
    protected Dialog onCreateDialog(int id) {
    	Dialog dlg = null;
        
        if (id == DIALOG_DELETE_ALL) {
        	// Not cancelable, so the user must answer yes or no explicitly.
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage(R.string.deleteAllMsg)
        	       .setTitle(R.string.deleteAllTitle)
        	       .setIcon(R.drawable.ic_dialog_cash_counter)
        	       .setCancelable(false)
        	       .setPositiveButton(R.string.yes, new OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {
        	               // After the wipe a new cursor and a new adapter replace the old ones
        	               // instead of a requery.
        	               HistoryListActivity.this.dbHelper.deleteAllCounters();
        	    	       Cursor cursor = HistoryListActivity.this.dbHelper.fetchAllCounters();
        	    	       HistoryListActivity.this.startManagingCursor(cursor);
        	    	       HistoryAdapter adapter = new HistoryAdapter(HistoryListActivity.this, cursor);
        	    	       HistoryListActivity.this.setListAdapter(adapter);
        	            }
        	       })
        	       .setNegativeButton(R.string.no, new OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {
				       }
        	       });
        	dlg = builder.create();
        } 
        else if (id == DIALOG_STATISTICS) {
    	    LayoutInflater inflater = this.getLayoutInflater();
    	    // Inflated with no parent because the view becomes the dialog's content.
    	    View layout = inflater.inflate(R.layout.history_statistics_dialog, null);
    	    
    	    // Kept in fields because this method runs only once, while onPrepareDialog must update
    	    // these views on every showing.
    	    usdAmountView = (TextView) layout.findViewById(R.id.usdAmountView);
    	    eurAmountView = (TextView) layout.findViewById(R.id.eurAmountView);
    	    krwAmountView = (TextView) layout.findViewById(R.id.krwAmountView);
    	    jpyAmountView = (TextView) layout.findViewById(R.id.jpyAmountView);
    	    gbpAmountView = (TextView) layout.findViewById(R.id.gbpAmountView);
    	    chfAmountView = (TextView) layout.findViewById(R.id.chfAmountView);
    	    rubAmountView = (TextView) layout.findViewById(R.id.rubAmountView);
    	    chipsAmountView = (TextView) layout.findViewById(R.id.chipsAmountView);
    	    
    	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(R.string.statisticsTitle)
        	       .setView(layout)
        	       .setIcon(R.drawable.ic_dialog_cash_counter)
        	       .setCancelable(true)
        	       .setNeutralButton(R.string.ok, new OnClickListener() {
        	    	   public void onClick(DialogInterface dialog, int id) {
        	    		   // Cancelling hides the dialog; the activity keeps it for the next
        	    		   // showing.
        	    		   dialog.cancel();
        	            }
        	       });
        	dlg = builder.create();
        }
        else {
        	// Any other id, including DIALOG_ABOUT, is built by the superclass.
        	dlg = super.onCreateDialog(id);
        }
        return dlg;
    }

    /**
     * Recomputes all totals from the database on each showing, so they match the current history.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
    	if (id == DIALOG_STATISTICS) {
    		long usdAmount = 0;
    		long eurAmount = 0;
    		long krwAmount = 0;
    		long jpyAmount = 0;
    		long gbpAmount = 0;
    		long chfAmount = 0;
    		long rubAmount = 0;
    		long chipsAmount = 0;
			// A separate unmanaged cursor, closed by hand once the loop is done.
			Cursor cursor = dbHelper.fetchAllCounters();
    		// moveToFirst is false on an empty table, so every total stays 0 and each view shows a
    		// formatted zero.
    		if (cursor.moveToFirst()) {
    			do {
    				String currencyCode = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_CURRENCY_CODE));
    				// Amounts are stored as the decimal text of a long and parsed here; text that
    				// is not a number throws NumberFormatException. Example: two USD rows holding
    				// "150" and "250" leave usdAmount at 400.
    				long amount = Long.parseLong(cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_AMOUNT)));
    				// Sums are kept per currency and never converted; a row whose code is not
    				// among these eight is skipped.
    				if (currencyCode.equals("USD")) {
    					usdAmount += amount;
    				}
    				else if (currencyCode.equals("EUR")) {
    					eurAmount += amount;
    				}
    				else if (currencyCode.equals("KRW")) {
    					krwAmount += amount;
    				}
    				else if (currencyCode.equals("JPY")) {
    					jpyAmount += amount;
    				}
    				else if (currencyCode.equals("GBP")) {
    					gbpAmount += amount;
    				}
    				else if (currencyCode.equals("CHF")) {
    					chfAmount += amount;
    				}
    				else if (currencyCode.equals("RUB")) {
    					rubAmount += amount;
    				}
    				else if (currencyCode.equals("CHIPS")) {
    					chipsAmount += amount;
    				}
    			} while (cursor.moveToNext());
    		}
    		cursor.close();
    		// Each total is passed as the raw long to its own currency's formatter.
    		usdAmountView.setText(currencyFactory.getCurrency("USD").format(this, usdAmount));
    		eurAmountView.setText(currencyFactory.getCurrency("EUR").format(this, eurAmount));
    		krwAmountView.setText(currencyFactory.getCurrency("KRW").format(this, krwAmount));
    		jpyAmountView.setText(currencyFactory.getCurrency("JPY").format(this, jpyAmount));
    		gbpAmountView.setText(currencyFactory.getCurrency("GBP").format(this, gbpAmount));
    		chfAmountView.setText(currencyFactory.getCurrency("CHF").format(this, chfAmount));
    		rubAmountView.setText(currencyFactory.getCurrency("RUB").format(this, rubAmount));
    		chipsAmountView.setText(currencyFactory.getCurrency("CHIPS").format(this, chipsAmount));
    	} 
    }
    
	/**
	 * A plain tap opens the counter, the same as the context menu's open item.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
    	Cursor cursor = (Cursor) l.getItemAtPosition(position);
    	openCounter(cursor.getLong(cursor.getColumnIndex(DatabaseHelper.COLUMN_COUNTER_ID)));
    }
    
    /**
     * Returns the chosen counter to the calling activity as the "_id" extra with RESULT_OK, then
     * finishes so control goes back there.
     */
    private void openCounter(long counterId) {
		Intent intent = new Intent();
	    intent.putExtra("_id", counterId);
	    setResult(RESULT_OK, intent);
	    
    	finish();
    }
	
	/**
	 * Binds each cursor row into a history_item layout; newView comes from ResourceCursorAdapter.
	 */
	private class HistoryAdapter extends ResourceCursorAdapter {

		HistoryAdapter(Context context, Cursor cursor) {
			super(context, R.layout.history_item, cursor);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The child views are looked up once per row view and cached on its tag; a recycled
			// view reuses them. The instanceof check treats a missing or foreign tag as no cache.
			ViewHolder holder = null;
			Object tag = view.getTag();
			if (tag instanceof ViewHolder) {
				holder = (ViewHolder) view.getTag();
			}
			if (holder == null) {
				holder = new ViewHolder();
				view.setTag(holder);
				holder.flagView = (ImageView) view.findViewById(R.id.flagView);
				holder.titleView = (TextView) view.findViewById(R.id.titleView);
				holder.lastCountView = (TextView) view.findViewById(R.id.lastCountView);
				holder.amountView = (TextView) view.findViewById(R.id.amountView);
			}
			long counterId = cursor.getLong(cursor.getColumnIndex(DatabaseHelper.COLUMN_COUNTER_ID));
			Currency currency = currencyFactory.getCurrency(
					cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_CURRENCY_CODE)));
			// Every child view is tagged with the row's counter id.
			holder.flagView.setTag(counterId);
			holder.flagView.setBackgroundResource(currency.getFlagId());
			holder.titleView.setTag(counterId);
			String title = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_TITLE));
			// A null title clears the text that a recycled row still shows.
			if (title != null) {
				holder.titleView.setText(title);
			} else {
				holder.titleView.setText(null);
			}
			holder.lastCountView.setTag(counterId);
			// The last count time is stored as the text of epoch milliseconds and parsed into a
			// Date.
			Date lastCount = new Date(Long.parseLong(cursor.getString(
					cursor.getColumnIndex(DatabaseHelper.COLUMN_LAST_COUNT))));
			if (lastCount != null) {
				holder.lastCountView.setText(lastCount.toLocaleString());
			}
			holder.amountView.setTag(counterId);
			// The amount is formatted by the row's own currency, so each row shows its own
			// currency's style.
			String amount = currency.format(context, Long.parseLong(
					cursor.getString(cursor.getColumnIndex(DatabaseHelper.COLUMN_AMOUNT))));
			if (amount != null) {
				holder.amountView.setText(amount);
			}
		}
		
		/**
		 * Cache of a row's four child views, filled on the first bind of that view.
		 */
		private class ViewHolder {
			ImageView flagView;
			TextView titleView;
			TextView lastCountView;
			TextView amountView;
		}
	}
}
