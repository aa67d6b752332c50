package yoon.yoonsoft.zzerotwo;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TwoMainActivityTest {
    @Test
    public void startsWithTwoTilesAndTheTarget() {
        TwoMainActivity activity = BoardFixture.start();
        LinearLayout board = activity.findViewById(R.id.view_layout);
        assertSame(activity.view, board.getChildAt(0));
        assertEquals(2, BoardFixture.tiles(activity.view.game));
        assertEquals("0", ((TextView) activity.findViewById(R.id.score_value)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.instruction_tv)).getText().toString().contains("2048"));
    }
}
