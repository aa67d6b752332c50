/*
 * Replays a run of the game on the main screen without a device, driven from the command line
 * rather than a test suite. main hands the one play method to JUnit, which runs it under the
 * Robolectric runner. play sends a D-pad key for each move, prints the board after each, then
 * renders the whole window to a PNG. print reads the board from the game's field and the score and
 * best from the activity's text views.
 */
package yoon.yoonsoft.zzerotwo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the game under Robolectric: presses the D-pad keys given as -Dmoves= (U, R, D, L),
 * prints the board, the score and the best after each, and writes the screen to -Dpng= (default
 * target/screen.png). Run: mvn -q test-compile exec:java -Dexec.mainClass=yoon.yoonsoft.zzerotwo.GameLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class GameLauncher {
    /**
     * JUnitCore runs this class under its RobolectricTestRunner. Any failure prints its trace to
     * stderr and makes the exit status 1.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(GameLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        TwoMainActivity activity = Robolectric.buildActivity(TwoMainActivity.class).setup().get();
        print(activity, "Start");
        // With no moves property the string is empty, so only the start board prints. Upper-casing
        // lets "urdl" work as well.
        for (char move : System.getProperty("moves", "").toUpperCase().toCharArray()) {
            // Any character other than U, R or D falls through to left, so "x" moves left too.
            int key = move == 'U' ? KeyEvent.KEYCODE_DPAD_UP : move == 'R' ? KeyEvent.KEYCODE_DPAD_RIGHT
                    : move == 'D' ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_LEFT;
            activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
            // Runs the main-looper tasks due within the next 300 ms, so the move's posted work is
            // done before the board prints.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            print(activity, "Move " + move);
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, which follows the w360dp-h640dp qualifiers in
        // @Config.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The first frame starts the clock of the last move's animations; the second shows them done.
        screen.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        screen.draw(new Canvas(bitmap));
        // The path is made absolute so the printed location does not depend on the working
        // directory.
        File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);
    }

    private static void print(TwoMainActivity activity, String title) {
        StringBuilder board = new StringBuilder(title + "\n");
        Tile[][] field = activity.view.game.grid.field;
        // The field is indexed [x][y], and its column count bounds both loops, which matches a
        // square board. Each cell is padded to six characters and shows the skin's label for its
        // value.
        for (int y = 0; y < field.length; y++) {
            for (int x = 0; x < field.length; x++) {
                Tile tile = field[x][y];
                board.append(String.format("%6s", tile == null ? "." : activity.view.getSkinTextByValue(tile.getValue())));
            }
            board.append('\n');
        }
        board.append("Score: ").append(((TextView) activity.findViewById(R.id.score_value)).getText())
                .append("  Best: ").append(((TextView) activity.findViewById(R.id.best_value)).getText());
        System.out.println(board);
    }
}
