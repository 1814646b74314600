/*
 * Settings screen whose switches and pickers write print, sales and display options to the user
 * profile, AppConfig or preferences. When PrintSettingsHandler handles a message, it loads the
 * three type tables, fills every control from the saved profile and config, loads both stamp
 * images and dismisses the progress indicator. The type pickers read the tables that the handler
 * loads. onSwitchChanged dispatches on the toggled view's id, and most of its cases write only
 * when the new state differs from a value read back from AppConfig. reloadData stores the seek bar
 * position as shake sensitivity before running the base reload.
 */
package app.customer.ui;

import androidx.appcompat.app.AlertDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.ixrilor.fenxiao.R;

import com.bumptech.glide.DrawableTypeRequest;
import app.dialog.BaseFragment;
import app.data.Row;
import app.data.Table;
import app.util.bind.ValueHelper;
import app.util2.DbUtils;
import app.util2.ConvertUtils;
import app.util2.PrefsUtils;
import app.util2.UiHelper;
import app.model.config.PrintSettings;
import app.sales.PriceOption;
import app.sales.query.SalesQueries;
import app.sales.query.UserConfigManager;
import app.config.AppConfig;
import app.config.DocumentStatus;
import app.config.UserSession;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.UUID;

public class PrintSettingsFragment extends BaseFragment {
    public android.widget.TextView numberText;

    public Button downButton;
    public Button deleteButton;
    public Button deletePwButton;
    public SwitchCompat historySaleTopSwitch;
    public SwitchCompat syncSystemImagesSwitch;

    public SwitchCompat bigPriceSalesSwitch;
    public TextView clLxText;
    public TextView hhLxText;
    public TextView thLxText;
    public TextView xsLxText;

    public ImageView topStampImage;
    public ImageView tailStampImage;
    /**
     * The three type tables are filled by PrintSettingsHandler from SalesQueries and supply the
     * rows offered by showTypePicker. The TH and HH pickers both use hhTypeList.
     */
    public Table hhTypeList;
    public Table zcTypeList;
    public Table clTypeList;
    public SwitchCompat printBigPriceSwitch;
    public SwitchCompat printBarCodeSwitch;
    public SwitchCompat printBySmallUnitSwitch;
    public SwitchCompat stockPrintPriceSwitch;
    public SwitchCompat printSerialSwitch;
    public TextView visitDaysText;
    public SwitchCompat yellowSwitch;
    public TextView progressText;
    public SeekBar progressSeekBar;
    public TextView currentPathText;

    /**
     * The fragment's handler. A message it handles triggers the full refresh of all controls.
     */
    public PrintSettingsHandler printHandler = null;
    public TextView printAlsoDetailText;
    public TextView maxListText;
    public TextView khLbText;

