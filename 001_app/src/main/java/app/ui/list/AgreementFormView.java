/*
 * Binds one agreement Bill row into an editable form: bindItem maps row field keys to text views,
 * copies each stored value into its view and attaches a FieldWatcher per field. When the CLCP
 * field is empty, it fetches an agreement template on an IO thread and hands it, on the UI thread,
 * to AgreementTemplatePresenter. The Bill must be set through setClxy, or by create, before
 * bindItem runs, because every read goes through getClxy. Dates are picked through showDatePicker,
 * which refuses a date on the wrong side of a reference view. EventBus registration follows window
 * attach and detach, so focus requests posted on the bus can reach the name field.
 */
package app.ui.list;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.view.UISwitchButton;

import androidx.collection.ArrayMap;

import app.data.Row;
import app.main.MainActivity;
import app.net.Settings2;
import app.sales.AgreementTemplate;
import app.sales.Bill;
import app.sales.Customer;
import app.sales.query.ArchiveDownloader;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.DateShortcutDialog;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.util2.UiHelper;


import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AgreementFormView extends LinearLayout implements DelayBindRecyclerView.LazyItem {

  @SuppressWarnings("unused") public static final String TAG = AgreementFormView.class.getSimpleName();
  public MainActivity host;

  public UISwitchButton signedSwitch;
  public EditText agreementNameText;
  public AppCompatEditText productModelEdit;
  public TextView endDateText;
  public TextView startDateText;
  public TextView agreementNoText;
  public EditText payRemarkEdit;
  public EditText shipRemarkEdit;
  public EditText customerOpinionEdit;
  public Button clearButton;
  /**
   * Keys are the row's field names, and the same map drives both copying values into views and
   * attaching one FieldWatcher per field.
   */
  public ArrayMap<String,TextView> fieldMap = new ArrayMap<>();

  public Bill agreement = null;
  public Customer customerArchive = null;

  public AgreementFormView(Context context) {
    super(context);
    // The context must be a MainActivity; any other context fails this cast when the view is
    // constructed.
    host = (MainActivity) context;
  }

  /**
   * Writes the SFXYJC flag straight into the bound Bill's row, and bindItem reads the same flag
   * back into signedSwitch.
   */
  public void setSigned(boolean signed){
    getClxy().row.setBoolean("SFXYJC",signed);
  };

  /**
   * position, item and current are not read; every value comes from the Bill set through setClxy,
   * so that must be set first or getClxy returns null.
   */
  @Override public void bindItem(int position, Row item, boolean current) {
    fieldMap.put("XYBH", agreementNoText);
    fieldMap.put("XYMC", agreementNameText);
    fieldMap.put("XYKSSJ", startDateText);
    fieldMap.put("XYJSSJ", endDateText);
    fieldMap.put("CLCP", productModelEdit);
    fieldMap.put("KHYJ", customerOpinionEdit);
    fieldMap.put("YHBZ", payRemarkEdit);
    fieldMap.put("FHBZ", shipRemarkEdit);
    // customerOpinionEdit goes through attachInputField and setFocusListeners, while the other
    // four editable fields are registered and given the host's shared focus listener.
    host.attachInputField(customerOpinionEdit);
    for (EditText text : new EditText[] {agreementNameText, productModelEdit, payRemarkEdit, shipRemarkEdit}) {
      host.registerInputField(text);
      text.setOnFocusChangeListener(host.inputFocusListener);
    }
    host.setFocusListeners(new EditText[]{customerOpinionEdit});

    for (String field : fieldMap.keySet()) {
      TextView textView;
      CharSequence dateText;
      // The two date fields are read as dates and formatted; every other field is cast to
      // CharSequence, so its stored value must be a CharSequence or null.
      if (field.equals("XYKSSJ") || field.equals("XYJSSJ")) {
        textView = fieldMap.get(field);
        Row row = getClxy().row;
        dateText = DateUtils.formatDate(row.getDate(row.table.getFieldIndex(field)));
      } else {
        textView = fieldMap.get(field);
        Row row = getClxy().row;
        dateText = (CharSequence) row.getValue(row.table.getFieldIndex(field));
      }
      textView.setText(dateText);
    }
    signedSwitch.setChecked(getClxy().row.getBoolean("SFXYJC"));
    // The clear button shows only while the agreement number view is empty after the values above
    // are copied in: a blank XYBH makes it VISIBLE, and any text makes it GONE.
    clearButton.setVisibility(agreementNoText.getText().toString().isEmpty() ? VISIBLE : GONE);
    productModelEdit.setOnTouchListener(new ProjectTextTouchListener(this));
    // Watchers are added after the setText calls above, so copying the stored values in does not
    // trigger them.
    for (String field : fieldMap.keySet()) {
      fieldMap.get(field).addTextChangedListener(new FieldWatcher(this, field));
    }
    // The template is fetched only when CLCP came back empty, so a row that already holds product
    // text keeps it.
    if (productModelEdit.getText().toString().isEmpty()) {
      Observable.create(emitter -> {
        JSONObject template = new JSONObject();
        AgreementTemplate modelTemplate;
        try {
          // The request body is the JSON object {"xylx":1}, encrypted with DesUtils before it is
          // sent as the get_xymb request.
          template.put("xylx", 1);
          String param = template.toString();
          ArchiveDownloader downloader = new ArchiveDownloader();
          Settings2 response = downloader.requestWithTimeout("get_xymb", DesUtils.encrypt(param, DesUtils.KEY));
          // A non-null response with at least one row in its first table refreshes the local
          // template from that row; otherwise the locally stored template of type 1 is used.
          if (null != response && response.source.getTable(0).getRowCount() > 0) {
            Row row = response.source.getTable(0).getRow(0);
            // The local template is looked up by the server row's lx value. A match is overwritten
            // and updated, while no match gets a new record inserted; both paths copy the same
            // server values and set companyDirty.
            modelTemplate = AgreementTemplate.findByType(row.getInt(row.table.getFieldIndex("lx")));
            if (null == modelTemplate) {
              modelTemplate = new AgreementTemplate();
              modelTemplate.id = row.getUuid(row.table.getFieldIndex("id"));
              modelTemplate.setType(row.getInt(row.table.getFieldIndex("lx")));
              modelTemplate.setOperator(row.getString(row.table.getFieldIndex("czr")));
              modelTemplate.setCreateDate(row.getDate(row.table.getFieldIndex("cjrq")));
              modelTemplate.setModifyDate(row.getDate(row.table.getFieldIndex("xgrq")));
              modelTemplate.setTemplate(row.getString(row.table.getFieldIndex("xymb")));
              modelTemplate.companyGuid = row.getUuid(row.table.getFieldIndex("companyGuid"));
              modelTemplate.companyDirty = true;
              modelTemplate.insert();
            } else {
              modelTemplate.id = row.getUuid(row.table.getFieldIndex("id"));
              modelTemplate.setType(row.getInt(row.table.getFieldIndex("lx")));
              modelTemplate.setOperator(row.getString(row.table.getFieldIndex("czr")));
              modelTemplate.setCreateDate(row.getDate(row.table.getFieldIndex("cjrq")));
              modelTemplate.setModifyDate(row.getDate(row.table.getFieldIndex("xgrq")));
              modelTemplate.setTemplate(row.getString(row.table.getFieldIndex("xymb")));
              modelTemplate.companyGuid = row.getUuid(row.table.getFieldIndex("companyGuid"));
              modelTemplate.companyDirty = true;
              modelTemplate.update();
            }
          } else {
            modelTemplate = AgreementTemplate.findByType(1);
          }
        } catch (JSONException e) {
          e.printStackTrace();
          modelTemplate = null;
        } catch (Exception e) {
          e.printStackTrace();
          modelTemplate = null;
        }
        ObservableEmitter createEmitter = emitter;
        createEmitter.onNext(modelTemplate);
        createEmitter.onComplete();
      }).subscribeOn(Schedulers.io())
        .observeOn(Schedulers.from(host::runOnUiThread))
        .subscribe(new AgreementTemplatePresenter(this));
    }
  }

  /**
   * Opens the calendar dialog and writes the chosen day into target as formatted text; reference
   * must hold a yyyy-MM-dd date to compare against. With before true, a pick that compareDays
   * rates -1 against reference is refused with the tip. With before false, a pick rated 1 is
   * refused.
   */
  public void showDatePicker(final TextView target, final TextView reference, String tip, final boolean before) {
    DateShortcutDialog dialog = CalendarPickerDialog.newInstance();
    dialog.dismissHandled = true;
    dialog.dateListener = new CalendarPickerDialog.DateSelectListener() {
      @Override
      public void onDateSelected(Date date) {
        if (DateUtils.compareDays(date, DateUtils.parseWithPattern(reference.getText().toString(), "yyyy-MM-dd")) == (before ? -1 : 1)) {
          UiHelper.showMessage(host, tip, new Object[0]);
          return;
        }
        target.setText(DateUtils.formatDate(date));
      }

      @Override
      public void onRangeSelected(Date date1, Date date2) {
        // A range pick applies the same check and, if it passes, keeps only the first date.
        if (DateUtils.compareDays(date1, DateUtils.parseWithPattern(reference.getText().toString(), "yyyy-MM-dd")) == (before ? -1 : 1)) {
          UiHelper.showMessage(host, tip, new Object[0]);
          return;
        }
        target.setText(DateUtils.formatDate(date1));
      }
    };
    dialog.show(host.getSupportFragmentManager(), null);
  }

  /**
   * Builds an OperationInfoView, which must be a subclass of this view, and calls onFinishInflate
   * on it by hand before attaching the Bill.
   */
  public static AgreementFormView create(Context context, Bill agreement) {
    OperationInfoView ret = new OperationInfoView(context);
    ret.onFinishInflate();
    ret.setClxy(agreement);
    return ret;
  }

  public static Bill agreementOf(AgreementFormView view) {
    return view.getClxy();
  }

  private Bill getClxy() {
    return agreement;
  }

  public void setAgreementAsk(String xyqqms){
    productModelEdit.setText(xyqqms);
  }

  public Customer getKhda() {
    return customerArchive;
  }

  public void setClxy(Bill agreement) {
    this.agreement = agreement;
  }

  public void setKhda(Customer customer) {
    customerArchive = customer;
  }

  /**
   * load does nothing and isLoaded always returns true, so all population happens in bindItem.
   */
  @Override public void load() {}

  @Override public boolean isLoaded() {
    return true;
  }

  @Override public void onAttachedToWindow() {
    // The isRegistered check keeps a repeated attach from registering twice, which EventBus
    // rejects with an exception.
    if(!EventBus.getDefault().isRegistered(this)){
      EventBus.getDefault().register(this);
    }
    super.onAttachedToWindow();
  }

  @Subscribe public void onRequestFoces(Intent intent){
    // Only Intents posted on EventBus with this action and a viewId extra equal to
    // R.id.item_info_name_text move focus; a missing extra defaults to 0 and matches no resource
    // id.
    if(intent.getAction().equals("event.ixrilor.request_focus") && intent.getIntExtra("viewId",0)==R.id.item_info_name_text){
      agreementNameText.requestFocus();
    }
  }

  @Override public void onDetachedFromWindow() {
    EventBus.getDefault().unregister(this);
    super.onDetachedFromWindow();
  }
}
