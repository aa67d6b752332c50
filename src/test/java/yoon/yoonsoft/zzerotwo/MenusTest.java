/*
 * Drives the main screen's menus, dialogs and keys: the options menu's items and actions, the help
 * dialog on first start, forcing English, the night overlay in the window manager, sharing from
 * the pop menu, and the back-key hint. Default shared preferences carry over between activity
 * starts within one test, and the help and night-mode checks depend on that. Because one test
 * changes the process-wide default locale, the locale is put back after each test.
 */
package yoon.yoonsoft.zzerotwo;

import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {
    /**
     * JUnit builds a new instance for each test, so this holds the locale from before that test.
     */
    private final Locale savedLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(savedLocale);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static List<View> windowViews(Activity activity) {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // The shadow's view list is copied so later additions do not change a snapshot taken
        // earlier.
        return new ArrayList<>(((ShadowWindowManagerImpl) shadowOf(wm)).getViews());
    }

    private static int windowFlags(Activity activity) {
        return activity.getWindow().getAttributes().flags;
    }

    @Test
    public void optionsMenuTogglesFullscreenSwitchesSizeAndOpensSettings() {
        ActivityController<TwoMainActivity> controller = Robolectric.buildActivity(TwoMainActivity.class).setup();
        TwoMainActivity activity = controller.get();
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        int[] ids = {R.id.autorun, R.id.x4, R.id.x5, R.id.x6, R.id.x8, R.id.share, R.id.restart,
                R.id.settings, R.id.fullscreen, R.id.night_mode, R.id.exit};
        // There are eleven ids, and the menu must hold exactly that many items, so a new item
        // needs its id added here.
        assertEquals(ids.length, menu.size());
        for (int id : ids) {
            assertNotNull(menu.findItem(id));
        }

        // Selecting fullscreen twice first sets the window's FLAG_FULLSCREEN and then clears it.
        activity.onOptionsItemSelected(menu.findItem(R.id.fullscreen));
        assertEquals(FLAG_FULLSCREEN, windowFlags(activity) & FLAG_FULLSCREEN);
        activity.onOptionsItemSelected(menu.findItem(R.id.fullscreen));
        assertEquals(0, windowFlags(activity) & FLAG_FULLSCREEN);

        activity.onOptionsItemSelected(menu.findItem(R.id.x5));
        assertEquals(5, activity.view.game.numSquaresX);
        // The 5x5 board chosen from the menu must survive a pause and resume, when the screen
        // rereads its settings.
        controller.pause().resume();
        assertEquals(5, activity.view.game.numSquaresX);

        activity.onOptionsItemSelected(menu.findItem(R.id.settings));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpDialogShowsOnTheFirstStartOnly() {
        // On a fresh start the help dialog shows and carries the help_msg_2 text.
        TwoMainActivity first = BoardFixture.start();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(first.getString(R.string.help_msg_2),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Clearing the shadows' dialog records means the next check can only see a dialog shown by
        // the second start. Preferences persist from the first start, so no help dialog should
        // appear.
        ShadowDialog.reset();
        ShadowAlertDialog.reset();
        BoardFixture.start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void useEnglishForcesTheEnglishLocale() {
        // KOREA is set first, so the assertion can pass only if starting the screen switched the
        // locale to English.
        Locale.setDefault(Locale.KOREA);
        prefs().edit().putBoolean("use_english", true).commit();
        BoardFixture.start();
        assertEquals(Locale.ENGLISH, Locale.getDefault());
    }

    @Test
    public void nightButtonAddsAndRemovesTheOverlayAndTheSupportScreenFollows() {
        TwoMainActivity activity = BoardFixture.start();
        View button = activity.findViewById(R.id.btn_nightmode);
        List<View> before = windowViews(activity);

        button.performClick();
        assertTrue(button.isSelected());
        assertTrue(prefs().getBoolean("night_mode", false));
        List<View> added = windowViews(activity);
        // Removing the views that were there before leaves only the one overlay that the click
        // added.
        added.removeAll(before);
        assertEquals(1, added.size());
        View overlay = added.get(0);
        assertTrue(overlay instanceof TextView);

        // A support screen started while night_mode is stored as true adds its own overlay to its
        // window.
        ContributionActivity support =
                Robolectric.buildActivity(ContributionActivity.class).setup().get();
        assertNotNull(support.mNightView);
        assertTrue(windowViews(support).contains(support.mNightView));

        // A second click undoes all three: it clears the selection, stores false and removes the
        // overlay.
        button.performClick();
        assertFalse(button.isSelected());
        assertFalse(prefs().getBoolean("night_mode", true));
        assertFalse(windowViews(activity).contains(overlay));
    }

    @Test
    public void settingsPopMenuShareSendsTheBestScore() {
        TwoMainActivity activity = BoardFixture.start();
        // The best is set before the menu opens so the shared text can be checked for 4096.
        activity.view.game.highScore = 4096;
        activity.findViewById(R.id.btn_switch).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Running the looper lets the list lay out its rows, so getChildAt returns one.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) popup.getContentView();
        View share = list.getChildAt(1);
        assertEquals(activity.getString(R.string.share), ((TextView) share).getText().toString());
        list.performItemClick(share, 1, 1);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send intent in EXTRA_INTENT. Its text must contain share_score
        // formatted with 4096 as a long.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                .contains(String.format(activity.getString(R.string.share_score), 4096L)));
        assertFalse(popup.isShowing());
    }

    @Test
    public void firstBackPressShowsTheExitHintAndStays() {
        TwoMainActivity activity = BoardFixture.start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back is consumed and only shows the exit toast; the activity does not finish on this
        // first press.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(activity.getString(R.string.exit_tips), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
