/*
 * Shows a web page in the fragment_web layout. onCreateView reads the "url" argument and, when it
 * is non-empty, enables JavaScript, loads the page into web_view and keeps web_progress shown
 * until the page finishes, toasting load errors. onResume passes FRAGMENT_WEB to
 * onRestoreFragment.
 */
package com.syrodex.sousvide;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Loads the page passed in "url", as WebViewActivity does. With no url the page stays empty.
 */
public class WebFragment extends FragmentExt3 {
	public static final String ARG_URL = "url";

	private View mRootView;

	public WebFragment() {
		// Required empty public constructor
	}

	/**
	 * A null bundle leaves getArguments null, which onCreateView reads as no url.
	 */
	public static WebFragment newInstance(Bundle bundle) {
		WebFragment fragment = new WebFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_web, container, false);
		setContent(mRootView);

		String url = getArguments() != null ? getArguments().getString(ARG_URL) : null;
		if (url != null && !url.isEmpty()) {
			WebView webView = (WebView) mRootView.findViewById(R.id.web_view);
			webView.getSettings().setJavaScriptEnabled(true);
			// Setting a client keeps links the page follows loading in this WebView instead of in
			// another app.
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// The callback may arrive after the fragment has left its activity, and then
					// no toast is made.
					if (getActivity() != null) {
						Toast.makeText(getActivity(), description, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					setVisibility(R.id.web_progress, false);
				}
			});

			// Shown right before loadUrl so that it covers the whole load.
			setVisibility(R.id.web_progress, true);
			webView.loadUrl(url);
		}
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		onRestoreFragment(FragmentContainerActivity.FRAGMENT_WEB);
	}

	@Override
	@DrawableRes
	public int getBackgroundDrawable() {
		return R.drawable.bg_image_5;
	}
}
