package yoon.yoonsoft.zzerotwo;

import java.util.ArrayList;

/**
 * The running tile animations. Each one belongs to the cell it ends on and runs for its duration
 * after its delay; MainView ticks them with the time that passed between two frames.
 */
public class AnimationGrid {
    public static final int SPAWN = 0;
    public static final int MOVE = 1;
    public static final int MERGE = 2;

    private final ArrayList<AnimationCell> mAnimations = new ArrayList<AnimationCell>();

    /**
     * extras of a MOVE animation are the cell it starts from and the moving tile's value.
     */
    public void startAnimation(int x, int y, int type, long duration, long delay, int[] extras) {
        mAnimations.add(new AnimationCell(x, y, type, duration, delay, extras));
    }

    public void tickAll(long timeElapsed) {
        ArrayList<AnimationCell> done = new ArrayList<AnimationCell>();
        for (AnimationCell animation : mAnimations) {
            animation.timeElapsed += timeElapsed;
            if (animation.timeElapsed >= animation.delay + animation.duration) {
                done.add(animation);
            }
        }
        mAnimations.removeAll(done);
    }

    public boolean isAnimationActive() {
        return !mAnimations.isEmpty();
    }

    public ArrayList<AnimationCell> getAnimations(int x, int y, int type) {
        ArrayList<AnimationCell> found = new ArrayList<AnimationCell>();
        for (AnimationCell animation : mAnimations) {
            if (animation.getX() == x && animation.getY() == y && animation.type == type) {
                found.add(animation);
            }
        }
        return found;
    }

    public void cancelAnimations() {
        mAnimations.clear();
    }

    public static class AnimationCell extends Cell {
        public final int type;
        public final int[] extras;
        private final long duration;
        private final long delay;
        private long timeElapsed = 0;

        AnimationCell(int x, int y, int type, long duration, long delay, int[] extras) {
            super(x, y);
            this.type = type;
            this.duration = duration;
            this.delay = delay;
            this.extras = extras;
        }

        public boolean isActive() {
            return timeElapsed >= delay;
        }

        public double getPercentageDone() {
            return Math.max(0, 1.0 * (timeElapsed - delay) / duration);
        }
    }
}
