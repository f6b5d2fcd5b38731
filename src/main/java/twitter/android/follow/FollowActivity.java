/*
 * Main screen that starts follow-back and remove jobs with the saved token pair. Each follow or
 * remove click rereads the token from SharedPreferences and starts a fresh ProgressBar task with a
 * mode word, and that task later writes its HTML report into tv. At creation the stored values
 * decide which buttons appear: with no token only the setting button shows, otherwise only follow
 * and remove. The options menu opens FirstSetting in either case.
 */
package twitter.android.follow;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class FollowActivity extends Activity {
	public static final int MENU_SETTING = Menu.FIRST;
	/**
	 * Package-private so ProgressBar.onPostExecute can write the task report into it directly.
	 */
	TextView tv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.followfunc);
       
        
        
        tv = (TextView)findViewById(R.id.textView1);
        tv.setText("");
        SharedPreferences pref_accessToken = getSharedPreferences("pref_accessToken",MODE_PRIVATE);
		SharedPreferences pref_accessTokenSecret = getSharedPreferences("pref_accessTokenSecret",MODE_PRIVATE);
		
		//生データ
		String accessToken =pref_accessToken.getString("accessToken", "");
		String accessTokenSecret =pref_accessTokenSecret.getString("accessTokenSecret", "");
		
		//設定ボタン 
		Button setting = (Button)findViewById(R.id.button0);
		setting.setOnClickListener(new View.OnClickListener() {
		@Override public void onClick(View v) {
			startActivity(new Intent(FollowActivity.this,FirstSetting.class));
		  }
		});
		
		//フォロー
        Button follow = (Button)findViewById(R.id.button1);
        follow.setOnClickListener(new View.OnClickListener() {
		@Override public void onClick(View v) {
			
        //ボタンがおされるたびジョブをつくつてる
			
		//oauthkeyとoauthTokenSecretを再取得 
        SharedPreferences pref_accessToken = getSharedPreferences("pref_accessToken",MODE_PRIVATE);
		SharedPreferences pref_accessTokenSecret = getSharedPreferences("pref_accessTokenSecret",MODE_PRIVATE);
        String token = pref_accessToken.getString("accessToken", "");
        String token_secret = pref_accessTokenSecret.getString("accessTokenSecret", "");
			// An AsyncTask instance can run only once, so each click builds a new one.
			ProgressBar task = new ProgressBar(FollowActivity.this);
			// Argument order is mode, token, secret, matching params[0], [1] and [2] in
			// doInBackground; "first" selects following followers back.
			task.execute("first",token,token_secret);
		  }
		});
        
        
        //リムーブ
        Button unfollow = (Button)findViewById(R.id.button2);
        unfollow.setOnClickListener(new View.OnClickListener() {
		@Override public void onClick(View v) {
        //ボタンがおされるたびジョブをつくつてる
			ProgressBar task = new ProgressBar(FollowActivity.this);
			
			SharedPreferences pref_accessToken = getSharedPreferences("pref_accessToken",MODE_PRIVATE);
			SharedPreferences pref_accessTokenSecret = getSharedPreferences("pref_accessTokenSecret",MODE_PRIVATE);
	        String token = pref_accessToken.getString("accessToken", "");
	        String token_secret = pref_accessTokenSecret.getString("accessTokenSecret", "");
			// "second" selects removing friends who do not follow back.
			task.execute("second",token,token_secret);
			
		  }
		});
       //アクセストークンもシークレットもからっぽなら
        if(accessToken == "" && accessTokenSecret == ""){
        	follow.setVisibility(Button.INVISIBLE);
        	unfollow.setVisibility(Button.INVISIBLE);
        }else{
        	setting.setVisibility(Button.INVISIBLE);
        }
    }
    
    
    
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) { 
        boolean result = super.onCreateOptionsMenu(menu); 
        // The MENU_SETTING id is what onOptionsItemSelected matches to open FirstSetting.
        menu.add(0, MENU_SETTING, 0, "設定"); 
        return result; 
    }
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) { 
            switch (item.getItemId()) { 
                case MENU_SETTING: 
                	startActivity(new Intent(FollowActivity.this,FirstSetting.class));
                	return true;
            } 
            return super.onOptionsItemSelected(item); 
    }
    
}