    /**
     * Called when a switch is toggled, and picks its case by the view id. For the switches backed
     * by the profile, it loads the user profile, sets one flag and saves the profile back. When
     * the profile is null it writes nothing. Each comparison reads the current value from a
     * particular AppConfig getter, so a toggle that matches what that getter reports is ignored.
     */
    public void onSwitchChanged(CompoundButton compoundButton, boolean isChecked) {
        PrintSettings printSettings;
        switch (compoundButton.getId()) {
            case R.id.chkIsPrintBySmallUnit:
                // The stored value is read from AppConfig.isSmallUnitQuantity(), but the write goes to
                // printBySmallUnit on the user profile.
                if (AppConfig.isSmallUnitQuantity() != isChecked) {
                    printSettings = UserSession.getUserProfile();
                    if (printSettings != null) {
                        printSettings.printBySmallUnit = isChecked;
                        UserSession.saveUserProfile(printSettings);
                    }
                }
                return;
            case R.id.chkIsPrintBigPrice:
                // Example: if isCheckStock() reports true and the switch is turned on, nothing is
                // written. If it is turned off, printBigPrice becomes false and the profile is
                // saved.
                if (AppConfig.isCheckStock() != isChecked) {
                    printSettings = UserSession.getUserProfile();
                    if (printSettings != null) {
                        printSettings.printBigPrice = isChecked;
                        UserSession.saveUserProfile(printSettings);
                        return;
                    }
                    return;
                }
                return;
            case R.id.chbIsPrintBarCode:
                if (AppConfig.isDisplayStock() != isChecked) {
                    printSettings = UserSession.getUserProfile();
                    if (printSettings != null) {
                        printSettings.printBarCode = isChecked;
                        UserSession.saveUserProfile(printSettings);
                        return;
                    }
                    return;
                }
                return;
            case R.id.chkIsPrintSerial:
                if (AppConfig.isAutoSave() != isChecked) {
                    printSettings = UserSession.getUserProfile();
                    if (printSettings != null) {
                        printSettings.printSerial = isChecked;
                        UserSession.saveUserProfile(printSettings);
                        return;
                    }
                    return;
                }
                return;
            case R.id.chkIsBigPriceSales:
                if (AppConfig.isBigPriceSales() != isChecked) {
                    // The preference is updated only when its key already exists. The profile is
                    // written in either case once the state differs.
                    if (PrefsUtils.hasKey("isBigPriceSales")) {
                        PrefsUtils.putBoolean2("isBigPriceSales", isChecked);
                    }
                    printSettings = UserSession.getUserProfile();
                    if (printSettings != null) {
                        printSettings.bigPriceSales = isChecked;
                        UserSession.saveUserProfile(printSettings);
                        return;
                    }
                    return;
                }
                return;
            case R.id.chkIsHistorySaleTopShow:
                if (AppConfig.isHistorySaleTopShow() != isChecked) {
                    // Same pattern as isBigPriceSales, using the HistorySaleTopShow preference key
                    // and the historySaleTopShow profile flag.
                    if (PrefsUtils.hasKey("HistorySaleTopShow")) {
                        PrefsUtils.putBoolean2("HistorySaleTopShow", isChecked);
                    }
                    printSettings = UserSession.getUserProfile();
                    if (printSettings != null) {
                        printSettings.historySaleTopShow = isChecked;
                        UserSession.saveUserProfile(printSettings);
                        return;
                    }
                    return;
                }
                return;
            case R.id.chkSyncSystemImages:
                // Unlike the other cases, this one has no change check. With no saved profile it
                // starts from a new PrintSettings, so the flag is saved along with default values
                // for every other field.
                printSettings = UserSession.getUserProfile();
                if (printSettings == null) {
                    printSettings = new PrintSettings();
                }
                printSettings.syncImages = isChecked;
                // Reload the current user's record so its stored config goes along with the new settings
                UUID userId = UserSession.userId;
                Cursor cursor = DbUtils.rawQueryWithArgs("select [Id],[Name],[Mm],[Description],[VehicleId],[StockId],[SalesManId]\n"
                                + ",[CompanyName],[CompanySimpleName],[CompanyPhone],[VehicleNum],[CompanyId],[SalerCustomerId]\n"
                                + ",[AllowModifyPrice],[Latitude],[Longitude],[AllowLookStock],[PrintProduceDate],[StockSequence]\n"
                                + ",[AccountType],[DivisionId],[DivisionName],[SwipeForSale],[PTXX],[PWXX],[GSPTXX],[GSPWXX]\n"
                                + ",[SaleTypeList],[JFKSRQ],[JFJSRQ],[XGYH],[ZHCJJ],[YXSYYE],[ZDTHHCK],[CLCKID],[THCKID],[YXFKC]\n"
                                + ",[ZDHC],[QYXNK],[YHFS],[ZDSHKH],[DWFS],[AllowModifyPriceReturn],[ywyxm],[JCKHWZ],[QYBJLX],[SKSKFS]\n"
                                + ",[SKFL],[SKFDE],[WJZDSCLX],[WJZDXZLX],[SFJDPZ],[SFLDPZ],[SKARGS],[QYYEFL],[SFKTSC],[YSXDDJKC]\n"
                                + ",[YSJDXZKC],[XPGS],[ddsbscrq],[JDXZLSSJ],[SFYSKSYFPC],[SFDHSYFPC],[ZDLSSJBCTS],[zdyldy],[companyguid]\n"
                                + ",[sfwxts],[DDWXS],[GSDDWXS],[MRYS_YXZHPP],[user_config],[GCYWYID],[SFFPPSXJ],[SFKTLKSC], [yhzid] \n"
                                + " FROM [XT_YH]  where Id = ?",
                        new String[]{userId.toString()});
                // priceOption carries the user id and, when the row is found, the stored
                // user_config. With no matching row, userConfig is left unset.
                PriceOption priceOption = new PriceOption();
                priceOption.id = userId;
                try {
                    // Only the Name, user_config and yhzid columns are read, and of these only
                    // user_config is kept. The other two reads discard their results.
                    if (cursor.moveToNext()) {
                        cursor.getString(cursor.getColumnIndex("Name"));
                        priceOption.userConfig = cursor.getString(cursor.getColumnIndex("user_config"));
                        ConvertUtils.toUuid(cursor.getString(cursor.getColumnIndex("yhzid")));
                    }
                } finally {
                    // The cursor is closed in finally, so it is released even when a column read
                    // throws.
                    cursor.close();
                }
                // The settings are saved through UserConfigManager against the reloaded user
                // record, not through UserSession.saveUserProfile as the other cases are.
                new UserConfigManager(priceOption).saveUserConfig(printSettings);
                return;
            case R.id.chkStockManagePrintPriceAmount:
                if (AppConfig.isPrintAmount() != isChecked) {
                    // This option is stored through AppConfig's own setter rather than on the user
                    // profile.
                    AppConfig.setPrintAmount(isChecked);
                    return;
                }
                return;
            case R.id.chkHuangyihuang:
                if (AppConfig.isHuangYi() != isChecked) {
                    // Both the in-memory flag (1 for on, 0 for off) and the HuangYiHuang config
                    // node are written.
                    AppConfig.huangYiFlag = isChecked ? 1 : 0;
                    AppConfig.writeConfigNode("HuangYiHuang", String.valueOf(isChecked));
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Opens a single-choice dialog listing the rows of one type table, chosen by the clicked
     * view's id. The current value from AppConfig decides which row appears checked. Picking a row
     * with a different ID saves that ID and shows the row's MC text in a label.
     */
    public void showTypePicker(View view) {
        int defaultPageSize;
        Table table = new Table();
        switch (view.getId()) {
            case R.id.llCLXS:
                defaultPageSize = AppConfig.getLineCount();
                table = clTypeList;
                break;

            case R.id.llTHLX:
                defaultPageSize = AppConfig.getPageCount();
                table = hhTypeList;
                break;
            case R.id.llHHLX:
                defaultPageSize = AppConfig.getDefaultPageSize();
                table = hhTypeList;

                break;
            case R.id.llZCXS:

                defaultPageSize = AppConfig.getLineCount();
                table = zcTypeList;
                break;
            // An unknown view id leaves the new Table in place with a current value of 0. The
            // click handler's default branch then returns without saving.
            default:
                defaultPageSize = 0;
                break;
        }
        // This value is captured by both the adapter's getView and the click listener below.
        int finalDefaultPageSize = defaultPageSize;
        ArrayAdapter<Row> adapter = new ArrayAdapter<Row>(
                activity,
                android.R.layout.simple_list_item_single_choice
        ) {
            // Reuses convertView when one is given, checks only the row whose ID column equals the
            // current setting, and shows the row's MC column. A null item shows empty text and
            // stays unchecked.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
                }
                CheckedTextView textView = convertView.findViewById(android.R.id.text1);
                Row item = getItem(position);
                // Example: with a current value of 2, only the row whose ID is 2 is drawn checked.
                textView.setChecked(item != null && item.getInt(item.table.getFieldIndex("ID")) == finalDefaultPageSize);
                textView.setText(item == null ? "" : item.getString(item.table.getFieldIndex("MC")));
                return convertView;
            }
        };
        adapter.addAll(table.rows);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // This is the same Table that filled the adapter, so the dialog's which index points to
        // the row the user tapped.
        Table selectedTable = table;
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            Row row = selectedTable.rows.get(which);
            int selectedId = row.getInt(row.table.getFieldIndex("ID"));
            // Picking the row that is already current writes nothing and leaves the label
            // unchanged.
            if (selectedId != finalDefaultPageSize) {
                TextView targetTextView;
                switch (view.getId()) {
                    // Each view saves the setting its checked row was read from above. Keep both
                    // switches in step when changing either one.
                    case R.id.llCLXS:
                        targetTextView = xsLxText;
                        AppConfig.setLineCount(selectedId);
                        break;

                    case R.id.llTHLX:
                        AppConfig.setPageCount(selectedId);
                        targetTextView = clLxText;
                        break;
                    case R.id.llHHLX:
                        AppConfig.setDefaultPageSize(selectedId);
                        targetTextView = hhLxText;
                        break;
                    case R.id.llZCXS:
                        targetTextView = thLxText;
                        AppConfig.setLineCount(selectedId);
                        break;
                    default:
                        return;
                }
                // Shows the picked row's MC text in the label that the switch above chose for this
                // view.
                targetTextView.setText(row.getString(row.table.getFieldIndex("MC")));
            }
        };
        builder.setAdapter(adapter, listener);
        builder.setTitle("选择默认类型");
        builder.show();
    }


