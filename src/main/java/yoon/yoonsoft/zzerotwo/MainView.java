/*
 * Renders one game as a square board centred in the view: each frame first advances AnimationGrid
 * by the time since the last frame, then draws the empty cells, the still tiles, the sliding tiles
 * and any overlay, in that order, and keeps redrawing while animations remain. Tile colours and
 * labels come from fixed tables or, under skin 5, from preferences keyed by value. With tilt
 * control on, accelerometer readings become moves, one for each tilt. The constructor builds the
 * MainGame, starts a new game in the saved play mode and registers this view with the activity's
 * screen listener.
 */
package yoon.yoonsoft.zzerotwo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;

/**
 * Draws the board of its MainGame with the activity's skin, runs the tile animations, shows the
 * win, loss and time-out overlays, and moves the tiles when the device is tilted.
 */
public class MainView extends View implements SensorEventListener {
    private static final int[] TILE_COLORS = {0xffeee4da, 0xffede0c8, 0xfff2b179, 0xfff59563,
            0xfff67c5f, 0xfff65e3b, 0xffedcf72, 0xffedcc61, 0xffedc850, 0xffedc53f, 0xffedc22e};
    private static final int X_TILE_COLOR = 0xff5b4a8a;
    /**
     * A tilt past this many m/s^2 toward a side moves the tiles; below the level one it re-arms.
     */
    private static final float TILT_THRESHOLD = 5f;
    /**
     * Readings between this and TILT_THRESHOLD change nothing, so a value hovering near the
     * threshold cannot fire again and again.
     */
    private static final float TILT_LEVEL = 2f;

    public MainGame game;
    public boolean mTimeOut = false;
    public boolean mSurvivalFail = false;
    public boolean hasSaveState = false;
    /**
     * Set when new animations start, so the frame clock restarts from the next draw.
     */
    public boolean refreshLastTime = true;

    private final TwoMainActivity mActivity;
    private final SharedPreferences mPrefs;
    private final int mSkin;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private long mLastFrameTime;
    private long mShownScore = -1;
    private long mShownHighScore = -1;
    private boolean mGravity = false;
    private boolean mTiltReady = true;

    public MainView(Context context) {
        super(context);
        mActivity = (TwoMainActivity) context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mSkin = mActivity.getSkinType();
        game = new MainGame(context, this);
        setPlayMode(mPrefs.getInt("play_mode_current", 1));
        game.newGame();
        mActivity.setAllScreenListener(this);
    }

    public int getSkin() {
        return mSkin;
    }

    public void setPlayMode(int playMode) {
        game.playMode = playMode;
    }

    /**
     * The tile's label: "X" for the X tile; with the custom skin the label saved for tile n
     * (value 2^n) when it is not empty; else the number.
     */
    public String getSkinTextByValue(int value) {
        if (value == MainGame.X_TILE) {
            return "X";
        }
        if (mSkin == 5) {
            String label = mPrefs.getString("custom_skin1_" + Integer.numberOfTrailingZeros(value), "");
            if (!label.isEmpty()) {
                return label;
            }
        }
        return String.valueOf(value);
    }

    private int getTileColor(int value) {
        // The index comes from the power of two: 2 gives 0 and 2048 gives 10; 4096 and up fall
        // back to the dark colour.
        int index = Integer.numberOfTrailingZeros(value) - 1;
        int color = value == MainGame.X_TILE ? X_TILE_COLOR
                : index < TILE_COLORS.length ? TILE_COLORS[index] : 0xff3c3a32;
        // Under skin 5, a colour saved for this exact value overrides the table colour.
        return mSkin == 5 ? mPrefs.getInt("custom_skin_bg_color_" + value, color) : color;
    }

    private int getTextColor(int value) {
        // 2 and 4 get dark text; every other value gets light text.
        int color = value == 2 || value == 4 ? 0xff776e65 : 0xfff9f6f2;
        return mSkin == 5 ? mPrefs.getInt("custom_skin_tx_color_" + value, color) : color;
    }

