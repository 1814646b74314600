/*
 * Shows store QR codes. The views are bound through an AndroidAnnotations OnViewChangedNotifier in
 * the same way as the other fragments. When the views are bound, onViewChanged shows a loading
 * indicator and runs fetchQrCode on CurrentApplication's thread pool, so the image is fetched off
 * the UI thread. In trial sessions it also fetches a second code and shows its container. The type
 * radio group is hidden but still gets a PayTypeCheckListener.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.config.UserSession;
import app.util2.UiUtils;
import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OnlineStoreFragment
		extends QrCodeFragment implements HasViews, OnViewChangedListener {

	/**
	 * view绑定代码
	 */
	public View rootView;

	/**
	 * Receives this fragment's registration in onCreate and fires onViewChanged from
	 * onViewCreated.
	 */
	public final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();

	public OnlineStoreFragment() {
		new HashMap<>();
	}

	/**
	 * view绑定代码,从rootView中查找view
	 */
	@Override
	public <T extends View> T internalFindViewById(int id) {
		// With no root view, such as after onDestroyView, every lookup returns null.
		if(this.rootView == null){
			return null;
		}
		return this.rootView.findViewById(id);

	}

	@Override
	public void onViewChanged(final HasViews finder){
		View view;

		// These fields belong to QrCodeFragment and are filled here before any fetch starts.
		this.qrImageView = finder.internalFindViewById(R.id.imgWeiXin);
		this.miniProgramImageView = finder.internalFindViewById(R.id.imgLeke);
		this.qrContainer = finder.internalFindViewById(R.id.llLeke);
		this.typeGroup = finder.internalFindViewById(R.id.rgTab);
		this.titleText = finder.internalFindViewById(R.id.tvLKTable);

		//绑定事件

		view = finder.internalFindViewById(R.id.textView_title_back);
		if(view != null){
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						
						// The back button pops this fragment.
						OnlineStoreFragment.this.activity.popFragment(false, null, true);

				}
			});
			
		}

		// The loading indicator is shown before the work is queued; the work itself runs on a pool
		// thread.
		UiUtils.showLoading(this.activity, "正在加载", "正在加载图片...");
		CurrentApplication.threadPool.execute(() -> {
            fetchQrCode("ixrilor");
        });

		// Only trial sessions start the second fetch and show qrContainer; otherwise the container
		// is hidden.
		if(UserSession.isTrial){
			UiUtils.showLoading(this.activity, "正在加载", "正在加载图片...");
			CurrentApplication.threadPool.execute(() -> {
                fetchQrCode("lkleke");
            });
			this.qrContainer.setVisibility(View.VISIBLE);
		} else{
			this.qrContainer.setVisibility(View.GONE);
		}
		// The group is hidden, but its listener is still attached, so checking a tab in code still
		// reaches PayTypeCheckListener.
		this.typeGroup.setVisibility(View.GONE);
		this.typeGroup.setOnCheckedChangeListener(new PayTypeCheckListener(this));


	}
	


    @Override
    public void onCreate(final Bundle savedInstanceState){
		// Registration goes to this fragment's notifier, and the previous notifier is restored
		// after super.onCreate.
		OnViewChangedNotifier oldBinder = OnViewChangedNotifier.replaceNotifier(this.viewNotifier);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(oldBinder);
    }



	/**
	 * Inflates the fragment's layout unless the superclass already supplied a view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
									   ViewGroup container,
									   Bundle savedInstanceState) {
		this.rootView = super.onCreateView(inflater, container, savedInstanceState);
		if (this.rootView == null) {
			// Inflated without attaching; the fragment manager adds the view to the container.
			this.rootView = inflater.inflate(R.layout.fragment_kaitongshangcheng_main, container, false);
		}
		return this.rootView;
	}


	/**
	 * Notifies the registered listeners once the view exists.
	 */
	@Override
	public void onViewCreated(View view,
							  Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// rootView is set by this point, so the lookups in onViewChanged find their views.
		this.viewNotifier.notifyViewChanged(this);
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the view references so the destroyed hierarchy is not kept alive.
		this.rootView = null;
		this.qrImageView = null;
		this.miniProgramImageView = null;
		this.qrContainer = null;
		this.typeGroup = null;
		this.titleText = null;

	}

}
