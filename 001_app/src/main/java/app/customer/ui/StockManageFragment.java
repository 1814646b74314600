/*
 * Runs a stock management screen that switches between two stock views, filters them through
 * drop-down menus and a category list, searches by text or voice, and prints either view. The
 * Android lifecycle drives it. onCreate registers the fragment on its own notifier and builds the
 * list adapters. onCreateView supplies the root view, and onViewCreated fires the notifier, which
 * calls onViewChanged to bind every widget, attach the listeners and load the first data.
 * onDestroyView drops all view references again. The four load and print overrides hand the
 * inherited work to a background thread.
 */
package app.customer.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.PinnedSectionListView;
import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import app.util.bind.ValueHelper;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.util2.PrefsUtils;
import app.util2.UiHelper;
import app.adapter.BoundCardView;
import app.adapter.DropDownAdapter;
import app.adapter.IndexedItemAdapter;
import app.adapter.SelectableItemAdapter3;
import app.adapter.TaggedContextHolder;
import app.sales.SearchHistory;
import app.sales.query.SalesQueries;
import app.ui.dialog.VoiceInputDialog;
import app.config.AppConfig;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implements both HasViews and OnViewChangedListener, so the fragment is the view source and the
 * receiver of its own view-changed notification.
 */
public final class StockManageFragment extends StockFragment implements HasViews, OnViewChangedListener {
    /**
     * Created near the end of onViewChanged. The back button's listener is attached earlier in
     * that same call, but it cannot be clicked before the method returns, so show() always finds a
     * menu.
     */
    public PopupMenu pendingTask;