    public void setGravity(boolean gravity) {
        SensorManager sensorManager =
                (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // Unregistering first means repeated calls with true never leave two registrations.
        sensorManager.unregisterListener(this);
        mGravity = gravity;
        if (gravity) {
            sensorManager.registerListener(this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops sensor readings once the view has left the window.
        if (mGravity) {
            setGravity(false);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        // Both axes near level re-arm the trigger, so one tilt gives one move and the device must
        // come back flat before the next.
        if (Math.abs(x) < TILT_LEVEL && Math.abs(y) < TILT_LEVEL) {
            mTiltReady = true;
        } else if (mTiltReady && Math.max(Math.abs(x), Math.abs(y)) > TILT_THRESHOLD) {
            // Gravity pulls toward the lowered side: x grows when the left side goes down, y
            // when the bottom does.
            mTiltReady = false;
            // The stronger axis decides: x = -6 and y = 3 mean a tilt to the right, direction 1.
            if (Math.abs(x) > Math.abs(y)) {
                game.move(x > 0 ? 3 : 1);
            } else {
                game.move(y > 0 ? 2 : 0);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // The first frame after refreshLastTime ticks by zero, so idle time before new animations
        // is not counted.
        if (refreshLastTime) {
            refreshLastTime = false;
            mLastFrameTime = now;
        }
        game.aGrid.tickAll(now - mLastFrameTime);
        mLastFrameTime = now;

        int n = game.numSquaresX;
        float size = Math.min(getWidth(), getHeight());
        // n cells of 8 units plus n+1 gaps of 1 unit fill the side: a 370-pixel 4x4 board gives a
        // gap of 10 and cells of 80.
        float gap = size / (9 * n + 1);
        float cell = gap * 8;
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        mPaint.setColor(0xffbbada0);
        canvas.drawRect(left, top, left + size, top + size, mPaint);
        for (int xx = 0; xx < n; xx++) {
            for (int yy = 0; yy < n; yy++) {
                float cellLeft = left + gap + xx * (cell + gap);
                float cellTop = top + gap + yy * (cell + gap);
                // The empty background is drawn under every cell, including those holding a tile.
                drawTile(canvas, 0, cellLeft, cellTop, cell, 1);
                Tile tile = game.grid.field[xx][yy];
                // A tile whose cell has a MOVE entry is drawn by the sliding loop below, so it is
                // skipped here rather than drawn twice.
                if (tile == null
                        || !game.aGrid.getAnimations(xx, yy, AnimationGrid.MOVE).isEmpty()) {
                    continue;
                }
                float scale = 1;
                for (AnimationGrid.AnimationCell spawn
                        : game.aGrid.getAnimations(xx, yy, AnimationGrid.SPAWN)) {
                    // Before its delay a spawning tile has scale 0, which draws an empty rect and
                    // no label; after the delay it grows from 0 to full size.
                    scale = spawn.isActive() ? (float) spawn.getPercentageDone() : 0;
                }
                for (AnimationGrid.AnimationCell merge
                        : game.aGrid.getAnimations(xx, yy, AnimationGrid.MERGE)) {
                    // The tile swells and settles back, peaking at scale 1.2 halfway; before the
                    // delay getPercentageDone() is 0, so the scale stays 1.
                    scale = 1 + 0.2f * (float) Math.sin(Math.PI * merge.getPercentageDone());
                }
                drawTile(canvas, tile.getValue(), cellLeft, cellTop, cell, scale);
            }
        }
        // Sliding tiles go over the still ones.
        for (int xx = 0; xx < n; xx++) {
            for (int yy = 0; yy < n; yy++) {
                for (AnimationGrid.AnimationCell move
                        : game.aGrid.getAnimations(xx, yy, AnimationGrid.MOVE)) {
                    float done = (float) move.getPercentageDone();
                    float fromX = move.extras[0];
                    float fromY = move.extras[1];
                    // The slide is linear: going from column 0 to 3, the tile is drawn at column
                    // 1.5 when half done.
                    drawTile(canvas, move.extras[2],
                            left + gap + (fromX + (xx - fromX) * done) * (cell + gap),
                            top + gap + (fromY + (yy - fromY) * done) * (cell + gap), cell, 1);
                }
            }
        }

        String overlay = null;
        // Uses the same priority as the tap handler in InputListener2, so the overlay shown is the
        // one a tap answers.
        if (mSurvivalFail) {
            overlay = getContext().getString(R.string.game_over) + " " + game.score;
        } else if (mTimeOut) {
            overlay = getContext().getString(R.string.time_up) + " " + game.score;
        } else if (game.gameState == MainGame.GAME_WIN) {
            overlay = getContext().getString(R.string.you_win);
        } else if (game.gameState == MainGame.GAME_LOST) {
            overlay = getContext().getString(R.string.game_over);
        }
        if (overlay != null) {
            mPaint.setColor(0xaaeee4da);
            canvas.drawRect(left, top, left + size, top + size, mPaint);
            mPaint.setColor(0xff776e65);
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setTypeface(mActivity.getSansTypeface());
            mPaint.setTextSize(size / 10);
            canvas.drawText(overlay, left + size / 2, top + size / 2, mPaint);
            mPaint.setTextSize(size / 20);
            canvas.drawText(getContext().getString(R.string.tap_to_continue), left + size / 2,
                    top + size / 2 + size / 8, mPaint);
        }

        // The score line is rewritten only when the numbers differ from those last written.
        if (game.score != mShownScore || game.highScore != mShownHighScore) {
            showScore();
        }
        // tickAll() removes finished animations, so the redraw loop ends once the last one
        // completes.
        if (game.aGrid.isAnimationActive()) {
            invalidate();
        }
    }

    /**
     * Writes the score line and keeps what it shows, so a draw after load() sees the change.
     */
    void showScore() {
        mShownScore = game.score;
        mShownHighScore = game.highScore;
        mActivity.setScoreText(game.score, game.highScore);
    }

    /**
     * Value 0 draws an empty cell. The label shrinks until it fits the tile.
     */
    private void drawTile(Canvas canvas, int value, float cellLeft, float cellTop, float cell,
                          float scale) {
        // The tile scales about its centre: scale 0.5 on an 80-pixel cell insets each side by 20,
        // and a scale above 1 gives a negative inset that enlarges the tile.
        float inset = cell * (1 - scale) / 2;
        mRect.set(cellLeft + inset, cellTop + inset, cellLeft + cell - inset,
                cellTop + cell - inset);
        mPaint.setColor(value == 0 ? 0x59eee4da : getTileColor(value));
        canvas.drawRoundRect(mRect, cell / 16, cell / 16, mPaint);
        if (value == 0 || scale <= 0) {
            return;
        }
        String label = getSkinTextByValue(value);
        boolean systemFont = mSkin == 5 && mPrefs.getBoolean("custom_skin_use_system_font", false);
        mPaint.setTypeface(systemFont ? Typeface.DEFAULT_BOLD : mActivity.getSansTypeface());
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(getTextColor(value));
        // Text starts at half the scaled tile and shrinks to fit when wider than 85% of it: a
        // 100-pixel label on an 80-pixel tile goes from size 40 to 40 * 68 / 100 = 27.2.
        mPaint.setTextSize(cell * scale / 2);
        float width = mPaint.measureText(label);
        if (width > cell * scale * 0.85f) {
            mPaint.setTextSize(mPaint.getTextSize() * cell * scale * 0.85f / width);
        }
        // Ascent is negative, so shifting by half of descent plus ascent centres the glyphs
        // vertically.
        canvas.drawText(label, mRect.centerX(),
                mRect.centerY() - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
    }
}
