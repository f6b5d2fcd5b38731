/*
 * Tests of PIN sign-in in FirstSetting against TwitterStub. openSignInAndTypePin loads the
 * authorize page and types its PIN, and a click on button1 trades that PIN for an access token. A
 * correct PIN must store the token and secret and open the main screen; a wrong one must only show
 * a toast.
 */
package twitter.android.follow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends WithTwitterStub {

    @Test
    public void pinFromAuthorizePageStoresIssuedTokenAndOpensMainScreen() throws Exception {
        FirstSetting activity = openSignInAndTypePin();
        activity.findViewById(R.id.button1).performClick();

        String token = activity.getSharedPreferences("pref_accessToken", Context.MODE_PRIVATE).getString("accessToken", "");
        // The stub maps each issued token to its user's id; 1 is the user on the authorize page.
        assertEquals(Long.valueOf(1), stub.accessTokens.get(token));
        assertFalse(activity.getSharedPreferences("pref_accessTokenSecret", Context.MODE_PRIVATE)
                .getString("accessTokenSecret", "").isEmpty());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FollowActivity.class.getName(), next.getComponent().getClassName());
        // isFinishing shows FirstSetting called finish() after starting the main screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pinOfAnotherLengthOrWrongPinShowsToastAndStoresNothing() throws Exception {
        FirstSetting activity = openSignInAndTypePin();
        EditText pin = activity.findViewById(R.id.editText1);
        String right = pin.getText().toString();
        // Two wrong PINs: one digit too many, and seven digits with the last changed; for example
        // 1234567 gives 12345670 and 1234560.
        for (String wrong : List.of(right + "0", right.substring(0, 6) + (right.endsWith("0") ? "1" : "0"))) {
            pin.setText(wrong);
            activity.findViewById(R.id.button1).performClick();

            assertEquals("何かがおかしいです", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.getSharedPreferences("pref_accessToken", Context.MODE_PRIVATE).contains("accessToken"));
            assertNull(shadowOf(activity).getNextStartedActivity());
            // The stub issues a token only on a PIN match, so its token map stays empty.
            assertTrue(stub.accessTokens.isEmpty());
        }
        // One toast per wrong attempt.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
