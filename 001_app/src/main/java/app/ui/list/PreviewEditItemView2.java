/*
 * Binds an editable preview row: after its layout is inflated once, onViewChanged fills the
 * inherited row fields and wires their listeners. A tap on the price field opens an edit dialog.
 * The button asks the item-delete adapter to remove this row. Typing in the amount field commits
 * the amount, and finished edits in the price field are written into the current Row's "bz"
 * column. The constructor's static notifier swap confines registration to this view's own
 * viewBinder, which onFinishInflate fires after inflating.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.util.bind.ValueHelper;
import app.util2.UiHelper;


public final class PreviewEditItemView2 extends SaleItemEditView implements HasViews, OnViewChangedListener {
    public boolean inflated = false;
    public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

    public PreviewEditItemView2(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        OnViewChangedNotifier c_2Var = OnViewChangedNotifier.replaceNotifier(viewBinder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(c_2Var);
    }

    @Override // OnViewChangedListener
    public void onViewChanged(HasViews aVar) {
        this.payTypeView = (TextView) aVar.internalFindViewById(R.id.tvProductName);
        this.rowNumberView = (TextView) aVar.internalFindViewById(R.id.tvRowId);
        this.suggestionView = (TextView) aVar.internalFindViewById(R.id.tv_je);
        this.amountEdit = (EditText) aVar.internalFindViewById(R.id.edit_bcfhje);
        this.priceEdit = (EditText) aVar.internalFindViewById(R.id.tv_bz);
        this.protocolButton = (Button) aVar.internalFindViewById(R.id.chk_selected);
        // A tap hides the soft keyboard through feedback, then UiHelper opens an edit dialog bound
        // to priceEdit.
        EditText editText = this.priceEdit;
        if (editText != null) {
            editText.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    PreviewEditItemView2.this.feedback.hideSoftInput();
                    UiHelper.showEditDialog(PreviewEditItemView2.this.priceEdit, PreviewEditItemView2.this.feedback);
                }
            });
        }
        Button button = this.protocolButton;
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    // Deletion is ignored while the row is disabled or no item-delete adapter is
                    // attached; otherwise rowIndex tells the adapter which row to remove.
                    if (PreviewEditItemView2.this.getItemDeleteAdapter() != null && PreviewEditItemView2.this.enabled) {
                        PreviewEditItemView2.this.getItemDeleteAdapter().onSwiped(PreviewEditItemView2.this.rowIndex);
                    }
                }
            });
        }
        // This looks up the same edit_bcfhje view that is bound to amountEdit; onTextChanged fires
        // on every edit, so commitAmount runs on each keystroke, not only when editing ends.
        TextView textView = (TextView) aVar.internalFindViewById(R.id.edit_bcfhje);
        if (textView != null) {
            textView.addTextChangedListener(new TextWatcher() {
                @Override // android.text.TextWatcher
                public void afterTextChanged(Editable editable) {
                }

                @Override // android.text.TextWatcher
                public void beforeTextChanged(CharSequence charSequence, int i2, int i3, int i4) {
                }

                @Override // android.text.TextWatcher
                public void onTextChanged(CharSequence charSequence, int i2, int i3, int i4) {
                    PreviewEditItemView2.this.commitAmount();
                }
            });
        }
        // tv_bz is the same view as priceEdit, so the text read below is the text that just
        // changed.
        TextView textView2 = (TextView) aVar.internalFindViewById(R.id.tv_bz);
        if (textView2 != null) {
            textView2.addTextChangedListener(new TextWatcher() {
                @Override // android.text.TextWatcher
                public void afterTextChanged(Editable editable) {
                    String valueOf = PreviewEditItemView2.this.priceEdit.getText().toString();
                    Row row = PreviewEditItemView2.this.currentRow;
                    // The write is skipped when no row is bound or the field already holds this
                    // text, so an unchanged value is neither rewritten nor copied again.
                    if (row != null && !ValueHelper.fieldEquals(row.table, "bz", row, valueOf)) {
                        row.values[row.table.getFieldIndex("bz")] = valueOf;
                        PreviewEditItemView2.this.copyEditFields(row, new String[]{"bz"});
                    }
                }

                @Override // android.text.TextWatcher
                public void beforeTextChanged(CharSequence charSequence, int i2, int i3, int i4) {
                }

                @Override // android.text.TextWatcher
                public void onTextChanged(CharSequence charSequence, int i2, int i3, int i4) {
                }
            });
        }
    }

    @Override // HasViews
    public <T extends View> T internalFindViewById(int i) {
        return findViewById(i);
    }

    @Override // android.view.View
    public void onFinishInflate() {
        // inflated is set first, so a later onFinishInflate call skips both the inflate and the
        // listener wiring, and no watcher is added twice.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_preview_edit_clxyfhxj, this);
            viewBinder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
