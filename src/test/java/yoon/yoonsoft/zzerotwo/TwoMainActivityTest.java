/*
 * Robolectric tests that drive TwoMainActivity through swipes, key presses, taps, buttons and
 * dialogs, then check the MainGame state and the on-screen text. Each test starts a fresh activity
 * with BoardFixture.start and lays out a board with BoardFixture.set, one string per row, where
 * "." leaves a cell empty. Timed behaviour such as the auto run is advanced with
 * BoardFixture.idle.
 */
package yoon.yoonsoft.zzerotwo;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TwoMainActivityTest {
    /**
     * Rows alternate their values and so do columns, so no two neighbours match and the single
     * empty cell is the only room left; the tests expect move(0) on this board to end in
     * GAME_LOST.
     */
    private static final String[] NO_MOVE_AFTER_UP = {"8 16 8 .", "16 8 16 32", "8 16 8 64", "16 8 16 32"};

    /**
     * The cast throws ClassCastException if the id does not belong to a TextView.
     */
    private static String text(TwoMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startsWithTwoTilesAndTheTarget() {
        TwoMainActivity activity = BoardFixture.start();
        LinearLayout board = activity.findViewById(R.id.view_layout);
        assertSame(activity.view, board.getChildAt(0));
        assertEquals(2, BoardFixture.tiles(activity.view.game));
        assertEquals("0", text(activity, R.id.score_value));
        assertTrue(text(activity, R.id.instruction_tv).contains("2048"));
    }

    @Test
    public void aMergingSwipeScoresAndUndoTakesItBackOnce() {
        TwoMainActivity activity = BoardFixture.start();
        MainGame game = activity.view.game;
        BoardFixture.set(game, "2 2 . .", ". . . .", ". . . .", ". . . .");
        LinearLayout screen = activity.findViewById(R.id.ll_layout);
        // The gesture goes from x=300 to x=90, so it travels 210 px across but only 10 px down;
        // the test expects it to count as a leftward swipe that merges the two 2s.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 310, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 310, 0));
        assertTrue(BoardFixture.row(game, 0).startsWith("4 "));
        assertEquals(2, BoardFixture.tiles(game));
        // The score rises by the merged tile's value, 2+2=4, and best follows it because a fresh
        // run starts at 0.
        assertEquals("4", text(activity, R.id.score_value));
        assertEquals("4", text(activity, R.id.best_value));

        activity.findViewById(R.id.btn_undo).performClick();
        assertEquals("2 2 . .", BoardFixture.row(game, 0));
        assertEquals(2, BoardFixture.tiles(game));
        assertEquals(0, game.score);
        // After one undo, a second press leaves this newly set board alone, so undo reverts one
        // move at most.
        BoardFixture.set(game, "2 . . .", ". . . .", ". . . .", ". . . .");
        activity.findViewById(R.id.btn_undo).performClick();
        assertEquals("2 . . .", BoardFixture.row(game, 0));
    }

    @Test
    public void aWinWaitsForATapThenGoesOnEndless() {
        TwoMainActivity activity = BoardFixture.start();
        MainGame game = activity.view.game;
        BoardFixture.set(game, "1024 1024 . .", ". . . .", ". . . .", ". . . .");
        // Merging the two 1024s makes 2048, which is expected to switch the state to GAME_WIN.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(MainGame.GAME_WIN, game.gameState);
        // While the win screen shows, moves are ignored and moved stays false.
        game.move(1);
        assertFalse(game.moved);

        BoardFixture.tap(activity);
        assertEquals(MainGame.GAME_ENDLESS, game.gameState);
        assertEquals(activity.getString(R.string.endless_mode_text), text(activity, R.id.instruction_tv));
        // A second 2048 made in endless mode must not bring back GAME_WIN.
        BoardFixture.set(game, "1024 1024 . .", ". . . .", ". . . .", ". . . .");
        game.move(3);
        assertEquals(MainGame.GAME_ENDLESS, game.gameState);
    }

    @Test
    public void aLostBoardStartsANewGameOnATap() {
        TwoMainActivity activity = BoardFixture.start();
        MainGame game = activity.view.game;
        BoardFixture.set(game, "1024 1024 . .", ". . . .", ". . . .", ". . . .");
        // This first merges to 2048 and taps past the win screen, so the game is in endless mode
        // before the lost board is set.
        game.move(3);
        BoardFixture.tap(activity);
        BoardFixture.set(game, NO_MOVE_AFTER_UP);
        game.move(0);
        assertEquals(MainGame.GAME_LOST, game.gameState);
        // A lost board also ignores moves until it is tapped.
        game.move(2);
        assertFalse(game.moved);

        BoardFixture.tap(activity);
        assertEquals(MainGame.GAME_NORMAL, game.gameState);
        assertEquals(2, BoardFixture.tiles(game));
        assertEquals("0", text(activity, R.id.score_value));
        assertTrue(text(activity, R.id.instruction_tv).contains("2048"));

        BoardFixture.set(game, "1024 1024 . .", ". . . .", ". . . .", ". . . .");
        game.move(3);
        BoardFixture.tap(activity);
        // Restart asks for confirmation; pressing the dialog's positive button should reset the
        // game to GAME_NORMAL.
        activity.findViewById(R.id.btn_restart).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BoardFixture.idle(0);
        assertEquals(MainGame.GAME_NORMAL, game.gameState);
        assertTrue(text(activity, R.id.instruction_tv).contains("2048"));
    }

    @Test
    public void eachGridSizeKeepsItsOwnBoard() {
        TwoMainActivity activity = BoardFixture.start();
        String firstRow = BoardFixture.row(activity.view.game, 0);
        // Grid entry 5 gives an 8-by-8 board and entry 1 gives a 4-by-4 one again; the first row
        // still matches, so the 4-by-4 board was kept while the 8-by-8 one was shown.
        BoardFixture.choose(activity, R.id.btn_grid, 5);
        assertEquals(8, activity.view.game.numSquaresX);
        assertEquals(8, activity.view.game.grid.field.length);
        assertTrue(text(activity, R.id.instruction_tv).contains("4194304"));

        BoardFixture.choose(activity, R.id.btn_grid, 1);
        assertEquals(4, activity.view.game.numSquaresX);
        assertEquals(firstRow, BoardFixture.row(activity.view.game, 0));
    }

    @Test
    public void cornerAutoRunMovesUntilTheBoardIsLost() {
        TwoMainActivity activity = BoardFixture.start();
        MainGame game = activity.view.game;
        BoardFixture.set(game, ". . . .", ". . . .", ". . . .", ". . 2 .");
        BoardFixture.choose(activity, R.id.btn_auto, 0);
        Button auto = activity.findViewById(R.id.btn_auto);
        assertEquals(activity.getString(R.string.stop), auto.getText().toString());
        // No move has been made yet, so undo stays off until the first auto move runs during the
        // 200 ms idle.
        assertFalse(game.canUndo);
        BoardFixture.idle(200);
        assertTrue(game.canUndo);

        BoardFixture.set(game, NO_MOVE_AFTER_UP);
        // The auto run plays this board to GAME_LOST, and the button then shows automove again.
        BoardFixture.idle(200);
        assertEquals(MainGame.GAME_LOST, game.gameState);
        assertEquals(activity.getString(R.string.automove), auto.getText().toString());
        BoardFixture.tap(activity);
        String[] rows = {BoardFixture.row(game, 0), BoardFixture.row(game, 1), BoardFixture.row(game, 2), BoardFixture.row(game, 3)};
        // The tap starts a new game; the board must stay unchanged over 1000 ms, which shows the
        // auto run stopped when the game was lost.
        BoardFixture.idle(1000);
        assertEquals(rows[0] + rows[1] + rows[2] + rows[3], BoardFixture.row(game, 0) + BoardFixture.row(game, 1)
                + BoardFixture.row(game, 2) + BoardFixture.row(game, 3));
    }
}
