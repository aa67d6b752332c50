/*
 * Hosts a sliding-tile merge puzzle. It builds a MainView whose game object holds the board, and
 * it wires the toolbar buttons and popup menus that choose grid size, play mode, auto-play pattern
 * and settings. Four play modes (1 classic, 2 time rush, 3 survival, 4 x-tile) live in
 * mCurPlayMode and in shared preferences, and each mode stores its board under its own key prefix
 * through save() and load(). Timed play runs on main-thread Handlers: auto-play reposts a move
 * runnable, survival adds a tile every half second, and time rush counts down once per second.
 * onPause() saves the board, and onResume() reapplies night mode, size, skin and config before
 * reloading and resuming the current mode.
 */
package yoon.yoonsoft.zzerotwo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Locale;

public class TwoMainActivity extends Activity {
    /**
     * Key suffixes for shared preferences. save() and load() put a mode prefix and the grid size
     * in front of them, so a 4x4 classic score is stored under "4_score" and a 4x4 time rush score
     * under "timerush_4_score".
     */
    public static final String SCORE = "score";
    /**
     * changeOldDate() reads this bare key, without prefix or size, to detect a board stored in the
     * older unprefixed layout, and removes it once that board is copied in.
     */
    public static final String HIGH_SCORE = "high score temp";
    public static final String HEIGHT = "height";
    public static final String WIDTH = "width";
    /**
     * Set once in onCreate() from the default display. The width is used for both sides of the
     * board's layout params, which keeps the board square.
     */
    public static int mScreenHeight;
    public static int mScreenWidth;
    /**
     * Goes between the size and the cell coordinates for undo-board keys, so on a 4x4 board the
     * undo cell (1, 2) is stored as "4_undo1 2".
     */
    public static final String UNDO_GRID = "undo";
    public static final String GAME_STATE = "game state";
    public static final String UNDO_GAME_STATE = "undo game state";
    public static final String CAN_UNDO = "can undo";
    public static final String UNDO_SCORE = "undo score";


    /**
     * Square layout params made in onCreate() and reused whenever restart() or checkSkin() builds
     * a replacement MainView.
     */
    private LinearLayout.LayoutParams mViewllparams;

    private AdView adView;


    /**
     * Its label switches between the stop and auto-move texts in startAutoMove() and
     * stopAutoMove(). It is made unclickable while survival or time rush runs and clickable again
     * when they end.
     */
    private Button mAutoBtn = null;

    private Button mGridBtn = null;
    private TextView mNightView = null;
    private WindowManager mWindowManager;

    /**
     * The board view now on screen. restart() and checkSkin() swap it for a new object, so code
     * must read this field again after those calls instead of keeping the old view.
     */
    MainView view;

    final int RC_RESOLVE = 5000;
    final int RC_UNUSED = 5001;

