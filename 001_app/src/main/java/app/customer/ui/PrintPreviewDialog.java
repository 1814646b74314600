/*
 * Binds the print-preview dialog layout to the fields of PrintDialogFragment and shows the message
 * as HTML in a WebView. onCreate installs its own view-change notifier while the base class is
 * created, and onCreateView keeps the root view. onViewCreated then fires onViewChanged, which
 * looks up the views, wires both buttons to onButtonClick and loads the formatted HTML.
 * onDestroyView clears the view references.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import java.util.HashMap;
import java.util.regex.Matcher;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PrintPreviewDialog extends PrintDialogFragment implements HasViews , OnViewChangedListener {
  public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

  public View rootView;

  @Override
  public void onViewChanged(final HasViews finder) {
    this.titleView = (TextView)finder.internalFindViewById(R.id.tvTitle);
    this.webView = (WebView)finder.internalFindViewById(R.id.wvContent);
    final View printButton = finder.internalFindViewById(R.id.btnPrint);
    final View cancelButton = finder.internalFindViewById(R.id.btnCancel);
    if (printButton != null) printButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View p1) {
        onButtonClick(p1);
      }
    });
    if (cancelButton != null) cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View p1) {
        onButtonClick(p1);
      }
    });
    // titleView and webView are used without null checks, so the layout must contain tvTitle and
    // wvContent.
    this.titleView.setText(this.title);
    this.webView.getSettings().setLoadWithOverviewMode(true);
    final WebView webView1 = this.webView;
    // CRLF line breaks become <br/> and spaces become &nbsp;, so the layout survives in HTML. A
    // bare \n is left unchanged.
    final String messageHtml = this.message.replaceAll("\r\n", "<br/>").replaceAll(" ", "&nbsp;");
    final String template = getResources().getString(R.string.content_format);
    // Every occurrence of the word content in the template is replaced, and quoteReplacement keeps
    // any $ and backslashes in the message literal.
    final String html = template.replaceAll("content", Matcher.quoteReplacement(messageHtml));
    webView1.loadData(html, "text/html;charset=UTF-8", null);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // The previous notifier is restored after super.onCreate, so binder only captures
    // registrations made during this creation.
    OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(this.binder);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previous);
  }

  public PrintPreviewDialog() {
    // Leftover allocation of an unused map.
    new HashMap<>();
  }

  @Override
  public <T extends View >T  internalFindViewById(final int id) {
    T view;
    // Before onCreateView, or after onDestroyView, every lookup returns null.
    if (this.rootView == null) {
      view = null;
    } else {
      view = this.rootView.findViewById(id);
    }

    return view;
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // The print_preview_dialog layout is inflated only when the superclass supplies no view.
    this.rootView = super.onCreateView(inflater, container, savedInstanceState);
    if (this.rootView == null) {
      this.rootView = inflater.inflate(R.layout.print_preview_dialog, container, false);
    }

    return this.rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    this.rootView = null;
    this.titleView = null;
    this.webView = null;
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Fires onViewChanged once rootView is set, so the view lookups can succeed.
    this.binder.notifyViewChanged(this);
  }

}
