/*
 * Binds and drives a customer edit form. onViewChanged looks up the form's views and attaches
 * click handlers for the pickers, photo, map panel toggles and submit. If the user session holds
 * non-empty salesman and user ids, it then sets up a single-shot location client, the map, the
 * picker adapters and the form contents. Edit mode and customer id come from a Message left in
 * pendingData, or default to mode 0 with a newly generated id. A stored customer is loaded through
 * SalesQueries.loadCustomer into the fields, coordinates and map position. The inherited
 * channelId, channelTypeId and routeId hold the picker choices that submit validates before asking
 * for confirmation.
 */
package app.customer.ui;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.util2.PrefsUtils;
import app.util2.ConvertUtils;
import app.util.bind.ValueHelper;
import app.dialog.BaseFragment;
import app.adapter.SelectableItemAdapter;
import app.adapter.StringItemAdapter2;
import app.sales.query.SalesQueries;
import app.ui.dialog.SelectListFragment;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.ListDialog;
import app.ui.dialog.CustomerPickerFragment;
import app.config.UserSession;
import app.config.BillType;
import app.config.AppConfig;

import java.util.HashMap;

public final class CustomerEditFragment2 extends CustomerEditFragment implements HasViews, OnViewChangedListener {
    /**
     * Id of the customer being edited, set together with editCustomerId in onViewChanged from the
     * incoming Message or a new id. It is used by the name conflict check, the photo request,
     * loadCustomer and the route query.
     */
    public java.util.UUID customerId;

    public android.view.View rootView;
    public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

    public CustomerEditFragment2() {
        new HashMap<>();
    }

