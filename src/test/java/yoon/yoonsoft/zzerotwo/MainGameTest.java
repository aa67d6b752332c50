/*
 * Checks the slide and merge rules by writing a board with BoardFixture, calling move with a
 * direction number and reading rows back. As these boards show, 0 is up, 1 right, 2 down and 3
 * left. Only the cells the move settles are checked, because a successful move may add a tile in
 * an empty cell.
 */
package yoon.yoonsoft.zzerotwo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The slide and merge rules, on the game the main screen builds.
 */
@RunWith(RobolectricTestRunner.class)
public class MainGameTest {
    private MainGame game;

    @Before
    public void start() {
        game = BoardFixture.start().view.game;
    }

    @Test
    public void leftMergesEachTileOnceNearestTheWallFirst() {
        // Moving left turns "2 2 2 2" into "4 4" and "2 2 2 ." into "4 2". It turns "4 . 4 8" into
        // "8 8" and "2 4 . 4" into "2 8". The score is 4+4+4+8+8 = 28.
        BoardFixture.set(game, "2 2 2 2", "2 2 2 .", "4 . 4 8", "2 4 . 4");
        game.move(3);
        assertTrue(BoardFixture.row(game, 0).startsWith("4 4 "));
        assertTrue(BoardFixture.row(game, 1).startsWith("4 2 "));
        assertTrue(BoardFixture.row(game, 2).startsWith("8 8 "));
        assertTrue(BoardFixture.row(game, 3).startsWith("2 8 "));
        assertEquals(28, game.score);
    }

    @Test
    public void eachDirectionSlidesToItsOwnWall() {
        BoardFixture.set(game, "2 2 2 .", ". . . .", ". . . .", ". . . .");
        game.move(1);
        assertTrue(BoardFixture.row(game, 0).endsWith(" 2 4"));
        BoardFixture.set(game, ". . . 4", ". . . .", ". . . 4", ". . . 2");
        game.move(0);
        assertEquals(8, game.grid.field[3][0].getValue());
        assertEquals(2, game.grid.field[3][1].getValue());
        BoardFixture.set(game, ". . . 2", ". . . 8", ". . . .", ". . . .");
        game.move(2);
        assertEquals(8, game.grid.field[3][3].getValue());
        assertEquals(2, game.grid.field[3][2].getValue());
    }

    @Test
    public void aMoveThatChangesNothingAddsNoTile() {
        BoardFixture.set(game, "2 4 . .", ". . . .", ". . . .", ". . . .");
        game.move(3);
        // Both tiles already touch the left wall, so nothing slides. The move is not recorded,
        // leaves nothing to undo and adds no tile.
        assertFalse(game.moved);
        assertFalse(game.canUndo);
        assertEquals(2, BoardFixture.tiles(game));
    }

    @Test
    public void theBestFollowsOnlyWhenPassed() {
        // The best is set above anything this merge can reach, so the score of 4 must leave it
        // unchanged.
        game.highScore = 100;
        BoardFixture.set(game, "2 2 . .", ". . . .", ". . . .", ". . . .");
        game.move(3);
        assertEquals(4, game.score);
        assertEquals(100, game.highScore);
    }

    @Test
    public void theXTileNeverMovesAndStopsTiles() {
        // In row 0 the left 2 stays put and X holds cell 1, so the right 2 stops at cell 2. In row
        // 1, X at cell 2 already sits next to the 2 at cell 3, so that 2 cannot pass it. The
        // following move right leaves both X tiles where they were.
        BoardFixture.set(game, "2 X . 2", ". . X 2", ". . . .", ". . . .");
        game.move(3);
        assertEquals("2 X 2", BoardFixture.row(game, 0).substring(0, 5));
        assertEquals("X 2", BoardFixture.row(game, 1).substring(4));
        game.move(1);
        assertEquals("X", BoardFixture.row(game, 0).substring(2, 3));
        assertEquals(MainGame.X_TILE, game.grid.field[2][1].getValue());
    }
}