    @Override
    public void reloadData() {

        // The sensitivity is (position + 1) * 1000. Example: seek bar position 2 gives 3000. The
        // handler reverses this by dividing by 1000 and subtracting 1.
        int progress = (progressSeekBar.getProgress() + 1) * 1000;
        // The new value is kept in AppConfig and written to the config node before the base reload
        // runs.
        AppConfig.shakeSensitivity = progress;
        AppConfig.writeConfigNode("shakeSensitivity", String.valueOf(progress));
        super.reloadData();
    }

    /**
     * Refreshes all of the fragment's controls when a message arrives. It holds the fragment
     * through a WeakReference, so a pending message does not keep the fragment from being
     * collected.
     */
    public static class PrintSettingsHandler extends Handler {
        public WeakReference<PrintSettingsFragment> fragmentRef = null;

        public PrintSettingsHandler(PrintSettingsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The reference may already be cleared when the message arrives, in which case the
            // message is ignored.
            final PrintSettingsFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            // The type tables are loaded first, keyed by the session's default price code. Sale
            // types 1 and 2 fill hhTypeList and clTypeList, and getConfigByIds fills zcTypeList.
            fragment.hhTypeList = SalesQueries.findItemsByIdList(UserSession.defaultPriceCode, 0, DocumentStatus.XSLX, 1);
            fragment.zcTypeList = SalesQueries.getConfigByIds(UserSession.defaultPriceCode, 0);
            fragment.clTypeList = SalesQueries.findItemsByIdList(UserSession.defaultPriceCode, 0, DocumentStatus.XSLX, 2);
            // A missing profile is replaced with a default PrintSettings, so every switch below
            // still receives a value.
            PrintSettings printSettings = UserSession.getUserProfile();
            if (printSettings == null) {
                printSettings = new PrintSettings();
            }
            fragment.printBigPriceSwitch.setChecked(AppConfig.isPrintBigPrice(printSettings));
            // The rows-per-page setting is used as an index into print_also_detail_array, so it
            // must stay within that array's bounds.
            fragment.printAlsoDetailText.setText(fragment.getResources().getStringArray(R.array.print_also_detail_array)[AppConfig.getRowsPerPage()]);

            fragment.printBarCodeSwitch.setChecked(printSettings.printBarCode);
            fragment.printBySmallUnitSwitch.setChecked(printSettings.printBySmallUnit);
            fragment.stockPrintPriceSwitch.setChecked(printSettings.printKcglDjAndJe);
            fragment.printSerialSwitch.setChecked(printSettings.printSerial);
            fragment.bigPriceSalesSwitch.setChecked(printSettings.bigPriceSales);
            fragment.visitDaysText.setText("" + AppConfig.getVisitDays());
            fragment.yellowSwitch.setChecked(AppConfig.isHuangYi());

            // Sensitivity is shown in thousands, and the seek bar sits one step below that.
            // Example: 3000 shows 3 and sets progress to 2, matching the formula in reloadData.
            fragment.progressText.setText("" + AppConfig.getShakeSensitivity() / 1000);
            fragment.progressSeekBar.setProgress((AppConfig.getShakeSensitivity() / 1000) - 1);
            fragment.currentPathText.setText(ValueHelper.newBuilder("当前门店照片存储路径:").append(AppConfig.getPhotoFolder()).toString());
            fragment.maxListText.setText(printSettings.listMaxCount + "条");

            // Each of the four sales types is looked up with getSystemConfig, and the MC field of
            // its first row is shown. The return type goes to clLxText, exchange to hhLxText, sale
            // to thLxText and process to xsLxText.
            Row returnTypeRow = SalesQueries.getSystemConfig(printSettings.returnSalesType).getRow(0);
            ValueHelper.setViewFromField(returnTypeRow.table, "MC", returnTypeRow, fragment.clLxText);
            Row exchangeTypeRow = SalesQueries.getSystemConfig(printSettings.exchangeSalesType).getRow(0);
            ValueHelper.setViewFromField(exchangeTypeRow.table, "MC", exchangeTypeRow, fragment.hhLxText);
            Row saleTypeRow = SalesQueries.getSystemConfig(printSettings.saleSalesType).getRow(0);
            ValueHelper.setViewFromField(saleTypeRow.table, "MC", saleTypeRow, fragment.thLxText);
            Row processTypeRow = SalesQueries.getSystemConfig(printSettings.processSalesType).getRow(0);
            ValueHelper.setViewFromField(processTypeRow.table, "MC", processTypeRow, fragment.xsLxText);
            String[] stringArray = fragment.getResources().getStringArray(R.array.visit_default_category);
            // A value of -1 means not yet loaded. In that case the value is read from preferences,
            // defaulting to 0, and cached in AppConfig so later calls skip the read.
            int visitCategory = AppConfig.visitCategory;
            if (visitCategory == -1) {
                visitCategory = PrefsUtils.getInt2("visit_default_category", 0);
                AppConfig.visitCategory = visitCategory;
            }
            // The category value is used as an index into visit_default_category, so it must be
            // within that array's bounds.
            fragment.khLbText.setText(stringArray[visitCategory]);
            boolean historyTopShow = AppConfig.isHistorySaleTopShow();
            fragment.historySaleTopSwitch.setChecked(historyTopShow);
            boolean syncImages = printSettings.syncImages;
            fragment.syncSystemImagesSwitch.setChecked(syncImages);
            // Both stamp images are loaded once the switches and labels are set, and the progress
            // indicator is dismissed last.
            fragment.loadHomePhoto();
            fragment.loadStorePhoto();
            UiHelper.dismissProgress();
        }
    }

