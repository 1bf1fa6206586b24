/*
 * Runs an Android cash-counting screen: tapping a denomination button adds or subtracts sign times
 * multiplier times that unit's value to a persisted Counter, and a NumericCountView shows the
 * running total. The lifecycle sets the order of calls: onCreate opens the DatabaseHelper and
 * registers the billing observer, onStart loads or creates the active counter, and onResume reads
 * the preferences and calls initViews, which needs that counter to be non-null. onPause writes the
 * counter and preferences back. Manual edits in the count view go through beforeCountChange, which
 * can veto them, and billing callbacks mark currencies as owned in the shared CurrencyFactory so
 * counting can pass the demo limit.
 */
package de.seldania.cashcounter.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import de.seldania.app.SeldaniaActivity;
import de.seldania.billing.BillingController;
import de.seldania.billing.BillingRequest;
import de.seldania.billing.app.AbstractBillingObserver;
import de.seldania.billing.model.Transaction;
import de.seldania.cashcounter.R;
import de.seldania.cashcounter.common.model.Counter;
import de.seldania.cashcounter.common.model.Currency;
import de.seldania.cashcounter.common.model.Unit;
import de.seldania.cashcounter.common.ui.UnitButton;
import de.seldania.cashcounter.common.util.DatabaseHelper;
import de.seldania.cashcounter.common.util.PreferenceConsts;
import de.seldania.cashcounter.model.CurrencyFactory;
import de.seldania.cashcounter.model.PurchasableCurrency;
import de.seldania.ui.CountChangeEvent;
import de.seldania.ui.NumericCountView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementing PreferenceConsts brings the PREF_ keys into scope unqualified, and implementing
 * CountChangeListener lets the count view call beforeCountChange, onCountChange and the min/max
 * overflow callbacks on this activity.
 */
public class CounterActivity extends SeldaniaActivity implements NumericCountView.CountChangeListener, PreferenceConsts {
	protected static final String TAG = "CounterActivity";

	/**
	 * A sign of 1 means add and -1 means subtract; this default is used only when no sign is
	 * stored in the preferences.
	 */
	private static final int DEFAULT_SIGN = 1;

	/**
	 * Request code for the preference screen; onActivityResult tells the two child activities
	 * apart by these two values.
	 */
	private static final int ACTIVITY_PREFERENCES = 0;
	private static final int ACTIVITY_HISTORY = 1;

	/**
	 * The digit budget for the count view; initViews gives up one position when the currency has
	 * fraction digits and another when its symbol alignment is not NONE, so a currency with two
	 * fraction digits and a left symbol gets 10 - 1 - 1 = 8 digits.
	 */
	protected static final int MAX_DIGITS = 10;
	protected static final int DIGIT_BACKGROUND_COLOR = Color.DKGRAY;

	/**
	 * Handled in onCreateDialog and onPrepareDialog; every other dialog id is passed to the
	 * superclass.
	 */
	protected static final int DIALOG_STATISTICS = 1;

	private static final int DEFAULT_MULTIPLIER = 1;
	
	/**
	 * Limit on the total number of units counted, not on the amount, while a currency is unowned;
	 * with 18 units counted and multiplier 5, 18 + 5 = 23 exceeds 20 and count() shows the
	 * purchase dialog instead of counting.
	 */
	private static final int MAX_DEMO_COUNT = 20;

	/**
	 * Static and shared, so ownership flags set by updateOwnedItems are seen by the currency
	 * chooser in initViews and by the demo check in count().
	 */
	protected static CurrencyFactory currencyFactory = CurrencyFactory.getInstance();

	protected ImageView flagView;
	protected TextView leftCurrencySymbolView;
	protected TextView rightCurrencySymbolView;

	protected ToggleButton addButton;
	protected ToggleButton substractButton;

	protected ToggleButton multiplyWith1Button;
	protected ToggleButton multiplyWith5Button;
	protected ToggleButton multiplyWith10Button;

	protected ViewGroup unitLayout;

	/**
	 * Cleared and refilled by initViews for the current currency; onActivityResult walks it to
	 * restyle the buttons when the button-style preference changes.
	 */
	protected ArrayList<UnitButton> unitButtons = new ArrayList<UnitButton>();

	protected NumericCountView countView;

	/**
	 * The active counter; it is null until onStart runs, and initViews, count, onPause and the
	 * statistics dialog all dereference it without a null check.
	 */
	protected Counter counter;

	protected DatabaseHelper dbHelper;

	/**
	 * Either 1 or -1, set by add() and substract() and restored from the preferences in onResume.
	 */
	protected int sign;

	/**
	 * One of 1, 5 or 10, set by changeMultiplier; it multiplies both the unit count and the amount
	 * added per tap.
	 */
	protected int multiplier;

