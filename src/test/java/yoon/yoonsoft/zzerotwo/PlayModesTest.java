/*
 * Covers the play modes that the btn_timerush pop menu picks by item position. As used here, 1 is
 * survival, 3 is a 30-second time rush, 2 is a game with an X tile, and 0 returns to a board
 * showing the plain game's score. Time passes only through BoardFixture.idle on the main looper,
 * so tile spawns and countdowns happen at exact steps. Each round is ended or restarted with a tap
 * or the restart dialog, and the checks confirm that no timer keeps running afterwards.
 */
package yoon.yoonsoft.zzerotwo;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlayModesTest {
    private static String text(TwoMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Rows are joined with '/' so two boards can be compared as one string. The board is assumed
     * square.
     */
    private static String board(MainGame game) {
        StringBuilder rows = new StringBuilder();
        for (int y = 0; y < game.numSquaresX; y++) {
            rows.append(BoardFixture.row(game, y)).append('/');
        }
        return rows.toString();
    }

    /**
     * Writes a different skin preference, then confirms the restart dialog. idle(0) runs only the
     * tasks that are already due.
     */
    private static void restartWithAnotherSkin(TwoMainActivity activity) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("skin", "2").commit();
        activity.findViewById(R.id.btn_restart).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BoardFixture.idle(0);
    }

    @Test
    public void survivalFillsTheBoardThenATapStartsANewRound() {
        ActivityController<TwoMainActivity> controller = Robolectric.buildActivity(TwoMainActivity.class).setup();
        TwoMainActivity activity = controller.get();
        BoardFixture.choose(activity, R.id.btn_timerush, 1);
        BoardFixture.idle(500);
        // Survival starts with 2 tiles and adds one every 500 ms, so 3 are there after the first
        // 500 ms. After the pause and resume, one more spawn brings the count to 4.
        assertEquals(3, BoardFixture.tiles(activity.view.game));
        controller.pause().resume();
        BoardFixture.idle(500);
        assertEquals(4, BoardFixture.tiles(activity.view.game));
        // 6500 ms is 13 more spawns, so 4 + 13 = 17 exceeds the 16 cells of a 4x4 board and the
        // board is sure to be full.
        BoardFixture.idle(6500);
        assertTrue(activity.view.game.isFullGrid());
        assertTrue(activity.view.mSurvivalFail);
        assertTrue(text(activity, R.id.instruction_tv).startsWith(" " + activity.getString(R.string.survival_mode)));
        // Once the round has failed, moves are ignored.
        activity.view.game.move(0);
        assertFalse(activity.view.game.moved);

        BoardFixture.tap(activity);
        assertFalse(activity.view.mSurvivalFail);
        // The tap starts a new round with 2 tiles, and spawning resumes.
        assertEquals(2, BoardFixture.tiles(activity.view.game));
        BoardFixture.idle(500);
        assertEquals(3, BoardFixture.tiles(activity.view.game));

        restartWithAnotherSkin(activity);
        int tiles = BoardFixture.tiles(activity.view.game);
        BoardFixture.idle(1000);
        // After a restart, 1000 ms adds no tile, so the survival timer has stopped and the grid
        // button is clickable again.
        assertEquals(tiles, BoardFixture.tiles(activity.view.game));
        assertTrue(activity.findViewById(R.id.btn_grid).isClickable());
    }

    @Test
    public void timeRushEndsAtZeroAndKeepsTheBest() {
        TwoMainActivity activity = BoardFixture.start();
        BoardFixture.choose(activity, R.id.btn_timerush, 3);
        MainGame game = activity.view.game;
        // Merging 2 and 2 gives a score of 4 inside the time rush.
        BoardFixture.set(game, "2 2 . .", ". . . .", ". . . .", ". . . .");
        game.move(3);
        // The countdown starts when the mode is chosen. It has not run out at 29 s and does run
        // out at 30 s.
        BoardFixture.idle(29000);
        assertFalse(activity.view.mTimeOut);
        BoardFixture.idle(1000);
        assertTrue(activity.view.mTimeOut);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The best of 4 is stored under the key time_rush_4_30.
        assertEquals(4, prefs.getLong("time_rush_4_30", 0));
        game.move(1);
        assertFalse(game.moved);

        // A tap after the time-out resets the score to 0 and shows the 30-second limit again.
        BoardFixture.tap(activity);
        assertFalse(activity.view.mTimeOut);
        assertEquals(0, activity.view.game.score);
        assertTrue(text(activity, R.id.instruction_tv).contains("30"));
        restartWithAnotherSkin(activity);
        // After a restart, a full 30 s passes without a time-out.
        BoardFixture.idle(30000);
        assertFalse(activity.view.mTimeOut);
    }

    @Test
    public void anXTileGameKeepsItsXTileThroughSaveAndLoad() {
        ActivityController<TwoMainActivity> controller = Robolectric.buildActivity(TwoMainActivity.class).setup();
        TwoMainActivity activity = controller.get();
        MainGame game = activity.view.game;
        BoardFixture.set(game, "2 2 . .", ". . . .", ". . . .", ". . . .");
        game.move(3);
        activity.view.draw(new Canvas());
        BoardFixture.choose(activity, R.id.btn_timerush, 2);
        // Removing every character but X shows that switching to the X-tile game placed exactly
        // one X tile.
        assertEquals(1, board(game).replaceAll("[^X]", "").length());
        BoardFixture.set(game, "2 2 X .", ". . . .", ". . . .", ". . . .");
        game.move(3);
        activity.view.draw(new Canvas());

        BoardFixture.choose(activity, R.id.btn_timerush, 0);
        activity.view.draw(new Canvas());
        // Choosing item 0 shows a score of 4 and a best of 4.
        assertEquals("4", text(activity, R.id.score_value));
        assertEquals("4", text(activity, R.id.best_value));
        BoardFixture.choose(activity, R.id.btn_timerush, 2);
        String rows = board(game);
        // The X-tile board is captured, then the screen is torn down. A new screen must load
        // exactly the same rows.
        controller.pause().stop().destroy();

        TwoMainActivity again = Robolectric.buildActivity(TwoMainActivity.class).setup().get();
        assertEquals(rows, board(again.view.game));
    }

    @Test
    public void aThreeByThreeXTileBoardWinsAt256AndLosesWhenTheXBlocks() {
        // These preferences are written before the screen starts, so the first start uses a 3x3
        // board in mode 4, whose target is 256.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("numX", 3).putString("grid_size", "3").putInt("play_mode_current", 4).commit();
        TwoMainActivity activity = BoardFixture.start();
        MainGame game = activity.view.game;
        assertTrue(text(activity, R.id.instruction_tv).contains("256"));
        // Moving left merges 128 and 128 into 256, which wins.
        BoardFixture.set(game, "128 128 X", ". . .", ". . .");
        game.move(3);
        assertEquals(MainGame.GAME_WIN, game.gameState);

        game.newGame();
        // Moving right slides 32 next to 64 and leaves one free cell. Once the new tile fills that
        // cell, X keeps the two 2s in row 0 apart and no other neighbours match, so the game is
        // lost.
        BoardFixture.set(game, "2 X 2", "8 16 8", "32 . 64");
        game.move(1);
        assertEquals(MainGame.GAME_LOST, game.gameState);
    }
}
