/*
 * Shadows WebView under Robolectric: local-server loads make a real HTTP request, and layout uses
 * View's own measuring.
 */
package org.welbeza.android.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the WebView renderer, which the Robolectric host lacks (its WebView fetches nothing,
 * has no size and no zoom controls). As a device's WebView does, a WebView here requests each page
 * that it loads from the app's local server (the page itself is not rendered), takes the size that
 * its layout gives it, and gives zoom controls while zoom is supported, which is the default.
 * Registered for all tests in src/test/resources/robolectric.properties.
 */
@Implements(WebView.class)
public class RendererWebView extends ShadowWebView {
	@RealObject
	private WebView webView;

	@ForType(View.class)
	interface ViewReflector {
		void setMeasuredDimension(int width, int height);

		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}

	@Implementation
	@Override
	protected void loadUrl(String url) {
		super.loadUrl(url);
		if (url.startsWith("http://127.0.0.1:")) {
			try {
				InputStream in = new URL(url).openStream();
				in.readAllBytes();
				in.close();
			} catch (IOException e) {
				// as a page that fails to load
			}
		}
	}

	@Implementation
	protected View getZoomControls() {
		return new View(webView.getContext());
	}

	@Implementation
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		reflector(ViewReflector.class, webView).setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec),
				View.MeasureSpec.getSize(heightMeasureSpec));
	}

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		return reflector(ViewReflector.class, webView).setFrame(left, top, right, bottom);
	}
}
