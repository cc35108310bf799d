/*
 * Decides when to ask the user for feedback and runs a short chain of dialogs. Dates are stored as
 * epoch milliseconds in a private SharedPreferences file, and 0 means a date was never stored.
 * showFeedbackPopUpIfTimeHasCome checks isTimeToShowCome, shows LikeAppDialog and stamps the show
 * date. A yes answer leads to a dialog that opens the store page and stamps the link-opened date,
 * while a no answer leads to a dialog that hands off to MainActivity.openFeedbackPage. The
 * first-login rule can only fire after addFirstLoginDateIfThereIsNo has stored a date.
 */
package ru.caltaria.stosps.Core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import java.sql.Timestamp;

import ru.caltaria.stosps.MainActivity;

public class FeedbackPopUpController {

    /**
     * First dialog in the chain. Each button opens the next dialog on the activity's fragment
     * manager instead of returning a result, so the yes/no branching happens here.
     */
    public static class LikeAppDialog extends DialogFragment {
        public MainActivity mainActivity;

        /**
         * The activity goes into a field, not the arguments Bundle; a dialog that the system
         * rebuilds takes it from getActivity() in onCreateDialog.
         */
        static LikeAppDialog newInstance(MainActivity mainActivity) {
            LikeAppDialog dialog = new LikeAppDialog();
            dialog.mainActivity = mainActivity;
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mainActivity = (MainActivity) getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);

