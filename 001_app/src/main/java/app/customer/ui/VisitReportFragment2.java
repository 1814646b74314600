/*
 * Binds the visit report screen on top of VisitPathFragment. onCreate registers with this
 * fragment's own notifier and builds the list adapter, and onCreateView inflates fragment_bfrb
 * when the parent returns no view. onViewCreated then fires the notifier so onViewChanged binds
 * views and listeners. The arrow buttons shift selectedDate by one day and reload the statistics,
 * and the date field opens a calendar picker. The map's load and marker listeners draw the visit
 * path and show customer info.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ixrilor.fenxiao.R;

import app.adapter.SaleDetailAdapter;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.DateShortcutDialog;
import app.util2.DateUtils;

import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import d.t.JsonUtil;

public final class VisitReportFragment2
        extends VisitPathFragment
        implements HasViews, OnViewChangedListener {

        /**
         * Notifier owned by this fragment; made current while onCreate registers the fragment, and
         * fired by onViewCreated.
         */
        public final OnViewChangedNotifier eventBinder;

        /**
         * Root searched by internalFindViewById; null before onCreateView and after onDestroyView.
         */
        public View rootView;

        /**
         * Yields null for every id while no root view exists; the cast to T is unchecked.
         */
        @Override
        public <T extends View> T internalFindViewById(int p2) {
                View v = this.rootView;
                if(v == null) {
                        return null;
                }
                v = v.findViewById(p2);
                return (T)v;
        }

        /**
         * Only the button, date-field and back views are null-checked. The tail dereferences
         * keywordInput, listView, typeGroup and mapView directly, so the layout and parent must
         * provide them.
         */
        @Override
        public void onViewChanged(HasViews p2) {
                this.typeGroup = (RadioGroup)p2.internalFindViewById(R.id.radioGroup_visit);
                this.reportLayout = (LinearLayout)p2.internalFindViewById(R.id.linearLayout_visit_report);
                this.listView = (ListView)p2.internalFindViewById(R.id.listView_visit_report);
                this.scrollView = (ScrollView)p2.internalFindViewById(R.id.llEmpty);
                this.keywordInput = (EditText)p2.internalFindViewById(R.id.visitDays);
                this.visitCountText = (TextView)p2.internalFindViewById(R.id.tv_visit_count);
                this.reachedCountText = (TextView)p2.internalFindViewById(R.id.tv_reach_count);
                this.rateText = (TextView)p2.internalFindViewById(R.id.tv_reach_per);
                View left = p2.internalFindViewById(R.id.btnLeft);
                View right = p2.internalFindViewById(R.id.btnRight);
                View titleBack = p2.internalFindViewById(R.id.textView_title_back);
                if(left != null) {
                        left.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                        // Moves the selected date back one day and queries again
                                        // for it; the right button below moves it forward the same
                                        // way.
                                        VisitReportFragment2.this.selectedDate = DateUtils.addDays(VisitReportFragment2.this.selectedDate, -1);
                                        VisitReportFragment2.this.loadVisitStats();
                                }
                        });
                }
                if(right != null) {
                        right.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                        VisitReportFragment2.this.selectedDate = DateUtils.addDays(VisitReportFragment2.this.selectedDate, 1);
                                        VisitReportFragment2.this.loadVisitStats();
                                }
                        });
                }
                EditText et = this.keywordInput;
                if(et != null) {
                        et.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                        // The chosen date goes to a DateChangeListener bound to
                                        // this fragment, and the picker is shown with a null tag.
                                        DateShortcutDialog picker = CalendarPickerDialog.newInstance();
                                        picker.dismissHandled = true;
                                        picker.listener = new DateChangeListener(VisitReportFragment2.this);
                                        picker.show(VisitReportFragment2.this.activity.getSupportFragmentManager(), null);
                                }
                        });
                }
                if(titleBack != null) {
                        titleBack.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                        // The title back arrow calls reloadData instead of closing
                                        // the screen directly.
                                        VisitReportFragment2.this.reloadData();
                                }
                        });
                }
                // The date field starts at today's string, and statistics load before the map
                // listeners are attached.
                this.keywordInput.setText(DateUtils.getTodayString());
                this.loadVisitStats();
                this.aMap = this.mapView.getMap();
                // The ListView shows scrollView in place of the list whenever the adapter is
                // empty.
                this.listView.setEmptyView(this.scrollView);
                this.listView.setAdapter(this.adapter);
                this.typeGroup.setOnCheckedChangeListener(this::onCheckedChanged);
                this.aMap.setOnMapLoadedListener(this::drawVisitPath);
                this.aMap.setOnMarkerClickListener(this::showCustomerInfo);
                // Runs after setOnCheckedChangeListener, so any check change it makes reaches
                // onCheckedChanged.
                JsonUtil.checkRadio(this.typeGroup, 0);
        }

        /**
         * The adapter is built before super.onCreate and before any view exists, because
         * onViewChanged attaches it to the list.
         */
        @Override
        public void onCreate(Bundle bundle) {
                OnViewChangedNotifier current = VisitReportFragment2.this.eventBinder;
                // Make this fragment's notifier current while registering, then restore the previous one
                OnViewChangedNotifier pre = OnViewChangedNotifier.replaceNotifier(current);
                // Registers with the notifier made current just above, which is eventBinder, so
                // onViewCreated's notify reaches onViewChanged.
                OnViewChangedNotifier.registerOnViewChangedListener(VisitReportFragment2.this);
                FragmentActivity activity = getActivity();
                this.adapter = new SaleDetailAdapter(activity, this);
                super.onCreate(bundle);
                // Restoring pre sends later registrations back to the previously current notifier.
                OnViewChangedNotifier.replaceNotifier(pre);
        }

        /**
         * Keeps a view supplied by the parent and inflates fragment_bfrb without attaching only
         * when the parent returns null.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle bundle) {
                this.rootView = super.onCreateView(inflater, vg, bundle);
                if(this.rootView == null) {
                        this.rootView = inflater.inflate(R.layout.fragment_bfrb, vg, false);
                }
                return this.rootView;
        }

        /**
         * Drops rootView and each view field bound in onViewChanged after the parent's teardown,
         * so destroyed views are not held.
         */
        @Override
        public void onDestroyView() {
                super.onDestroyView();
                rootView = null;
                typeGroup = null;
                reportLayout = null;
                listView = null;
                scrollView = null;
                keywordInput = null;
                visitCountText = null;
                reachedCountText = null;
                rateText = null;
        }

        /**
         * Fires eventBinder after the parent's onViewCreated, which runs onViewChanged with this
         * fragment as the view source.
         */
        @Override
        public void onViewCreated(View p1, Bundle p2) {
                super.onViewCreated(p1, p2);
                this.eventBinder.notifyViewChanged(VisitReportFragment2.this);
        }

        /**
         * Creates the notifier before onCreate makes it current.
         */
        public VisitReportFragment2() {
                super();
                this.eventBinder = new OnViewChangedNotifier();
                this.rootView = null;
                new HashMap<>();
        }
}