    /**
     * Handles the auto-play popup. Each start first sets mAutoRunMode, because the runnable reads
     * that value on every tick, and every branch ends by dismissing the popup.
     */
    AdapterView.OnItemClickListener autoItemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The order must match autoTitles in createPopmenu(). Position 0 toggles
                    // corner mode, positions 1 to 3 set swirl, swing or random and start at once,
                    // and position 4 only stops.
                    switch (position) {
                        case 0:
                            if (isAutoRun) {
                                stopAutoMove();
                            } else {
                                // Mode 1 makes the runnable call corner() on each tick.
                                mAutoRunMode = 1;
                                startAutoMove();
                            }
                            break;
                        case 1:
                            // Modes 2, 3 and 4 map in the runnable to swirl(), swing() and
                            // random().
                            mAutoRunMode = 2;
                            startAutoMove();
                            break;
                        case 2:
                            mAutoRunMode = 3;
                            startAutoMove();
                            break;
                        case 3:
                            mAutoRunMode = 4;
                            startAutoMove();
                            break;
                        case 4:
                            // stop
                            if (isAutoRun) {
                                stopAutoMove();
                            }
                            break;
                        default:
                            break;
                    }
                    mPopAutoMenu.dismiss();
                }
            };
    /**
     * Handles the grid-size popup. setGridSize() stores the choice and rebuilds the board only
     * when the size differs from the live one.
     */
    AdapterView.OnItemClickListener gridItemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions map to grid sizes 3 through 8 in the order of gridTitles in
                    // createPopmenu().
                    switch (position) {
                        case 0:
                            setGridSize(3);
                            break;
                        case 1:
                            setGridSize(4);
                            break;
                        case 2:
                            setGridSize(5);
                            break;
                        case 3:
                            setGridSize(6);
                            break;
                        case 4:
                            setGridSize(7);
                            break;
                        case 5:
                            setGridSize(8);
                            break;
                        default:
                            break;
                    }
                    mPopGridMenu.dismiss();
                }
            };

    /**
     * True from startAutoMove() to stopAutoMove(). The auto button and popup position 0 read it to
     * decide between stopping and starting.
     */
    private boolean isAutoRun = false;
    private static LinearLayout mainLayout;
    /**
     * The popup menus are built once in createPopmenu() during onCreate(). The item listeners
     * dismiss them through these fields, so the fields must be set before any item can be clicked.
     */
    private PopMenu mPopAutoMenu = null;


    private PopMenu mPopGridMenu = null;
    private PopMenu mPopPlayModeMenu = null;
    private PopMenu mPopSettingMenu = null;
    private PopMenu mPopTimeMenu = null;


    // Performs one auto-run step and schedules the next one
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Mode 1 is corner, 2 swirl, 3 swing, and any other value falls to random.
            if (mAutoRunMode == 1) {
                corner();
            } else if (mAutoRunMode == 2) {
                swirl();
            } else if (mAutoRunMode == 3) {
                swing();
            } else {
                random();
            }
            // Reposting after the step keeps the chain going every mAutoMoveTime milliseconds
            // until stopAutoMove() removes the pending post. With the default 200 that is at most
            // five steps a second, and corner() and swing() add a 20 ms sleep on the main thread
            // to each step.
            mAutoHandler.postDelayed(this, mAutoMoveTime);
        }
    };
    private TextView mScoreTv = null;
    private TextView mBestTv = null;
    private TextView mInstructionTv = null;
    private Typeface mSansFont;

    /**
     * Delay in milliseconds between auto-play steps. loadConfig() reads it from the
     * "autorun_interval" string preference and falls back to 200 when that preference does not
     * parse.
     */
    private int mAutoMoveTime = 200;
    private int mAutoRunMode = 1;
    /**
     * Direction codes used by corner(), set by getCornerSettings(). Codes follow onKeyDown(): 0
     * up, 1 right, 2 down, 3 left.
     */
    private int mCorner1 = 0;
    private int mCorner2 = 1;
    private int mCorner3 = 2;
    private int mCorner4 = 3;
    /**
     * In corner() and swing() it is a phase of 0 or 1 that flips when the last move changed
     * nothing. In swirl() it is the last direction, cycled through 0 to 3.
     */
    private int mDir = 0;
    /**
     * Set by setHighLightRestart() and cleared by setNormalRestart(), which newGame() and
     * restart() call when it is set.
     */
    private boolean mFailFlag = false;
    /**
     * Time of the first back press. onKeyDown() exits only when a second press comes within 2000
     * ms of it.
     */
    private long mExitTime = 0;
    /**
     * 1 classic, 2 time rush, 3 survival, 4 x-tile, as set by the play methods. It picks the key
     * prefix in save() and the target text in setInstructionText().
     */
    private int mCurPlayMode = 1;

    /**
     * Seconds chosen for the current time rush. It is also part of the time rush best-score key,
     * so each length keeps its own record.
     */
    public int mRushTime = 0;
    /**
     * Seconds remaining in time rush. rushRunnable lowers it by one per tick, and a value of 0 or
     * less means the rush has finished.
     */
    private int mLeftTime = 0;
    /**
     * True from startTimeRush() until endTimeRush(). While it is set, restart() and the back-key
     * exit skip save().
     */
    private boolean mIsTimeRush = false;
    Handler mRushHandler = null;
    // Time rush countdown, ticks once per second
    Runnable rushRunnable = new Runnable() {
        @Override
        public void run() {
            // Starting from 30, the first tick shows 29; after the thirtieth tick the value
            // reaches 0, the best score is checked, and the chain stops because nothing is
            // reposted.
            mLeftTime = mLeftTime - 1;
            if (mLeftTime <= 0) {
                // Arguments are score, seconds and size, giving a key such as "time_rush_4_60" for
                // a 60-second rush on a 4x4 board.
                long best = checkSaveTimeRushBestScore(view.game.score, mRushTime,
                        view.game.numSquaresX);
                mInstructionTv.setText(" " + mRushTime + getString(R.string.time_rush_result)
                        + " " + view.game.score + "  " + getString(R.string.best_record) + ": "
                        + best);
                // Passing true sets the view's time-out flag, so the view can show the finished
                // state.
                endTimeRush(true);
            } else {
                mInstructionTv.setText(" " + mRemainTimeText + " " + mLeftTime);
                mRushHandler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * These four copy the preferences loaded by loadConfig(). newGame() and restart() apply them
     * again to view.game and view after resetting or rebuilding the board.
     */
    private boolean mSoundSwitch = false;
    private boolean mbAnimation = true;
    private boolean mbGravity = false;
    private boolean mbNightMode = false;
    /**
     * Loaded in onCreate() and put in front of the remaining seconds in the countdown text.
     */
    private String mRemainTimeText = null;
    /**
     * Handles the play-mode popup: classic, survival, x-tile, then time rush. Choosing the mode
     * already active does nothing. Before a switch, save() runs while mCurPlayMode still holds the
     * old mode, so the board goes under the old mode's prefix. Only classic and x-tile boards are
     * saved this way; survival and time rush boards are not.
     */
    AdapterView.OnItemClickListener playModeItemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        case 0:
                            if (mCurPlayMode != 1) {
                                // save current game before switch
                                if (mCurPlayMode == 4) {
                                    // Leaving x-tile stores its board under the "x_tile_" prefix
                                    // so that switching back later can load it.
                                    save();
                                }
                                playClassic();
                            }
                            break;
                        case 1:
                            if (mCurPlayMode != 3) {
                                // Coming from classic or x-tile, the board is kept before survival
                                // clears it with a new game.
                                if (mCurPlayMode == 4 ||
                                        mCurPlayMode == 1) {
                                    save();
                                }
                                playSurvival();
                            }
                            break;
                        case 2:
                            if (mCurPlayMode != 4) {
                                if (mCurPlayMode == 1) {
                                    save();
                                }
                                playXtiles();
                            }
                            break;
                        case 3:
                            if (mCurPlayMode != 2) { // time rush
                                if (mCurPlayMode == 4 ||
                                        mCurPlayMode == 1) {
                                    save();
                                }
                                playTimeRush();
                            }
                            break;
                        case 4:
                            // Opens the settings screen; onResume() then picks up any changed
                            // size, skin, night mode or config.
                            startActivity(new Intent(TwoMainActivity.this, SettingsActivity.class));
                            break;
                        default:
                            break;
                    }
                    mPopPlayModeMenu.dismiss();
                }
            };
    Handler mAutoHandler = null;
    Handler mSurvivalHandler = null;
    // Survival mode: adds a tile every half second until the grid is full
    Runnable survivalRunnable = new Runnable() {
        @Override
        public void run() {
            view.game.addRandomTileForSurvival();
            if (view.game.isFullGrid()) {
                mInstructionTv.setText(" " + getString(R.string.survival_mode) + ": "
                        + view.game.score + "  " + getString(R.string.best_record) + ": "
                        + view.game.highScore);
                // endSurival(true) drops the handler so the chain stops, records the best score
                // under "survival_<size>_best", and sets the view's survival-fail flag.
                endSurival(true);
            } else {
                // The next tile is scheduled before the redraw; onPause() removes this pending
                // post, and onResume() starts the chain again.
                mSurvivalHandler.postDelayed(this, 500);
                view.invalidate();
                mInstructionTv.setText(" " + getString(R.string.survival_mode) + ": "
                        + getString(R.string.survival_mode_desc));
            }
        }
    };
    /**
     * Positions follow settingTitles in createPopmenu(): restart, share, rate, feedback, settings.
     */
    AdapterView.OnItemClickListener settingsItemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        case 0:
                            restartDialog();
                            break;
                        case 1:
                            share();
                            break;
                        case 2:
                            rate();
                            break;
                        case 3:
                            feedback();
                            break;
                        case 4:
                            startActivity(new Intent(TwoMainActivity.this, SettingsActivity.class));
                            break;
                        default:
                            break;


                    }
                    mPopSettingMenu.dismiss();
                }
            };
    /**
     * Positions follow timeTitles in createPopmenu() and map to 30, 60, 120, 200, 300 and 600
     * seconds. Any other position leaves mRushTime as it was.
     */
    AdapterView.OnItemClickListener timeItemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch (position) {
                        case 0:
                            mRushTime = 30;
                            break;
                        case 1:
                            mRushTime = 60;
                            break;
                        case 2:
                            mRushTime = 120;
                            break;
                        case 3:
                            mRushTime = 200;
                            break;
                        case 4:
                            mRushTime = 300;
                            break;
                        case 5:
                            mRushTime = 600;
                            break;
                        default:
                            break;
                    }
                    // The board of the current mode is saved before startTimeRush() loads and
                    // clears it. startTimeRush() does nothing while an earlier rush still has time
                    // left.
                    save();
                    startTimeRush(mRushTime);
                    mPopTimeMenu.dismiss();
                }
            };

    /**
     * Flips the flag, stores it under "night_mode", then adds or removes the dimming overlay to
     * match.
     */
    private void changeNightMode() {
        SharedPreferences set = PreferenceManager.getDefaultSharedPreferences(this);
        mbNightMode = !mbNightMode;
        set.edit().putBoolean("night_mode", mbNightMode).commit();

        if (mbNightMode) {
            this.night();
        } else {
            this.day();
        }
    }

    /**
     * Called from onResume() to bring the overlay in line with the stored preference, which the
     * settings screen or freeNightView() may have left different from mbNightMode. Nothing happens
     * when they already agree.
     */
    private void checkNightMode() {
        SharedPreferences set = PreferenceManager.getDefaultSharedPreferences(this);
        boolean nightMode = set.getBoolean("night_mode", false);
        if (nightMode != mbNightMode) {
            mbNightMode = nightMode;
            if (!mbNightMode) {
                day();
            } else {
                night();
            }

        }
    }

    /**
     * Survival and time rush are never resumed at start-up: any stored mode other than classic or
     * x-tile is reset to classic. setPlayMode() touches view, so this must run after the MainView
     * is created.
     */
    private void checkPlayMode() {
        int playMode = this.getPlayMode();
        if (playMode != 1 &&
                playMode != 4) {
            setPlayMode(1);
        }
    }

    /**
     * Returns the stored best, updating it first when the new score beats it. With a score of 0 or
     * a size below 3 it returns 0 and leaves the preferences untouched. For example, score 1200 on
     * a 4x4 board against a stored 800 writes 1200 to "survival_4_best" and returns 1200.
     */
    private long checkSaveSurivalBestScore(long score, int mode) {
        long highScore = 0;
        if (score > 0 && mode >= 3) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            String keyString = "survival_" + mode + "_best";
            highScore = settings.getLong(keyString, 0);
            if (score > highScore) {
                settings.edit().putLong(keyString, score).commit();
                highScore = score;
            }
        }

        return highScore;
    }

    /**
     * Same rule as the survival best but keyed by size and seconds. Score 500 in a 30-second rush
     * on a 5x5 board against a stored 650 leaves "time_rush_5_30" at 650 and returns 650. A zero
     * score, size or time returns 0.
     */
    private long checkSaveTimeRushBestScore(long score, int time, int mode) {
        long highScore = 0;
        if (score > 0 && mode >= 3 && time > 0) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            String keyString = "time_rush_" + mode + "_" + time;
            highScore = settings.getLong(keyString, 0);
            if (score > highScore) {
                settings.edit().putLong(keyString, score).commit();
                highScore = score;
            }
        }

        return highScore;
    }

    /**
     * Compares the "grid_size" string preference, default "4", with the live board. If they differ
     * it calls switchSizeMode() and returns true, which makes onResume() skip its own reload. A
     * value that does not parse is logged and gives false.
     */
    private boolean checkSize() {
        try {
            SharedPreferences set = PreferenceManager.getDefaultSharedPreferences(this);
            int size = Integer.valueOf(set.getString("grid_size", "4"));
            if (size != view.game.numSquaresX) {
                this.switchSizeMode(size);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Rebuilds the MainView when the stored skin differs from the view's skin, and always when the
     * skin type is 5. The new view is appended to mainLayout with the saved square params. Sound,
     * animation and gravity are not applied here; onResume() calls loadConfig() afterwards.
     */
    private void checkSkin() {
        try {
            if (this.getSkinType() != view.getSkin() || this.getSkinType() == 5) {
                view.game = null;
                mainLayout.removeView(view);
                mainLayout.invalidate();
                view = null;
                view = new MainView(this);
                view.setLayoutParams(mViewllparams);
                mainLayout.addView(view);
                mainLayout.invalidate();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the text in a dialog whose only button closes it.
     */
    private void createDialog(String content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(content)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Builds all five popups once. The order of titles in each array must match the switch in that
     * popup's listener, because the listeners act on the item position and not on the title.
     */
    private void createPopmenu() {
        // 3x3 4x4 5x5 6x6 7x7 8x8
        mPopGridMenu = new PopMenu(this);
        String[] gridTitles = {getString(R.string.x3), getString(R.string.x4),
                getString(R.string.x5), getString(R.string.x6), getString(R.string.x7),
                getString(R.string.x8)};
        mPopGridMenu.addItems(gridTitles);
        mPopGridMenu.setOnItemClickListener(gridItemClickListener);

        // corner swirl swing random stop
        mPopAutoMenu = new PopMenu(this);
        String[] autoTitles = {getString(R.string.corner), getString(R.string.swirl),
                getString(R.string.swing), getString(R.string.random), getString(R.string.stop)};
        mPopAutoMenu.addItems(autoTitles);
        mPopAutoMenu.setOnItemClickListener(autoItemClickListener);


        // time mode
        mPopTimeMenu = new PopMenu(this);
        String[] timeTitles = {getString(R.string.s30), getString(R.string.s60),
                getString(R.string.s120), getString(R.string.s200), getString(R.string.s300),
                getString(R.string.s600)};
        mPopTimeMenu.addItems(timeTitles);
        mPopTimeMenu.setOnItemClickListener(timeItemClickListener);


        // restart share rate feedback settings
        mPopSettingMenu = new PopMenu(this);
        String[] settingTitles = {getString(R.string.restart), getString(R.string.share),
                getString(R.string.rate), getString(R.string.feedback), getString(R.string.settings)};
        mPopSettingMenu.addItems(settingTitles);
        mPopSettingMenu.setOnItemClickListener(settingsItemClickListener);
        // classic survival x-tile time rush
        mPopPlayModeMenu = new PopMenu(this);
        String[] playModeTitles = {getString(R.string.classic), getString(R.string.survival),
                getString(R.string.x_tile), getString(R.string.timerush)};
        mPopPlayModeMenu.addItems(playModeTitles);
        mPopPlayModeMenu.setOnItemClickListener(playModeItemClickListener);
    }

    /**
     * Removes the overlay when one has been created. WindowManager throws when the view is not
     * attached, and that exception is only logged.
     */
    private void day() {
        if (null != mNightView) {
            try {
                mWindowManager.removeView(mNightView);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Shows the help dialog only on the very first launch. The flag is committed before the dialog
     * opens, so a crash in help() does not make it show again.
     */
    private void firstRun() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        int firstRun = settings.getInt("first_run", 0);
        if (firstRun == 0) {
            try {
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("first_run", 1);
                editor.commit();
                this.help();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from onStop(). It removes the overlay and clears mbNightMode without touching the
     * "night_mode" preference, so checkNightMode() adds the overlay again on the next resume.
     */
    private void freeNightView() {
        if (mbNightMode) {
            try {
                mWindowManager.removeView(mNightView);
                mbNightMode = false;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Maps the "corner_setting" string, 1 to 6, to two direction pairs that corner() alternates
     * between. Setting 2, for example, gives up then left for phase 0 and down then right for
     * phase 1. A number outside 1 to 6 keeps the previous values, and a value that does not parse
     * falls back to setting 1.
     */
    private void getCornerSettings() {
        SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(this);
        int setting = 1;
        try {
            setting = Integer.valueOf(sharePref.getString("corner_setting", "1"));
            if (setting == 1) {
                mCorner1 = 0;
                mCorner2 = 3;
                mCorner3 = 0;
                mCorner4 = 1;
            } else if (setting == 2) {
                mCorner1 = 0;
                mCorner2 = 3;
                mCorner3 = 2;
                mCorner4 = 1;
            } else if (setting == 3) {
                mCorner1 = 2;
                mCorner2 = 3;
                mCorner3 = 2;
                mCorner4 = 1;
            } else if (setting == 4) {
                mCorner1 = 2;
                mCorner2 = 3;
                mCorner3 = 0;
                mCorner4 = 1;
            } else if (setting == 5) {
                mCorner1 = 0;
                mCorner2 = 1;
                mCorner3 = 2;
                mCorner4 = 1;
            } else if (setting == 6) {
                mCorner1 = 0;
                mCorner2 = 3;
                mCorner3 = 2;
                mCorner4 = 3;
            }

        } catch (Exception e) {
            mCorner1 = 0;
            mCorner2 = 3;
            mCorner3 = 0;
            mCorner4 = 1;
            e.printStackTrace();
        }
    }

    /**
     * Reads the stored mode and returns 1 when none is stored.
     */
    private int getPlayMode() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        int playMode = settings.getInt("play_mode_current", 1);

        return playMode;
    }

    /**
     * Reads the time rush length from the "play_mode_timerush" string preference, returning 30
     * when the value is missing or does not parse.
     */
    private int getTimeRushTime() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        int timeRushSecond = 30;
        try {
            timeRushSecond = Integer.valueOf(settings.getString("play_mode_timerush", "30"));
        } catch (Exception e) {
            e.printStackTrace();
        }


        return timeRushSecond;
    }

    private void help() {
        this.createDialog(getString(R.string.help_msg_2));
    }

    /**
     * Stops auto-play first so the runnable does not move tiles on the fresh board. The time-out
     * and survival-fail flags are cleared so the view stops showing an end state, and the stored
     * settings are applied to the reset game.
     */
    private void newGame() {
        this.stopAutoMove();

        view.game.newGame();
        view.mTimeOut = false;
        view.mSurvivalFail = false;
        view.game.setSoundSwitch(mSoundSwitch);
        view.game.setAnimation(mbAnimation);
        view.setGravity(mbGravity);

        if (mFailFlag) {
            this.setNormalRestart();
        }
    }

    /**
     * Lays a translucent black view over the app window. The not-focusable and not-touchable flags
     * let touches and keys pass through to the game. The same TextView is reused between calls,
     * and adding it while it is already attached throws; that exception is only logged.
     */
    private void night() {
        if (null == mNightView) {
            mNightView = new TextView(this);
            mNightView.setBackgroundColor(0x66000000);
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM;
        params.y = 10;
        try {
            mWindowManager.addView(mNightView, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends survival and time rush without end flags, sets mode 1 so load() uses the empty prefix,
     * then starts a new game and loads over it. Cells and values that have a saved key replace the
     * new game's, and any without one keep it.
     */
    private void playClassic() {
        this.endSurival(false);
        setPlayMode(1);
        if (mIsTimeRush) {
            endTimeRush(false);
        }
        newGame();
        load();
        setInstructionText();
    }

    /**
     * The mode is set to 3 before startSurvival() so its load() reads the "survival_" keys;
     * startSurvival(true) then clears the board with a new game.
     */
    private void playSurvival() {
        if (mIsTimeRush) {
            endTimeRush(false);
        }
        setPlayMode(3);
        startSurvival(true);
    }

    /**
     * Uses the length from preferences instead of the time popup. startTimeRush() ignores the call
     * while a previous rush still has time left.
     */
    private void playTimeRush() {
        this.endSurival(false);
        setPlayMode(2);
        startTimeRush(this.getTimeRushTime());
    }

    /**
     * Same order as playClassic(), but mode 4 makes load() read the "x_tile_" keys.
     */
    private void playXtiles() {
        this.endSurival(false);
        setPlayMode(4);
        if (mIsTimeRush) {
            endTimeRush(false);
        }
        newGame();
        load();
        setInstructionText();
    }

    /**
     * Replaces the MainView with a new one, saving first unless a time rush is running. Auto-play,
     * survival and time rush are all stopped before the old view is dropped, so no runnable
     * touches it afterwards.
     */
    private void restart() {
        // Only adds a flag to the stored launch intent; nothing in this method launches that
        // intent.
        getIntent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (!mIsTimeRush) {
            save();
        }
        this.stopAutoMove();
        this.endSurival(false);
        if (mIsTimeRush) {
            endTimeRush(false);
        }

        view.game = null;
        mainLayout.removeView(view);
        mainLayout.invalidate();
        view = null;
        // The new view is built from scratch, so the stored sound, animation and gravity settings
        // are applied to it below.
        view = new MainView(this);


        view.setLayoutParams(mViewllparams);
        mainLayout.addView(view);
        mainLayout.invalidate();

        view.game.setSoundSwitch(mSoundSwitch);
        view.game.setAnimation(mbAnimation);
        view.setGravity(mbGravity);

        if (mFailFlag) {
            this.setNormalRestart();
        }

        // Timed modes do not carry over a rebuild. Resetting to classic makes later save() and
        // load() calls use the empty prefix.
        if (mCurPlayMode == 2 || mCurPlayMode == 3) {
            mCurPlayMode = 1;
            this.setPlayMode(mCurPlayMode);
        }

        this.setInstructionText();
    }

    /**
     * On yes, a changed skin needs the whole view rebuilt through restart(), otherwise newGame()
     * resets the board in place. If the skin check or the rebuild throws, a plain newGame() runs
     * instead.
     */
    private void restartDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.restart_tips))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        try {
                            if (TwoMainActivity.this.getSkinType() != view.getSkin()) {
                                TwoMainActivity.this.restart();
                            } else {
                                TwoMainActivity.this.newGame();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            TwoMainActivity.this.newGame();
                        }
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Writes the board under the current mode's prefix and the board size. On a 4x4 classic board,
     * cell (1, 2) holding 8 is stored as "4_1 2" = 8, and its undo cell as "4_undo1 2". Empty
     * cells are written as 0 so load() can clear them, while a missing key (read back as -1)
     * leaves a cell as it is. The commit is synchronous.
     */
    private void save() {
        String prefix = "";
        if (mCurPlayMode == 2) {
            prefix = "timerush_";
        } else if (mCurPlayMode == 3) {
            prefix = "survival_";
        } else if (4 == mCurPlayMode) {
            prefix = "x_tile_";
        }
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(this).edit();

        Tile[][] field = view.game.grid.field;
        Tile[][] undoField = view.game.grid.undoField;
        editor.putInt(WIDTH, field.length);
        editor.putInt(HEIGHT, field.length);
        for (int xx = 0; xx < field.length; xx++) {
            // The inner bound comes from the first column, so all columns are taken to have the
            // same length.
            for (int yy = 0; yy < field[0].length; yy++) {
                if (field[xx][yy] != null) {
                    editor.putInt(prefix + field.length + "_" + xx + " " + yy,
                            field[xx][yy].getValue());
                } else {
                    editor.putInt(prefix + field.length + "_" + xx + " " + yy, 0);
                }

                if (undoField[xx][yy] != null) {
                    editor.putInt(prefix + field.length + "_" + UNDO_GRID + xx + " " + yy,
                            undoField[xx][yy].getValue());
                } else {
                    editor.putInt(prefix + field.length + "_" + UNDO_GRID + xx + " " + yy, 0);
                }

            }
        }

        editor.putLong(prefix + field.length + "_" + SCORE, view.game.score);
        editor.putLong(prefix + field.length + "_" + HIGH_SCORE, view.game.highScore);

        editor.putLong(prefix + field.length + "_" + UNDO_SCORE, view.game.lastScore);
        editor.putBoolean(prefix + field.length + "_" + CAN_UNDO,
                view.game.canUndo);
        editor.putInt(prefix + field.length + "_" + GAME_STATE, view.game.gameState);
        editor.putInt(prefix + field.length + "_" + UNDO_GAME_STATE, view.game.lastGameState);

        editor.commit();

    }

    /**
     * Binds the toolbar buttons. This runs before createPopmenu() in onCreate(), which works
     * because the click handlers read the popup fields only when clicked.
     */
    private void setBtnAction() {
        Button autoBtn = (Button) findViewById(R.id.btn_auto);
        autoBtn.setTypeface(mSansFont);
        autoBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A running auto-play is stopped by the same button that opened the auto-play
                // menu.
                if (isAutoRun) {
                    stopAutoMove();
                } else {
                    mPopAutoMenu.showAsDropDown(v);
                }
            }
        });
        mAutoBtn = autoBtn;

        Button playModeBtn = (Button) findViewById(R.id.btn_timerush);
        playModeBtn.setTypeface(mSansFont);
        playModeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPopPlayModeMenu.showAsDropDown(v);
            }
        });

        Button gridBtn = (Button) findViewById(R.id.btn_grid);
        gridBtn.setTypeface(mSansFont);
        gridBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPopGridMenu.showAsDropDown(v);
            }
        });
        mGridBtn = gridBtn;

        ImageButton settingBtn = (ImageButton) findViewById(R.id.btn_switch);
        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopSettingMenu.showAsDropDown(v);
            }
        });

        ImageButton btnUndo = (ImageButton) findViewById(R.id.btn_undo);
        btnUndo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                undo();
            }
        });

        ImageButton btnRestart = (ImageButton) findViewById(R.id.btn_restart);
        btnRestart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                restartDialog();
            }
        });

        ImageButton nightModeBtn = (ImageButton) findViewById(R.id.btn_nightmode);
        nightModeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // changeNightMode() flips the mode first; the button's selected state then mirrors
                // the new value of mbNightMode.
                changeNightMode();
                if (mbNightMode) {
                    if (v.getId() == R.id.btn_nightmode) {
                        nightModeBtn.setSelected(true);
                    }
                } else {
                    if (v.getId() == R.id.btn_nightmode) {
                        nightModeBtn.setSelected(false);
                    }
                }
            }
        });
    }

    /**
     * Seeds defaults for preferences the settings screen stores as strings. A missing or zero
     * "autorun_interval" becomes "200", and a stored time rush or survival mode is reset to
     * classic. When a parse in the first block throws, control moves through nested fallbacks for
     * the auto-run mode, grid size and corner setting, and the innermost fallback writes a full
     * set of defaults.
     */
    private void setDefaultConfig() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor settingsEditor = settings.edit();
        // A missing "animation_switch" is written as true; a stored false is left alone.
        if( settings.getBoolean("animation_switch", true) ){
            settingsEditor.putBoolean("animation_switch", true).commit();
        }
        try {
            // parseInt throws on a value that is not a number, which sends control to the fallback
            // chain below.
            int autorunInterval = Integer.parseInt(settings.getString("autorun_interval", "0"));
            if (autorunInterval == 0) {
                settingsEditor.putString("autorun_interval", "200");
                settingsEditor.commit();
            }

            String timeRush30 = settings.getString("play_mode_timerush", "0");
            if (timeRush30 == "0") {
                settingsEditor.putString("play_mode_timerush", "30");
                settingsEditor.commit();
            }

            if (settings.getString("pop_more_tile", "0") == "0") {
                settingsEditor.putString("pop_more_tile", "2");
                settingsEditor.commit();
            }

            // Time rush and survival never resume at start-up, so a stored mode 2 or 3 is set back
            // to 1.
            int playMode = settings.getInt("play_mode_current", 1);
            if (playMode == 2 || playMode == 3) {
                settingsEditor.putInt("play_mode_current", 1);
                settingsEditor.commit();
            }
        } catch (Exception e) {
            // Each fallback is reached only when the previous block threw, so its defaults are
            // written only after an earlier parse failed.
            try {
                int autorunMod = Integer.parseInt(settings.getString("autorun_mod", "100"));
                if (autorunMod == 100) {
                    settingsEditor.putString("autorun_mod", "3");
                    settingsEditor.commit();
                }
            } catch (Exception e2) {
                try {
                    int gridSize = Integer.parseInt(settings.getString("grid_size", "0"));
                    if (gridSize == 0) {
                        settingsEditor.putString("grid_size", "8");
                        settingsEditor.commit();
                    }
                } catch (Exception e3) {
                    try {
                        if (settings.getString("corner_setting", "1") == "1") {
                            settingsEditor.putString("corner_setting", "1");
                            settingsEditor.commit();
                        }
                        settingsEditor.putString("autorun_interval", "200");
                        settingsEditor.putString("play_mode_timerush", "30");
                        settingsEditor.putString("pop_more_tile", "2");
                        settingsEditor.commit();

                        settingsEditor.putString("autorun_mod", "3");
                        settingsEditor.commit();

                        e.printStackTrace();
                        settingsEditor.putString("grid_size", "8");
                        settingsEditor.commit();
                    } catch (Exception e4) {
                        e4.printStackTrace();
                        settingsEditor.putString("corner_setting", "1");
                        settingsEditor.commit();
                    }

                }

            }

        }
    }

    /**
     * Sizes outside 3 to 8 are ignored. The choice is stored as a string so checkSize() reads the
     * same value on the next resume, and the board is rebuilt only when the size differs from the
     * live one.
     */
    private void setGridSize(int size) {
        if (size < 3 || size > 8) {
            return;
        } else {
            try {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                settings.edit().putString("grid_size", size + "").commit();

                if (size != view.game.numSquaresX) {
                    this.switchSizeMode(size);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Stores the mode, updates the field and passes it to the view. The view must already exist
     * when this is called.
     */
    private void setPlayMode(int pm) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("play_mode_current", pm)
                .commit();
        mCurPlayMode = pm;
        view.setPlayMode(mCurPlayMode);
    }

    /**
     * Runs before setContentView() in onCreate(), so the layout's strings are resolved with the
     * English configuration when "use_english" is set.
     */
    private void settingLanguage() {

        // Force English if requested in the settings
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean englishOnly = settings.getBoolean("use_english", false);
        if (englishOnly && Locale.getDefault() != Locale.ENGLISH) {
            Locale.setDefault(Locale.ENGLISH);
            Configuration config = new Configuration();
            config.locale = Locale.ENGLISH;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }
    }

    /**
     * Compares against the stored "numX" value, default 4, and not against the live board, so it
     * does nothing when that preference already holds the new size.
     */
    private void switchSizeMode(int size) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        int oldSize = settings.getInt("numX", 4);
        if (oldSize != size) {
            SharedPreferences.Editor editor = settings.edit();
            // numX and numY are committed before restart() builds the new view. load() then
            // restores any board saved for the new size. grid_size follows, so checkSize() on
            // resume keeps the size picked from the options menu.
            editor.putInt("numX", size);
            editor.putInt("numY", size);
            editor.putString("grid_size", size + "");
            editor.commit();
            restart();
            this.setInstructionText();
            load();
        }

    }

    /**
     * Copies a board stored in the older layout, whose keys have no mode prefix or size ("x y" and
     * "undox y"), into the live board. The bare high-score key marks such a board; without it the
     * method returns false and changes nothing. Cell keys use the same -1 and 0 rules as load().
     * Only the high-score key is removed afterwards, so the copy happens once.
     */
    public boolean changeOldDate() {
        view.game.aGrid.cancelAnimations();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        long highScore = settings.getLong(HIGH_SCORE, -1);
        if (highScore < 0) {
            // No high score, abort
            return false;
        }

        // Fill in values
        for (int xx = 0; xx < view.game.grid.field.length; xx++) {
            for (int yy = 0; yy < view.game.grid.field[0].length; yy++) {
                int value = settings.getInt(xx + " " + yy, -1);
                if (value > 0) {
                    view.game.grid.field[xx][yy] = new Tile(xx, yy, value);
                } else if (value == 0) {
                    view.game.grid.field[xx][yy] = null;
                }

                int undoValue = settings.getInt("undo" + xx + " " + yy, -1);
                if (undoValue > 0) {
                    view.game.grid.undoField[xx][yy] = new Tile(xx, yy, undoValue);
                } else if (undoValue == 0) {
                    view.game.grid.undoField[xx][yy] = null;
                }
            }
        }

        // Fill in score
        view.game.score = settings.getLong(SCORE, view.game.score);
        view.game.highScore = settings.getLong(HIGH_SCORE, view.game.highScore);
        view.game.lastScore = settings.getLong(UNDO_SCORE, view.game.lastScore);

        view.game.canUndo = settings.getBoolean(CAN_UNDO,
                view.game.canUndo);
        view.game.gameState = settings.getInt(GAME_STATE, view.game.gameState);
        view.game.lastGameState = settings.getInt(UNDO_GAME_STATE, view.game.lastGameState);

        SharedPreferences.Editor editor = settings.edit();
        editor.remove(HIGH_SCORE);
        editor.commit();

        return true;
    }

    /**
     * Alternates two direction pairs from getCornerSettings(). When the previous step moved
     * nothing, the phase flips: with setting 1 a stuck board changes from up then left to up then
     * right. The 20 ms sleep runs on the calling thread between the two moves.
     */
    public void corner() {

        if (!view.game.moved) {
            mDir = 1 - mDir;
        }
        if (mDir == 0) {
            view.game.move(mCorner1);

            try {
                Thread.currentThread().sleep(20);
                view.game.move(mCorner2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            view.game.move(mCorner3);

            try {
                Thread.currentThread().sleep(20);
                view.game.move(mCorner4);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts only while survival is running, which means while the handler exists. Setting the
     * handler to null makes a second call do nothing and makes startSurvival() create a fresh one.
     * The best score is recorded and the auto and grid buttons are enabled again.
     */
    public void endSurival(boolean fail) {
        if (mSurvivalHandler != null) {
            mSurvivalHandler.removeCallbacks(survivalRunnable);
            mSurvivalHandler = null;

            this.checkSaveSurivalBestScore(view.game.score, view.game.numSquaresX);

            mAutoBtn.setClickable(true);
            mGridBtn.setClickable(true);
            view.mSurvivalFail = fail;
            view.invalidate();
        }
    }

    /**
     * Removes any pending tick and enables the buttons again even when no rush is running. The
     * handler is kept for reuse by the next startTimeRush().
     */
    public void endTimeRush(boolean timeOut) {
        if (null != mRushHandler) {
            mRushHandler.removeCallbacks(rushRunnable);
        }
        mAutoBtn.setClickable(true);
        mGridBtn.setClickable(true);
        mIsTimeRush = false;
        view.mTimeOut = timeOut;
        view.invalidate();
    }

    /**
     * Opens a mail app with a subject made of the feedback text and the app's version name, which
     * stays empty if the package lookup fails. When no app can take the intent, the exception from
     * startActivity is caught and logged.
     */
    public void feedback() {
        String version = "";
        try {
            version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Uri emailUri = Uri.parse("mailto:support@mail.example");
        Intent actionIntent = new Intent(Intent.ACTION_SENDTO, emailUri);
        actionIntent.putExtra(Intent.EXTRA_EMAIL, "support@mail.example");
        actionIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feed_back)+" "+version);
        actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            this.startActivity(actionIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The "fullScreen" preference holds the current state. Each call switches the window's
     * fullscreen and no-limits flags to the opposite state and stores it.
     */
    public void fullScreenChange() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isfull = settings.getBoolean("fullScreen", false);

        WindowManager.LayoutParams attrs = this.getWindow().getAttributes();
        if (isfull) {
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.getWindow().setAttributes(attrs);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            settings.edit().putBoolean("fullScreen", false).commit();
        } else {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            this.getWindow().setAttributes(attrs);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            settings.edit().putBoolean("fullScreen", true).commit();
        }

    }

    /**
     * The bold sans font loaded from assets in onCreate(); this returns null before onCreate() has
     * run.
     */
    public Typeface getSansTypeface() {
        return mSansFont;
    }

    /**
     * Reads the "skin" string preference. A missing value, 0, or a value that does not parse is
     * replaced in storage by "1", so the call has a write side effect and returns 1 in those
     * cases.
     */
    public int getSkinType() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        int type;
        try {
            type = Integer.valueOf(settings.getString("skin", "0"));
            if (type == 0) {
                SharedPreferences.Editor settingsEditor = settings.edit();
                settingsEditor.putString("skin", "1");
                settingsEditor.commit();
                type = 1;
            }
        } catch (Exception e) {

            e.printStackTrace();
            SharedPreferences.Editor settingsEditor = settings.edit();
            settingsEditor.putString("skin", "1");
            settingsEditor.commit();
            type = 1;

        }

        return type;
    }

    /**
     * Reads back the layout that save() writes, taking the mode from preferences so mCurPlayMode
     * follows whatever was last stored. Pending animations are cancelled before the cells change.
     * The size comes from the live board, so only a board saved at that size is read. A missing
     * cell key leaves the cell as it is, and a missing high score becomes 0 instead of keeping the
     * current value.
     */
    public void load() {
        this.mCurPlayMode = this.getPlayMode();
        // Stopping all animations
        view.game.aGrid.cancelAnimations();

        // Loading the recorded field state
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        int size = view.game.grid.field.length;
        String prefix = "";
        if (2 == mCurPlayMode) {
            prefix = "timerush_";
        } else if (3 == mCurPlayMode) {
            prefix = "survival_";
        } else if (4 == mCurPlayMode) {
            prefix = "x_tile_";
        } else {
            prefix = "";
        }
        // Fill in values
        for (int xx = 0; xx < view.game.grid.field.length; xx++) {
            for (int yy = 0; yy < view.game.grid.field[0].length; yy++) {
                int value = settings.getInt(prefix + size + "_" + xx + " " + yy, -1);
                if (value > 0) {
                    view.game.grid.field[xx][yy] = new Tile(xx, yy, value);
                } else if (value == 0) {
                    view.game.grid.field[xx][yy] = null;
                }
                int undoValue = settings.getInt(prefix + size + "_" + UNDO_GRID + xx + " " + yy, -1);
                if (undoValue > 0) {
                    view.game.grid.undoField[xx][yy] = new Tile(xx, yy, undoValue);
                } else if (undoValue == 0) {
                    view.game.grid.undoField[xx][yy] = null;
                }
            }
        }

        // Fill in score
        view.game.score = settings.getLong(prefix + size + "_" + SCORE, view.game.score);
        view.game.highScore = settings.getLong(prefix + size + "_" + HIGH_SCORE, 0);
        view.game.lastScore = settings.getLong(prefix + size + "_" + UNDO_SCORE, view.game.lastScore);

        view.game.canUndo = settings.getBoolean(prefix + size + "_" + CAN_UNDO,
                view.game.canUndo);
        view.game.gameState = settings.getInt(prefix + size + "_" + GAME_STATE,
                view.game.gameState);
        view.game.lastGameState = settings.getInt(prefix + size + "_" + UNDO_GAME_STATE,
                view.game.lastGameState);

    }

    /**
     * Reads sound, animation, gravity, the number of tiles to pop and the auto-run interval, then
     * applies them to the game and view. If a parse throws, the interval becomes 200 and the auto
     * mode 1, and every setting not yet read keeps its local default shown above.
     */
    public void loadConfig() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        boolean soundSwitch = false;
        boolean animation = true;
        boolean gravity = false;
        int poptiles = 2;
        try {
            mAutoMoveTime = Integer.parseInt(settings.getString("autorun_interval", "200"));
            soundSwitch = settings.getBoolean("sound_switch", false);
            animation = settings.getBoolean("animation_switch", true);
            gravity = settings.getBoolean("gravity_mode", false);


            poptiles = Integer.valueOf(settings.getString("pop_more_tile", "2"));
            this.getCornerSettings();
        } catch (Exception e) {
            mAutoMoveTime = 200;
            mAutoRunMode = 1;
            e.printStackTrace();
        }

        mSoundSwitch = soundSwitch;
        view.game.setSoundSwitch(mSoundSwitch);
        mbAnimation = animation;
        view.game.setAnimation(mbAnimation);
        view.game.setPopTileNum(poptiles);
        mbGravity = gravity;
        view.setGravity(mbGravity);
    }

    /**
     * The order matters: the window manager is fetched before anything can call night(), the
     * language is set before the layout is inflated, and defaults are seeded before they are read.
     * The MainView is created before checkPlayMode(), which calls into it, and it is added to the
     * layout with square params of screen width by screen width.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the Mobile Ads SDK; the completion callback does nothing.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        this.mWindowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        settingLanguage();
        setContentView(R.layout.main);
        setDefaultConfig();

        // Text font
        mSansFont = Typeface.createFromAsset(getAssets(), "ClearSans-Bold.ttf");
        TextView scoreTitle = (TextView) findViewById(R.id.score_title);
        scoreTitle.setTypeface(mSansFont);
        TextView bestTitle = (TextView) findViewById(R.id.best_title);
        bestTitle.setTypeface(mSansFont);
        mRemainTimeText = getString(R.string.remain_time_text);

        Display display = getWindowManager().getDefaultDisplay();
        mScreenWidth = display.getWidth(); // deprecated
        mScreenHeight = display.getHeight(); // deprecated

        // Score, best score and instruction views
        mScoreTv = (TextView) findViewById(R.id.score_value);
        mBestTv = (TextView) findViewById(R.id.best_value);
        mInstructionTv = (TextView) findViewById(R.id.instruction_tv);

        // The view is created before it is placed in the layout, and later code such as
        // checkPlayMode() and load() reads view.game.
        view = new MainView(this);

        this.checkPlayMode();

        view.hasSaveState = settings.getBoolean("save_state", false);
        setBtnAction();

        this.createPopmenu();
        mainLayout = (LinearLayout) findViewById(R.id.view_layout);
        mViewllparams =
                new LinearLayout.LayoutParams(mScreenWidth, mScreenWidth);
        view.setLayoutParams(mViewllparams);
        mainLayout.addView(view);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView = (AdView) findViewById(R.id.adView);
        // Requests a banner for the ad view declared in the layout.
        adView.loadAd(adRequest);

        SharedPreferences.Editor settingsEditor = settings.edit();
        // Checks the interval again after setDefaultConfig() and writes "200" when it still reads
        // as 0.
        int autorunInterval = Integer.parseInt(settings.getString("autorun_interval", "0"));
        if (autorunInterval == 0) {
            settingsEditor.putString("autorun_interval", "200");
            settingsEditor.commit();
        }
        // Runs last, so the help dialog opens over a fully built screen.
        firstRun();
    }


    @Override
    protected void onDestroy() {
        // Destroy the AdView.
        super.onDestroy();

        // Releases the banner's resources when the activity is destroyed.
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Arrow keys map to the move codes used throughout: up 0, right 1, down 2, left 3. Back needs
     * two presses within 2000 ms: a press at 0 ms shows a toast, a second at 1500 ms saves (unless
     * a time rush is running) and exits, while a second at 2500 ms only shows the toast again and
     * restarts the window.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int input = -1;
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            input = 2;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            input = 0;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            input = 3;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            input = 1;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (System.currentTimeMillis() - mExitTime > 2000) {
                Toast.makeText(getApplicationContext(), getString(R.string.exit_tips),
                        Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                if (!mIsTimeRush) {
                    this.save();
                }
                finish();
                System.exit(0);
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

        // Only the four arrow branches reach this line; every other key returns earlier.
        view.game.move(input);

        return true;
    }

    /**
     * Handles the items of the inflated options menu. The handled items still return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.autorun:
                if (isAutoRun) {
                    stopAutoMove();
                } else {
                    startAutoMove();
                }
                break;
            // Each size item goes through switchSizeMode(), which saves the new size and rebuilds
            // the board.
            case R.id.x4:
                this.switchSizeMode(4);
                break;
            case R.id.x5:
                this.switchSizeMode(5);
                break;
            case R.id.x6:
                this.switchSizeMode(6);
                break;
            case R.id.x8:
                this.switchSizeMode(8);
                break;
            case R.id.share:
                this.share();
                break;
            case R.id.restart:
                this.restartDialog();
                break;
            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.fullscreen:
                this.fullScreenChange();
                break;
            case R.id.night_mode:
                this.changeNightMode();

                break;
            case R.id.exit:
                finish();
                break;
            default:
                break;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The board is saved under the current mode's prefix whenever the activity leaves the
        // foreground. The survival chain stops here; onResume() starts it again.
        this.save();
        if (mSurvivalHandler != null) {
            mSurvivalHandler.removeCallbacks(survivalRunnable);
        }

        if (adView != null) {
            // Pauses the banner while the activity is not in the foreground.
            adView.pause();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.night_mode);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When checkSize() rebuilt the board, the rest of this method, including loadConfig() and
     * adView.resume(), is skipped for that resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.checkNightMode();
        // Check the grid size and skin settings and restart game if necessary
        if (!this.checkSize()) {
            this.checkSkin();
            // checkSkin() may have replaced the view, so the board is loaded into whichever view
            // is now current.
            this.load();

            if (mCurPlayMode == 3) {
                // Survival continues on the saved board without a new game, because
                // startSurvival(false) loads and then reposts the tile runnable.
                this.startSurvival(false);
            } else if (mCurPlayMode == 2) {
                // The countdown chain is not removed in onPause(), so only a rush whose time ran
                // out needs to be closed here, with its result text and best score.
                if (mLeftTime <= 0) {
                    long best = this.checkSaveTimeRushBestScore(view.game.score, mRushTime,
                            view.game.numSquaresX);
                    mInstructionTv.setText(" " + mRushTime + getString(R.string.time_rush_result)
                            + " " + view.game.score + "  " + getString(R.string.best_record) + ": "
                            + best);
                    this.endTimeRush(true);
                }
            } else {
                this.setInstructionText();
            }
            this.loadConfig();

            if (adView != null) {
                adView.resume();
            }
        }
    }

    /**
     * Writes the board to preferences in addition to marking the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("hasState", true);
        save();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Stops auto-play and removes the night overlay. checkNightMode() restores the overlay from
     * the preference on the next resume.
     */
    @Override
    protected void onStop() {
        this.stopAutoMove();
        freeNightView();

        super.onStop();
    }

    /**
     * Math.random() lies in [0, 1), so scaling by 4 and truncating gives a direction from 0 to 3
     * with equal chance.
     */
    public void random() {
        int dir = (int) (Math.random() * 4);
        view.game.move(dir);
    }

    /**
     * Starts an activity for the store URI held in the intent, in a new task.
     */
    public void rate() {
        Intent intent = new Intent();
        intent.setData(Uri.parse("samsungapps://SellerDetail/seller0000"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        startActivity(intent);

    }

    /**
     * Attaches an InputListener2 for the given view to the outer layout, so touches anywhere in
     * that layout go to that listener.
     */
    public void setAllScreenListener(MainView mainView) {
        LinearLayout ll_layout = (LinearLayout) findViewById(R.id.ll_layout);
        ll_layout.setOnTouchListener(new InputListener2(mainView));

    }

    /**
     * Marks that a restart should be highlighted; the next newGame() or restart() clears the mark.
     */
    public void setHighLightRestart() {
        mFailFlag = true;
    }

    public void setInstructionText() {
        // The endless state shows the endless text instead of a target. Otherwise the target tile
        // depends on size: 3 gives 512 (256 in x-tile), 4 gives 2048, 5 gives 8192, 6 gives 32768,
        // 7 gives 131072, and 8 or any other size gives 4194304.
        if (MainGame.GAME_ENDLESS == view.game.gameState) {
            String instructionText = getString(R.string.endless_mode_text);
            mInstructionTv.setText(instructionText);
        } else {
            String desc;
            if (view.game.numSquaresX == 3) {
                // Mode 4 uses the x-tile instruction format with the same tile value text from the
                // view's skin.
                if (mCurPlayMode == 4) {
                    desc = String.format(getString(R.string.xtile_mode_instr),
                            view.getSkinTextByValue(256));
                } else {
                    desc = String.format(getString(R.string.instructions),
                            view.getSkinTextByValue(512));
                }
            } else if (view.game.numSquaresX == 4) {
                if (mCurPlayMode == 4) {
                    desc = String.format(getString(R.string.xtile_mode_instr),
                            view.getSkinTextByValue(2048));
                } else {

                    desc =
                            String.format(getString(R.string.instructions),
                                    view.getSkinTextByValue(2048));
                }
            } else if (view.game.numSquaresX == 5) {
                if (mCurPlayMode == 4) {
                    desc = String.format(getString(R.string.xtile_mode_instr),
                            view.getSkinTextByValue(8192));
                } else {
                    desc = String.format(getString(R.string.instructions),
                            view.getSkinTextByValue(8192));
                }
            } else if (view.game.numSquaresX == 6) {
                if (mCurPlayMode == 4) {
                    desc = String.format(getString(R.string.xtile_mode_instr),
                            view.getSkinTextByValue(32768));
                } else {

                    desc = String.format(getString(R.string.instructions),
                            view.getSkinTextByValue(32768));
                }
            } else if (view.game.numSquaresX == 7) {
                if (mCurPlayMode == 4) {
                    desc = String.format(getString(R.string.xtile_mode_instr),
                            view.getSkinTextByValue(131072));
                } else {

                    desc = String.format(getString(R.string.instructions),
                            view.getSkinTextByValue(131072));
                }
            } else if (view.game.numSquaresX == 8) {
                if (mCurPlayMode == 4) {
                    desc = String.format(getString(R.string.xtile_mode_instr),
                            view.getSkinTextByValue(4194304));
                } else {

                    desc = String.format(getString(R.string.instructions),
                            view.getSkinTextByValue(4194304));
                }
            } else {
                if (mCurPlayMode == 4) {
                    desc = String.format(getString(R.string.xtile_mode_instr),
                            view.getSkinTextByValue(4194304));
                } else {
                    desc = String.format(getString(R.string.instructions),
                            view.getSkinTextByValue(4194304));
                }

            }

            mInstructionTv.setText(desc);
        }

    }

    public void setNormalRestart() {
        mFailFlag = false;
    }

    /**
     * Both values are shown as plain decimal text.
     */
    public void setScoreText(long score, long highScore) {
        mScoreTv.setText("" + score);
        mBestTv.setText("" + highScore);
    }

    /**
     * Sends a plain-text share through the system chooser. The text is the share_score format
     * filled with the current high score, followed by the app's store page address.
     */
    public void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        // Add data to the intent, the receiving app will decide
        // what to do with it.
        intent.putExtra(Intent.EXTRA_SUBJECT, "Check out this fun and addictive puzzle game!");
        String html = String.format(getString(R.string.share_score), view.game.highScore)
                + ": ";
        intent.putExtra(Intent.EXTRA_TEXT, html
                + "http://play.google.com/store/apps/details?id=yoon.yoonsoft.zzerotwo");

        startActivity(Intent.createChooser(intent, "Choice"));

    }

    /**
     * Creates the handler on first use and resets mDir to 0, so swirl() starts with direction 1
     * (right) and corner() and swing() start in phase 0. The first step runs after one full
     * interval. The end-state flags are cleared so the board is drawn as live.
     */
    public void startAutoMove() {
        if (mAutoHandler == null) {
            mAutoHandler = new Handler();
        }
        isAutoRun = true;
        view.game.setIsAutoRun(true);
        mDir = 0;
        mAutoHandler.postDelayed(runnable, mAutoMoveTime);
        view.mTimeOut = false;
        view.mSurvivalFail = false;
        mAutoBtn.setText(getString(R.string.stop));
        view.invalidate();
        view.refreshLastTime = true;
    }

    /**
     * Disables the auto and grid buttons until endSurival(). load() runs first with the current
     * mode, then newGame() clears the board when asked, and the first tile arrives after 500 ms.
     */
    public void startSurvival(boolean newGame) {
        if (mSurvivalHandler == null) {
            mSurvivalHandler = new Handler();
        }
        mAutoBtn.setClickable(false);
        mGridBtn.setClickable(false);
        this.load();
        if (newGame) {
            this.newGame();
        }
        mSurvivalHandler.postDelayed(survivalRunnable, 500);
    }

    /**
     * Does nothing while a rush is still counting down. Otherwise, for example with time 60, it
     * sets 60 seconds left, shows the countdown text, loads and then clears the board, and
     * schedules the first tick for one second later.
     */
    public void startTimeRush(int time) {
        if (null == mRushHandler) {
            mRushHandler = new Handler();
        }
        if (!mIsTimeRush || mLeftTime <= 0) {
            mLeftTime = time;
            mRushTime = time;
            mAutoBtn.setClickable(false);
            mGridBtn.setClickable(false);
            mInstructionTv.setText(" " + mRemainTimeText + " " + mLeftTime);
            mIsTimeRush = true;

            this.load();
            this.newGame();

            mRushHandler.postDelayed(rushRunnable, 1000);
        }


    }

    /**
     * Can be called before auto-play ever ran, because the handler is checked for null. It also
     * resets the game's auto-run flag and the button label.
     */
    public void stopAutoMove() {
        if (null != mAutoHandler) {
            mAutoHandler.removeCallbacks(runnable);
        }
        isAutoRun = false;
        view.game.setIsAutoRun(false);
        mAutoBtn.setText(getString(R.string.automove));
    }

    /**
     * Phase 0 moves up then down, phase 1 moves right then left. The phase flips when the last
     * move changed nothing, and the 20 ms sleep runs on the calling thread.
     */
    public void swing() {

        if (!view.game.moved) {
            mDir = 1 - mDir;
        }
        if (mDir == 0) {
            view.game.move(0);

            try {
                Thread.currentThread().sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            view.game.move(2);
        } else {
            view.game.move(1);
            try {
                Thread.currentThread().sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            view.game.move(3);
        }

    }

    /**
     * Steps the direction one place each tick; from 0 the order is 1, 2, 3, 0, which is right,
     * down, left, up.
     */
    public void swirl() {
        mDir = (mDir + 1) % 4;
        view.game.move(mDir);
    }

    /**
     * Restarts survival with a new game.
     */
    public void tryAgainSurvival() {
        this.startSurvival(true);
    }


    /**
     * Restarts with the last length chosen, but only once the previous rush has ended or its time
     * has run out.
     */
    public void tryAgainTimeRush() {
        this.startTimeRush(mRushTime);
    }

    /**
     * Hands the undo to the game, which restores its stored undo board.
     */
    public void undo() {
        view.game.revertUndoState();
    }

    /**
     * Inflates the options menu whose items onOptionsItemSelected() handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

}
