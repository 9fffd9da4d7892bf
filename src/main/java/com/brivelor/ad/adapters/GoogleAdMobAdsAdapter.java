/*
 * Loads a Google AdMob banner for a ration and reports the outcome to the layout's manager. handle
 * builds an AdView on the Activity, registers this adapter as its listener, and loads a request
 * filled from KiiAdNetTargeting and, when the config allows, the manager's location. onReceiveAd
 * posts the view and schedules the next rotation, while onFailedToReceiveAd rolls over.
 * willDestroy releases the banner.
 */
package com.brivelor.ad.adapters;

import android.app.Activity;
import android.util.Log;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.brivelor.ad.KiiAdNetLayout;
import com.brivelor.ad.KiiAdNetTargeting;
import com.brivelor.ad.core.ViewAdRunnable;
import com.brivelor.ad.obj.Ration;
import com.brivelor.ad.util.KiiAdnetUtil;

import java.text.SimpleDateFormat;

public class GoogleAdMobAdsAdapter extends KiiAdnetAdapter implements AdListener {
	/**
	 * The latest banner, kept so willDestroy can destroy it; null until handle runs.
	 */
	private AdView adView;

	public GoogleAdMobAdsAdapter(KiiAdNetLayout kiiAdNetLayout, Ration ration) {
		super(kiiAdNetLayout, ration);
	}

	/**
	 * Returns the birth date as yyyyMMdd, e.g. 1 January 1974 gives 19740101, or null when no
	 * birth date is set.
	 */
	protected String birthdayForKiiAdNetTargeting() {
		String bday = null;
		if (KiiAdNetTargeting.getBirthDate() != null) {
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
			bday = df.format(KiiAdNetTargeting.getBirthDate().getTime());
		}
		return bday;
	}

	/**
	 * Maps the targeting gender to AdMob's enum; UNKNOWN or any other value gives null.
	 */
	protected AdRequest.Gender genderForKiiAdNetTargeting() {
		AdRequest.Gender gender = null;
		switch (KiiAdNetTargeting.getGender()) {
		case KiiAdNetTargeting.Gender.FEMALE:
			gender = AdRequest.Gender.FEMALE;
			break;
		case KiiAdNetTargeting.Gender.MALE:
			gender = AdRequest.Gender.MALE;
			break;
		case KiiAdNetTargeting.Gender.UNKNOWN:
		default:
			gender = null;
			break;
		}
		return gender;
	}

	@Override
	public void handle() {
		KiiAdNetLayout kiiAdNetLayout = this.kiiAdNetLayoutReference.get();
        if (kiiAdNetLayout == null) {
            return;
        }

        Activity activity = kiiAdNetLayout.getActivity();
        if (activity == null) {
            return;
        }

		// The ration key is used as the ad unit id, with a fixed banner size.
		adView = new AdView(activity, AdSize.BANNER, ration.key);
		adView.setAdListener(this);
		adView.loadAd(requestForKiiAdNetLayout(kiiAdNetLayout));
	}

	@Override
	public void willDestroy() {
		log("AdView will get destroyed");
		if (adView != null) {
			adView.destroy();
		}
	}

	// /////////////////////////////////////////////////////////////////
	// /// internals
	// /////////////////////////////////////////////////////////////////
	protected void log(String msg) {
		Log.d("KiiAdnet SDK", "GoogleAdapter " + msg);
	}

	protected AdRequest requestForKiiAdNetLayout(KiiAdNetLayout kiiAdNetLayout) {
		AdRequest req = new AdRequest();

		// In test mode this device's encoded id is registered as a test device.
		if (KiiAdNetTargeting.getTestMode()) {
			Activity activity = kiiAdNetLayout.getActivity();
			if (activity != null) {
				req.addTestDevice(KiiAdnetUtil.getEncodedDeviceId(activity.getApplicationContext()));
			}
		}

		req.setGender(genderForKiiAdNetTargeting());
		req.setBirthday(birthdayForKiiAdNetTargeting());
		// getExtra is dereferenced without a check, so config must already be loaded; location is
		// sent only when its locationOn is 1.
		if (kiiAdNetLayout.getKiiAdNetManager().getExtra().locationOn == 1) {
			req.setLocation(kiiAdNetLayout.getKiiAdNetManager().location);
		}
		req.setKeywords(KiiAdNetTargeting.getKeywordSet());

		return req;
	}

	// /////////////////////////////////////////////////////////////////
	// /// delegates
	// /////////////////////////////////////////////////////////////////
	@Override
	public void onDismissScreen(Ad ad) {
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		log("failure (" + errorCode + ")");
		// Detaching the listener stops further callbacks from this failed ad before the rollover.
		ad.setAdListener(null);
		KiiAdNetLayout kiiAdNetLayout = this.kiiAdNetLayoutReference.get();
		if (kiiAdNetLayout == null) {
			return;
		}

		kiiAdNetLayout.getKiiAdNetManager().rollover(kiiAdNetLayout);
	}

	@Override
	public void onLeaveApplication(Ad ad) {
	}


	@Override
	public void onPresentScreen(Ad ad) {
	}

	@Override
	public void onReceiveAd(Ad ad) {
		log("success");
		KiiAdNetLayout kiiAdNetLayout = this.kiiAdNetLayoutReference.get();
		if (kiiAdNetLayout == null) {
			return;
		}

		// A non-AdView ad is logged and ignored, neither shown nor rolled over.
		if (!(ad instanceof AdView)) {
			log("invalid AdView");
			return;
		}

		AdView adView = (AdView) ad;

		// Show the received view and schedule the next rotation
		kiiAdNetLayout.getKiiAdNetManager().resetRollover();
		kiiAdNetLayout.getKiiAdNetManager().getHandler().post(new ViewAdRunnable(kiiAdNetLayout, adView));
		kiiAdNetLayout.getKiiAdNetManager().rotateThreadedDelayed(kiiAdNetLayout);
	}

}