	// configurable attributes
	protected boolean currencySymbolVisible = true;
	protected boolean toastOnCountingShown = false;
	protected boolean notificationOnResetShown = true;
	protected boolean notificationOnManualAdjustmentShown = true;

	protected int buttonStyle = UnitButton.ButtonStyles.IMAGE_ONLY;
	protected String currencyCode = "USD";

	/**
	 * True from the first manual adjustment that opens the confirmation dialog until the user
	 * answers "no", the next count() call, or the next onStart; while it is true, further manual
	 * adjustments are applied without asking again.
	 */
	private boolean resetInProcess = false;
	
	/**
	 * Created in onCreate and unregistered in onDestroy; restoreTransactions also checks it to
	 * avoid restoring twice.
	 */
	private AbstractBillingObserver billingObserver;

	/**
	 * The app name, layout and dialog icon go to the superclass; the findViewById calls made just
	 * after super.onCreate rely on that layout being in place.
	 */
	public CounterActivity() {
		super(R.string.appName, R.layout.counter, R.drawable.ic_dialog_cash_counter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.countView = (NumericCountView)findViewById(R.id.countView);
		// Registering here routes every count change of the view, including manual edits, through
		// the listener methods below.
		this.countView.addCountChangeListener(this);

		this.flagView = (ImageView)findViewById(R.id.flagView);

		this.addButton = (ToggleButton)findViewById(R.id.addButton);
		this.substractButton = (ToggleButton)findViewById(R.id.substractButton);

		this.multiplyWith1Button = (ToggleButton)findViewById(R.id.multiplyWith1Button);
		this.multiplyWith5Button = (ToggleButton)findViewById(R.id.multiplyWith5Button);
		this.multiplyWith10Button = (ToggleButton)findViewById(R.id.multiplyWith10Button);

		// Container that initViews empties and refills with the current currency's unit-button
		// layout.
		this.unitLayout = (ViewGroup)findViewById(R.id.coinsLayout);

		this.leftCurrencySymbolView = (TextView)findViewById(R.id.leftCurrencySymbolView);
		this.rightCurrencySymbolView = (TextView)findViewById(R.id.rightCurrencySymbolView);

		// Opened once here and closed in onDestroy; every lifecycle step in between reads or
		// writes counters through it.
		this.dbHelper = new DatabaseHelper(this, currencyFactory);
		this.dbHelper.open();
		
		
		// The anonymous observer only forwards each callback to the matching activity method, so
		// billing results act on this activity's state.
		billingObserver = new AbstractBillingObserver(this) {
			@Override
			public void onBillingChecked(boolean supported) {
				CounterActivity.this.onBillingChecked(supported);
			}

			@Override
			public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
				CounterActivity.this.onPurchaseStateChanged(itemId, state);
			}

			@Override
			public void onRequestPurchaseResponse(String itemId,
					BillingRequest.ResponseCode response) {
				CounterActivity.this.onRequestPurchaseResponse(itemId, response);				
			}			
		};
		
		// The observer is registered before the support check so that the result can reach
		// onBillingChecked through it.
		BillingController.registerObserver(billingObserver);
		BillingController.checkBillingSupported(this);
		// Reads the purchases already stored so that owned currencies are flagged before the first
		// tap is counted.
		updateOwnedItems();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Drops any manual-adjustment state from an earlier visit so that the next count() does
		// not act on it.
		this.resetInProcess = false;

		this.counter = this.dbHelper.retrieveActiveCounter();
		// When the database has no active counter, a fresh one is created so that initViews in
		// onResume always has a counter.
		if(this.counter == null) {
			createInitialCounter();
		}
	}

	/**
	 * Builds a new counter in the currency stored in the preferences, falling back to the
	 * currencyCode field ("USD" unless changed), saves it, and tells the user with a toast.
	 */
	private void createInitialCounter() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		this.currencyCode = settings.getString(PREF_CURRENCY_CODE, this.currencyCode);

		this.counter = new Counter(this, this.currencyFactory.getCurrency(this.currencyCode));
		// The row id returned by createCounter becomes the counter's id; later updateCounter calls
		// and the history screen identify the counter by it.
		this.counter.setId(this.dbHelper.createCounter(this.counter));

