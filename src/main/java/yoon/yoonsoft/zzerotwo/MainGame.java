/*
 * Keeps the board, score and state of one game and applies each slide to it, drawing through
 * MainView and using TwoMainActivity for text and auto-run control. move() snapshots the board,
 * slides and merges the movable tiles toward the chosen wall, and on any change saves that
 * snapshot for undo, spawns a tile, checks for a loss and redraws. revertUndoState() restores that
 * single snapshot. With animation on, each change also queues an AnimationGrid entry that MainView
 * plays, and move, undo and newGame first cancel whatever is still running.
 */
package yoon.yoonsoft.zzerotwo;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.preference.PreferenceManager;

/**
 * The rules: slides and merges, the score, the win and loss states and undo. Directions are 0 up,
 * 1 right, 2 down and 3 left; the board is grid.field[x][y].
 */
public class MainGame {
    public static final int GAME_LOST = -1;
    public static final int GAME_NORMAL = 0;
    public static final int GAME_WIN = 1;
    /**
     * Play goes on after the target tile and never wins again.
     */
    public static final int GAME_ENDLESS = 2;
    /**
     * The X tile of x-tile mode: it never moves or merges.
     */
    public static final int X_TILE = 1;
    /**
     * Spawn and merge animations are delayed by this long, so they begin just as the slides end.
     */
    static final long MOVE_ANIMATION_TIME = 100;
    static final long SPAWN_ANIMATION_TIME = 100;

    public Grid grid;
    public AnimationGrid aGrid = new AnimationGrid();
    public long score = 0;
    public long highScore = 0;
    /**
     * Score and state from before the last changing move; together with undoField they form the
     * single undo step.
     */
    public long lastScore = 0;
    public boolean canUndo = false;
    /**
     * Whether the last move changed the board.
     */
    public boolean moved = false;
    public int gameState = GAME_NORMAL;
    public int lastGameState = GAME_NORMAL;
    public int numSquaresX;
    /**
     * 1 classic, 2 time rush, 3 survival, 4 x-tile; set through MainView.setPlayMode().
     */
    int playMode = 1;

    private final TwoMainActivity mActivity;
    private final MainView mView;
    private boolean mSoundSwitch = false;
    private boolean mAnimation = true;
    private boolean mIsAutoRun = false;
    private int mPopTileNum = 2;
    /**
     * Created on the first merge with sound on, then reused.
     */
    private ToneGenerator mToneGenerator;

    public MainGame(Context context, MainView view) {
        mActivity = (TwoMainActivity) context;
        mView = view;
        // The board is square, numSquaresX by numSquaresX; the preference defaults to 4.
        numSquaresX = PreferenceManager.getDefaultSharedPreferences(context).getInt("numX", 4);
        grid = new Grid(numSquaresX, numSquaresX);
    }

    public void newGame() {
        // Animations of the old board would otherwise keep playing over the new one.
        aGrid.cancelAnimations();
        for (int xx = 0; xx < numSquaresX; xx++) {
            for (int yy = 0; yy < numSquaresX; yy++) {
                grid.field[xx][yy] = null;
                grid.undoField[xx][yy] = null;
            }
        }
        score = 0;
        lastScore = 0;
        canUndo = false;
        gameState = GAME_NORMAL;
        lastGameState = GAME_NORMAL;
        // Placed on a freshly emptied board, so randomAvailableCell() cannot return null here.
        if (playMode == 4) {
            grid.insertTile(new Tile(grid.randomAvailableCell(), X_TILE));
        }
        for (int i = 0; i < mPopTileNum; i++) {
            addRandomTile();
        }
        refresh();
        // Time rush and survival write their own instruction; a view being built has none yet.
        if ((playMode == 1 || playMode == 4) && mActivity.view == mView) {
            mActivity.setInstructionText();
        }
    }

    private void addRandomTile() {
        Cell cell = grid.randomAvailableCell();
        if (cell == null) {
            return;
        }
        // Nine spawns in ten are a 2, the rest a 4.
        grid.insertTile(new Tile(cell, Math.random() < 0.9 ? 2 : 4));
        if (mAnimation) {
            aGrid.startAnimation(cell.getX(), cell.getY(), AnimationGrid.SPAWN,
                    SPAWN_ANIMATION_TIME, MOVE_ANIMATION_TIME, null);
        }
    }

