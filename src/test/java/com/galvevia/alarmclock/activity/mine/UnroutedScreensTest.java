/*
 * Starts four activities straight from an explicit intent and drives each one through its own
 * controls. bringUp first looks the activity up in the package manager, so a screen missing from
 * the manifest fails before it is launched. Each screen is then checked in turn: the feedback
 * popup and return button, the one-row lists, the rating toast, and the privacy switch toasts.
 */
package com.galvevia.alarmclock.activity.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;

import com.galvevia.alarmclock.R;
import com.galvevia.alarmclock.activity.mine.settings.FeedbackGrade_Activity;
import com.galvevia.alarmclock.activity.mine.settings.Feedback_Activity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Screens nothing in the program opens: declared, and doing what their own code does when started. */
public class UnroutedScreensTest extends MineTestBase {

    static <T extends Activity> T bringUp(Class<T> type) throws Exception {
        // Declared in the manifest, or this throws.
        RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), type), 0);
        // The intent names the class directly, so no intent filter is involved, and get() hands
        // back the started activity for the test to drive.
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type)).get();
    }

    @Test
    public void feedbackGradePrivacyAndGoldDetailWorkWhenStarted() throws Exception {
        Feedback_Activity feedback = bringUp(Feedback_Activity.class);
        // The screenshot button must open a popup. MineTabTest.popup() fetches that popup, and its
        // first entry must accept clicks.
        click(feedback, R.id.addErrorScreenshot);
        PopupWindow popup = MineTabTest.popup();
        assertTrue(popup.isShowing());
        assertTrue(popup.getContentView().findViewById(R.id.first).isClickable());
        click(feedback, R.id.return_feedback);
        assertTrue(feedback.isFinishing());

        FeedbackGrade_Activity grade = bringUp(FeedbackGrade_Activity.class);
        assertEquals(1, rows((ListView) grade.findViewById(R.id.listView_FeedbackGrade)));
        ((RatingBar) grade.findViewById(R.id.ratingBar_FeedbackGrade)).setRating(4);
        // The rating set just above must produce a toast showing the float as Java prints it, so 4
        // appears as "4.0".
        assertEquals("4.0", ShadowToast.getTextOfLatestToast());

        PrivacyActivity privacy = bringUp(PrivacyActivity.class);
        // The switch shows one text when turned on and the other when turned off, so two clicks
        // check both directions.
        click(privacy, R.id.addMeAsFriend_Switch_Privacy);
        assertEquals("开启", ShadowToast.getTextOfLatestToast());
        click(privacy, R.id.addMeAsFriend_Switch_Privacy);
        assertEquals("关闭", ShadowToast.getTextOfLatestToast());
        click(privacy, R.id.return_Privacy);
        assertTrue(privacy.isFinishing());

        GoldDetailActivity gold = bringUp(GoldDetailActivity.class);
        assertEquals(1, rows((ListView) gold.findViewById(R.id.listView_GoldDetail)));
        click(gold, R.id.return_GoldDetail);
        assertTrue(gold.isFinishing());
    }
}
