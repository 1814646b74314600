/*
 * Displays one fixed-asset record: onViewChanged binds the detail views, fills them from fields of
 * requestParams and then loads images according to loadMode. onCreate registers the fragment with
 * its own notifier, onViewCreated fires it, and onDestroyView releases every bound view. Image
 * loads for modes 1 and 3 run on the io scheduler and deliver on the main thread to observer
 * objects, while mode 2 reuses rows already in dataTable.
 */
package app.customer.ui;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixrilor.fenxiao.R;

import app.config.BillType;
import app.dialog.BaseFragment;
import app.util.bind.ValueHelper;

import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AssetDetailFragment extends GdzcImageFragment implements HasViews, OnViewChangedListener {
  public View rootView;

  public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

  @Override
  public void onViewChanged(final HasViews hasViews) {
    // Each field gets the layout id assigned here, and later code writes through the field;
    // distanceView, for example, holds asset_detail_name and shows the ZCMC value.
    this.viewPager = hasViews.internalFindViewById(R.id.asset_detail_viewpager);
    this.dotLayout = hasViews.internalFindViewById(R.id.asset_detail_viewPagerDot_linearLayout);
    this.loadingLayout = hasViews.internalFindViewById(R.id.asset_detail_display);
    this.distanceView = hasViews.internalFindViewById(R.id.asset_detail_name);
    this.nameView = hasViews.internalFindViewById(R.id.asset_detail_zcbm_text);
    this.phoneView = hasViews.internalFindViewById(R.id.asset_detail_price_text);
    this.statusView = hasViews.internalFindViewById(R.id.asset_detail_priceDw_hint);
    this.priceView = hasViews.internalFindViewById(R.id.asset_detail_num_text);
    this.dateView = hasViews.internalFindViewById(R.id.asset_detail_ggxh_text);
    this.countView = hasViews.internalFindViewById(R.id.asset_detail_cd_text);
    this.remarkView = hasViews.internalFindViewById(R.id.asset_detail_zzs_text);
    this.addressView = hasViews.internalFindViewById(R.id.asset_detail_yhbz_text);
    this.photoView = hasViews.internalFindViewById(R.id.asset_detail_carmera);
    final View assetDetailTitleBack = hasViews.internalFindViewById(R.id.asset_detail_title_back);
    if (assetDetailTitleBack != null) {
      assetDetailTitleBack.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The back control calls sendImageResult.
          sendImageResult();
        }
      });
    }
    if (this.photoView != null) {
      this.photoView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The camera fragment gets, as its pendingData, a Message whose what is
          // BillType.GDZC.code and whose data is an empty Bundle, and is shown with false as the
          // second showFragment argument.
          final BaseFragment fragment = CameraFragment2.newInstance();
          final Message message = new Message();
          message.what = BillType.GDZC.code;
          message.setData(new Bundle());
          fragment.pendingData = message;
          activity.showFragment(fragment, false);
        }
      });
    }
    // The camera control is visible only when autoPlay is true.
    this.photoView.setVisibility(autoPlay ? View.VISIBLE : View.GONE);
    ValueHelper.setViewFromField(this.requestParams.table, "ZCMC", this.requestParams, this.distanceView);
    ValueHelper.setViewFromField(this.requestParams.table, "ZCBM", this.requestParams, this.nameView);
    // DJ is formatted by formatScaledPlain with 2 as the scale argument; the next view shows a
    // slash and the unit name, so a unit of box reads /box.
    this.phoneView.setText(ValueHelper.formatScaledPlain(this.requestParams, this.requestParams.table.getFieldIndex("DJ"), -1, 2, 0));
    this.statusView.setText(String.format("/%s", this.requestParams.getString(this.requestParams.table.getFieldIndex("JLDWMC"))));
    ValueHelper.setViewFromField(this.requestParams.table, "SL", this.requestParams, this.priceView);
    ValueHelper.setViewFromField(this.requestParams.table, "GGXH", this.requestParams, this.dateView);
    ValueHelper.setViewFromField(this.requestParams.table, "CD", this.requestParams, this.countView);
    ValueHelper.setViewFromField(this.requestParams.table, "ZZS", this.requestParams, this.remarkView);
    ValueHelper.setViewFromField(this.requestParams.table, "YHBZ", this.requestParams, this.addressView);
    // loadMode picks the image source; any value other than 1, 2 or 3 loads nothing.
    switch(this.loadMode) {
      case 1:
        // The query runs on the io scheduler, and its results arrive on the main thread in an
        // OrderDetailObserver built around this fragment.
        Observable.create(this::loadGdzcImages)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new OrderDetailObserver(this));
        break;
      case 2:
        // With at least one row present, the loading layout is hidden and the slideshow is built
        // at once; with no table or zero rows, the loading layout stays visible and imagesReady is
        // set to true.
        if (this.dataTable != null && this.dataTable.rows.size() >= 1) {
          this.loadingLayout.setVisibility(View.GONE);
          this.initSlideshow();
        } else {
          this.loadingLayout.setVisibility(View.VISIBLE);
          this.imagesReady = true;
        }
        break;
      case 3:
        // Same threading as mode 1, with loadClxyGdzcImages and ListLoadObserver.
        Observable.create(this::loadClxyGdzcImages)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new ListLoadObserver(this));
        break;
    }
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // Swaps in this fragment's notifier only while registering with it, then restores the previous
    // notifier.
    final OnViewChangedNotifier notifier = this.viewBinder;
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  public AssetDetailFragment() {
    new HashMap<>();
  }

  @Override
  public <T extends View> T internalFindViewById(final int id) {
    // Null until onCreateView has set rootView.
    return this.rootView == null ? null : this.rootView.findViewById(id);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // Uses the base class's view first; otherwise it inflates fragment_asset_detail without
    // attaching it.
    if ((this.rootView = super.onCreateView(inflater, container, savedInstanceState)) == null) {
      this.rootView = inflater.inflate(R.layout.fragment_asset_detail, container, false);
    }

    return this.rootView;
  }

  @Override
  public void onDestroyView() {
    // Releases every view bound in onViewChanged; they are looked up again for the next view.
    super.onDestroyView();
    this.rootView = null;
    this.viewPager = null;
    this.dotLayout = null;
    this.loadingLayout = null;
    this.distanceView = null;
    this.nameView = null;
    this.phoneView = null;
    this.statusView = null;
    this.priceView = null;
    this.dateView = null;
    this.countView = null;
    this.remarkView = null;
    this.addressView = null;
    this.photoView = null;
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Runs onViewChanged after the base class has handled the new view.
    this.viewBinder.notifyViewChanged(this);
  }
}