	/**
	 * Set in onCreateView and nulled in onDestroyView. Every view lookup depends on it.
	 */
	public View rootView;
	/**
	 * Owned by this instance. onCreate registers the fragment on it and onViewCreated fires it.
	 */
	public final OnViewChangedNotifier eventBus = new OnViewChangedNotifier();
	private final Map<Class<?>, Object> injectedBeans = new HashMap<>();

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Before onCreateView or after onDestroyView, every lookup yields null. The optional
		// widgets below are null-checked for that reason.
		if(rootView == null) {
			return null;
		}
		return rootView.findViewById(id);
	}

	/**
	 * Binds the superclass widget fields, wires every click and text handler, and performs the
	 * initial data load. It runs once per created view.
	 */
	@Override
	public void onViewChanged(HasViews __f) {
		// The casts assume the layout's widget types; a mismatched type throws ClassCastException
		// here.
		summaryText =(android.widget.TextView)__f.internalFindViewById(com.ixrilor.fenxiao.R.id.lblMessage);
		myStockLayout =(android.widget.LinearLayout)__f.internalFindViewById(com.ixrilor.fenxiao.R.id.llMyStock);
		mainStockLayout =(android.widget.LinearLayout)__f.internalFindViewById(com.ixrilor.fenxiao.R.id.llMainStock);
		categoryList =(android.widget.ListView)__f.internalFindViewById(com.ixrilor.fenxiao.R.id.lv_vehicle_stock);
		pinnedList =(PinnedSectionListView )__f.internalFindViewById(com.ixrilor.fenxiao.R.id.lv_main_stock);
		scrollView =(android.widget.ScrollView)__f.internalFindViewById(com.ixrilor.fenxiao.R.id.llEmpty);
		tabGroup =(android.widget.RadioGroup)__f.internalFindViewById(com.ixrilor.fenxiao.R.id.rgTab);
		printButton =(android.widget.TextView)__f.internalFindViewById(com.ixrilor.fenxiao.R.id.miPrint);
		itemList =(android.widget.ListView)__f.internalFindViewById(com.ixrilor.fenxiao.R.id.lvProductCategory1);
		topPanel  = __f.internalFindViewById(R.id.taskDW);
		bottomPanel = __f.internalFindViewById(R.id.taskRJ);
		backButton = __f.internalFindViewById(R.id.menu_more);
		searchButton = (ImageView) __f.internalFindViewById(R.id.iv_search);
		searchEdit = (EditTextDelayOnChanged) __f.internalFindViewById(R.id.search_et_input);
		closeButton = (ImageView) __f.internalFindViewById(R.id.search_iv_delete);
		loader = __f.internalFindViewById(R.id.searchHotKeyView);
		contentPanel = __f.internalFindViewById(R.id.ll_search_layout);
		dropDownMenu =(com.ixrilor.fenxiao.view.DropDownMenu )__f.internalFindViewById(com.ixrilor.fenxiao.R.id.dropDownMenu);
		filterContainer = __f.internalFindViewById(com.ixrilor.fenxiao.R.id.fl_container);
		// These four views only need click handlers, so they stay local instead of being stored in
		// fields.
		View __MainFragment_this_miScan= __f.internalFindViewById(com.ixrilor.fenxiao.R.id.miScan);
		View __MainFragment_this_ll_search_background_layout= __f.internalFindViewById(com.ixrilor.fenxiao.R.id.ll_search_background_layout);
		View __MainFragment_this_tv_speech= __f.internalFindViewById(com.ixrilor.fenxiao.R.id.tv_speech);
		View __MainFragment_this_textView_title_back= __f.internalFindViewById(com.ixrilor.fenxiao.R.id.textView_title_back);
		if(__MainFragment_this_miScan!=null){
			__MainFragment_this_miScan.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View paramView) {
					activity.requestCameraPermission();
				}
			});

		}
		if(printButton != null) {
			// The button is disabled on entry so a second tap cannot open another dialog. Each
			// path that shows no dialog re-enables it at once; otherwise the dialog's listeners
			// take over.
			printButton.setOnClickListener(v -> {
				if(printButton.isEnabled()) {
					printButton.setEnabled(false);
					// The visible layout picks the data: myStockLayout visible means myStockTable,
					// otherwise mainStockTable. An empty or null table only shows a message.
					if(myStockLayout.getVisibility() == View.VISIBLE) {
						if(myStockTable != null && myStockTable.getRowCount() != 0) {
							View view = getLayoutInflater().inflate(
									R.layout.stockmanage_print_dialog_option_layout, null);
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setView(view);
							builder.setOnCancelListener(new CancelEnableListener(this));
							Button buttonDetailedPrint = view.findViewById(R.id.btn1);
							buttonDetailedPrint.setText("详细打印");
							Button buttonSimplePrint = view.findViewById(R.id.btn2);
							buttonSimplePrint.setText("精简打印");

							SwitchCompat xnkSwitch = (SwitchCompat) view.findViewById(R.id.switchXNK);
							// Reset on every open. It is read from the "xnkhbdy" preference only
							// when UserSession.isDownloadBusy is set; otherwise the switch stays
							// hidden and the value stays false.
							groupedPrint = false;
							xnkSwitch.setVisibility(View.GONE);
							if(UserSession.isDownloadBusy) {
								xnkSwitch.setVisibility(View.VISIBLE);
								groupedPrint = PrefsUtils.getBoolean2("xnkhbdy", false);
								// The change listener is attached only on the next line, so
								// syncing the switch to the preference here does not trigger it.
								if(xnkSwitch.isChecked() != groupedPrint) {
									xnkSwitch.setChecked(groupedPrint);
								}
								xnkSwitch.setOnCheckedChangeListener(new CheckChangeListener(this));
							}
							buttonDetailedPrint.setOnClickListener(new ModeClickListener(this));
							buttonSimplePrint.setOnClickListener(new PageResetClickListener(this));
							printDialog = builder.show();
						} else {
							UiHelper.showMessage(getActivity(), "没有数据可供打印");
							printButton.setEnabled(true);
						}
					} else {
						if(mainStockTable != null && mainStockTable.getRowCount() != 0) {
							View view = getLayoutInflater().inflate(
									R.layout.stockmanage_print_dialog_option_layout, null);
							// The main-stock dialog always hides the switch and routes its buttons
							// and cancel to the fragment's own handler methods.
							SwitchCompat xnkSwitch = (SwitchCompat) view.findViewById(R.id.switchXNK);
							xnkSwitch.setVisibility(View.GONE);
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setView(view);
							builder.setOnCancelListener(dialog -> onPrintDialogDismiss(dialog));
							Button buttonDetailedPrint = view.findViewById(R.id.btn1);
							buttonDetailedPrint.setText("详细打印");
							Button buttonSimplePrint = view.findViewById(R.id.btn2);
							buttonSimplePrint.setText("精简打印");
							buttonDetailedPrint.setOnClickListener( v2 -> onPrintAltClick(v2));
							buttonSimplePrint.setOnClickListener(v2 -> onPrintClick(v2));
							printDialog = builder.show();
						} else {
							UiHelper.showMessage(getActivity(), "没有数据可供打印");
							printButton.setEnabled(true);
						}
					}
				}
			});
		}

		if(backButton != null) {
			backButton.setOnClickListener(v -> {
				pendingTask.show();
			});
		}
		if(searchButton != null) {
			// Opens the search box and its content panel together.
			searchButton.setOnClickListener(v -> {
					showSearchBox();
					showContent();
			});
		}
		if(__MainFragment_this_ll_search_background_layout != null)
			__MainFragment_this_ll_search_background_layout.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View paramView) {
					hideContent();
				}
			});
		if(searchEdit != null) {
			searchEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showContent();
				}
			});
		}
		if(closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The close button has two roles. With non-blank text it records the term in
					// search history and clears the box. With empty text it collapses the search
					// UI and reloads the main stock from the first warehouse.
					if(ValueHelper.editTrimmedLength(searchEdit) > 0){
						SearchHistory counter = ValueHelper.createCounter(searchEdit, "cpcx_kc");
						// A null counter leads to a new xs_searchHistory row with sypl "1" under
						// the "cpcx_kc" type. Otherwise the existing counter's useCount is passed
						// to setCounterSum together with 1.
						if(counter == null){
							UUID uuid = ValueHelper.currentUuid();
							String value = ValueHelper.trimmedChangedText(searchEdit);
							ContentValues values = new ContentValues();
							ValueHelper.putUuidValues(uuid, values
									, "id"
									, "lx"
									, "cpcx_kc");
							ValueHelper.putValuesWithTime(values,"gjz",value
									, "gxsj");
							values.put("sypl", "1");
							DbUtils.insert("xs_searchHistory",values);
						} else {
							ValueHelper.setCounterSum(counter.useCount, 1,counter);
						}
						searchEdit.setText("");
					} else {
						searchEdit.setVisibility(View.GONE);
						searchButton.setVisibility(View.VISIBLE);
						closeButton.setVisibility(View.GONE);
						hideContent();
						// loadMainStock returns at once because the override below runs it on a
						// background thread.
						selectWarehouse(0);
						loadMainStock();
					}

				}
			});
		}
		if(__MainFragment_this_tv_speech != null) {
			__MainFragment_this_tv_speech.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View paramView) {
					// The voice dialog opens only when the activity reports record permission;
					// otherwise the click does nothing.
					if (activity.hasRecordPermission()) {
						VoiceInputDialog voiceInputDialog = VoiceInputDialog.newInstance();
						String[] titles = new String[]{"我在倾听..."};
						String[] subTitles = new String[]{"我在听，试着说...", "请说出产品名称，如..."};
						String[] textAdds = new String[]{"某某酸奶","某某薯片"};
						voiceInputDialog.listeningTexts = titles;
						voiceInputDialog.hintTexts = subTitles;
						voiceInputDialog.exampleTexts = textAdds;
						voiceInputDialog.resultListener = new DelayedMessageListener(StockManageFragment.this);
						voiceInputDialog.show(getChildFragmentManager(), "voice");
					}
				}
			});
		}
		if(__MainFragment_this_textView_title_back != null) {
			__MainFragment_this_textView_title_back.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View paramView) {
					reloadData();
				}
			});
		}
		if(itemList != null)
			itemList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(android.widget.AdapterView<?> paramAdapterView, android.view.View paramView, int paramint, long paramLong) {
					// The clicked position is passed straight through as the warehouse index.
					selectWarehouse(paramint);
				}

			});


		// prepare variables
		shakeEnabled = true;
		// set listeners
		tabGroup.setOnCheckedChangeListener(this);


		// prepare lists
		pinnedList.setEmptyView(scrollView);
		// The adapters come from onCreate, which the lifecycle always runs before the view is
		// created.
		pinnedList.setAdapter(mainStockAdapter);

		categoryList.setAdapter(myStockAdapter);
		// prepare stores
		Table publicStoreTable = SalesQueries.loadWarehouseOptions();

		tabNames = new ArrayList<>();
		// Builds two parallel lists from the warehouse options. tabNames holds each row's "ckmc"
		// value and categories holds a map of every field, so index i refers to the same row in
		// both.
		for(Row store : publicStoreTable.rows) {
			tabNames.add(store.getString(store.table.getFieldIndex("ckmc")));
		}
		categories = new ArrayList<>(publicStoreTable.getRowCount());
		List<String> names = publicStoreTable.fieldNames;
		for(Row row : publicStoreTable.rows) {
			HashMap<String, Object> map = new HashMap<>(publicStoreTable.getFieldCount());
			categories.add(map);
			for(String name : names) {
				map.put(name, row.getValue(name));
			}
		}
		// prepare lists

		final View vegetableView = new ListView(getActivity());
		// Three drop-down panels, one each for warehouses, stock mode and sort order. The mode and
		// sort entries come from string arrays.
		categoryAdapter = new DropDownAdapter(getActivity(), tabNames);
		((ListView) vegetableView).setDividerHeight(0);
		((ListView) vegetableView).setAdapter(categoryAdapter);
		final View cityView = new ListView(getActivity());
		modeAdapter = new DropDownAdapter(getActivity(), Arrays.asList(getResources().getStringArray(R.array.stock_manage_mode)));
		((ListView) cityView).setDividerHeight(0);
		((ListView) cityView).setAdapter(modeAdapter);
		final View ageView = new ListView(getActivity());
		sortAdapter = new DropDownAdapter(getActivity(), Arrays.asList(getResources().getStringArray(R.array.stock_manage_sort)));
		((ListView) ageView).setDividerHeight(0);
		((ListView) ageView).setAdapter(sortAdapter);
		// Only when isDownloadBusy is the warehouse panel shown. Otherwise categoryId is fixed to
		// UserSession.companyId and the menu has just the mode and sort panels.
		if(UserSession.isDownloadBusy){
			views.add(vegetableView);
		} else {
			categoryId = UserSession.companyId;
		}
		views.add(cityView);
		views.add(ageView);

		((ListView) vegetableView).setOnItemClickListener(this::onCategoryClick);

		((ListView) cityView).setOnItemClickListener(this::onModeClick);

		((ListView) ageView).setOnItemClickListener(this::onSortClick);
		// The headers are added in the same order as the views so each header matches its panel.
		// With isDownloadBusy set, the warehouse options must have at least one row, or get(0)
		// throws.
		ArrayList<String> headers = new ArrayList();
		if(UserSession.isDownloadBusy) {
			headers.add(tabNames.get(0));
		}
		headers.add(getResources().getStringArray(R.array.stock_manage_mode)[0]);
		headers.add(getResources().getStringArray(R.array.stock_manage_sort)[0]);
		dropDownMenu.setDropDownMenu(headers, views);

		// The category list is loaded with the empty GUID, the current categoryId, whether mode
		// position 1 is selected, and includeZero.
		Table itemTable = SalesQueries.loadCategoryOptions(GuidHelper.emptyGuid(), categoryId,
				modeAdapter.selectedPosition == 1, includeZero);
		warehouseAdapter.selectedPosition = 0;
		warehouseAdapter.clear();
		warehouseAdapter.addAll(itemTable.rows);
		itemList.setAdapter(warehouseAdapter);
		// The first row's "ID" becomes the current warehouse; an empty result falls back to the
		// empty GUID.
		if(warehouseAdapter.getCount() > 0) {
			warehouseId = warehouseAdapter.getItem(warehouseAdapter.selectedPosition).getUuid(itemTable.getFieldIndex("ID"));
		} else {
			warehouseId = GuidHelper.emptyGuid();
		}
		warehouseAdapter.clickListener = this::onWarehouseClick;
		// Tab 0 is chosen only for a set company in customer mode. Every other case starts on tab
		// 1.
		if(UserSession.companyId.compareTo(GuidHelper.emptyGuid()) != 0 && UserSession.isCustomerMode) {
			JsonUtil.checkRadio(tabGroup, 0);
		} else {
			JsonUtil.checkRadio(tabGroup, 1);
		}
		BigDecimal unitCapacity = UserSession.getVehicleTonnage();
		BigDecimal currentCapacity = UserSession.getVehicleVolume();
		BigDecimal currentStockQuantity = UserSession.getStockWeight();
		// Divides the stock weight by 1000 before rounding. For example, 2500 becomes 2.5, then
		// 2.500 at scale 3. Dividing by 1000.00 always terminates, so the exact divide cannot
		// throw.
		currentStockQuantity = currentStockQuantity.divide(new BigDecimal("1000.00"));
		BigDecimal currentStockValue = UserSession.getStockVolume();
		// 重新设置小数点位数
		unitCapacity = unitCapacity.setScale(2, BigDecimal.ROUND_HALF_UP);
		currentCapacity = currentCapacity.setScale(2, BigDecimal.ROUND_HALF_UP);

		currentStockQuantity = currentStockQuantity.setScale(3, BigDecimal.ROUND_HALF_UP);
		currentStockValue = currentStockValue.setScale(2, BigDecimal.ROUND_HALF_UP);
		// Each panel gets its rounded capacity and current amount as doubles, plus two colors and
		// a unit label.
		topPanel.setDataWithDefaultFooter("吨位",unitCapacity.doubleValue(),
				currentStockQuantity.doubleValue(),
				getResources().getColor(R.color.color_a1a1a1),
				getResources().getColor(R.color.text_orangeList_background),
				"吨");
		topPanel.setTitlesColor(getResources().getColor(R.color.text_color));
		topPanel.setTextColors(getResources().getColor(R.color.white));
		bottomPanel.setDataWithDefaultFooter("容积",currentCapacity.doubleValue(),
				currentStockValue.doubleValue(),
				getResources().getColor(R.color.color_a1a1a1),
				getResources().getColor(R.color.text_orangeList_background),
				"立方");
		bottomPanel.setTitlesColor(getResources().getColor(R.color.text_color));
		bottomPanel.setTextColors(getResources().getColor(R.color.white));


		// Anchored on the back button. The checked states come from AppConfig.isPrintAmount and
		// from the "includeZero" preference, or from the profile's printKcglIncludeZero when that
		// key was never stored.
		pendingTask = new PopupMenu(activity, this.backButton);
		Menu menu = pendingTask.getMenu();

		pendingTask.getMenuInflater().inflate(R.menu.stock_manage_menu, menu);//填充菜单 stock_manage_menu
		MenuItem miPrintPrice = menu.findItem(R.id.miPrintPrice);
		MenuItem miIncludeZero = menu.findItem(R.id.miIncludeZero);
		printPrice = AppConfig.isPrintAmount();
		includeZero = PrefsUtils.hasKey("includeZero") ? PrefsUtils.getBoolean2("includeZero",false) :
				UserSession.getUserProfile().printKcglIncludeZero;
		miPrintPrice.setChecked(printPrice);
		miIncludeZero.setChecked(includeZero);
		pendingTask.setOnMenuItemClickListener(menuItem -> handleMenuItems(miPrintPrice, miIncludeZero, menuItem));
		attachFocusListeners(new EditText[]{searchEdit});
		// The hot-key view uses the same "cpcx_kc" key as the search history written by the close
		// button.
		loader.setCommandKey("cpcx_kc");
		loader.setHotKeyClickListener(new TextViewUpdater(this));
		// The delayed listener fires only after 500 ms without further typing.
		searchEdit.delayMillis = 500;
		searchEdit.setOnTextChangedDelayListener(new DelayedTextListener(this));
		searchEdit.setOnFocusChangeListener(this::onSearchFocusChanged);
	}

	/**
	 * Makes this fragment's notifier current so the registration attaches to it, then restores the
	 * previous notifier so later registrations elsewhere don't land on this one.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// make this fragment's notifier current while registering and creating
		OnViewChangedNotifier __bus = eventBus;
		OnViewChangedNotifier __lastBus = OnViewChangedNotifier.replaceNotifier(__bus);
		OnViewChangedNotifier.registerOnViewChangedListener(this);

		// All four adapters must exist before onViewChanged sets them on lists, so they are built
		// here ahead of super.onCreate.
		myStockAdapter  = new IndexedItemAdapter(getActivity(), this);
		mainStockAdapter = new BoundCardView(getActivity(), this);
		warehouseAdapter = new TaggedContextHolder(getActivity(), this);
		subWarehouseAdapter = new SelectableItemAdapter3(getActivity(), this);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(__lastBus);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Prefers a view from the superclass and inflates fragment_stock_manage only when that is
		// null. It passes false because the container attaches the view itself.
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		if(rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_stock_manage, container, false);
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Nulling every view field stops the fragment from holding the destroyed view tree.
		// onViewChanged rebinds them for the next view.
		super.onDestroyView();
		rootView = null;
		summaryText = null;
		myStockLayout = null;
		mainStockLayout = null;
		categoryList = null;
		pinnedList = null;
		scrollView = null;
		tabGroup = null;
		printButton = null;
		itemList = null;
		topPanel = null;
		bottomPanel = null;
		backButton = null;
		searchButton = null;
		searchEdit = null;
		closeButton = null;
		loader = null;
		contentPanel = null;
		dropDownMenu = null;
		filterContainer = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Calls onViewChanged with this fragment as the view source, now that rootView is set.
		OnViewChangedNotifier __eventBus = eventBus;
		__eventBus.notifyViewChanged(this);
	}


	/**
	 * Runs the inherited print on a background thread and returns immediately. Any throwable goes
	 * to the default uncaught exception handler instead of being lost in the executor.
	 */
	@Override
	public void printMainStock(){
		BackgroundExecutor.Task task = new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					StockManageFragment.super.printMainStock();
				} catch(Throwable paramAnonymousThrowable) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), paramAnonymousThrowable);
				}
			}
		};
		BackgroundExecutor.execute(task);
	}

	/**
	 * Same background pattern for the main-stock load. Callers such as the close button continue
	 * before the load finishes.
	 */
	@Override
	public void loadMainStock(){
		BackgroundExecutor.Task task = new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					StockManageFragment.super.loadMainStock();
				} catch(Throwable paramAnonymousThrowable) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), paramAnonymousThrowable);
				}
			}
		};
		BackgroundExecutor.execute(task);
	}

	/**
	 * Background wrapper for the my-stock print, with the same error forwarding.
	 */
	@Override
	public void printMyStock(){
		BackgroundExecutor.Task task = new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					StockManageFragment.super.printMyStock();
				} catch(Throwable paramAnonymousThrowable) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), paramAnonymousThrowable);
				}
			}
		};
		BackgroundExecutor.execute(task);
	}

	/**
	 * Background wrapper for the my-stock load, with the same error forwarding.
	 */
	@Override
	public void loadMyStock(){
		BackgroundExecutor.Task task = new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					StockManageFragment.super.loadMyStock();
				} catch(Throwable paramAnonymousThrowable) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), paramAnonymousThrowable);
				}
			}
		};
		BackgroundExecutor.execute(task);
	}
}