		showToast(R.string.newCounterCreated);
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Preferences are read again on each resume because the preference screen may have changed
		// them while this activity was paused.
		this.sign = settings.getInt(PREF_SIGN, DEFAULT_SIGN);
		this.multiplier = settings.getInt(PREF_MULTIPLIER, DEFAULT_MULTIPLIER);
		this.toastOnCountingShown = settings.getBoolean(PREF_SHOW_TOAST_ON_COUNTING, this.toastOnCountingShown);
		this.notificationOnResetShown = settings.getBoolean(PREF_SHOW_NOTIFICATION_ON_RESET, this.notificationOnResetShown);
		this.notificationOnManualAdjustmentShown = settings.getBoolean(PREF_SHOW_NOTIFICATION_ON_MANUAL_ADJUSTMENT, this.notificationOnManualAdjustmentShown);
		// The button style is stored as a string and parsed here, so a stored value that is not
		// numeric throws NumberFormatException.
		this.buttonStyle = Integer.parseInt(settings.getString(PREF_BUTTON_STYLE, Integer.toString(this.buttonStyle)));
		this.currencySymbolVisible = settings.getBoolean(PREF_SHOW_CURRENCY_SYMBOL, this.currencySymbolVisible);

		// Must come after the preference reads above, since initViews uses sign, multiplier,
		// buttonStyle and currencySymbolVisible.
		initViews();
	}

	/**
	 * Rebuilds every currency-dependent part of the screen from the counter's currency: flag, unit
	 * buttons, digit limits, symbol placement and the toggle states; onResume and changeCurrency
	 * call it.
	 */
	private void initViews() {
		if(this.flagView != null) {
			this.flagView.setBackgroundResource(this.counter.getCurrency().getFlagId());
			this.flagView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					String preview = getResources().getString(R.string.preview);
					// The names array is assumed to be in the same order as the factory's currency
					// indices, because position i is looked up with getCurrency(i) and the dialog
					// preselects getIndex().
					CharSequence[] entries = getResources().getStringArray(R.array.currencyNames);
					CharSequence[] currencyNames = new CharSequence[entries.length];
					for (int i = 0; i < currencyNames.length; i++) {
						currencyNames[i] = entries[i].toString();
						if(!currencyFactory.getCurrency(i).isOwned()) {
							// Unowned currencies can still be chosen; the preview suffix only
							// marks them, and count() enforces the demo limit afterwards.
							currencyNames[i] = currencyNames[i] + " " + preview;							
						}						
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
					builder
					.setIcon(R.drawable.ic_dialog_cash_counter)
					.setTitle(R.string.changeCurrencyTitle)
					.setSingleChoiceItems(currencyNames, 
							CounterActivity.this.counter.getCurrency().getIndex(),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							Currency newCurrency = currencyFactory.getCurrency(item);
							// Compares Currency objects by reference, so changeCurrency, which
							// discards the counter's counts, runs only when a different object is
							// picked.
							if(counter.getCurrency() != newCurrency) {
								changeCurrency(newCurrency);
							}
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		}

		// Clearing first keeps the previous currency's buttons from staying next to the newly
		// inflated ones.
		this.unitLayout.removeAllViews();
		getLayoutInflater().inflate(this.counter.getCurrency().getUnitLayoutId(), this.unitLayout);

		// With 2 fraction digits at least 3 digits are shown, so one whole digit always stands
		// before the fraction part.
		this.countView.setMinNumberOfDigits(this.counter.getCurrency().getFractionDigits() + 1);
		this.countView.setNumberOfFractionDigits(this.counter.getCurrency().getFractionDigits());

		int maxDigits = MAX_DIGITS;
		if(this.counter.getCurrency().getFractionDigits() != 0) {
			--maxDigits;
		}
		if(this.counter.getCurrency().getSymbolAlignment() != Currency.SymbolAlignment.NONE) {
			--maxDigits;
		}
		this.countView.setMaxNumberOfDigits(maxDigits);

		this.countView.setBackgroundColor(DIGIT_BACKGROUND_COLOR);
		this.countView.setCount(this.counter.getAmount());

		// Both symbol views are hidden first so that a NONE alignment, or a hidden symbol, leaves
		// neither of them visible.
		this.leftCurrencySymbolView.setVisibility(View.GONE);
		this.rightCurrencySymbolView.setVisibility(View.GONE);

		if(this.currencySymbolVisible) {
			if(this.counter.getCurrency().getSymbolAlignment() == Currency.SymbolAlignment.LEFT) {
				this.leftCurrencySymbolView.setVisibility(View.VISIBLE);
				this.leftCurrencySymbolView.setText(this.counter.getCurrency().getSymbol());
			} else if(this.counter.getCurrency().getSymbolAlignment() == Currency.SymbolAlignment.RIGHT) {
				this.rightCurrencySymbolView.setVisibility(View.VISIBLE);
				this.rightCurrencySymbolView.setText(this.counter.getCurrency().getSymbol());
			}
		}

		// Each unit's id string is resolved to a view id by name; if there is no such id,
		// getIdentifier returns 0, findViewById yields null and that unit gets no button. The Unit
		// stored as the tag is what count() reads back.
		this.unitButtons.clear();
		for(Unit unit : this.counter.getCurrency().getUnits()) {
			int id = getResources().getIdentifier(unit.getId(), "id", getPackageName());
			UnitButton ub = (UnitButton)findViewById(id);
			if(ub != null) {
				ub.setTag(unit);
				ub.setButtonStyle(this.buttonStyle);
				this.unitButtons.add(ub);
			}
		}
		// Any sign other than 1 checks the subtract button; a multiplier other than 1, 5 or 10
		// leaves all three multiplier buttons unchecked.
		if(this.sign == 1) {
			this.addButton.setChecked(true);
		} else {
			this.substractButton.setChecked(true);
		}
		if(this.multiplier == 1) {
			this.multiplyWith1Button.setChecked(true);
		} else if(this.multiplier == 5) {
			this.multiplyWith5Button.setChecked(true);
		} else if(this.multiplier == 10) {
			this.multiplyWith10Button.setChecked(true);
		}

		// The symbol views copy the digit size, layout params and color so that the symbol looks
		// like one more digit of the counter.
		int digitSize = this.countView.getDigitSize();
		LinearLayout.LayoutParams layoutParams = this.countView.getDigitLayoutParams();
		this.leftCurrencySymbolView.setLayoutParams(layoutParams);
		this.leftCurrencySymbolView.setGravity(Gravity.CENTER);
		this.leftCurrencySymbolView.setTextSize(digitSize);
		this.leftCurrencySymbolView.setTextColor(this.countView.getDigitColor());

		this.rightCurrencySymbolView.setLayoutParams(layoutParams);
		this.rightCurrencySymbolView.setGravity(Gravity.CENTER);		
		this.rightCurrencySymbolView.setTextSize(digitSize);
		this.rightCurrencySymbolView.setTextColor(this.countView.getDigitColor());

		// One gradient instance is set as the background of both symbol views.
		GradientDrawable drawable =
			new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM,
					new int[]{
							Color.DKGRAY,
							Color.WHITE,
							Color.DKGRAY
					}
			);
		drawable.setDither(true);
		drawable.setCornerRadius(3);

		this.leftCurrencySymbolView.setBackgroundDrawable(drawable);
		this.rightCurrencySymbolView.setBackgroundDrawable(drawable);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// update counter item
		this.dbHelper.updateCounter(this.counter, true);

		// store preferences
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREF_CURRENCY_CODE, this.counter.getCurrency().getCode());
		editor.putInt(PREF_SIGN, this.sign);
		editor.putInt(PREF_MULTIPLIER, this.multiplier);
		editor.putBoolean(PREF_SHOW_CURRENCY_SYMBOL, this.currencySymbolVisible);
		editor.putBoolean(PREF_SHOW_TOAST_ON_COUNTING, this.toastOnCountingShown);
		editor.putBoolean(PREF_SHOW_NOTIFICATION_ON_RESET, this.notificationOnResetShown);
		editor.putBoolean(PREF_SHOW_NOTIFICATION_ON_MANUAL_ADJUSTMENT, this.notificationOnManualAdjustmentShown);
		editor.putString(PREF_BUTTON_STYLE, Integer.toString(this.buttonStyle));
		// commit() writes synchronously, so the values are stored before the preference screen or
		// a later onResume reads them.
		editor.commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		this.dbHelper.close();
		
		BillingController.unregisterObserver(billingObserver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.counter_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent intent;
		switch(item.getItemId()) {
		case(R.id.newCounter):
			// The confirmation dialog depends on the preference; without it a new counter is
			// started at once.
			if(this.notificationOnResetShown) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder
				.setMessage(R.string.newCounterMsg)
				.setTitle(R.string.newCounterTitle)
				.setIcon(R.drawable.ic_dialog_cash_counter)
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						newCounter();
						dialog.cancel();
					}})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				newCounter();
			}
			break;
		case(R.id.history):
			intent = new Intent(this, HistoryListActivity.class);
			// Passes the current counter id under "_id", the same key onActivityResult reads from
			// the returned intent.
			intent.putExtra("_id", this.counter.getId());
			startActivityForResult(intent, ACTIVITY_HISTORY);
			break;
		case(R.id.settings):
			intent = new Intent(this, CounterPreferenceActivity.class);
			startActivityForResult(intent, ACTIVITY_PREFERENCES);
			break;
		case(R.id.statistics):
			showDialog(DIALOG_STATISTICS);
			break;
		case(R.id.about):
			showDialog(DIALOG_ABOUT);
			break;
		default:
			// Menu items not handled here, such as those the superclass adds, go to the
			// superclass, whose result is returned.
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Builds only the statistics dialog shell with its inflated layout; the table is filled in
	 * onPrepareDialog because the activity reuses the created dialog for later shows.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if(id == DIALOG_STATISTICS) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
			.setTitle(R.string.statisticsTitle)
			.setView(View.inflate(this, R.layout.counter_statistics_dialog, null))
			.setIcon(R.drawable.ic_dialog_cash_counter)
			.setCancelable(true)
			.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			dialog = builder.create();
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Rebuilds the table on every show: one row per unit with count, value and subtotal (3
		// units of value 50 give 150), then the total unit count with the counted amount, the
		// initial amount, and finally counter.getAmount() as the total.
		if(id == DIALOG_STATISTICS) {
			Context ctx = dialog.getContext();
			TableLayout statisticTableLayout = (TableLayout)dialog.findViewById(R.id.statisticsTableLayout);
			// Clearing first keeps rows from an earlier show from piling up.
			statisticTableLayout.removeAllViews();
			for(Unit unit : this.counter.getCurrency().getUnits()) {
				TableRow row = new TableRow(ctx);
				statisticTableLayout.addView(row);

				TextView countView = new TextView(ctx);
				countView.setGravity(Gravity.RIGHT);
				int count = this.counter.getUnitCount(unit);
				countView.setText( Integer.toString(count) );
				row.addView(countView);

				TextView multView = new TextView(ctx);
				multView.setGravity(Gravity.CENTER);
				multView.setText(R.string.mult);
				row.addView(multView);

				TextView descriptionView = new TextView(ctx);
				descriptionView.setGravity(Gravity.RIGHT);
				int value = unit.getValue();
				descriptionView.setText(this.counter.getCurrency().formatWithSymbol(value));
				row.addView(descriptionView);

				TextView equalsView = new TextView(ctx);
				equalsView.setGravity(Gravity.CENTER);
				equalsView.setText(R.string.equals);
				row.addView(equalsView);

				TextView amountView = new TextView(ctx);
				amountView.setGravity(Gravity.RIGHT);
				// The subtotal is an int product of count and unit value.
				amountView.setText(this.counter.getCurrency().formatWithSymbol(count * value));
				row.addView(amountView);
			}
			View divider1 = new View(ctx);
			divider1.setBackgroundColor(0xff909090);
			divider1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2));
			statisticTableLayout.addView(divider1);

			TableRow totalAmountRow = new TableRow(ctx);
			statisticTableLayout.addView(totalAmountRow);

			TextView totalCountView = new TextView(ctx);
			totalCountView.setGravity(Gravity.RIGHT);
			totalCountView.setText(Long.toString(this.counter.getTotalUnitCount()));
			totalAmountRow.addView(totalCountView);

			TextView equalsView = new TextView(ctx);
			equalsView.setGravity(Gravity.CENTER);
			equalsView.setText(R.string.equals);
			// TableRow.LayoutParams(3) puts the view in column 3, so this "=" lines up under the
			// equals column of the unit rows; column 4 holds the amounts.
			totalAmountRow.addView(equalsView, new TableRow.LayoutParams(3));

			TextView totalAmountView = new TextView(ctx);
			totalAmountView.setGravity(Gravity.RIGHT);
			totalAmountView.setText(this.counter.getCurrency().formatWithSymbol(this.counter.getCountedAmount()));
			totalAmountRow.addView(totalAmountView, new TableRow.LayoutParams(4));

			TableRow initialAmountRow = new TableRow(ctx);
			statisticTableLayout.addView(initialAmountRow);
			TextView initialAmountDescriptionView = new TextView(ctx);
			initialAmountDescriptionView.setText(R.string.initialAmount);
			TableRow.LayoutParams params = new TableRow.LayoutParams();
			// Spanning columns 0 to 2 lets the label take the place of the count, multiplier and
			// value cells; the same params object is used again for the total label.
			params.span = 3;
			initialAmountRow.addView(initialAmountDescriptionView, params);
			TextView initialAmountEqualsView = new TextView(ctx);
			initialAmountEqualsView.setGravity(Gravity.CENTER);
			initialAmountEqualsView.setText(R.string.equals);
			initialAmountRow.addView(initialAmountEqualsView, new TableRow.LayoutParams(3));
			TextView initialAmountValueView = new TextView(ctx);
			initialAmountValueView.setGravity(Gravity.RIGHT);
			initialAmountValueView.setText(this.counter.getCurrency().formatWithSymbol(this.counter.getInitialAmount()));
			initialAmountRow.addView(initialAmountValueView, new TableRow.LayoutParams(4));

			View divider2 = new View(ctx);
			divider2.setBackgroundColor(0xff909090);
			divider2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2));
			statisticTableLayout.addView(divider2);

			TableRow sumRow = new TableRow(ctx);
			statisticTableLayout.addView(sumRow);

			TextView sumDescriptionView = new TextView(ctx);
			sumDescriptionView.setText(R.string.totalAmount);
			sumRow.addView(sumDescriptionView, params);
			
			TextView sumEqualsView = new TextView(ctx);
			sumEqualsView.setGravity(Gravity.CENTER);
			sumEqualsView.setText(R.string.equals);
			sumRow.addView(sumEqualsView, new TableRow.LayoutParams(3));
			
			TextView sumView = new TextView(ctx);
			sumView.setGravity(Gravity.RIGHT);
			sumView.setText(this.counter.getCurrency().formatWithSymbol(this.counter.getAmount()));
			sumRow.addView(sumView, new TableRow.LayoutParams(4));
		}
	}

	/**
	 * The counter row is deleted and recreated with a fresh Counter, so counts from the old
	 * currency do not carry over. The id returned by createCounter becomes the counter's id.
	 */
	private void changeCurrency(Currency newCurrency) {
		this.dbHelper.deleteCounter(this.counter.getId());
		this.counter = new Counter(this, this.counter.getId(), newCurrency, this.counter.getTitle());
		this.counter.setId(this.dbHelper.createCounter(this.counter));
		// Rebuilds the digit limits, symbol and unit buttons for the new currency.
		initViews();
	}

	/**
	 * From the history screen, cancel reloads the active counter from the database; OK with id 0
	 * creates a fresh counter, and any other id stores the current counter with false and loads
	 * the chosen one, which is then stored with true.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == ACTIVITY_HISTORY) {
			if(resultCode == RESULT_CANCELED) {
				this.counter = this.dbHelper.retrieveActiveCounter();
			} else if(resultCode == RESULT_OK) {
				// On RESULT_OK the result intent must carry "_id"; otherwise getExtras() or
				// getLong fails.
				long counterId = data.getExtras().getLong("_id");
				if(counterId == 0) {
					createInitialCounter();
				} else {
					this.dbHelper.updateCounter(this.counter, false);
					this.counter = this.dbHelper.retrieveCounter(counterId);
					this.dbHelper.updateCounter(this.counter, true);
				}
			}
		} else if(requestCode == ACTIVITY_PREFERENCES) {		
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			// The current currency code is the fallback, so a missing preference causes no
			// currency change.
			Currency newCurrency = this.currencyFactory.getCurrency(settings.getString(PREF_CURRENCY_CODE, this.counter.getCurrency().getCode()));
			if(this.counter.getCurrency() != newCurrency) {
				changeCurrency(newCurrency);
			}
			int newButtonStyle = Integer.parseInt(settings.getString(PREF_BUTTON_STYLE, Integer.toString(this.buttonStyle)));
			// Only existing buttons are restyled; this works because unitButtons holds the buttons
			// initViews found for the current currency.
			if(this.buttonStyle != newButtonStyle) {
				for(UnitButton ub : unitButtons) {
					ub.setButtonStyle(newButtonStyle);
				}
			}
			boolean newCurrencySymbolVisible = settings.getBoolean(PREF_SHOW_CURRENCY_SYMBOL, this.currencySymbolVisible);
			// Symbol visibility is reapplied only when the preference flipped, using the same
			// hide-then-show rule as initViews.
			if(this.currencySymbolVisible != newCurrencySymbolVisible) {
				this.leftCurrencySymbolView.setVisibility(View.GONE);
				this.rightCurrencySymbolView.setVisibility(View.GONE);
				if(newCurrencySymbolVisible) {
					if(this.counter.getCurrency().getSymbolAlignment() == Currency.SymbolAlignment.LEFT) {
						this.leftCurrencySymbolView.setVisibility(View.VISIBLE);
						this.leftCurrencySymbolView.setText(this.counter.getCurrency().getSymbol());
					} else if(this.counter.getCurrency().getSymbolAlignment() == Currency.SymbolAlignment.RIGHT) {
						this.rightCurrencySymbolView.setVisibility(View.VISIBLE);
						this.rightCurrencySymbolView.setText(this.counter.getCurrency().getSymbol());
					}
				}
			}
		}
	}

	/**
	 * Asks for a title and, on OK, stores the old counter with false, saves a new counter in the
	 * same currency under that title, and sets the display to zero; the dialog cannot be cancelled
	 * and has only the OK button.
	 */
	protected void newCounter() {
		final EditText titleEditText = new EditText(this);
		titleEditText.setText(R.string.counterTitle);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
		.setTitle(R.string.editTitle)
		.setIcon(R.drawable.ic_dialog_cash_counter)
		.setView(titleEditText)
		.setCancelable(false)
		.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dbHelper.updateCounter(counter, false);
				counter = new Counter(CounterActivity.this, counter.getCurrency(), titleEditText.getText().toString());
				counter.setId(dbHelper.createCounter(counter));
				// The minimum digit count follows the same fraction-digits-plus-one rule as
				// initViews.
				countView.setMinNumberOfDigits(counter.getCurrency().getFractionDigits() + 1);
				countView.setCount(0);
				dialog.cancel();
			}});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Handles a tap on a unit button: it either blocks the tap behind the demo limit or adds sign
	 * times multiplier units of the tapped denomination, after checking that the view can hold the
	 * new total.
	 */
	public void count(View view) {
		if(view != null && view instanceof UnitButton) {
			
			// counting beyond the demo limit requires the currency to be purchased
			if((counter.getTotalUnitCount() + multiplier) > MAX_DEMO_COUNT
					&& !((PurchasableCurrency)counter.getCurrency()).isOwned()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getStringArray(R.array.currencyNames)[counter.getCurrency().getIndex()])
				.setMessage(MessageFormat.format(getResources().getString(R.string.inappBillingMsg), MAX_DEMO_COUNT))
				.setIcon(R.drawable.ic_dialog_cash_counter)
				.setCancelable(false)
				.setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Ownership is not set here; it arrives later through
						// onPurchaseStateChanged, which calls updateOwnedItems.
						BillingController.requestPurchase(CounterActivity.this, ((PurchasableCurrency)counter.getCurrency()).getProductId(), true);
						dialog.cancel();
					}})
				.setNegativeButton(R.string.reset, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Resetting to 0 also zeroes the display so the user can continue counting
						// under the demo limit.
						counter.reset(0);
						countView.setCount(0);
						dialog.cancel();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
				
			} else {
				// The first count after a manual adjustment switches automatic digit reduction
				// back on, since beforeCountChange turned it off.
				if(this.resetInProcess) {
					this.countView.setAutoDecreaseNumberOfDigits(true);
					this.resetInProcess = false;
				}
				UnitButton ub = (UnitButton)view;
				Unit unit = (Unit)ub.getTag();
				// For subtract with multiplier 5 and a unit value of 20, quantity is -5 and amount
				// is -100.
				int quantity = this.sign * this.multiplier;
				int amount = quantity * unit.getValue();
				
				// The bounds are checked before anything changes, so a rejected tap leaves both
				// the counter and the display untouched.
				long newAmount = this.countView.getCount() + amount;
				if(newAmount > this.countView.getMaxCount()) {
					showToast(R.string.maxCountReachedMsg);
				} else if(newAmount < this.countView.getMinCount()) {
					showToast(R.string.minCountReachedMsg);
				} else {
					this.counter.addUnitCount(unit, quantity);
					// The view applies the amount and returns the new total, which becomes the
					// counter's stored amount; the unit count is updated first.
					this.counter.setAmount(this.countView.count(amount));
					this.counter.updateLastCount();
					if(this.toastOnCountingShown) {
						if(this.sign > 0) {
							showToast(MessageFormat.format(getString(R.string.addedMsg), this.counter.getCurrency().formatWithSymbol(amount)));
						} else {
							// The amount is negative when subtracting, so it is negated to show a
							// positive value in the message.
							showToast(MessageFormat.format(getString(R.string.subtractedMsg), this.counter.getCurrency().formatWithSymbol(amount * -1)));
						}
					}
				}
			}
		}
	}

	/**
	 * Makes the three multiplier toggles behave like radio buttons; forcing the tapped one on
	 * keeps a second tap from leaving all three off.
	 */
	public void changeMultiplier(View view) {
		((ToggleButton)view).setChecked(true);
		if(view != this.multiplyWith1Button) {
			this.multiplyWith1Button.setChecked(false);
		}
		if(view != this.multiplyWith5Button) {
			this.multiplyWith5Button.setChecked(false);
		}
		if(view != this.multiplyWith10Button) {
			this.multiplyWith10Button.setChecked(false);
		}
		if(this.multiplyWith1Button.isChecked()) {
			this.multiplier = 1;
		} else if(this.multiplyWith5Button.isChecked()) {
			this.multiplier = 5;
		} else if(this.multiplyWith10Button.isChecked()) {
			this.multiplier = 10;
		}
	}

	/**
	 * Keeps the add and subtract toggles mutually exclusive and sets the sign used by count().
	 */
	public void add(View view) {
		this.addButton.setChecked(true);
		this.substractButton.setChecked(false);
		this.sign = 1;
	}

	public void substract(View view) {
		this.addButton.setChecked(false);
		this.substractButton.setChecked(true);
		this.sign = -1;
	}

	/**
	 * Negates the displayed total and resets the counter to the negated amount; a zero total is
	 * skipped since negating it changes nothing.
	 */
	public void changeSign(View view) {
		if(this.countView.getCount() != 0) {
			long amount = this.countView.multiplyWith(-1);
			this.counter.reset(amount);
		}
	}

	/**
	 * Returning false vetoes the view's own change. A manual adjustment with confirmation enabled
	 * opens a dialog and vetoes the first change; "yes" resets the counter and sets the view
	 * explicitly. Later adjustments made while resetInProcess is true are applied at once and
	 * allowed. With confirmation off, the new value is applied directly and the change is vetoed
	 * because setCount already shows it.
	 */
	@Override
	public boolean beforeCountChange(NumericCountView view, final CountChangeEvent event) {
		boolean result = true;
		if(event.getAction() == CountChangeEvent.Action.MANUAL_ADJUSTMENT) {
			// Switched off for every manual adjustment and switched back on only by the next
			// count() call.
			this.countView.setAutoDecreaseNumberOfDigits(false);
			if(this.notificationOnManualAdjustmentShown) {
				if(this.resetInProcess) {
					this.counter.reset(event.getNewCount());
				} else {
					this.resetInProcess = true;
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder
					.setMessage(R.string.manualAdjustmentMsg)
					.setTitle(R.string.manualAdjustmentTitle)
					.setIcon(R.drawable.ic_dialog_cash_counter)
					.setCancelable(false)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							counter.reset(event.getNewCount());
							countView.setCount(event.getNewCount());
							countView.invalidate();
							dialog.cancel();
						}})
						.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								resetInProcess = false;
								dialog.cancel();
							}
						});
					AlertDialog dialog = builder.create();
					dialog.show();
					result = false;
				}
			} else {
				this.counter.reset(event.getNewCount());
				this.countView.setCount(event.getNewCount());
				this.countView.invalidate();
				result = false;
			}
		}
		return result;
	}

	@Override
	public void onCountChange(NumericCountView view, CountChangeEvent event) {
		if(event.getAction() == CountChangeEvent.Action.COUNT) {			
			if(this.leftCurrencySymbolView != null) {
				this.leftCurrencySymbolView.setTextColor(view.getDigitColor());
			}
			if(this.rightCurrencySymbolView != null) {
				this.rightCurrencySymbolView.setTextColor(view.getDigitColor());
			}
		} else if(event.getAction() == CountChangeEvent.Action.SET_COUNT) {
			if(this.leftCurrencySymbolView != null) {
				this.leftCurrencySymbolView.setTextColor(view.getDigitColor());
			}
			if(this.rightCurrencySymbolView != null) {
				this.rightCurrencySymbolView.setTextColor(view.getDigitColor());
			}
		}
	}

	@Override
	public void onMaxCountExceed(NumericCountView view, CountChangeEvent event) {
		showToast(R.string.maxCountReachedMsg);
	}

	@Override
	public void onMinCountExceed(NumericCountView view, CountChangeEvent event) {
		showToast(R.string.minCountReachedMsg);
	}
	
	/** Inapp Billing methods **/
	
	public void onBillingChecked(boolean supported) {
		// When billing is supported, earlier purchases are restored; otherwise a warning dialog is
		// shown and counting stays under the demo limit for unowned currencies.
		if (supported) {
			restoreTransactions();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
					.setTitle(R.string.billing_not_supported_title)
					.setIcon(android.R.drawable.stat_sys_warning)
					.setMessage(R.string.billing_not_supported_message)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, null);
			builder.create().show();
		}		
	}
	
	private void restoreTransactions() {
		// Transactions are restored only while the observer reports that they have not been
		// restored yet.
		if (!billingObserver.isTransactionsRestored()) {
			BillingController.restoreTransactions(this);
			Toast.makeText(this, R.string.restoring_transactions, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Marks the currency of each purchased product as owned in the shared factory; this method
	 * only sets ownership and never clears it.
	 */
	private void updateOwnedItems() {
		List<Transaction> transactions = BillingController.getTransactions(this);
		for(Transaction t : transactions) {
			if(t.purchaseState == Transaction.PurchaseState.PURCHASED) {
				this.currencyFactory.setCurrencyOwned(t.productId);
			}
		}
	}

	public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
		// The itemId and state are only logged; ownership is worked out again from the full
		// transaction list.
		Log.i(TAG, "onPurchaseStateChanged() itemId: " + itemId);
		updateOwnedItems();
	}

	public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
	}	
}
