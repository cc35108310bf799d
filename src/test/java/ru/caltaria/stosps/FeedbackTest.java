/*
 * Covers the rate-the-app dialogs and when they become due. click finds a dialog fragment by tag,
 * presses one of its buttons and idles the main looper so the next dialog or intent appears. The
 * first test walks both answers, including across activity recreation. The second sets dates in
 * the controller's preferences directly and checks each timing threshold.
 */
package ru.caltaria.stosps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.caltaria.stosps.Core.FeedbackPopUpController;

/** The feedback pop-up, and its timing rules. */
public class FeedbackTest extends AppHost {
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static void click(MainActivity activity, String tag, int button) {
        // Fragment transactions are applied later, so pending ones are run first; otherwise the
        // dialog that was just shown might not be found yet.
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        // Lets work posted by the click, such as showing the next dialog, run before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void yesLeadsToStoreAndNoToFeedbackPageAlsoAfterRotation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        FeedbackPopUpController.showFeedbackPopUp(activity);
        click(activity, "likeAppDialog", DialogInterface.BUTTON_POSITIVE);
        // Yes and then yes lead to the store page for the app's package, and the date of that is
        // recorded.
        click(activity, "leaveFeedbackInPlayMarkerDialog", DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=ru.caltaria.stosps", store.getDataString());
        assertNotEquals(0, FeedbackPopUpController.getDatesSharedPreferences().getLong("feedbackLinkOpenedDate", 0));

        FeedbackPopUpController.showFeedbackPopUp(activity);
        // The dialog is added before recreation, so the test then presses buttons on the copy that
        // the recreated activity restored.
        activity.getFragmentManager().executePendingTransactions();
        activity = controller.recreate().get();
        click(activity, "likeAppDialog", DialogInterface.BUTTON_NEGATIVE);
        // No and then yes lead to the app's own feedback page with a model parameter.
        click(activity, "leaveFeedbackIn100SpFormDialog", DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(activity.getActiveCatalogView().getWebView()).getLastLoadedUrl().startsWith(MainActivity.BASE_URL + "/feedback?model="));
    }

    @Test
    public void popUpIsDueAWeekAfterFirstLoginThenMonthlyAndNeverAfterStoreLink() {
        MainActivity activity = launch();
        SharedPreferences dates = FeedbackPopUpController.getDatesSharedPreferences();
        long now = System.currentTimeMillis();

        // With no first-login date stored, the pop-up is not due.
        assertFalse(FeedbackPopUpController.showFeedbackPopUpIfTimeHasCome(activity));
        FeedbackPopUpController.addFirstLoginDateIfThereIsNo(now - 6 * DAY);
        assertFalse(FeedbackPopUpController.showFeedbackPopUpIfTimeHasCome(activity));
        // A second call keeps the date already stored, so it stays six days ago.
        FeedbackPopUpController.addFirstLoginDateIfThereIsNo(now - 100 * DAY);
        assertEquals(now - 6 * DAY, dates.getLong("firstLoginDate", 0));

        dates.edit().putLong("firstLoginDate", now - 8 * DAY).commit();
        // Eight days after first login the pop-up is due; showing it records a last-show date, so
        // an immediate second check is false.
        assertTrue(FeedbackPopUpController.showFeedbackPopUpIfTimeHasCome(activity));
        assertFalse(FeedbackPopUpController.showFeedbackPopUpIfTimeHasCome(activity));

        dates.edit().putLong("feedbackPopUpShowLastDate", now - 29 * DAY).commit();
        assertFalse(FeedbackPopUpController.showFeedbackPopUpIfTimeHasCome(activity));
        // 29 days after the last show is too soon and 31 days is enough, so the monthly threshold
        // lies between them.
        dates.edit().putLong("feedbackPopUpShowLastDate", now - 31 * DAY).commit();
        assertTrue(FeedbackPopUpController.showFeedbackPopUpIfTimeHasCome(activity));

        // Once the store link has been opened, even a year ago, the pop-up is not shown again
        // although it would otherwise be due.
        dates.edit().putLong("feedbackPopUpShowLastDate", now - 31 * DAY).putLong("feedbackLinkOpenedDate", now - 365 * DAY).commit();
        assertFalse(FeedbackPopUpController.showFeedbackPopUpIfTimeHasCome(activity));
    }
}
