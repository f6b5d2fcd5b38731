/*
 * End-to-end tests of the follow (button1) and remove (button2) jobs against TwitterStub. Each
 * test signs in with openSignInAndTypePin first, which stores a token for user 1. run() then
 * clicks a button on a fresh main screen and pumps the main looper until the activity's tv shows a
 * result, and red() pulls out the red error lines. Checks look both at the text and at the stub's
 * follows list, whose entries are [follower, followed].
 */
package twitter.android.follow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FollowJobsTest extends WithTwitterStub {

    /** Clicks a button of the main screen and waits, as Android runs the AsyncTask, for the result it shows. */
    static Spanned run(int button) throws InterruptedException {
        // Launched after sign-in so the activity finds the stored token.
        FollowActivity activity = FollowActivityTest.launch();
        activity.findViewById(button).performClick();
        // The progress dialog must be up straight after the click, which shows the job runs
        // asynchronously.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Polls at most 400 × 50 ms = 20 s: each sleep gives the background thread time for its
        // HTTP calls, and idle() runs what it posted to the main looper. The loop stops once tv
        // has text; on timeout the asserts below fail instead of hanging.
        for (int i = 0; i < 400 && activity.tv.length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The dialog must be dismissed by the time the result is shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return (Spanned) activity.tv.getText();
    }

    /** The lines shown in red. */
    static List<String> red(Spanned text) {
        List<String> lines = new ArrayList<>();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            // Every coloured span must be red; a span of any other colour fails the test.
            assertEquals(Color.RED, span.getForegroundColor());
            lines.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        return lines;
    }

    @Test
    public void followFollowsBackFollowersNotFollowed() throws Exception {
        openSignInAndTypePin().findViewById(R.id.button1).performClick();
        String text = run(R.id.button1).toString();
        // 4294967299 is 2^32+3, beyond int range; cut to an int it would become id 3, so following
        // it checks that ids stay longs.
        assertTrue(stub.follows.containsAll(List.of(List.of(1L, 3L), List.of(1L, 4L), List.of(1L, 4294967299L))));
        // Display names follow the header, one per line.
        assertEquals("フォローした人：\nCarol\nDave\nFrank\n", text);
    }

    @Test
    public void followReadsSecondPageOfFollowersAgainstAllFriends() throws Exception {
        openSignInAndTypePin().findViewById(R.id.button1).performClick();
        // 4998 more friends who follow back fill the first pages (5000 each); then alice follows frank, on
        // the first page of followers and the second of friends, and dave follows her, on the second page.
        stub.follows.remove(List.of(4L, 1L));
        // Adds 4998 mutual follows, ids 1000–5997, so the first pages (PAGE = 5000) fill up.
        for (long id = 1000; id < 5998; id++) {
            stub.follows.add(List.of(id, 1L));
            stub.follows.add(List.of(1L, id));
        }
        stub.follows.add(List.of(1L, 4294967299L));
        stub.follows.add(List.of(4L, 1L));
        // Frank is missing because his friends entry is on page two, and Dave appears from page
        // two of followers, so both lists must be read past their first page.
        assertEquals("フォローした人：\nCarol\nDave\n", run(R.id.button1).toString());
    }

    @Test
    public void removeUnfollowsFriendsNotFollowingBack() throws Exception {
        openSignInAndTypePin().findViewById(R.id.button1).performClick();
        String text = run(R.id.button2).toString();
        // User 5 did not follow back and is unfollowed; user 2 does and is kept.
        assertFalse(stub.follows.contains(List.of(1L, 5L)));
        assertTrue(stub.follows.contains(List.of(1L, 2L)));
        assertEquals("リムーブした人：\nErin\n", text);
    }

    @Test
    public void unknownFollowersGetRedLinesUpToTenAndOthersAreStillFollowed() throws Exception {
        openSignInAndTypePin().findViewById(R.id.button1).performClick();
        // Ids 90–100 are 11 followers with no user record, so each follow attempt gets 404 with
        // code 108.
        for (long id = 90; id <= 100; id++)
            stub.follows.add(List.of(id, 1L));
        List<String> red = red(run(R.id.button1));
        // 11 failures give 10 red lines, the cap. The first is for id 90, in the form
        // error:<id>:<message>, and the known followers are still followed.
        assertEquals(10, red.size());
        assertEquals("error:90:No user has that id.", red.get(0));
        assertTrue(stub.follows.containsAll(List.of(List.of(1L, 3L), List.of(1L, 4L))));
    }

    @Test
    public void rejectedTokenShowsErrorMessage() throws Exception {
        // The stub never issued this token, so every REST call gets 401 with code 89.
        FollowActivityTest.storeToken("1-notissued", "secret");
        // A rejected token shows as a red line beginning "errormessage::" plus the server's
        // message.
        assertTrue(red(run(R.id.button2)).get(0).startsWith("errormessage::Invalid or expired token."));
    }
}
