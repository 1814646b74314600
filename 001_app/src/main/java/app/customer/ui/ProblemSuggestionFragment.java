/*
 * Binds the problem-suggestion form onto fields of SuggestionFragment. onViewChanged, fired from
 * onViewCreated through this fragment's notifier, wires submit and back. It pre-fills the message
 * from AppConfig.lastPhotoPath and the phone from the saved preference or the salesman's phone. It
 * hands both inputs to the activity and adds a KeyboardScrollListener on the root layout.
 * Submitting checks the message, saves a non-empty phone under yhwtLxdh, and runs uploadSuggestion
 * on an io thread, with SubmitObserver receiving results on the main thread.
 */
package app.customer.ui;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.config.AppConfig;
import app.config.UserSession;
import app.dialog.KeyboardScrollListener;
import app.util2.UiHelper;

import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProblemSuggestionFragment extends SuggestionFragment implements HasViews, OnViewChangedListener

{

    /**
     * onCreate makes this notifier current during super.onCreate so the registration lands here;
     * onViewCreated fires it.
     */
    public final OnViewChangedNotifier bindingHelper = new OnViewChangedNotifier();
    public View rootView;

    public ProblemSuggestionFragment()
    {
        new HashMap<>();
    }

    @Override
    public void onViewChanged(HasViews finder)
    {

        ProblemSuggestionFragment self = this;


        // Looked up through this fragment's internalFindViewById. container, messageInput and
        // phoneInput must exist, since later steps use them without a null check.
        this.messageInput = ((EditText) finder.internalFindViewById(R.id.editText_problem_suggestionContent));
        this.container = ((LinearLayout) finder.internalFindViewById(R.id.linearLayout_root));
        this.submitButton = ((Button) finder.internalFindViewById(R.id.button_problem_suggestionSubmit));

        this.attachCheckBox = ((CheckBox) finder.internalFindViewById(R.id.chkIncludeDatabase));
        this.phoneInput = ((EditText) finder.internalFindViewById(R.id.etPhone));
        View backButton = finder.internalFindViewById(R.id.textView_title_back);


        if (this.submitButton != null)
        {
            this.submitButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View s)
                {
                    SuggestionFragment fragment = self;

                    String content = fragment.messageInput.getText().toString();
                    // An empty message stops here with a toast. The phone number is not required
                    // and is sent even when empty.
                    if (TextUtils.isEmpty(content))
                    {
                        UiHelper.showToast("您还没有输入任何的内容，无法提交！");
                        return;
                    } else
                    {

                        // Checkbox, message and phone are read on the UI thread before any
                        // background work, so the io-thread lambda works on fixed values.
                        final boolean useSql = fragment.attachCheckBox.isChecked();
                        String tel = fragment.phoneInput.getText().toString();
                        // 记住用户填写的联系电话
                        if (tel != null && !tel.isEmpty())
                        {
                            // apply writes the preference asynchronously; onViewChanged reads it
                            // back on later visits.
                            CurrentApplication.getAppComponent().sharedPrefs

                                    .edit().putString("yhwtLxdh", tel).apply();
                        }

                        // uploadSuggestion receives the emitter, so it decides what SubmitObserver
                        // is given on the main thread.
                        Observable.create(emitter -> fragment.uploadSuggestion(useSql, content, tel, emitter))
                                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SubmitObserver(fragment));
                    }

                }
            });
        }

        if (backButton != null)
        {

            backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    self.goBack();
                }
            });
        }

        // A non-empty last photo path replaces the message text when the form opens.
        String photoPath = AppConfig.lastPhotoPath;
        if (!TextUtils.isEmpty(photoPath))
        {
            messageInput.setText(photoPath);
        }

        activity.registerInput(self.messageInput);
        activity.registerInput(self.phoneInput);

        // Watches layout changes of the root container with the submit button as target; the
        // instance is kept in globalLayoutListener.
        globalLayoutListener = new KeyboardScrollListener(container, submitButton);
        container.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        String phoneNum = UserSession.getSalesmanPhone();
        String yhwtLxdh = CurrentApplication.getAppComponent().sharedPrefs.getString("yhwtLxdh", "");
        // A saved phone takes precedence. When none is stored the lookup yields its default and
        // the salesman phone from UserSession is kept.
        if (!"".equals(yhwtLxdh))
        {
            phoneNum = yhwtLxdh;
        }
        this.phoneInput.setText(phoneNum);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Swaps the notifier around super.onCreate, then restores the previous one so other
        // components keep theirs.
        OnViewChangedNotifier prev = OnViewChangedNotifier.replaceNotifier(this.bindingHelper);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(prev);
    }

    @Override
    public <T extends View> T internalFindViewById(int viewId)
    {

        // Returns null while no root is stored, i.e. before onCreateView or after onDestroyView;
        // the cast to T is unchecked.
        View root = this.rootView;

        View found;
        if (root == null)
        {

            found = null;

        } else
        {

            found = root.findViewById(viewId);

        }

        return (T) found;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState)
    {

        // The superclass view wins; fragment_problem_suggestion is inflated only when super
        // returns null.
        View superView = super.onCreateView(inflater, container, savedInstanceState);
        View contentView;
        if (superView == null)
        {

            contentView = inflater.inflate(R.layout.fragment_problem_suggestion, container, false);
        } else
        {

            contentView = superView;

        }

        this.rootView = contentView;
        return this.rootView;

    }

    @Override
    public void onDestroyView()
    {
        // View references are dropped after super has run so the superclass can still use them
        // during its own teardown.
        super.onDestroyView();
        this.rootView = null;
        this.messageInput = null;
        this.container = null;
        this.submitButton = null;
        this.attachCheckBox = null;
        this.phoneInput = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Binding is fired only once the root is stored, so the lookups in onViewChanged resolve.
        super.onViewCreated(view, savedInstanceState);
        bindingHelper.notifyViewChanged(this);
    }
}
