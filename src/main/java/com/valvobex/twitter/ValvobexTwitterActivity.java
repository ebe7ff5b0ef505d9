/*
 * Runs Twitter sign-in for the app: with stored credentials it finishes at once with RESULT_OK,
 * otherwise it fetches a request token and shows Twitter's authentication page in a WebView. When
 * that page redirects to the callback URL, the verifier is exchanged through ValvobexTwitterAgent
 * and the activity finishes with RESULT_OK, or with RESULT_CANCELED if the exchange fails.
 */
package com.valvobex.twitter;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.valvobex.general.ValvobexResources;

import twitter4j.TwitterException;
import twitter4j.auth.RequestToken;

/** The customized Twitter authentication activity. */
public class ValvobexTwitterActivity extends Activity
{
	/**
	 * Redirects whose URL starts with this are caught in the WebView and never loaded.
	 */
	private final static String CALLBACK_URL = "valvobex:///";
	private RequestToken reqToken;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_twitter"));
		// A relogin request clears the stored token first, so authenticate below returns false and
		// the web flow runs.
		boolean isRelogin = getIntent().getBooleanExtra("relogin", false);
		if (isRelogin)
		{
			ValvobexTwitterAgent.instance.cancelAuth();
		}
		if (ValvobexTwitterAgent.instance.authenticate())
		{
			doFinish();
			return;

		}
		try
		{
			// The agent caches this token, so repeated calls reuse it until saveUserDetails
			// consumes it.
			reqToken = ValvobexTwitterAgent.instance.getRequestToken(CALLBACK_URL);

			WebView webView = (WebView) findViewById(ValvobexResources.getResourceId("id/valvobexTwitterWebView"));
			webView.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					if (url.startsWith(CALLBACK_URL))
					{

						Uri uri = Uri.parse(url);
						String verifier = uri.getQueryParameter("oauth_verifier");
						// go and get the user info:
						try
						{
							// A login cancelled on Twitter's page comes back with no verifier.
							if (verifier == null)
								throw new TwitterException("Twitter login denied");
							ValvobexTwitterAgent.instance.saveUserDetails(verifier, reqToken);
						}
						catch (TwitterException e)
						{
							Toast.makeText(ValvobexTwitterActivity.this, "Twitter auth error x01, try again later", Toast.LENGTH_SHORT).show();
							setResult(RESULT_CANCELED);
							finish();
							return true;
						}
						// Finishes with RESULT_OK once the details are saved.
						doFinish();
						return true;
					}
					// Returning false lets the WebView load every other page itself, including
					// Twitter's own sign-in steps.
					return false;
				}
			});
			webView.loadUrl(reqToken.getAuthenticationURL());
		}
		catch (TwitterException e)
		{
			// The activity stays open with no result set, so the caller receives the default
			// RESULT_CANCELED when it is closed.
			Toast.makeText(this, "Twitter Login error, try again later", Toast.LENGTH_SHORT).show();
		}
	}

	private void doFinish()
	{
		setResult(RESULT_OK);
		finish();
	}
}
