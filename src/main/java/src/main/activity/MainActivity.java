/*
 * Hosts one WebView that opens a start page tagged with an installation id, shows load progress in
 * a bar, and lets a button reload that start page. Links to the listed ad hosts go to another app
 * through an ACTION_VIEW intent, other links stay in the WebView, and a load error swaps in a
 * bundled offline page.
 */
package src.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import java.util.Arrays;

import ws.valvilin.R;

public class MainActivity extends Activity {
 	private Button button;  
 	WebView myWebView;
 	ProgressBar loadingProgressBar;
 	ProgressBar loadingTitle;

 	 /**
 	  * Matched exactly against a link's host, so subdomains not listed here stay in the WebView.
 	  */
 	 String[] url_webview_domain_array = { "googleads.g.doubleclick.net",
 	 "www.googleadservices.com","googleadservices.com"
 	  };

	@Override
	  public void onCreate(Bundle savedInstanceState) {
		String startUrl;
		
	    super.onCreate(savedInstanceState);
	    
	    String appid = Installation.id(this);
		// The id is added after a question mark, so the start_url string must not already carry a
		// query.
		startUrl = getResources().getString(R.string.start_url) + "?appid=" + appid;
	
	    setContentView(R.layout.activity_main);
	    addListenerOnButton();
	    myWebView = findViewById(R.id.webView1);
	    
	    final WebSettings webSettings = myWebView.getSettings();
	    webSettings.setJavaScriptEnabled(true);
	    webSettings.setDomStorageEnabled(true);
	    myWebView.loadUrl(startUrl);
	    
       	myWebView.setWebViewClient(new MyWebViewClient());
       	// This client replaces the one set just above, so it keeps the inherited ad-host rule and
       	// adds the offline page on errors.
       	myWebView.setWebViewClient(new MyWebViewClient() {
       		@Override
       		public void onReceivedError(WebView view, int errorCode,
       	                String description, String failingUrl) {
       		       	    	myWebView.loadUrl("file:///android_asset/no-internet-connection.html"); 
       	                }
       	});

        loadingProgressBar = findViewById(R.id.progressBar1);

        myWebView.setWebChromeClient(new WebChromeClient() {
              @Override
              public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                loadingProgressBar.setProgress(newProgress);

                // Progress runs from 0 to 100, so the bar hides only when a page reports
                // completion and reappears when the next load begins.
                if(newProgress == 100){
                loadingProgressBar.setVisibility(View.GONE);
                }else{
                loadingProgressBar.setVisibility(View.VISIBLE);
                }
      } });       	 
	}

	public void addListenerOnButton() {
		String appid;
		String startUrl;

	    appid = Installation.id(this);
		startUrl = getResources().getString(R.string.start_url) + "?appid=" + appid;
		
		button = findViewById(R.id.button1);
	
		button.setOnClickListener(new View.OnClickListener() {
	
		@Override
		public void onClick(View view) {
			// myWebView is read when the button is clicked, so it can be assigned after this
			// listener is set up in onCreate.
			myWebView.loadUrl(startUrl);
		}
	
		});
	}

    /**
     * ウェブページをクリックしてリンクに移動しても、デフォルトのAndroidブラウザを起動させない
     * shouldOverrideUrlLoading()をオーバーライドする
     */
	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// ドメインでのgoogle広告関係の処理
			boolean openedInOtherApp = false;

	        // Returning true stops the WebView from loading the URL, and false lets it load in
	        // place. A URL with no host, such as a mailto link, gives null and is not matched.
	        if(Arrays.asList(url_webview_domain_array).contains(Uri.parse(url).getHost())){
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				openedInOtherApp = true;				
	        }																		  		
		    return openedInOtherApp;
		}
						  		
		// 証明書エラーの場合は読み込みを中止する
	    @Override
	    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	        super.onReceivedSslError(view, handler, error);
	    }		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean dispatchOk;

	    // Back is consumed only while the WebView has history. Otherwise the activity's default
	    // key handling runs.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
	    	myWebView.goBack();
	        dispatchOk = true;
	    } else dispatchOk = super.onKeyDown(keyCode, event);	            

	    return dispatchOk;
	}

}
