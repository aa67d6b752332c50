package yoon.yoonsoft.zzerotwo;

import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;

import org.robolectric.Robolectric;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the main screen and lays out boards for the tests: rows top to bottom, "." empty, "X"
 * the X tile.
 */
final class BoardFixture {
    private BoardFixture() {
    }

    static TwoMainActivity start() {
        TwoMainActivity activity = Robolectric.buildActivity(TwoMainActivity.class).setup().get();
        activity.view.game.setAnimation(false);
        return activity;
    }

    static void set(MainGame game, String... rows) {
        for (int y = 0; y < rows.length; y++) {
            String[] cells = rows[y].trim().split("\\s+");
            for (int x = 0; x < cells.length; x++) {
                game.grid.field[x][y] = cells[x].equals(".") ? null
                        : new Tile(x, y, cells[x].equals("X") ? MainGame.X_TILE : Integer.parseInt(cells[x]));
            }
        }
    }

    static String row(MainGame game, int y) {
        StringBuilder row = new StringBuilder();
        for (int x = 0; x < game.numSquaresX; x++) {
            Tile tile = game.grid.field[x][y];
            row.append(x > 0 ? " " : "").append(tile == null ? "." : tile.getValue() == MainGame.X_TILE ? "X" : tile.getValue());
        }
        return row.toString();
    }

    static int tiles(MainGame game) {
        int count = 0;
        for (Tile[] column : game.grid.field) {
            for (Tile tile : column) {
                count += tile == null ? 0 : 1;
            }
        }
        return count;
    }

    /**
     * Clicks the button that drops a pop menu and touches the menu's item at the position.
     */
    static void choose(TwoMainActivity activity, int buttonId, int position) {
        activity.findViewById(buttonId).performClick();
        ListView items = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        items.performItemClick(null, position, position);
    }

    /**
     * A touch that does not move, anywhere on the main screen.
     */
    static void tap(TwoMainActivity activity) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.findViewById(R.id.ll_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, 300, 0));
        }
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
