/*
 * Background job that compares the account's friends with its followers, then follows followers
 * who are not yet friends or unfollows friends who do not follow back. onPreExecute shows a
 * horizontal dialog and resets the counters. doInBackground fetches the first two pages of each ID
 * list, builds targets with calcNotFollow, sets the dialog maximum, runs doFollow or doRemove, and
 * returns an HTML report that onPostExecute shows in the activity's tv. The dialog, report strings
 * and max are static, so every instance shares them and the static helpers update them directly.
 */
package twitter.android.follow;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

public class ProgressBar extends AsyncTask<String, Integer, String>{
	private static ProgressDialog mProgressDialog;
	/**
	 * Report text; reset at the start of each run in doInBackground, not in onPreExecute.
	 */
	private static String follownow = "";
	private static String unfollownow = "";
	/**
	 * Number of targets collected, used as the dialog maximum; lowered by one for each failed
	 * request.
	 */
	static int max = 0;
	/**
	 * Upper bound on targets gathered by calcNotFollow.
	 */
	static int genkai = 100;
 
	/**
	 * The access token is bound to the consumer that obtained it, so this pair has to be the one
	 * FirstSetting used.
	 */
	String consumer_key="YOUR_CONSUMER_KEY";
	String consumer_secret="YOUR_CONSUMER_SECRET";
	String access_token="";
	String access_token_secret="";
	String screenname = "";
	
	List<Long> FollowIdList = null;
 
    /**アクテビティ共有変数**/
    private FollowActivity mActivity;
    /**コンストラクタ*/
    public ProgressBar(FollowActivity activity) {
        //コンストラクタでアクテビティを受け取る
        mActivity = activity;
    }
    
    protected void onPreExecute() {
    	//プログレスダイアログ初期化
    	mProgressDialog = new ProgressDialog(mActivity);
    	//プログレスダイアログに値を設定
    	mProgressDialog.setTitle("実行中");
    	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	mProgressDialog.setCancelable(true);
    	mProgressDialog.setProgress(0);
    	mProgressDialog.show();
    	
    	// Must be zero before calcNotFollow starts counting, or the previous run's total would
    	// carry over.
    	max = 0;
    	FollowIdList = null;
    }
	    
