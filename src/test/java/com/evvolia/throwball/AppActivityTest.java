/*
 * Tests AppActivity's message handling under Robolectric, standing in for the game's scripts.
 * launch builds a fresh activity before each test, so AppActivity.Instance points at it. Each test
 * sends a MESSAGE ordinal through Instance, idles the main looper, and then checks what resulted:
 * started intents, toasts, the wait dialog, or the Unity-tag log in which the UnityPlayer stub
 * records each message to the engine. The REWARD tests point the JVM's HTTP proxy at a local port
 * and poll, because the answer arrives from another thread.
 */
package com.evvolia.throwball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.evvolia.throwball.AppActivity.MESSAGE;
import com.evvolia.utils.JNIManager;
import com.evvolia.utils.Plugins;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest
{
    /**
     * Kept so a test can drive later lifecycle steps, such as pause.
     */
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void launch()
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start and resume, so the start toast and Instance exist before any
        // test body runs.
        controller = Robolectric.buildActivity(AppActivity.class, launch).setup();
        activity = controller.get();
    }

    /**
     * A null text picks the one-argument send. The idle afterwards runs handler-posted work, so
     * assertions see its effects.
     */
    private void send(MESSAGE message, String text)
    {
        if (text == null) AppActivity.Instance.send(message.ordinal());
        else AppActivity.Instance.send(message.ordinal(), text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each entry reads gameObject.method(message), as the stub logs it. Exact-list assertions
     * therefore count on the log holding only the current test's entries.
     */
    private List<String> engine()
    {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) messages.add(item.msg);
        return messages;
    }

    /**
     * Takes the next started intent and removes it from the queue, so consecutive calls each see
     * their own intent. If nothing was started, the intent is null and the test fails with an
     * exception.
     */
    private String started(MESSAGE message, String text)
    {
        send(message, text);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void startLaunchesTheEngineActivity()
    {
        assertSame(activity, AppActivity.Instance);
        assertSame(activity, UnityPlayer.currentActivity);
        assertNotNull(activity.sendHandler);
        // Starting the activity shows exactly one toast, and that toast is long.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void toastShowsTheText()
    {
        send(MESSAGE.TOAST, "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void waitDialogShowsAndHidesThenRestoresTouch()
    {
        // Hiding before any show finds no dialog and tells the engine nothing.
        send(MESSAGE.HIDE_WAIT_DIALOG, null);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(engine().isEmpty());

        send(MESSAGE.SHOW_WAIT_DIALOG, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A second show reuses the same dialog rather than creating another.
        send(MESSAGE.SHOW_WAIT_DIALOG, null);
        assertSame(dialog, ShadowDialog.getLatestDialog());

        send(MESSAGE.HIDE_WAIT_DIALOG, null);
        assertFalse(dialog.isShowing());
        // Hiding the shown dialog sends TOUCH_RESTORE once, as Adapter.receive with its ordinal.
        assertEquals(Arrays.asList("Adapter.receive(" + MESSAGE.TOUCH_RESTORE.ordinal() + ")"), engine());
    }

    @Test
    public void studioPagesOpen()
    {
        assertEquals("https://www.facebook.com/examplestudioen", started(MESSAGE.SHOW_FACEBOOK, null));
        assertEquals("https://www.youtube.com/@examplestudio", started(MESSAGE.SHOW_YOUTUBE, null));
        assertEquals("https://examplestudio.zendesk.com/hc", started(MESSAGE.ZENDESK, null));
    }

    @Test
    public void moreGamesOpenTheStore()
    {
        assertEquals("https://play.google.com/store/apps/developer?id=examplestudio", started(MESSAGE.MOREGAMES_DEV, null));
        // The "more" search queries the store for examplestudio.
        assertEquals("https://play.google.com/store/search?c=apps&q=examplestudio", started(MESSAGE.MOREGAMES_MORE, null));
        // The text sent with MOREGAMES_GAME becomes the id in the details address.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.game", started(MESSAGE.MOREGAMES_GAME, "com.example.game"));
    }

    @Test
    public void shareOffersTheAppNameAndStoreAddress()
    {
        send(MESSAGE.SHARE, null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        // The shared text is the app name, one space, and the store address for the app's own
        // package.
        assertEquals("throwball https://play.google.com/store/apps/details?id=com.evvolia.throwball",
                shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pauseTellsTheEngineAndClosesTheWaitDialog()
    {
        send(MESSAGE.SHOW_WAIT_DIALOG, null);
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Pausing sends PAUSE, GAMECLEAR and ENEMY_LEFT in that order. TOUCH_RESTORE comes last,
        // the same message that hiding the wait dialog sends.
        assertEquals(Arrays.asList("Adapter.receive(" + MESSAGE.PAUSE.ordinal() + ")",
                "Adapter.receive(" + MESSAGE.GAMECLEAR.ordinal() + ")",
                "Adapter.receive(" + MESSAGE.ENEMY_LEFT.ordinal() + ")",
                "Adapter.receive(" + MESSAGE.TOUCH_RESTORE.ordinal() + ")"), engine());
    }

    @Test
    public void unknownMessageDoesNothing()
    {
        // An ordinal past the last constant starts nothing, shows no toast beyond the start toast,
        // does not finish the activity and tells the engine nothing.
        AppActivity.Instance.send(MESSAGE.values().length + 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        assertTrue(engine().isEmpty());
    }

    /** Sends REWARD with the JVM's HTTP proxy at 127.0.0.1:port and waits for the answer, which comes from another thread. */
    private List<String> reward(String idx, int port) throws InterruptedException
    {
        // The previous proxy settings are saved so the finally block can restore them or clear
        // them, and later tests are not routed through the port.
        String host = System.getProperty("http.proxyHost"), proxyPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        try {
            send(MESSAGE.REWARD, idx);
            // Polls every 50 ms for up to 15000 ms and stops at the first engine entry.
            for (long end = System.currentTimeMillis() + 15000; engine().isEmpty() && System.currentTimeMillis() < end; ) Thread.sleep(50);
            return engine();
        } finally {
            if (host == null) System.clearProperty("http.proxyHost"); else System.setProperty("http.proxyHost", host);
            if (proxyPort == null) System.clearProperty("http.proxyPort"); else System.setProperty("http.proxyPort", proxyPort);
        }
    }

    @Test
    public void rewardSendsTheServersStepToTheEngine() throws Exception
    {
        // Runs RewardServer from its source in a child JVM with port 0. The relative path means
        // the tests must run from the directory that holds stubs.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/reward/RewardServer.java", "0")
                .redirectErrorStream(true).start();
        try {
            // The server's first output line ends in ":port". Because stderr is merged into that
            // stream, an error printed first would break the port parse.
            String listening = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            int port = Integer.parseInt(listening.substring(listening.lastIndexOf(':') + 1));
            // For idx "2" the server's table must hold step 3 for the game's gameid, which the
            // engine receives as ordinal|3.
            assertEquals(Arrays.asList("Adapter.receiveInt(" + MESSAGE.REWARD.ordinal() + "|3)"), reward("2", port));
        } finally {
            server.destroy();
        }
    }

    @Test
    public void rewardIsMinusOneWhenTheServerCantBeReached() throws Exception
    {
        int port;
        // Binding port 0 and closing the socket at once yields a loopback port that nothing
        // listens on, so the proxy connection fails.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // When the server cannot be reached, the engine receives -1 as the step.
        assertEquals(Arrays.asList("Adapter.receiveInt(" + MESSAGE.REWARD.ordinal() + "|-1)"), reward("2", port));
    }

    @Test
    public void crossPromotionJoinsFieldsWithBars()
    {
        activity.NativeCrossSet("Title", "icon.png", "com.example.game", 3, "head", "main", 1);
        activity.NativeMoreSet("7", "a", "b", "c", "https://example.com", 0, 1);
        activity.NativeInstallPackage("com.example.game");
        // Every argument is joined with "|", ints written in decimal, and sent to CrossManager or
        // MoreManager.
        assertEquals(Arrays.asList("CrossManager.NativeCrossSet(Title|icon.png|com.example.game|3|head|main|1)",
                "MoreManager.NativeMoreSet(7|a|b|c|https://example.com|0|1)",
                "MoreManager.NativeInstallPackage(com.example.game)"), engine());
    }

    @Test
    public void pluginsAnswerTheScripts()
    {
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRANCE);
            // Language codes tested: France gives fr; zh-CN, zh-Hans-CN and zh-SG all give zhs;
            // zh-TW gives zht.
            assertEquals("fr", Plugins.Instance().GetLanguageCode());
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            assertEquals("zhs", Plugins.Instance().GetLanguageCode());
            Locale.setDefault(Locale.forLanguageTag("zh-Hans-CN"));
            assertEquals("zhs", Plugins.Instance().GetLanguageCode());
            Locale.setDefault(new Locale("zh", "SG"));
            assertEquals("zhs", Plugins.Instance().GetLanguageCode());
            Locale.setDefault(Locale.TRADITIONAL_CHINESE);
            assertEquals("zht", Plugins.Instance().GetLanguageCode());
        } finally {
            // Restores the default locale so later tests are not affected.
            Locale.setDefault(before);
        }

        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("kr");
        // The national code comes from the telephony network country, here set to kr.
        assertEquals("kr", Plugins.Instance().GetNationalCode());

        Plugins.Instance().ToastMessage("long one");
        assertEquals("long one", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        assertEquals("1.0.3", Plugins.Instance().getVersionName());
    }

    @Test
    public void jniManagerFormatsMessagesForTheAdapter()
    {
        JNIManager.GameStart(true, new byte[] {1, 2}, new byte[] {3});
        JNIManager.callbackAchievement("first_throw");
        JNIManager.receive(MESSAGE.DATA.ordinal(), new byte[] {5, -1});
        JNIManager.receive(MESSAGE.REWARD.ordinal(), 2);
        // true becomes 1, bytes inside one array are joined with commas, and separate arrays are
        // joined with "|". For receiveByteArray each byte is written unsigned and "|"-separated,
        // so -1 appears as 255.
        assertEquals(Arrays.asList("Adapter.gamestart(1|1,2|3)",
                "Adapter.receiveString(" + MESSAGE.ACHI_UNLOCK.ordinal() + "|first_throw)",
                "Adapter.receiveByteArray(" + MESSAGE.DATA.ordinal() + "|5|255)",
                "Adapter.receiveInt(" + MESSAGE.REWARD.ordinal() + "|2)"), engine());
    }
}