    @Override
    public <T extends android.view.View> T internalFindViewById(final int viewId) {
        // Yields null before onCreateView and after onDestroyView.
        return rootView == null ? null : rootView.findViewById(viewId);
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        // Register with this fragment's own notifier while creating, then restore the previous one.
        final OnViewChangedNotifier bus = viewBinder;
        // The static OnViewChangedNotifier.b is swapped in for the length of super.onCreate and then put
        // back, so the registration only goes to this fragment's own notifier and not to a
        // fragment created around it.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(bus);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public android.view.View onCreateView(final android.view.LayoutInflater inflater, final android.view.ViewGroup container, final android.os.Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            // Inflated only when the base class returns no view; the ids read in onViewChanged
            // must exist in this layout.
            rootView = inflater.inflate(R.layout.fragment_ucaddcustomer_edit, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // The inherited view references are cleared along with the root so that the fragment does
        // not hold on to the destroyed hierarchy.
        super.locationIcon = null;
        super.addressIcon = null;
        super.modeRadioGroup = null;
        super.titleText = null;
        super.extraLayout = null;
        super.mapLayout = null;
        super.locationLayout = null;
        super.latitudeLabelText = null;
        super.longitudeLabelText = null;
        super.addressText = null;
        super.accuracyText = null;
        super.latitudeText = null;
        super.longitudeText = null;
        super.nameEdit = null;
        super.customerCodeEdit = null;
        super.routeNameEdit = null;
        super.channelNameEdit = null;
        super.contactNameEdit = null;
        super.phoneEdit = null;
        super.routeEdit = null;
        super.periodEdit = null;
        super.addressEdit = null;
        super.customerCodeInputEdit = null;
        super.lineNameEdit = null;
        super.remarkEdit = null;
        super.payTypeEdit = null;
        super.photoImage = null;
    }

    @Override
    public void onViewCreated(final android.view.View view, final android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base class has handled the new view. It calls onViewChanged on this
        // fragment, which was registered in onCreate.
        viewBinder.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(final HasViews root) {
        // Each view is looked up by id and cast to the type its inherited field expects; a missing
        // id leaves that field null.
        super.locationIcon = (android.widget.ImageView) root.internalFindViewById(R.id.image_edit_open);
        super.addressIcon = (android.widget.ImageView) root.internalFindViewById(R.id.image_edit_close);
        super.modeRadioGroup = (android.widget.RadioGroup) root.internalFindViewById(R.id.rg_addCustomer_edit);
        super.titleText = (android.widget.TextView) root.internalFindViewById(R.id.textView_title_back);
        super.detailLayout = (android.widget.LinearLayout) root.internalFindViewById(R.id.line_edit_whole);
        super.extraLayout = (android.widget.LinearLayout) root.internalFindViewById(R.id.linear_edit_tianxiexinxi);
        super.mapLayout = (android.widget.RelativeLayout) root.internalFindViewById(R.id.relative_edit_weizhixinxi);
        super.locationLayout = (android.widget.RelativeLayout) root.internalFindViewById(R.id.relative_edit_map);
        super.latitudeLabelText = (android.widget.TextView) root.internalFindViewById(R.id.text_edit_lat);
        super.longitudeLabelText = (android.widget.TextView) root.internalFindViewById(R.id.text_edit_lon);
        super.addressText = (android.widget.TextView) root.internalFindViewById(R.id.text_edit_address);
        super.accuracyText = (android.widget.TextView) root.internalFindViewById(R.id.text_edit_PopRadius);
        super.latitudeText = (android.widget.TextView) root.internalFindViewById(R.id.text_edit_PopLat);
        super.longitudeText = (android.widget.TextView) root.internalFindViewById(R.id.text_edit_PopLon);
        super.nameEdit = (android.widget.EditText) root.internalFindViewById(R.id.editText_edit_customerName);
        super.customerCodeEdit = (android.widget.EditText) root.internalFindViewById(R.id.editText_edit_customerNumber);
        super.routeNameEdit = (android.widget.EditText) root.internalFindViewById(R.id.lblKHLXMC);
        super.channelTypeEdit = super.routeNameEdit; // the channel type picker writes its choice here (onPreLoad)
        super.channelNameEdit = (android.widget.EditText) root.internalFindViewById(R.id.lblKHLBMC);
        super.contactNameEdit = (android.widget.EditText) root.internalFindViewById(R.id.txtLXR);
        super.phoneEdit = (android.widget.EditText) root.internalFindViewById(R.id.txtDH);
        super.routeEdit = (android.widget.EditText) root.internalFindViewById(R.id.editText_edit_xianlu);
        super.periodEdit = (android.widget.EditText) root.internalFindViewById(R.id.editText_edit_day);
        super.addressEdit = (android.widget.EditText) root.internalFindViewById(R.id.txtDZ);
        super.customerCodeInputEdit = (android.widget.EditText) root.internalFindViewById(R.id.txtKHBH);
        super.lineNameEdit = (android.widget.EditText) root.internalFindViewById(R.id.comQY);
        super.remarkEdit = (android.widget.EditText) root.internalFindViewById(R.id.editText_edit_BZ);
        super.payTypeEdit = (android.widget.EditText) root.internalFindViewById(R.id.editText_edit_SKFS);
        super.photoImage = (android.widget.ImageView) root.internalFindViewById(R.id.image_edit_head);
        // These two views are looked up only to receive click handlers, so they are not kept in
        // fields.
        final android.view.View returnLocationBtn = root.internalFindViewById(R.id.image_edit_returnLocation);
        final android.view.View submitBtn = root.internalFindViewById(R.id.text_sumbit_customer);
        if (returnLocationBtn != null) {
            returnLocationBtn.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    // A location request starts only when the activity reports the permission as
                    // available; otherwise the tap has no further effect here.
                    if (activity.requestLocationPermission()) {
                        locationClient.startLocation();
                    }
                }
            });
        }
        if (locationIcon != null) {
            locationIcon.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    // Switches to the form panel. locationLayout gets width pendingFlags and
                    // height pendingRequestCode, the extra fields show, the map panel hides, and
                    // the icons swap so that only the opposite toggle is visible.
                    final android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(pendingFlags, pendingRequestCode);
                    locationLayout.setLayoutParams(params);
                    extraLayout.setVisibility(android.view.View.VISIBLE);
                    mapLayout.setVisibility(android.view.View.GONE);
                    locationIcon.setVisibility(android.view.View.GONE);
                    addressIcon.setVisibility(android.view.View.VISIBLE);
                }
            });
        }
        if (addressIcon != null) {
            addressIcon.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    // Reverse of the other toggle: the height becomes targetIndex, the map panel
                    // shows, the extra fields hide, and the icons swap back.
                    final android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(pendingFlags, targetIndex);
                    locationLayout.setLayoutParams(params);
                    extraLayout.setVisibility(android.view.View.GONE);
                    mapLayout.setVisibility(android.view.View.VISIBLE);
                    addressIcon.setVisibility(android.view.View.GONE);
                    locationIcon.setVisibility(android.view.View.VISIBLE);
                }
            });
        }
        if (submitBtn != null) {
            submitBtn.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    // The checks run in order and each failure shows a message and returns, so
                    // only the first problem is reported. The double-tap guard comes first, so a
                    // repeated tap is rejected before any query runs.
                    if (selectionState.isDoubleClick()) {
                        UiHelper.showToast("您提交的过快了。");
                        return;
                    }
                    // The name is trimmed, so a name made only of spaces counts as empty.
                    final String nameStr = nameEdit.getText().toString().trim();
                    if (nameStr.equals("")) {
                        UiHelper.showMessageAndFocus(activity, "请录入客户名称", nameEdit);
                        return;
                    }
                    // An empty GUID marks a picker that has not been chosen. In edit mode 2 these
                    // three pickers are disabled, so their checks are skipped.
                    if (channelId.compareTo(GuidHelper.emptyGuid()) == 0 && editMode != 2) {
                        UiHelper.showMessage(activity, "请选择客户类别");
                        return;
                    }
                    if (channelTypeId.compareTo(GuidHelper.emptyGuid()) == 0 && editMode != 2) {
                        UiHelper.showMessage(activity, "请选择客户渠道类型");
                        return;
                    }
                    if (routeId.compareTo(GuidHelper.emptyGuid()) == 0 && editMode != 2) {
                        UiHelper.showMessage(activity, "请选择线路");
                        return;
                    }
                    // The duplicate-name query receives the current customerId along with the
                    // name. Only a result of 1 blocks the submit, and mode 2 skips this check.
                    if (editMode != 2 && SalesQueries.checkCustomerNameConflict(nameStr, customerId) == 1) {
                        UiHelper.showMessageAndFocus(activity, "该客户名称已存在", nameEdit);
                        return;
                    }
                    final ConfirmDialog.ConfirmDialogBuilder confirm;
                    // Coordinates count as missing when either text is empty or exactly "0". In
                    // that case the answer goes to onConfirm; otherwise the save confirmation goes
                    // to onSaveRequested. For example, latitude "31.2" with longitude "0" takes
                    // the first branch.
                    if (ValueHelper.viewEquals(longitudeText, "") || ValueHelper.viewEquals(longitudeText, "0") || ValueHelper.viewEquals(latitudeText, "") || ValueHelper.viewEquals(latitudeText, "0")) {
                        confirm = new ConfirmDialog.ConfirmDialogBuilder(activity);
                        confirm.title = "客户定位失败！";
                        confirm.message = "是否继续进行定位？若定位请转移到室外空旷的地方进行定位。";
                        confirm.positiveText = "不定位";
                        confirm.negativeText = "定位";
                        confirm.listener = new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm(boolean isPositive) {
                                CustomerEditFragment2.this.onConfirm(isPositive);
                            }
                        };
                    } else {
                        confirm = new ConfirmDialog.ConfirmDialogBuilder(activity);
                        confirm.title = "提交修改";
                        confirm.message = "确认提交客户修改吗？";
                        confirm.positiveText = "提交";
                        confirm.negativeText = "取消";
                        confirm.listener = new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm(boolean isPositive) {
                                CustomerEditFragment2.this.onSaveRequested(isPositive);
                            }
                        };
                    }
                    confirm.show();
                }
            });
        }
        if (lineNameEdit != null) {
            lineNameEdit.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    // The region picker is refused when channelAdapter, filled from
                    // getRegionOptions later in onViewChanged, has no rows. When it has rows, the
                    // dialog queries the regions again for its own data source.
                    if (channelAdapter.getCount() <= 0) {
                        UiHelper.showMessage(activity, "没有区域信息，请重新数据下载或者联系文员！");
                    } else {
                        final SelectListFragment dialog = CustomerPickerFragment.newInstance();
                        dialog.dataSource = SalesQueries.getRegionOptions();
                        dialog.title = "价格区域";
                        dialog.callback = selection -> CustomerEditFragment2.this.bindCustomerGroup(selection);
                        // The dialog is shown through the child fragment manager, and the selected
                        // row is passed to bindCustomerGroup.
                        dialog.show(getChildFragmentManager(), null);
                    }
                }
            });
        }
        if (channelNameEdit != null) {
            channelNameEdit.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    // The category and channel type pickers open as pushed fragments rather than
                    // dialogs.
                    activity.pushFragment(ShopSelectFragment.newInstance(), false);
                }
            });
        }
        if (routeNameEdit != null) {
            routeNameEdit.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    activity.pushFragment(CustomerListFragment3.newInstance(), false);
                }
            });
        }
        if (routeEdit != null) {
            routeEdit.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    // Uses the same empty-adapter guard as the region picker, applied to the route
                    // options from getSeriesOptions; the chosen position goes to onRouteSelected.
                    if (routeAdapter.getCount() <= 0) {
                        UiHelper.showMessage(activity, "没有线路信息，请重新数据下载或者联系文员！");
                    } else {
                        final ListDialog.FallbackDialogProvider dialog = new ListDialog.FallbackDialogProvider(activity);
                        dialog.title = "选择线路";
                        dialog.items = routeAdapter;
                        dialog.callback = new ListDialog.SelectionCallback() {
                            @Override
                            public void onSelect(android.content.DialogInterface dialog, int which) {
                                CustomerEditFragment2.this.onRouteSelected(dialog, which);
                            }
                        };
                        dialog.show();
                    }
                }
            });
        }
        if (payTypeEdit != null) {
            payTypeEdit.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    // There is no empty check here because the options come from a string array
                    // resource rather than a query; the chosen position goes to onPayTypeSelected.
                    final ListDialog.FallbackDialogProvider dialog = new ListDialog.FallbackDialogProvider(activity);
                    dialog.title = "收款方式";
                    dialog.items = payTypeOptions;
                    dialog.callback = new ListDialog.SelectionCallback() {
                        @Override
                        public void onSelect(android.content.DialogInterface dialog, int which) {
                            CustomerEditFragment2.this.onPayTypeSelected(dialog, which);
                        }
                    };
                    dialog.show();
                }
            });
        }
        if (photoImage != null) {
            photoImage.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    // Any RuntimeException while reading attachments, building the camera fragment
                    // or pushing it is caught and shown as a message instead of ending the tap
                    // with an exception.
                    try {
                        final String name = nameEdit.getText().toString();
                        final app.data.Table attachments = SalesQueries.getAttachments(customerId, BillType.KHDM);
                        final BaseFragment fragment = CameraFragment2.createWithParent(CustomerEditFragment2.this);
                        final android.os.Message msg = new android.os.Message();
                        // The camera fragment receives its input as a Message in pendingData, the
                        // same way this fragment reads its own. what carries the KHDM bill type
                        // code, and the bundle carries the id, the name as typed and the current
                        // attachments table.
                        msg.what = BillType.KHDM.code;
                        final android.os.Bundle bundle = new android.os.Bundle();
                        bundle.putString("customerId", customerId.toString());
                        bundle.putString("customerName", name);
                        bundle.putSerializable("datatable", attachments);
                        msg.setData(bundle);
                        fragment.pendingData = msg;
                        activity.pushFragment(fragment, false);
                    } catch (RuntimeException e) {
                        UiHelper.showMessage(activity, "拍照失败，请关闭程序后重新登录！");
                    }
                }
            });
        }
        if (titleText != null) {
            titleText.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    activity.popFragment(false, null, true);
                }
            });
        }
        // Without both session ids the alert cannot be dismissed by cancelling and routes to
        // onCloseRequested. The early return skips the location client, map, adapters and data
        // loading, leaving those fields unset.
        if (UserSession.salesmanGuid.compareTo(GuidHelper.emptyGuid()) == 0 || UserSession.userId.compareTo(GuidHelper.emptyGuid()) == 0) {
            final ConfirmDialog.ConfirmDialogBuilder alert = new ConfirmDialog.ConfirmDialogBuilder(activity);
            alert.title = "提示";
            alert.message = "当前用户数据存在错误，请退出重新登陆!";
            alert.positiveText = "确定";
            alert.cancelable = false;
            alert.listener = new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(boolean isPositive) {
                    CustomerEditFragment2.this.onCloseRequested(isPositive);
                }
            };
            alert.show();
            return;
        }
        // The client is set for a single high-accuracy reading, and in this method it is started
        // only by the return-location button.
        locationClient = new com.amap.api.location.AMapLocationClient(activity);
        final com.amap.api.location.AMapLocationClientOption locationOption = new com.amap.api.location.AMapLocationClientOption();
        ValueHelper.configureLocationOption(locationOption, com.amap.api.location.AMapLocationClientOption.AMapLocationMode.Hight_Accuracy, false, false, true);
        locationOption.setOnceLocation(true);
        locationOption.setOnceLocationLatest(true);
        locationClient.setLocationOption(locationOption);
        aMap = super.mapView.getMap();
        aMap.getUiSettings().setScaleControlsEnabled(true);
        final android.util.DisplayMetrics displayMetrics = new android.util.DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The screen height in pixels is stored in sourceIndex before the layout listener is
        // attached to locationLayout.
        sourceIndex = displayMetrics.heightPixels;
        locationLayout.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutSizeListener(this));
        attachFocusListeners(nameEdit, customerCodeEdit, customerCodeInputEdit, contactNameEdit, phoneEdit, addressEdit, remarkEdit, periodEdit);
        // A Message in pendingData supplies the mode in what and the id in the "customerID" bundle
        // string. Mode 1 shows the mode radio group and hides the title; any other value shows the
        // title instead.
        if (pendingData instanceof android.os.Message) {
            final android.os.Message msg = (android.os.Message) pendingData;
            editMode = msg.what;
            editCustomerId = customerId = ConvertUtils.toUuid(msg.getData().getString("customerID"));
            if (editMode == 1) {
                titleText.setVisibility(android.view.View.GONE);
                modeRadioGroup.setVisibility(android.view.View.VISIBLE);
            } else {
                titleText.setVisibility(android.view.View.VISIBLE);
                modeRadioGroup.setVisibility(android.view.View.GONE);
            }
        } else {
            // Without a Message, the form is in mode 0 with a newly generated id and shows the
            // radio group, as in mode 1.
            editMode = 0;
            editCustomerId = customerId = GuidHelper.generateGuidNow();
            titleText.setVisibility(android.view.View.GONE);
            modeRadioGroup.setVisibility(android.view.View.VISIBLE);
        }
        // channelAdapter holds the region options and routeAdapter holds the series options; their
        // row counts gate the region and route pickers above.
        channelAdapter = new SelectableItemAdapter(activity);
        final app.data.Table channelTable = SalesQueries.getRegionOptions();
        channelAdapter.setDataTable(channelTable);
        routeAdapter = new SelectableItemAdapter(activity);
        final app.data.Table routeTable = SalesQueries.getSeriesOptions();
        routeAdapter.setDataTable(routeTable);
        payTypeOptions = new StringItemAdapter2(activity);
        payTypeCodes = new android.util.SparseArray<String>();
        // payTypeCodes maps a stored SKLBID value to its display label, while payTypeOptions lists
        // the labels from the skfs_array resource for the picker.
        payTypeCodes.put(401, "混合收款");
        payTypeCodes.put(402, "优先现款");
        payTypeCodes.put(403, "优先预收款");
        payTypeCodes.put(404, "优先应收款");
        final String[] payTypeNames = getResources().getStringArray(R.array.skfs_array);
        payTypeOptions.items = payTypeNames;
        payTypeOptions.clear();
        payTypeOptions.addAll(payTypeNames);
        // This final local copy of editMode drives the load and the mode 2 lock below. The submit
        // handler reads the field itself.
        final int editMode = this.editMode;
        final app.data.Table customerRecord = SalesQueries.loadCustomer(customerId, editMode);
        // A null table means there is no stored record. In that case the else branch clears the
        // fields and presets the route from AppConfig.
        if (customerRecord != null) {
            final app.data.Row record = customerRecord.getRow(0);
            // The photo is loaded through Glide with both memory and disk caching turned off, so
            // each load reads the file at the built path rather than a cached copy. The
            // placeholder image also stands in when loading fails.
            BitmapTypeRequest imageRequest = Glide.with(activity).load(AppConfig.buildPhotoPath(record.getUuid(record.table.getFieldIndex("ID")), record.getString(record.table.getFieldIndex("KHMC")))).asBitmap();
            imageRequest.centerCrop();
            imageRequest.skipMemoryCache(true);
            imageRequest.diskCacheStrategy(DiskCacheStrategy.NONE);
            imageRequest.placeholder(R.drawable.infowindow_picture);
            imageRequest.error(R.drawable.infowindow_picture);
            imageRequest.into(new RoundedBitmapTarget(this, photoImage));
            ValueHelper.setEditFromField(record.table, "KHMC", record, nameEdit);
            ValueHelper.setEditFromField(record.table, "SPKH", record, customerCodeEdit);
            ValueHelper.setEditFromField(record.table, "KHBH", record, customerCodeInputEdit);
            ValueHelper.setEditFromField(record.table, "LXR", record, contactNameEdit);
            ValueHelper.setEditFromField(record.table, "DH", record, phoneEdit);
            ValueHelper.setEditFromField(record.table, "BZ", record, remarkEdit);
            ValueHelper.setEditFromField(record.table, "BFZQ", record, periodEdit);
            ValueHelper.setEditFromField(record.table, "XXDZ", record, addressEdit);
            // Finds the customer's route by joining xs_xlda to xs_xldy on the route id, keeping
            // rows whose sfzf is '0' in both tables. Only the first row is used. With no row,
            // routeId becomes the empty GUID, which the submit check treats as unchosen outside
            // mode 2.
            final String routeQuery = "select a.id, a.xlmc, a.sfzf \n" +
                    "from xs_xlda a inner join xs_xldy b on a.id = b.xlid where b.khid = ? \n" +
                    "and a.sfzf = '0' \n" +
                    "and b.sfzf = '0' ";
            final app.data.Table routeFilterTable = app.util2.DbUtils.queryHelper(
                    routeQuery, new String[]{customerId.toString()}).getTable(0);
            if (routeFilterTable.getRowCount() > 0) {
                final app.data.Row routeFilterRow = routeFilterTable.getRow(0);
                routeId = routeFilterRow.getUuid(routeFilterRow.table.getFieldIndex("id"));
                final app.data.Row routeNameRow = routeFilterTable.getRow(0);
                ValueHelper.setEditFromField(routeNameRow.table, "xlmc", routeNameRow, routeEdit);
            } else {
                routeId = GuidHelper.emptyGuid();
                routeEdit.setText("");
            }
            ValueHelper.setViewFromField(record.table, "AliLat", record, latitudeText);
            ValueHelper.setViewFromField(record.table, "AliLng", record, longitudeText);
            channelId = record.getUuid(record.table.getFieldIndex("KHLBID"));
            channelTypeId = record.getUuid(record.table.getFieldIndex("KHLXID"));
            channelNameEdit.setText(SalesQueries.getCustomerCategoryName2(channelId));
            routeNameEdit.setText(SalesQueries.getCustomerTypeName(channelTypeId));
            customerGroupId = record.getUuid(record.table.getFieldIndex("qyid"));
            ValueHelper.setEditFromField(record.table, "qymc", record, lineNameEdit);
            // An SKLBID with no entry falls back to the 401 label. For example, 403 shows its own
            // label, while 0 shows the 401 one.
            payTypeEdit.setText(payTypeCodes.get(record.getInt(record.table.getFieldIndex("SKLBID")), "混合收款"));
            final double lat = record.getDouble(record.table.getFieldIndex("AliLat"), -1);
            final double lng = record.getDouble(record.table.getFieldIndex("AliLng"), -1);
            // locationStarted is set before the map is moved to the stored coordinates. The map is
            // moved first through the three-argument moveMapTo and then again with an extra 0.0f
            // argument.
            locationStarted = true;
            JsonUtil.moveMapTo(lat, lng, aMap);
            JsonUtil.moveMapTo(lat, lng, aMap, 0.0f);
        } else {
            // A new customer starts on the route from AppConfig, with empty text fields and no
            // payment label. Category and type names are still looked up for whatever channelId
            // and channelTypeId already hold.
            routeId = AppConfig.getRouteId();
            routeEdit.setText(SalesQueries.getSeriesName(AppConfig.getRouteId()));
            nameEdit.setText("");
            customerCodeEdit.setText("");
            customerCodeInputEdit.setText("");
            contactNameEdit.setText("");
            phoneEdit.setText("");
            remarkEdit.setText("");
            periodEdit.setText("");
            addressEdit.setText("");
            channelNameEdit.setText(SalesQueries.getCustomerCategoryName2(channelId));
            routeNameEdit.setText(SalesQueries.getCustomerTypeName(channelTypeId));
            lineNameEdit.setText("");
            payTypeEdit.setText("");
        }
        // Mode 2 locks the route, category, channel type, region and payment pickers, which
        // matches the submit handler skipping their checks in that mode.
        if (editMode == 2) {
            routeEdit.setEnabled(false);
            channelNameEdit.setEnabled(false);
            routeNameEdit.setEnabled(false);
            lineNameEdit.setEnabled(false);
            payTypeEdit.setEnabled(false);
        }
        // The drag hint keeps appearing until the dontShowDragMapHint preference is true; its
        // action runs CustomerEditFragment.dismissDragMapHint.
        if (!PrefsUtils.getBoolean2("dontShowDragMapHit", false)) {
            UiHelper.showSnackbarAction(activity.coordinatorLayout, "可以拖动地图改变客户的定位点。", 0, CustomerEditFragment::dismissDragMapHint, "我知道啦");
        }
        // These change listeners are attached only after the fields are filled, so the setText
        // calls above do not reach CustomerCodeWatcher or CustomerInputWatcher. shakeEnabled is
        // switched on last.
        modeRadioGroup.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(android.widget.RadioGroup radioGroup, int i) {
				onModeChanged(radioGroup, i);
			}
		});
        aMap.setOnCameraChangeListener(new MapCameraChangeListener(this));
        customerCodeEdit.addTextChangedListener(new CustomerCodeWatcher(this));
        customerCodeInputEdit.addTextChangedListener(new CustomerInputWatcher(this));
        shakeEnabled = true;
    }

}