    /**
     * Returns a new SystemSettingsFragment.
     */
    public static SystemSettingsFragment newInstance() {
        return new SystemSettingsFragment();
    }

    /**
     * Sets only the photo folder label. The handler later sets it again with the same text during
     * its full refresh.
     */
    @Override
    public void onPreLoad() {
        currentPathText.setText(ValueHelper.newBuilder("当前门店照片存储路径:").append(AppConfig.getPhotoFolder()).toString());
    }

    /**
     * Loads the top stamp image with Glide, skipping both the disk cache and the memory cache, so
     * a file replaced at the same path shows its new content. The placeholder is shown while
     * loading and on error. The delete button is enabled only when the file exists at
     * ptStampImagePath.
     */
    public void loadHomePhoto() {
        DrawableTypeRequest requestBuilder = Glide.with(getContext()).load(AppConfig.ptStampImagePath);
        requestBuilder.placeholder(R.drawable.addphoto_placeholder);
        requestBuilder.error(R.drawable.addphoto_placeholder);
        requestBuilder.diskCacheStrategy(DiskCacheStrategy.NONE);
        requestBuilder.skipMemoryCache(true);
        requestBuilder.into(topStampImage);
        deleteButton.setEnabled(new File(AppConfig.ptStampImagePath).exists());
    }

    /**
     * Works like loadHomePhoto, but for the tail stamp at stampImagePath. deletePwButton is
     * enabled only when that file exists.
     */
    public void loadStorePhoto() {
        DrawableTypeRequest requestBuilder = Glide.with(getContext()).load(AppConfig.stampImagePath);
        requestBuilder.placeholder(R.drawable.addphoto_placeholder);
        requestBuilder.error(R.drawable.addphoto_placeholder);
        requestBuilder.diskCacheStrategy(DiskCacheStrategy.NONE);
        requestBuilder.skipMemoryCache(true);
        requestBuilder.into(tailStampImage);
        deletePwButton.setEnabled(new File(AppConfig.stampImagePath).exists());

    }
}