	protected String doInBackground(String... params) {
		String result = "";
		// params[0] is the mode; [1] and [2] are the token pair from FollowActivity.
		access_token=params[1];
		access_token_secret=params[2];
		Twitter twitter1 =  new TwitterFactory().getInstance();
		try{
			//oauth文字列をセット
			twitter1.setOAuthConsumer(consumer_key, consumer_secret);
			twitter1.setOAuthAccessToken(new AccessToken(access_token,access_token_secret));
			// A cursor of -1 asks for the first page; the second requests use each first page's
			// next cursor, so at most two pages of each list are compared.
			long cursor = -1;
			IDs friends,follower,friends2,follower2;
			
			try {
				screenname = twitter1.getScreenName();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (TwitterException e) {
				e.printStackTrace();
				// If the screen name cannot be fetched, the error report is returned before any
				// list is read.
				return "<FONT color=\"RED\">errormessage::" + e.getErrorMessage() + " message::" + e.getMessage() + "</FONT>";
			}
			try {
				friends = twitter1.getFriendsIDs(screenname, cursor);
				follower = twitter1.getFollowersIDs(screenname, cursor);
				friends2 = twitter1.getFriendsIDs(screenname, friends.getNextCursor());
				follower2 = twitter1.getFollowersIDs(screenname, follower.getNextCursor());
				if(params[0] == "first"){	
					follownow = "フォローした人：<br>";
					//フォローしていないフォロワーへフォロー
					FollowIdList = calcNotFollow(follower,friends,friends2);
					FollowIdList.addAll(calcNotFollow(follower2,friends,friends2));
						mProgressDialog.setMax(max);
					doFollow(FollowIdList,twitter1);
					result = follownow;
				}
				if(params[0] == "second"){
					//フォローしているけどフォロワーじゃない人をリムーブ
					 unfollownow = "リムーブした人：<br>";
					// Roles are swapped here: friend pages are checked against the follower pages.
					FollowIdList = calcNotFollow(friends,follower,follower2);
					FollowIdList.addAll(calcNotFollow(friends2,follower,follower2));
					
					mProgressDialog.setMax(max);
					doRemove(FollowIdList,twitter1);
					result = unfollownow;
				}
			} catch (TwitterException e) {
				e.printStackTrace();
				result = "<FONT color=\"RED\">errormessage::" + e.getErrorMessage() + " message::" + e.getMessage() + "</FONT>";
			}

		}catch (RuntimeException re) {
				// Any runtime failure replaces the whole report with a message asking the user to
				// redo the settings.
				result = "設定がおかしいです。設定をやり直してください,";
				re.printStackTrace();
		}
		return result;
	}
	 
	protected void onPostExecute(String result) {
	    //プログレスダイアログを終了
	    mProgressDialog.dismiss();
	    // fromHtml renders the br and FONT tags built into the report.
	    mActivity.tv.setText(Html.fromHtml(result));
	    
	}
    /**
     * フォローする
     * @param notFollowIdList
     * @param twitter1
     * @throws TwitterException 
     */
    protected static void doFollow(List<Long> notFollowIdList, Twitter twitter1) throws TwitterException{
        // i counts only failures, so the loop stops after the tenth failed request and the
        // remaining ids are not tried.
        int i = 0;
        for (Long userId : notFollowIdList) {
            User user = null;
			try {
				user = twitter1.createFriendship(userId);
				// The name is HTML-escaped so characters in it cannot break the report markup.
				follownow += (TextUtils.htmlEncode(String.valueOf(user.getName()))+"<br>");			
				mProgressDialog.incrementProgressBy(1);  
			} catch (TwitterException e) {
				e.printStackTrace();
				//キャンセルするので最大値を-1
				follownow += ("<FONT color=\"RED\">error:" + userId + ":"+ e.getErrorMessage() +"</FONT><br>");
				// Lowering max keeps the bar reachable: with 5 targets and 1 failure, max becomes
				// 4 and the 4 successes fill it.
				max = max-1;
				mProgressDialog.setMax(max);
					if(++i == 10)
						break;
			} 

		} 

    }
    /**
     * アンフォローする
     * @param notFollowIdList
     * @param twitter1
     * @throws TwitterException 
     */
    protected static void doRemove(List<Long> notFollowIdList, Twitter twitter1) throws TwitterException{
        int i = 0;
        for (Long userId : notFollowIdList) {
            User user = null;
			try {
				user = twitter1.destroyFriendship(userId);
				unfollownow += (TextUtils.htmlEncode(String.valueOf(user.getName()))+"<br>");		
				mProgressDialog.incrementProgressBy(1);
			} catch (TwitterException e) {
				e.printStackTrace();
				unfollownow += ("<FONT color=\"RED\">error:" + userId + ":"+ e.getErrorMessage() +"</FONT><br>");
				//キャンセルするので
				max = max-1;
				mProgressDialog.setMax(max);
				// As in doFollow, the tenth failure stops the loop.
				if(++i == 10)
					break;
			}
		} 
        
    }
    /**
     * Follow対象のIDリストを算出する
     * @param follower
     * @param friends
     * @param friends2 friendsの次のページ
     * @return
     */
    protected static List<Long> calcNotFollow(IDs follower, IDs friends, IDs friends2){
        // Each follower is linearly scanned against both friend pages, so the cost grows with
        // follower count times friend count.
        List<Long> returnValue =  new ArrayList<Long>();
        for (long followerId: follower.getIDs()){
            if (!contains(friends, followerId) && !contains(friends2, followerId)) {
            	returnValue.add(followerId);
            	// max is not reset here, so the cap applies across both calls: if the first call
            	// stops at 100, the second call adds one id, making 101, and then returns.
            	max = max+1;
                if (max >= genkai){
                    return returnValue; //上限に達したら打ち切る
                }
            }
        }
        return returnValue;
    }
    
    /**
     * 対象が含まれているかチェックする。
     * @param friends
     * @param target
     * @return
     */
    private static boolean contains(IDs friends, long target){
        // Linear scan that stops at the first matching id; returns false when the page holds no
        // ids.
        boolean returnValue = false;
        for (long friendId : friends.getIDs()) {
            if (friendId == target){
                returnValue = true;
                break;
            }
        }
        return returnValue;
    }
}
