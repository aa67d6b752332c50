/*
 * Follows a custom skin from the editor to the board. Labels typed in the edit fields and a colour
 * picked in ColorPickerDialog are stored in default preferences once the editor is destroyed. A
 * new editor shows them again, and the main screen uses them when skin "5" is chosen. Native
 * graphics mode gives real pixels, so a drawn tile's colour can be read back.
 */
package yoon.yoonsoft.zzerotwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinCustomActivityTest {

	private static void touch(View v, int action, float x, float y) {
		// Each event is recycled after dispatch, since obtain takes it from a shared pool.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void customLabelsAndColoursAreSavedShownAgainAndUsedBySkin() {
		ActivityController<SkinCustomActivity> editor =
				Robolectric.buildActivity(SkinCustomActivity.class).setup();
		SkinCustomActivity a = editor.get();
		((EditText) a.findViewById(R.id.custom_skin_edit_2)).setText("a");
		((EditText) a.findViewById(R.id.custom_skin_edit_4)).setText("b");

		a.findViewById(R.id.custom_skin_bg_color_2).performClick();
		// Clicking the swatch opens the colour picker. Idling lets it show before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ColorPickerDialog);
		View field = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		// the middle of the field, half way down: hue 180 at full strength
		float x = field.getWidth() / 2f;
		float y = field.getHeight() / 2f;
		touch(field, MotionEvent.ACTION_DOWN, x, y);
		touch(field, MotionEvent.ACTION_UP, x, y);
		// A down and up at the same point picks the colour and closes the dialog.
		assertFalse(dialog.isShowing());

		editor.pause().stop().destroy();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
		// The second edit field is stored as custom_skin1_1 and the fourth as custom_skin1_2. The
		// swatch's colour is stored under its own id name.
		assertEquals("a", sp.getString("custom_skin1_1", null));
		assertEquals("b", sp.getString("custom_skin1_2", null));
		assertEquals(Color.CYAN, sp.getInt("custom_skin_bg_color_2", 0));

		SkinCustomActivity again = Robolectric.buildActivity(SkinCustomActivity.class).setup().get();
		assertEquals("a", ((EditText) again.findViewById(R.id.custom_skin_edit_2)).getText().toString());
		assertEquals(Color.CYAN, ((ColorDrawable) again.findViewById(R.id.custom_skin_bg_color_2)
				.getBackground()).getColor());

		sp.edit().putString("skin", "5").commit();
		TwoMainActivity game = Robolectric.buildActivity(TwoMainActivity.class).setup().get();
		// With skin "5" the tile of value 2 is labelled with the custom text.
		assertEquals("a", game.view.getSkinTextByValue(2));
		BoardFixture.set(game.view.game, "2 . . .", ". . . .", ". . . .", ". . . .");
		// Cancelling animations draws the tile at rest in its cell.
		game.view.game.aGrid.cancelAnimations();
		Bitmap board = Bitmap.createBitmap(game.view.getWidth(), game.view.getHeight(), Bitmap.Config.ARGB_8888);
		game.view.draw(new Canvas(board));
		// near the top-left corner of the top-left tile, clear of its label
		int gap = game.view.getWidth() / 37;
		assertEquals(Color.CYAN, board.getPixel(gap * 2, gap * 2));
	}
}
