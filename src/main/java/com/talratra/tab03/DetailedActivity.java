/*
 * Shows one lesson page from a local HTML asset in a WebView, chosen by the TabIndex and ItemIndex
 * extras the list screens put in the launching intent, under a title picked from the tab. Links
 * tapped inside the page keep loading in the same view.
 */
package com.talratra.tab03;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class DetailedActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_detailed);
		
		Bundle bundle = getIntent().getExtras();
		int TabIndex = bundle.getInt("TabIndex");
		int ItemIndex = bundle.getInt("ItemIndex");
		
		TextView tvDetailed = (TextView)findViewById(R.id.DetailedTitle);
		WebView wvDetailedWebView = (WebView)findViewById(R.id.DetailedWebView);
		WebSettings wss = wvDetailedWebView.getSettings();
		wss.setJavaScriptEnabled(true);
		
		// Only tabs 2 and 3 get a title; any other index leaves the layout's own text.
		if(TabIndex == 2)
			tvDetailed.setText("教材全方位解析");
		else if(TabIndex == 3)
			tvDetailed.setText("看我七十二变");
		
		// List positions start at 0 but asset names start at 1, so tab 3 position 0 loads
		// 3_1.html.
		ItemIndex = ItemIndex + 1;
		wvDetailedWebView.loadUrl("file:///android_asset/" + TabIndex + "_" + ItemIndex + ".html");
		wvDetailedWebView.setWebViewClient(new DetailedWebViewClient());
	}
	
	private class DetailedWebViewClient extends WebViewClient 
    {
         /**
          * Loading the URL here and returning true keeps link navigation inside this WebView.
          */
         public boolean shouldOverrideUrlLoading(WebView view, String url)
         {
        	 view.loadUrl(url);
        	 return true;
         }
    }
}
