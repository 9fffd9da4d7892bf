/*
 * Shows an Amobee ad through AmobeeView, which reports back through this adapter's AdListener
 * methods. A received view is posted to the layout and the next rotation is scheduled; a failure
 * rolls over to another ration. Link taps inside the ad are counted as clicks and opened through
 * an ACTION_VIEW intent instead of inside the ad's WebView.
 */
package com.brivelor.ad.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivelor.ad.KiiAdNetLayout;
import com.brivelor.ad.KiiAdNetTargeting;
import com.brivelor.ad.core.ViewAdRunnable;
import com.brivelor.ad.obj.Ration;
import com.brivelor.ad.view.AmobeeView;

import java.lang.ref.WeakReference;

public class AmobeeAdapter extends KiiAdnetAdapter implements AmobeeView.AdListener {
	private static class AmobeeWebViewClient extends WebViewClient {

		/**
		 * Weak so the client, held by the WebView, does not keep the layout alive.
		 */
		private WeakReference<KiiAdNetLayout> layoutRef;

		public AmobeeWebViewClient(KiiAdNetLayout kiiAdNetLayout) {
			this.layoutRef = new WeakReference<KiiAdNetLayout>(kiiAdNetLayout);
		}

		/**
		 * Returns true on every path, so the WebView never loads a URL itself; if the layout or
		 * Activity is gone the tap is dropped.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			KiiAdNetLayout layout = layoutRef.get();
			if (layout == null) {
				// layout already released.
				return true;
			}

			Activity activity = layout.getActivity();
			if (activity == null) {
				return true;
			}

			// The click is counted before the intent is launched.
			layout.getKiiAdNetManager().countClick();
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			activity.startActivity(i);

			return true;
		}
	}

	public AmobeeAdapter(KiiAdNetLayout kiiAdNetLayout, Ration ration) {
		super(kiiAdNetLayout, ration);
	}

	@Override
	public void handle() {
		KiiAdNetLayout kiiAdNetLayout = this.kiiAdNetLayoutReference.get();
		if (kiiAdNetLayout == null) {
			return;
		}

		// This adapter is the listener, so loadAd ends in onReceived or onFailedToReceive.
		AmobeeView adView = new AmobeeView(kiiAdNetLayout.getActivity(), ration.key, this);
		adView.setTestMode(KiiAdNetTargeting.getTestMode());

		AmobeeWebViewClient webViewClient = new AmobeeWebViewClient(kiiAdNetLayout);
		adView.setWebViewClient(webViewClient);

		adView.loadAd();
	}

	@Override
	public void onReceived(AmobeeView amobeeView) {
		KiiAdNetLayout kiiAdNetLayout = this.kiiAdNetLayoutReference.get();
		if (kiiAdNetLayout == null) {
			return;
		}

		kiiAdNetLayout.getKiiAdNetManager().resetRollover();
		kiiAdNetLayout.getKiiAdNetManager().getHandler().post(new ViewAdRunnable(kiiAdNetLayout, amobeeView));
		kiiAdNetLayout.getKiiAdNetManager().rotateThreadedDelayed(kiiAdNetLayout);
	}

	@Override
	public void onFailedToReceive() {
		Log.d("KiiAdnet SDK", "DirectSelling: fail to get Ad");

		KiiAdNetLayout kiiAdNetLayout = this.kiiAdNetLayoutReference.get();
		if (kiiAdNetLayout == null) {
			return;
		}

		// Hands control back to the manager to try another ration.
		kiiAdNetLayout.getKiiAdNetManager().rollover(kiiAdNetLayout);
	}
}
