/*
 * Robolectric tests of LogActivity, which shows LoggerLiveData's lines and can clear them or mail
 * them.
 */
package com.cyteria.home.gen2.provisioning;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.cyteria.home.companion.LoggerLive.LoggerLiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

    private LogActivity showLog() {
        // The log is shared through LoggerLiveData's static methods, so it is reset before the two
        // known lines are added.
        LoggerLiveData.resetValues();
        LoggerLiveData.addValue("first");
        LoggerLiveData.addValue("second");
        return Robolectric.buildActivity(LogActivity.class).setup().get();
    }

    @Test
    public void showsEachLineAndClearEmptiesIt() {
        LogActivity activity = showLog();
        TextView status = activity.findViewById(R.id.textViewStatus);
        // Each line is shown followed by a newline.
        assertEquals("first\nsecond\n", status.getText().toString());

        activity.findViewById(R.id.btnClearLog).performClick();
        // Clear empties both the text view and the LoggerLiveData list itself.
        assertEquals("", status.getText().toString());
        assertEquals(0, LoggerLiveData.get().getValue().size());
    }

    @Test
    public void sendMailsTheLogOrSaysThereIsNoClient() {
        LogActivity activity = showLog();
        activity.findViewById(R.id.btnSendEmail).performClick();

        // The send button starts a chooser wrapping an ACTION_SEND intent whose text is the log.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("first\nsecond\n", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        // With activity checking on, Robolectric throws when no activity handles the chooser, so
        // the activity shows its no-client toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.btnSendEmail).performClick();
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }
}
