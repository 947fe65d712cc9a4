/*
 * Robolectric tests that build a fresh MainActivity before each test and check its WebView through
 * Robolectric shadows. They cover the start URL carrying the installation id, the reload button,
 * the bundled offline page, the progress bar, ad links leaving the app, certificate errors and the
 * Back key. The expected start URL is rebuilt in setUp from Installation.id, so it always matches
 * the stored id.
 */
package src.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ws.valvilin.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity activity;
	private WebView webView;
	private String startUrl;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = activity.findViewById(R.id.webView1);
		// Installation.id writes a new id only when its file is absent, so this call and every
		// later launch in the same test see one value.
		startUrl = "https://valvilin.ws/?appid=" + Installation.id(activity);
	}

	@Test
	public void launchLoadsStartUrlWithTheSameIdEachTime() {
		assertEquals(startUrl, shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().getDomStorageEnabled());
		// A second launch must load the identical URL, which shows the id is kept and not
		// regenerated per launch.
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(startUrl, shadowOf((WebView) second.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	@Test
	public void reloadButtonLoadsStartUrlAgain() {
		// Loading another page first makes the assertion prove that the click reloaded the start
		// URL, rather than reading the load left over from setUp.
		webView.loadUrl("https://valvilin.ws/other");
		activity.findViewById(R.id.button1).performClick();
		assertEquals(startUrl, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void loadErrorShowsBundledOfflinePage() throws Exception {
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", startUrl);
		assertEquals("file:///android_asset/no-internet-connection.html", shadowOf(webView).getLastLoadedUrl());
		// open throws if the asset is missing, so this line fails the test unless the offline page
		// the client points at is really bundled.
		activity.getAssets().open("no-internet-connection.html").close();
	}

	@Test
	public void progressBarHidesAtHundredAndShowsOnNextLoad() {
		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
		ProgressBar bar = activity.findViewById(R.id.progressBar1);
		chrome.onProgressChanged(webView, 40);
		assertEquals(40, bar.getProgress());
		assertEquals(View.VISIBLE, bar.getVisibility());
		chrome.onProgressChanged(webView, 100);
		assertEquals(View.GONE, bar.getVisibility());
		// A low value after 100 stands for the next page load and must show the bar again.
		chrome.onProgressChanged(webView, 10);
		assertEquals(View.VISIBLE, bar.getVisibility());
	}

	@Test
	public void adLinksOpenInAnotherAppAndOtherLinksStay() {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		for (String host : new String[] { "googleads.g.doubleclick.net", "www.googleadservices.com", "googleadservices.com" }) {
			String url = "https://" + host + "/click?ad=1";
			assertTrue(client.shouldOverrideUrlLoading(webView, url));
			// getNextStartedActivity removes each intent it returns, so the null check below
			// proves the two non-ad URLs started nothing.
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(url, intent.getDataString());
		}
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://valvilin.ws/page"));
		// A subdomain of an ad host stays in the WebView, so the test expects exact host matches,
		// not suffix matches.
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://ads.googleadservices.com/click"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void certificateErrorCancelsLoad() {
		final List<String> calls = new ArrayList<>();
		// The handler records calls in order, so the assertion demands one cancel and no proceed.
		SslErrorHandler handler = new SslErrorHandler() {
			@Override
			public void cancel() {
				calls.add("cancel");
			}

			@Override
			public void proceed() {
				calls.add("proceed");
			}
		};
		shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, null);
		assertEquals(Arrays.asList("cancel"), calls);
	}

	@Test
	public void backGoesBackInWebViewThenClosesActivity() {
		// Two history entries make goBack possible, so Back is consumed and the activity stays
		// open.
		shadowOf(webView).pushEntryToHistory("https://valvilin.ws/a");
		shadowOf(webView).pushEntryToHistory("https://valvilin.ws/b");
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		webView.clearHistory();
		// With history cleared, a full down and up pair reaches the activity's default Back
		// handling, which finishes it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}
}
