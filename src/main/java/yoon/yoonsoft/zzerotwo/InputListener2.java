/*
 * Turns touch events on the main screen into at most one move per gesture, or into a tap that
 * answers the board's overlay. A press records the start point; once the finger has travelled 30
 * dp along either axis, the larger axis picks the direction and the rest of that gesture is
 * ignored. A lift that never went that far counts as a tap, which reads MainView's flags and
 * MainGame's state to choose between try again, go on and a new game.
 */
package yoon.yoonsoft.zzerotwo;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touches anywhere on the main screen: a swipe moves the tiles once, a tap answers the board's
 * overlay (try again after survival or time rush, go on after a win, a new game after a loss).
 */
public class InputListener2 implements View.OnTouchListener {
    private static final float SWIPE_MIN_DISTANCE_DP = 30;

    private final MainView mView;
    private float mStartX;
    private float mStartY;
    private boolean mMoved;

    public InputListener2(MainView view) {
        mView = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Scaled by density so a swipe needs the same physical distance on every screen: at
        // density 2 it is 60 pixels.
        float minDistance = SWIPE_MIN_DISTANCE_DP * v.getResources().getDisplayMetrics().density;
        float dx = event.getX() - mStartX;
        float dy = event.getY() - mStartY;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartX = event.getX();
                mStartY = event.getY();
                mMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (!mMoved && Math.max(Math.abs(dx), Math.abs(dy)) >= minDistance) {
                    mMoved = true;
                    if (Math.abs(dx) > Math.abs(dy)) {
                        // Codes follow MainGame: 1 right and 3 left; screen y grows downward, so a
                        // positive dy is 2, down.
                        mView.game.move(dx > 0 ? 1 : 3);
                    } else {
                        mView.game.move(dy > 0 ? 2 : 0);
                    }
                } else if (!mMoved && event.getAction() == MotionEvent.ACTION_UP) {
                    tap();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void tap() {
        TwoMainActivity activity = (TwoMainActivity) mView.getContext();
        MainGame game = mView.game;
        // Checked in this order, so a survival or time-rush failure takes priority over the game
        // state.
        if (mView.mSurvivalFail) {
            activity.tryAgainSurvival();
        } else if (mView.mTimeOut) {
            activity.tryAgainTimeRush();
        } else if (game.gameState == MainGame.GAME_WIN) {
            // Leaving GAME_WIN lets moves resume, and GAME_ENDLESS keeps the win from firing
            // again.
            game.gameState = MainGame.GAME_ENDLESS;
            activity.setInstructionText();
            mView.invalidate();
        } else if (game.gameState == MainGame.GAME_LOST) {
            game.newGame();
        }
    }
}
