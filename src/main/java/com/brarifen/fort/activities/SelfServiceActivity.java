/*
 * Shows a self-service web page in a WebView, using the URL from the "selfServiceUrl" extra, with
 * JavaScript and DOM storage enabled. Window-open requests are accepted but no new window is made,
 * and every navigation stays inside this WebView. A URL ending in "start" sends the view back to
 * the original URL.
 */
package com.brarifen.fort.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brarifen.fort.R;
import com.brarifen.fort.util.DataUtil;

public class SelfServiceActivity extends Activity
{

  private WebView _theWebView;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_self_service);

    ActionBar actionBar = this.getActionBar();
    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setCustomView(R.layout.action_bar);
    actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.box));

    DataUtil.setEnterpriseLogoIfExists(this);
    setWebView();
  }

  private void setWebView()
  {
    Intent intent = getIntent();
    final String selfServiceUrl = intent.getStringExtra("selfServiceUrl");
    _theWebView = (WebView) findViewById(R.id.webView);
    _theWebView.setVisibility(View.VISIBLE);

    _theWebView.setScrollbarFadingEnabled(true);

    WebSettings webSettings = _theWebView.getSettings();

    webSettings.setJavaScriptEnabled(true);
    _theWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    _theWebView.getSettings().setSupportMultipleWindows(true);
    _theWebView.getSettings().setDomStorageEnabled(true);
    _theWebView.setWebChromeClient(new WebChromeClient()
    {
      // Returning true without delivering a WebView through resultMsg means no popup window is
      // ever shown.
      public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg)
      {
        return true;
      }
    });

    _theWebView.setWebViewClient(new WebViewClient()
    {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        // For example, a link to ".../portal/start" reloads selfServiceUrl instead of that
        // address.
        if(url.endsWith("start"))
        {
          view.loadUrl(selfServiceUrl);
        }
        else
        {
          view.loadUrl(url);
        }
        // Returning true stops the WebView's own load, so only the explicit loadUrl above takes
        // effect.
        return true;
      }
    });
    _theWebView.loadUrl(selfServiceUrl);
  }
}
