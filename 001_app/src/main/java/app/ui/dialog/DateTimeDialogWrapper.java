/*
 * Concrete date-time dialog: it inflates the picker layout, finds two pickers and two buttons, and
 * turns a submit tap into a Date for the listener. Binding runs through the AndroidAnnotations
 * notifier. onCreate registers this object with bindingHelper, onCreateView supplies rootView, and
 * onViewCreated fires onViewChanged, which looks views up through internalFindViewById.
 * onDestroyView drops the view references, so the next view is bound afresh.
 */
package app.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.ixrilor.fenxiao.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass of DateTimeDialog that binds the views of R.layout.dialog_select_date_time.
 */
public final class DateTimeDialogWrapper extends DateTimeDialog implements HasViews, OnViewChangedListener {

    public final OnViewChangedNotifier bindingHelper = new OnViewChangedNotifier();
    public View rootView;

    @Override
    public void onViewChanged(HasViews finder) {
        datePicker = (DatePicker) finder.internalFindViewById(R.id.dpDate);
        timePicker = (TimePicker) finder.internalFindViewById(R.id.tpTime);
        View submitButton = finder.internalFindViewById(R.id.btnSubmit);
        View cancelButton = finder.internalFindViewById(R.id.btnCancel);
        // A button missing from the layout is skipped rather than wired.
        if (submitButton != null)
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    DatePicker date = datePicker;
                    TimePicker time = timePicker;
                    Calendar calendar = Calendar.getInstance();
                    // This three-argument set changes only year, month and day and leaves the time
                    // fields of the current instant. DatePicker's month is zero-based, as Calendar
                    // expects, so March arrives as 2.
                    calendar.set(date.getYear(), date.getMonth(), date.getDayOfMonth());
                    // getCurrentHour gives 0 to 23 whatever the display mode, which matches
                    // HOUR_OF_DAY. Seconds and milliseconds keep the current instant's values.
                    calendar.set(Calendar.HOUR_OF_DAY, time.getCurrentHour().intValue());
                    calendar.set(Calendar.MINUTE, time.getCurrentMinute().intValue());
                    Date resultDate = calendar.getTime();
                    if (listener != null)
                        listener.onDateChosen(resultDate);
                    // The dialog closes whether or not a listener was notified.
                    dismiss();
                }
            });
        if (cancelButton != null)
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier helper = bindingHelper;
        // replaceNotifier makes bindingHelper the current notifier and returns the previous one.
        // The registration below and any made during super.onCreate therefore attach to this
        // dialog's helper, and the old notifier is restored afterward.
        OnViewChangedNotifier old = OnViewChangedNotifier.replaceNotifier(helper);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(old);
    }

    public DateTimeDialogWrapper() {
        new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass chain removes the window title first and returns a view only if one was
        // supplied. Otherwise the layout is inflated here without being attached to container.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null)
            rootView = inflater.inflate(R.layout.dialog_select_date_time, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs the binding only now, because every lookup goes through rootView.
        bindingHelper.notifyViewChanged(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // From here on, internalFindViewById yields null until a new view is created.
        rootView = null;
        datePicker = null;
        timePicker = null;
    }

    @Override
    public <T extends View> T internalFindViewById(int viewId) {
        return rootView == null ? null : rootView.findViewById(viewId);
    }
}
