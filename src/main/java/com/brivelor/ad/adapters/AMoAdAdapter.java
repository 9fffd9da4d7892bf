/*
 * Shows an AMoAd ad by loading an HTML page that pulls in AMoAd's script into a JavaScript-enabled
 * WebView. It then posts that view to the layout and schedules the next rotation; with no sid it
 * rolls over to another ration.
 */
package com.brivelor.ad.adapters;

import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.brivelor.ad.KiiAdNetLayout;
import com.brivelor.ad.KiiAdNetTargeting;
import com.brivelor.ad.core.ViewAdRunnable;
import com.brivelor.ad.obj.Ration;

public class AMoAdAdapter extends KiiAdnetAdapter {

	public AMoAdAdapter(KiiAdNetLayout kiiAdNetLayout, Ration ration) {
		super(kiiAdNetLayout, ration);
	}

	@Override
	public void handle() {
		KiiAdNetLayout kiiAdNetLayout = this.kiiAdNetLayoutReference.get();

		if (kiiAdNetLayout == null) {
			return;
		}

		// In test mode a fixed test sid is used instead of the ration key
		String sid = null;
		if (KiiAdNetTargeting.getTestMode()) {
			sid = "YOUR_AMOAD_TEST_SID";
		} else {
			sid = ration.key;
		}

		// A null or empty sid cannot form the ad tag, so the manager rolls over and nothing is
		// shown.
		if (sid == null || sid.length() == 0) {
			kiiAdNetLayout.getKiiAdNetManager().rollover(kiiAdNetLayout);
			return;
		}

		// The sid is HTML-escaped before it goes into the div's class list.
		String html = "<html>"
				+ "<body style=\"margin:0\"><script src='http://j.amoad.com/js/a.js' type='text/javascript' charset='utf-8'></script><div style=\"width:320;height=50\" class=\"ad_frame sid_"
				+ TextUtils.htmlEncode(sid)
				+ " container_div color_#0000CC-#444444-#FFFFFF-#0000FF-#009900 sp wv\"></div>"
				+ "</body>" + "</html>";

		WebView adView = new WebView(kiiAdNetLayout.getActivity());
		adView.setWebChromeClient(new WebChromeClient());
		adView.getSettings().setJavaScriptEnabled(true);
		adView.setVerticalScrollbarOverlay(true);
		adView.loadDataWithBaseURL("http://wwww.amoad.com/", html, "text/html",
				"UTF-8", null);

		// Success is assumed once the page is queued: rollover is reset, the view is posted to the
		// manager's handler for display, and the next rotation is scheduled.
		kiiAdNetLayout.getKiiAdNetManager().resetRollover();
		kiiAdNetLayout.getKiiAdNetManager().getHandler().post(new ViewAdRunnable(kiiAdNetLayout, adView));
		kiiAdNetLayout.getKiiAdNetManager().rotateThreadedDelayed(kiiAdNetLayout);
	}
}
