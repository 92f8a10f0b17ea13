/*
 * Robolectric drives one run of AppActivity and prints what each step caused. The run method
 * launches the activity, sends the requested messages and then pauses the activity, calling report
 * after every step. report drains four channels: the Unity-tag log, started intents, toasts and
 * the latest dialog. The three fields are cursors shared by run and report, so each report prints
 * only what is new since the previous one.
 */
package com.evvolia.throwball;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.evvolia.throwball.AppActivity.MESSAGE;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the host's and the game's scripts' part. Android launches AppActivity, each
 * MESSAGE named in -Dsend=NAME[:text],... goes through AppActivity.Instance.send, and what came of
 * it is printed; at the end the activity pauses, as when the player leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class AppActivityExample
{
    /**
     * Index of the first Unity-tag log entry not yet printed. report moves it to the end of the
     * log, and the REWARD wait compares the log size to it to see that something new arrived.
     */
    private int _logsSeen = 0;
    /**
     * Toast count at the last report. It is set once after start, so the start toast, already
     * counted in the start line, is not printed again as new.
     */
    private int _toastsSeen = 0;
    /**
     * The dialog state last printed, so a line appears only when the dialog goes from shown to
     * hidden or back.
     */
    private boolean _dialogShowing = false;

    @Test
    public void run() throws InterruptedException
    {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent names the manifest's launcher class, which the start line prints,
        // while buildActivity always builds AppActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start and resume, so AppActivity.Instance and
        // UnityPlayer.currentActivity are read only after it.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, launch).setup();
        System.out.println("== start: " + launch.getComponent().getClassName() + " launched, UnityPlayer.currentActivity "
                + (UnityPlayer.currentActivity == AppActivity.Instance ? "is" : "is not") + " AppActivity.Instance, "
                + ShadowToast.shownToastCount() + " toast shown");
        _toastsSeen = ShadowToast.shownToastCount();
        report(controller.get());

        // With no send property the split gives one empty item, which is skipped. For example
        // -Dsend=TOAST:hi,SHARE gives TOAST with "hi", then SHARE with no text.
        for (String item : System.getProperty("send", "").split(",")) {
            if (item.isEmpty()) continue;
            // Only the first colon splits the item, so TOAST:a:b sends the text "a:b".
            int colon = item.indexOf(':');
            String name = colon < 0 ? item : item.substring(0, colon);
            MESSAGE message;
            try {
                // valueOf is case-sensitive and throws on any name that is not a constant, so
                // "toast" is skipped.
                message = MESSAGE.valueOf(name);
            } catch (IllegalArgumentException e) {
                System.out.println("== " + name + ": no MESSAGE, skipped");
                continue;
            }
            System.out.println("== send(" + name + (colon < 0 ? "" : ", \"" + item.substring(colon + 1) + "\"") + ")");
            // Messages travel as ordinals, so the number AppActivity receives follows the
            // declaration order of MESSAGE.
            if (colon < 0) AppActivity.Instance.send(message.ordinal());
            else AppActivity.Instance.send(message.ordinal(), item.substring(colon + 1));
            if (message == MESSAGE.REWARD) {
                // Reward asks from its own thread: wait for the answer, at most as long as its two timeouts
                shadowOf(Looper.getMainLooper()).idle();
                // The wait ends as soon as the Unity-tag log has any entry past _logsSeen, or
                // after 11000 ms.
                for (long end = System.currentTimeMillis() + 11000;
                        ShadowLog.getLogsForTag(UnityPlayer.TAG).size() == _logsSeen && System.currentTimeMillis() < end; ) {
                    Thread.sleep(50);
                }
            }
            report(controller.get());
        }

        System.out.println("== the activity pauses");
        // The final report shows what pausing sends to the engine and whether it closes the
        // dialog.
        controller.pause();
        report(controller.get());
    }

    private void report(AppActivity activity)
    {
        // Runs the tasks queued on the main looper, so work that send posted through a handler
        // shows up before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        for (; _logsSeen < logs.size(); _logsSeen++) {
            System.out.println("   to the engine: " + logs.get(_logsSeen).msg);
        }
        // getNextStartedActivity removes each intent it returns, so every started intent is
        // printed once, in the order it was started.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // A chooser carries the intent being shared in EXTRA_INTENT. A plain view intent has
            // none, so its data address is printed instead.
            Intent shared = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            System.out.println("   intent started: " + intent.getAction() + " " + (shared == null ? intent.getData()
                    : "of " + shared.getAction() + " " + shared.getType() + " \"" + shared.getStringExtra(Intent.EXTRA_TEXT) + "\""));
        }
        // If several toasts came between two reports, only the latest is printed, but the count
        // catches up to all of them.
        if (ShadowToast.shownToastCount() > _toastsSeen) {
            _toastsSeen = ShadowToast.shownToastCount();
            System.out.println("   toast (" + (ShadowToast.getLatestToast().getDuration() == Toast.LENGTH_LONG ? "long" : "short")
                    + "): " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean showing = dialog != null && dialog.isShowing();
        if (showing != _dialogShowing) {
            _dialogShowing = showing;
            // The cast means any dialog shown while this runs must be a ProgressDialog, or the
            // report throws ClassCastException.
            System.out.println("   dialog " + (showing ? "shown: " + shadowOf((ProgressDialog) dialog).getMessage() : "hidden"));
        }
    }
}
