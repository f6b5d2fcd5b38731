/*
 * Robolectric tests of FollowActivity's main screen. launch() opens it the way the launcher would
 * and runs it through to resume. Which buttons show depends only on whether storeToken wrote a
 * token first, so that call has to come before launch(). No server runs here, because this class
 * does not extend WithTwitterStub.
 */
package twitter.android.follow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class FollowActivityTest {

    /** Starts the activity as Android does: through the manifest's launcher entry. */
    static FollowActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent comes from the manifest's launcher entry, so this fails if another
        // activity is made the launcher.
        assertEquals(FollowActivity.class.getName(), intent.getComponent().getClassName());
        // setup() drives the activity through create, start and resume, so views and listeners
        // exist before the tests touch them.
        return (FollowActivity) Robolectric.buildActivity(FollowActivity.class, intent).setup().get();
    }

    @Test
    public void withoutTokenOnlySettingShowsAndBothWaysOpenFirstSetting() {
        FollowActivity activity = launch();
        // With no stored token, only button0 is visible; the other two are INVISIBLE, which keeps
        // their layout space, rather than GONE.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button0).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button1).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button2).getVisibility());

        activity.findViewById(R.id.button0).performClick();
        // getNextStartedActivity removes the intent it returns, so the check after the menu click
        // sees the menu's start, not this one again.
        assertEquals(FirstSetting.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // RoboMenu is a plain in-memory menu, so onCreateOptionsMenu can be called directly
        // without an action bar.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("設定", menu.getItem(0).getTitle());
        activity.onOptionsItemSelected(menu.getItem(0));
        assertEquals(FirstSetting.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    static void storeToken(String token, String secret) {
        Context context = RuntimeEnvironment.getApplication();
        // Each value goes in its own preferences file under its own key, and commit() writes
        // synchronously, so an activity launched next reads them.
        context.getSharedPreferences("pref_accessToken", Context.MODE_PRIVATE).edit().putString("accessToken", token).commit();
        context.getSharedPreferences("pref_accessTokenSecret", Context.MODE_PRIVATE).edit().putString("accessTokenSecret", secret).commit();
    }

    @Test
    public void withTokenFollowAndRemoveShow() {
        // The token follows the stub's "<user id>-<random>" form, but here only its presence
        // matters, since no server is contacted.
        storeToken("1-a", "s");
        FollowActivity activity = launch();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button0).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button2).getVisibility());
    }
}