            builder.setMessage("Вам нравится приложение 100сп?").setPositiveButton("Да", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A yes answer leads to the prompt that asks the user to rate the app.
                    LeaveFeedbackInPlayMarkerDialog.newInstance(mainActivity).show(mainActivity.getFragmentManager(), "leaveFeedbackInPlayMarkerDialog");
                }
            }).setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A no answer leads to the prompt that offers to report a problem.
                    LeaveFeedbackIn100SpFormDialog.newInstance(mainActivity).show(mainActivity.getFragmentManager(), "leaveFeedbackIn100SpFormDialog");
                }
            });

            return builder.create();
        }
    }
    /**
     * Second step after a yes answer. Only its positive button changes any stored state.
     */
    public static class LeaveFeedbackInPlayMarkerDialog extends DialogFragment {
        public MainActivity mainActivity;

        static LeaveFeedbackInPlayMarkerDialog newInstance(MainActivity mainActivity) {
            LeaveFeedbackInPlayMarkerDialog dialog = new LeaveFeedbackInPlayMarkerDialog();
            dialog.mainActivity = mainActivity;
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mainActivity = (MainActivity) getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setMessage("Пожалуйста оцените приложение").setPositiveButton("Оценить", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The date is saved before the app is left, so from then on isTimeToShowCome
                    // never offers the pop-up again, whether or not the user actually rates.
                    setFeedbackLinkOpenedDate();

                    // ACTION_VIEW on the store link lets the system choose which app handles it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.caltaria.stosps"));
                    startActivity(intent);
                }
            }).setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            return builder.create();
        }
    }
    /**
     * Second step after a no answer. It records no date, so only the 30-day interval since the
     * last show decides the next prompt.
     */
    public static class LeaveFeedbackIn100SpFormDialog extends DialogFragment {
        public MainActivity mainActivity;

        static LeaveFeedbackIn100SpFormDialog newInstance(MainActivity mainActivity) {
            LeaveFeedbackIn100SpFormDialog dialog = new LeaveFeedbackIn100SpFormDialog();
            dialog.mainActivity = mainActivity;
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mainActivity = (MainActivity) getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setMessage("Хотите сообщить нам о проблеме?").setPositiveButton("Сообщить", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Navigation to the problem-report page is left to the activity.
                    mainActivity.openFeedbackPage(false);
                }
            }).setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            return builder.create();
        }
    }

    /**
     * All three dates share this one private preferences file.
     */
    private static final String SHARED_PREFERENCES_NAME = "feedbackDates";

    private static final String FIRST_LOGIN_DATE_KEY = "firstLoginDate";
    private static final String FEEDBACK_LINK_OPENED_DATE_KEY = "feedbackLinkOpenedDate";
    private static final String FEEDBACK_POP_UP_SHOW_LAST_DATE_KEY = "feedbackPopUpShowLastDate";

    /**
     * Equals 604,800,000 ms. It applies only while the pop-up has never been shown.
     */
    private static final long FIRST_LOGIN_DATE_THRESHOLD = 7L * 24L * 60L * 60L * 1000L; // 7 days
    /**
     * Equals 2,592,000,000 ms, measured from the last time the pop-up was shown.
     */
    private static final long LAST_SHOW_DATE_THRESHOLD = 30L * 24L * 60L * 60L * 1000L; // 30 days


    /**
     * Stores the first-login time only once: any later call reads a nonzero value and returns
     * without overwriting it. The argument must be non-null because it is unboxed into
     * saveDateByKey's primitive long. A value of 0 would be written but still read back as absent.
     */
    public static void addFirstLoginDateIfThereIsNo(Long firstLoginTimestamp) {
        SharedPreferences datesSharedPreferences = getDatesSharedPreferences();
        long firstLoginDateTimestamp = datesSharedPreferences.getLong(FIRST_LOGIN_DATE_KEY, 0);
        if (firstLoginDateTimestamp != 0) return;

        saveDateByKey(FIRST_LOGIN_DATE_KEY, firstLoginTimestamp);
    }

    /**
     * Returns the same epoch milliseconds as System.currentTimeMillis; the Timestamp wrapper does
     * not change the value.
     */
    private static long getCurrentTimestamp() {
        Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
        return currentTimestamp.getTime();
    }

    /**
     * Depends on AppController.getAppContext(), so it can only be called once that context is
     * available.
     */
    public static SharedPreferences getDatesSharedPreferences() {
        return AppController.getAppContext().getSharedPreferences(SHARED_PREFERENCES_NAME, android.content.Context.MODE_PRIVATE);
    }

    /**
     * Checks the rules in order, and the first stored date decides the result. An opened store
     * link disables the pop-up for good. A previous show allows it again only after 30 days.
     * Otherwise the first login must be more than 7 days old. Example: first login stored at T
     * with no other dates, and now is T + 8 days; since T + 8d > T + 7d, the result is true.
     */
    private static boolean isTimeToShowCome() {
        SharedPreferences datesSharedPreferences = getDatesSharedPreferences();
        long feedbackLinkOpenedLastDateTimestamp = datesSharedPreferences.getLong(FEEDBACK_LINK_OPENED_DATE_KEY, 0);
        if (feedbackLinkOpenedLastDateTimestamp != 0) return false;

        long feedbackPopUpShowLastDateTimestamp = datesSharedPreferences.getLong(FEEDBACK_POP_UP_SHOW_LAST_DATE_KEY, 0);
        if (feedbackPopUpShowLastDateTimestamp != 0) {
            long currentTimestamp = getCurrentTimestamp();
            return currentTimestamp > (feedbackPopUpShowLastDateTimestamp + LAST_SHOW_DATE_THRESHOLD);
        }

        long firstLoginDateTimestamp = datesSharedPreferences.getLong(FIRST_LOGIN_DATE_KEY, 0);
        if (firstLoginDateTimestamp != 0) {
            long currentTimestamp = getCurrentTimestamp();
            return currentTimestamp > (firstLoginDateTimestamp + FIRST_LOGIN_DATE_THRESHOLD);
        }

        // When no date at all is stored, nothing is shown.
        return false;
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory preferences update at once, so a
     * following isTimeToShowCome already sees the new value.
     */
    private static void saveDateByKey(String key, long timestamp) {
        SharedPreferences datesSharedPreferences = getDatesSharedPreferences();
        SharedPreferences.Editor editor = datesSharedPreferences.edit();
        editor.putLong(key, timestamp);
        editor.apply();
    }

    private static void setFeedbackLinkOpenedDate() {
        saveDateByKey(FEEDBACK_LINK_OPENED_DATE_KEY, getCurrentTimestamp());
    }

    private static void setFeedbackPopUpShowLastDate() {
        saveDateByKey(FEEDBACK_POP_UP_SHOW_LAST_DATE_KEY, getCurrentTimestamp());
    }

    /**
     * Shows the dialog chain unconditionally; it neither checks nor records any date.
     */
    public static void showFeedbackPopUp(MainActivity activity) {
        LikeAppDialog.newInstance(activity).show(activity.getFragmentManager(), "likeAppDialog");
    }

    /**
     * The show date is stamped as soon as the dialog is requested, whatever the user answers, so
     * declining or dismissing still starts the 30-day wait. Returns whether the pop-up was shown.
     */
    public static boolean showFeedbackPopUpIfTimeHasCome(MainActivity activity) {
        if (isTimeToShowCome()) {
            showFeedbackPopUp(activity);
            setFeedbackPopUpShowLastDate();

            return true;
        } else {
            return false;
        }
    }

}
