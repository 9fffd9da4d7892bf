/*
 * Adapter for a ration type that only logs in handle; it shows no view, counts nothing and
 * schedules no rotation itself.
 */
package com.brivelor.ad.adapters;

import android.util.Log;

import com.brivelor.ad.KiiAdNetLayout;
import com.brivelor.ad.obj.Ration;

public class EventAdapter extends KiiAdnetAdapter {
	public EventAdapter(KiiAdNetLayout kiiAdNetLayout, Ration ration) {
		super(kiiAdNetLayout, ration);
	}

	@Override
	public void handle() {
		Log.d("KiiAdnet SDK", "Event notification request initiated");
		//No need to record view/click of this type.
	}
}