    public void addRandomTileForSurvival() {
        addRandomTile();
        refresh();
    }

    public boolean isFullGrid() {
        return !grid.isCellsAvailable();
    }

    private boolean isActive() {
        // Refuses moves while a win is unanswered, after a loss, after time runs out and after a
        // survival failure.
        return (gameState == GAME_NORMAL || gameState == GAME_ENDLESS) && !mView.mTimeOut
                && !mView.mSurvivalFail;
    }

    /**
     * The tile that moves to the target first decides the win: 256 on a 3x3 x-tile board, else
     * the target named by TwoMainActivity.setInstructionText() for the size.
     */
    private int winValue() {
        // Only 3x3 depends on the mode; any size other than 3 to 7 falls back to 4194304.
        switch (numSquaresX) {
            case 3:
                return playMode == 4 ? 256 : 512;
            case 4:
                return 2048;
            case 5:
                return 8192;
            case 6:
                return 32768;
            case 7:
                return 131072;
            default:
                return 4194304;
        }
    }

    public void move(int direction) {
        // Runs before the activity check, so even a refused move ends the animations still
        // playing.
        aGrid.cancelAnimations();
        moved = false;
        if (!isActive()) {
            return;
        }
        // Copy of the board before the slide; it becomes the undo board only if something changes.
        Tile[][] before = new Tile[numSquaresX][numSquaresX];
        Grid.copy(grid.field, before);
        long scoreBefore = score;
        int stateBefore = gameState;

        // Direction 1 gives (1,0), 3 gives (-1,0), 2 gives (0,1) and 0 gives (0,-1).
        int vectorX = direction == 1 ? 1 : direction == 3 ? -1 : 0;
        int vectorY = direction == 2 ? 1 : direction == 0 ? -1 : 0;
        boolean merged = false;
        // On 4 columns moving right, xx runs 3, 2, 1, 0, so each tile settles only after the one
        // ahead of it has.
        for (int i = 0; i < numSquaresX; i++) {
            // Tiles nearest the wall they move to go first.
            int xx = vectorX == 1 ? numSquaresX - 1 - i : i;
            for (int j = 0; j < numSquaresX; j++) {
                int yy = vectorY == 1 ? numSquaresX - 1 - j : j;
                Tile tile = grid.field[xx][yy];
                // The X tile stays put but still blocks others, since its cell is not null.
                if (tile == null || tile.getValue() == X_TILE) {
                    continue;
                }
                int farX = xx;
                int farY = yy;
                // Walks to the last empty cell along the vector; far stays at the start when the
                // neighbour is occupied or off the board.
                while (grid.isCellWithinBounds(farX + vectorX, farY + vectorY)
                        && grid.field[farX + vectorX][farY + vectorY] == null) {
                    farX += vectorX;
                    farY += vectorY;
                }
                Tile next = grid.getCellContent(farX + vectorX, farY + vectorY);
                // A tile made by a merge this move has mergedFrom set and cannot merge again: the
                // row 2 2 4 moved left becomes 4 4, not 8.
                if (next != null && next.getValue() == tile.getValue()
                        && next.getMergedFrom() == null) {
                    Tile mergedTile = new Tile(next, tile.getValue() * 2);
                    mergedTile.setMergedFrom(new Tile[]{tile, next});
                    grid.removeTile(tile);
                    grid.insertTile(mergedTile);
                    if (mAnimation) {
                        // A tile that did not slide this move gets an in-place MOVE entry, so it
                        // is still drawn while the other tile slides onto it.
                        if (aGrid.getAnimations(next.getX(), next.getY(), AnimationGrid.MOVE)
                                .isEmpty()) {
                            animateMove(next.getX(), next.getY(), next);
                        }
                        // Keyed to the target cell with the old value, so the sliding half is
                        // drawn as the smaller tile.
                        animateMove(xx, yy, mergedTile, tile.getValue());
                        aGrid.startAnimation(next.getX(), next.getY(), AnimationGrid.MERGE,
                                SPAWN_ANIMATION_TIME, MOVE_ANIMATION_TIME, null);
                    }
                    // Two 8s merging add 16 to the score.
                    score += mergedTile.getValue();
                    highScore = Math.max(highScore, score);
                    merged = true;
                    moved = true;
                    // Only a merge made in GAME_NORMAL can win; under auto-run the win goes
                    // straight to endless play.
                    if (mergedTile.getValue() == winValue() && gameState == GAME_NORMAL) {
                        if (mIsAutoRun) {
                            gameState = GAME_ENDLESS;
                            mActivity.setInstructionText();
                        } else {
                            gameState = GAME_WIN;
                        }
                    }
                } else if (farX != xx || farY != yy) {
                    grid.removeTile(tile);
                    tile.updatePosition(new Cell(farX, farY));
                    grid.insertTile(tile);
                    moved = true;
                    if (mAnimation) {
                        animateMove(xx, yy, tile);
                    }
                }
            }
        }
        // Clearing mergedFrom lets every tile merge again on the next move.
        for (int xx = 0; xx < numSquaresX; xx++) {
            for (int yy = 0; yy < numSquaresX; yy++) {
                if (grid.field[xx][yy] != null) {
                    grid.field[xx][yy].setMergedFrom(null);
                }
            }
        }

        if (moved) {
            // Each changing move overwrites the snapshot, so only one step back is ever kept.
            Grid.copy(before, grid.undoField);
            lastScore = scoreBefore;
            lastGameState = stateBefore;
            canUndo = true;
            addRandomTile();
            if (merged && mSoundSwitch) {
                if (mToneGenerator == null) {
                    mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 50);
                }
                mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 50);
            }
            // Tested after the spawn, since the new tile may fill the last cell; a win reached
            // this move keeps its overlay instead.
            if (gameState != GAME_WIN && !movesAvailable()) {
                gameState = GAME_LOST;
                mActivity.setHighLightRestart();
                if (mIsAutoRun) {
                    // Posted, so it runs after the auto-run step that made this move has
                    // posted the next one, and removes it.
                    mView.post(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.stopAutoMove();
                        }
                    });
                }
            }
            // Restarts the frame clock, so the idle gap before this move does not advance the new
            // animations.
            mView.refreshLastTime = true;
        }
        refresh();
    }

    private void animateMove(int fromX, int fromY, Tile tile) {
        animateMove(fromX, fromY, tile, tile.getValue());
    }

    private void animateMove(int fromX, int fromY, Cell to, int value) {
        aGrid.startAnimation(to.getX(), to.getY(), AnimationGrid.MOVE, MOVE_ANIMATION_TIME, 0,
                new int[]{fromX, fromY, value});
    }

    /**
     * With a free cell a move exists; otherwise the board is full and each tile is compared with
     * its right and lower neighbours, which covers every adjacent pair once.
     */
    private boolean movesAvailable() {
        if (grid.isCellsAvailable()) {
            return true;
        }
        for (int xx = 0; xx < numSquaresX; xx++) {
            for (int yy = 0; yy < numSquaresX; yy++) {
                // No null check is needed: the early return guarantees a full board.
                int value = grid.field[xx][yy].getValue();
                Tile right = grid.getCellContent(xx + 1, yy);
                Tile below = grid.getCellContent(xx, yy + 1);
                if (value != X_TILE && ((right != null && right.getValue() == value)
                        || (below != null && below.getValue() == value))) {
                    return true;
                }
            }
        }
        return false;
    }

    public void revertUndoState() {
        if (!canUndo) {
            return;
        }
        aGrid.cancelAnimations();
        // Copies new tiles back, leaving undoField as it was; canUndo is cleared below, so the
        // same step cannot be applied twice.
        Grid.copy(grid.undoField, grid.field);
        score = lastScore;
        gameState = lastGameState;
        canUndo = false;
        refresh();
    }

    private void refresh() {
        mView.invalidate();
        mView.showScore();
    }

    public void setSoundSwitch(boolean soundSwitch) {
        mSoundSwitch = soundSwitch;
    }

    public boolean getSoundSwitch() {
        return mSoundSwitch;
    }

    public void setAnimation(boolean animation) {
        mAnimation = animation;
    }

    public void setPopTileNum(int popTileNum) {
        mPopTileNum = popTileNum;
    }

    public void setIsAutoRun(boolean isAutoRun) {
        mIsAutoRun = isAutoRun;
    }
}
