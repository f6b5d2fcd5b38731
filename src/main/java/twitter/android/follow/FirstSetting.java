/*
 * Runs the out-of-band OAuth sign-in and saves the resulting access token for the rest of the app.
 * onCreate fetches a request token and an authorize page with the "oob" callback and shows that
 * page in a WebView, where the user gets a PIN to type in. The button handler trades that PIN for
 * an access token using the same consumer and provider objects, so the request token they hold
 * must still be there at click time. The token and secret go into two private SharedPreferences
 * files, then FollowActivity is started and this screen is finished.
 */
package twitter.android.follow;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

public class FirstSetting extends Activity {
	/**
	 * Shared between onCreate and the click listener; the consumer first holds the request token
	 * and, after retrieveAccessToken, the access token.
	 */
	OAuthProvider provider;
	OAuthConsumer consumer;
	WebView webview;
	Button btn;
	EditText ed;
	 @Override
	    public void onCreate(Bundle savedInstanceState) { 

	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.first_setting);

    consumer = new DefaultOAuthConsumer("YOUR_CONSUMER_KEY","YOUR_CONSUMER_SECRET");
    
    provider=new DefaultOAuthProvider(
		"https://twitter.com/oauth/request_token",
		"https://twitter.com/oauth/access_token",
		"https://twitter.com/oauth/authorize");
    
    // Stays empty when retrieveRequestToken throws, which selects the fallback page below.
    String authUrl = "" ;
    try {
		authUrl = provider.retrieveRequestToken(consumer, "oob");
	} catch (Exception e) {
		e.printStackTrace();
	}
	
	//accessTokenの取得に使う7桁のキーを入力させる
	ed = (EditText)findViewById(R.id.editText1);
	//キーを打ったら  次のページへ移動ボタン
	btn = (Button)findViewById(R.id.button1);
	btn.setOnClickListener(new View.OnClickListener() {
	@Override public void onClick(View v) {
		// Only input exactly seven characters long is sent; any other length shows the toast and
		// leaves the user on this page.
		if(ed.length() == 7){
		try {
			// On success the provider stores the access token in consumer, which is why getToken
			// and getTokenSecret are read from it afterwards.
			provider.retrieveAccessToken(consumer, ed.getText().toString());
		} catch (OAuthMessageSignerException e) {
			e.printStackTrace();
			Toast.makeText(FirstSetting.this, "何かがおかしいです", Toast.LENGTH_SHORT).show();
			return;
		} catch (OAuthNotAuthorizedException e) {
			e.printStackTrace();
			Toast.makeText(FirstSetting.this, "何かがおかしいです", Toast.LENGTH_SHORT).show();
			return;
		} catch (OAuthExpectationFailedException e) {
			e.printStackTrace();
			Toast.makeText(FirstSetting.this, "何かがおかしいです", Toast.LENGTH_SHORT).show();
			return;
		} catch (OAuthCommunicationException e) {
			e.printStackTrace();
			Toast.makeText(FirstSetting.this, "何かがおかしいです", Toast.LENGTH_SHORT).show();
			return;
		}
		// Each value lives in its own preferences file under its own key; FollowActivity reads
		// these exact file and key names, so renaming one side breaks both screens.
		SharedPreferences pref_accessToken = getSharedPreferences("pref_accessToken",MODE_PRIVATE);
		SharedPreferences pref_accessTokenSecret = getSharedPreferences("pref_accessTokenSecret",MODE_PRIVATE);
		
		SharedPreferences.Editor e1 = pref_accessToken.edit();
		SharedPreferences.Editor e2 = pref_accessTokenSecret.edit();
		
		e1.putString("accessToken", consumer.getToken());
		e2.putString("accessTokenSecret", consumer.getTokenSecret());
		// commit writes synchronously, so the values are on disk before FollowActivity reads them
		// in onCreate.
		e1.commit();
		e2.commit();
		
		
		
		Intent intent = new Intent(FirstSetting.this,FollowActivity.class);
		// With CLEAR_TOP, an existing FollowActivity in the back stack has the screens above it
		// cleared and is recreated under the standard launch mode, so its onCreate runs again and
		// sees the new token.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		
		// Finishing removes the PIN screen, so Back does not return to it.
		FirstSetting.this.finish();
		}else{
		Toast.makeText(FirstSetting.this, "何かがおかしいです", Toast.LENGTH_SHORT).show();
		}
	  }
	});
    
    
      webview = (WebView)findViewById(R.id.webView1);
      webview.setWebViewClient(new WebViewClient(){
 		 // The indeterminate spinner is shown while a page loads and hidden in onPageFinished.
 		 public void onPageStarted(WebView view,String url,Bitmap favicon){
 		        super.onPageStarted(view, url, favicon);
 		        setProgressBarIndeterminateVisibility(true);
 		    }
 		 
 		 public void onPageFinished(WebView view,String url){
 		        super.onPageFinished(view,url);
 		        setProgressBarIndeterminateVisibility(false);
 		    }

      	});
      
      WebSettings webSettings = webview.getSettings();

      //JavaScriptを有効にする
      webSettings.setJavaScriptEnabled(true);
      //PluginsをONにする
      webSettings.setPluginsEnabled(true);

      // When no authorize URL was obtained a fixed page is loaded instead, and the user cannot get
      // a PIN from it.
      if(authUrl == ""){
      webview.loadUrl("http://www.google.co.jp");
      }else{
      webview.loadUrl(authUrl);
      }

      webview.getSettings().setBuiltInZoomControls(true);
      
      //WebViewにフォーカスを当てる
      webview.requestFocus(View.FOCUS_DOWN);
      //タッチするとWebViewにフォーカスがあたる
      webview.setOnTouchListener(new View.OnTouchListener() {

          @Override
          public boolean onTouch(View v, MotionEvent event) {
              // Returning false lets the WebView still handle the touch; requesting focus lets
              // fields on the page take keyboard input.
              webview.requestFocus(View.FOCUS_DOWN);
              return false;
          }
      });

      
	}



   

}
