package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.config.AppConfig;
import app.dialog.BaseFragment;
import app.util2.DateUtils;

import java.util.Date;
import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AboutFragment extends ImagePreviewFragment implements HasViews, OnViewChangedListener {
   public View rootView;
   /**
    * Holds this fragment as its listener from onCreate and calls onViewChanged when onViewCreated
    * fires it.
    */
   public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

   public AboutFragment() {
      new HashMap<>();
   }

   @Override
   public void onViewChanged(HasViews finder) {
      this.aboutLogo = (ImageView)finder.internalFindViewById(R.id.about_logo);
      this.appName = (TextView)finder.internalFindViewById(R.id.tvAboutUs);
      this.aboutLabel = (TextView)finder.internalFindViewById(R.id.tvCompanyName);
      this.copyRight = (TextView)finder.internalFindViewById(R.id.tvCopyRight);
      // These three views get a listener only if the layout contains them; the four fields above
      // are used below without a null check.
      View backButton = finder.internalFindViewById(R.id.textView_title_back);
      View agreement = finder.internalFindViewById(R.id.tv_fwxy);
      View policy = finder.internalFindViewById(R.id.tv_yszc);
      if (backButton != null) {
         backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               AboutFragment.this.reloadData();
            }
         });
      }

      if (agreement != null) {
         agreement.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               BaseFragment temp = AboutFragment.this;
               // Each tap builds a new web page fragment with the URL from AppConfig and a fixed
               // title, then passes it to the activity's showFragment.
               WebViewFragment params = new WebViewFragment4();
               String agreementUrl = AppConfig.userAgreementUrl;
               params.url = agreementUrl;
               String pageKey = "服务协议";
               params.title = pageKey;
               boolean noAnimation = false;
               temp.activity.showFragment(params, noAnimation);
            }
         });
      }

      if (policy != null) {
         policy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               BaseFragment temp = AboutFragment.this;
               WebViewFragment params = new WebViewFragment4();
               String policyUrl = AppConfig.privacyPolicyUrl;
               params.url = policyUrl;
               String pageKey = "隐私政策";
               params.title = pageKey;
               boolean noAnimation = false;
               temp.activity.showFragment(params, noAnimation);
            }
         });
      }

      String splashState = CurrentApplication.getAppComponent().serverUrl().get();
      // The first logo, names and strings are used only when the URL lacks the tested substring
      // and isFastCloud() is false; either one switches to the other set.
      if ((splashState.equals("") || !splashState.contains(".lkkeji.")) && !AppConfig.isFastCloud()) {
         this.aboutLogo.setImageResource(R.drawable.about_logo);
         this.appName.setText(R.string.about_us);
         this.aboutLabel.setText(R.string.name_us);
      } else {
         this.aboutLogo.setImageResource(R.drawable.lk_guide_51);
         this.appName.setText(R.string.lk_about_us);
         this.aboutLabel.setText(R.string.lk_name_us);
      }

      // copy_right acts as a format pattern whose placeholder gets the current year, formatted
      // with the pattern yyyy.
      String copyRightText = this.getString(R.string.copy_right);
      Date now = DateUtils.now();
      String datePart = DateUtils.format2(now, "yyyy");
      String rendered = String.format(copyRightText, datePart);
      this.copyRight.setText(rendered);
   }

   public void onCreate(Bundle bundle) {
      // route view-change notifications to this fragment's notifier while creating
      OnViewChangedNotifier binder = this.binder;
      // replaceNotifier returns the notifier that was active, so registering in between binds this
      // fragment to this.binder, and restoring it afterwards ends the swap.
      OnViewChangedNotifier previousBinder = OnViewChangedNotifier.replaceNotifier(binder);
      OnViewChangedNotifier.registerOnViewChangedListener(this);

      super.onCreate(bundle);

      // restore the previous notifier
      OnViewChangedNotifier.replaceNotifier(previousBinder);
   }

   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // A view from super wins; the layout is inflated only when super returns null.
      View view = super.onCreateView(inflater, container, savedInstanceState);
      this.rootView = view;
      if (view == null) {
         this.rootView = inflater.inflate(R.layout.fragment_about_us, container, false);
      }

      return this.rootView;
   }

   public void onDestroyView() {
      super.onDestroyView();
      this.rootView = null;
      this.aboutLogo = null;
      this.appName = null;
      this.aboutLabel = null;
      this.copyRight = null;
   }

   public void onViewCreated(View view, Bundle bun) {
      super.onViewCreated(view, bun);
      // rootView is already set by onCreateView here, so the lookups in onViewChanged succeed.
      this.binder.notifyViewChanged(this);
   }

   @Override
   public <T extends View> T internalFindViewById(int q) {
      View v = this.rootView;
      // Gives null before onCreateView or after onDestroyView.
      return v == null ? null : v.findViewById(q);
   }
}
