/*
 * Checks three behaviours of the main view that preferences switch: a merge beeps only with sound
 * on, a sliding tile is drawn between cells part way through only with animation on, and
 * accelerometer tilts move the board once per tilt only while gravity mode is on. Each preference
 * is written before the screen starts so that the start reads it. Pixels are sampled in cell
 * pitches, and tones and sensor listeners are read through Robolectric's shadows.
 */
package yoon.yoonsoft.zzerotwo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ToneGenerator;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundAnimationTiltTest {
    private static final String[] LONE_TWO = {"2 . . .", ". . . .", ". . . .", ". . . ."};

    private static void pref(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(key, value).commit();
    }

    /**
     * Starts a screen with the sound preference given, merges 2 and 2 into 4, and returns how many
     * tones were recorded.
     */
    private static int mergeTones(boolean sound) {
        pref("sound_switch", sound);
        MainGame game = BoardFixture.start().view.game;
        BoardFixture.set(game, "2 2 . .", ". . . .", ". . . .", ". . . .");
        game.move(3);
        assertEquals(4, game.grid.field[0][0].getValue());
        return ShadowToneGenerator.getPlayedTones().size();
    }

    @Test
    public void mergePlaysToneOnlyWithSoundOn() {
        assertEquals(1, mergeTones(true));
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
        // Resetting the recorded tones makes the second count start from zero.
        ShadowToneGenerator.reset();
        assertEquals(0, mergeTones(false));
    }

    /** Pixel at (x, y) in cell pitches from the first cell's top-left corner (view is square). */
    private static int pixel(MainView view, float x, float y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // With side s and n cells, gap = s/(9n+1), so each cell pitch is 9 gaps. Position x maps
        // to gap + 9x·gap. For x = 2 - 1/18 that is 18.5 gaps, half a gap before cell 2 starts at
        // 19 gaps.
        float gap = Math.min(view.getWidth(), view.getHeight()) / (9f * view.game.numSquaresX + 1);
        return bitmap.getPixel((int) (gap + x * 9 * gap), (int) (gap + y * 9 * gap));
    }

    @Test
    public void slidingTileIsDrawnBetweenCellsOnlyWithAnimation() {
        MainView view = Robolectric.buildActivity(TwoMainActivity.class).setup().get().view;
        // Unpaused, Robolectric moves the clock a frame (15 ms) whenever a redraw is scheduled.
        ShadowChoreographer.setPaused(true);
        MainGame game = view.game;
        // The gap between cells 1 and 2 (x = 2 - 1/18 cell pitch), above the tile's label.
        float between = 2 - 1 / 18f;
        BoardFixture.set(game, LONE_TWO);
        game.move(1);
        // The first draw starts the slide's clock; its pixel is not checked.
        pixel(view, between, 0.15f);
        ShadowSystemClock.advanceBy(Duration.ofMillis(MainGame.MOVE_ANIMATION_TIME / 2));
        // Half the move time later, the sliding tile's colour covers the gap between cells 1 and
        // 2.
        assertEquals(0xffeee4da, pixel(view, between, 0.15f));

        game.setAnimation(false);
        BoardFixture.set(game, LONE_TWO);
        game.move(1);
        // Without animation the gap shows the board colour, and the tile is already drawn in cell
        // 3.
        assertEquals(0xffbbada0, pixel(view, between, 0.15f));
        assertEquals(0xffeee4da, pixel(view, 3.15f, 0.15f));
    }

    @Test
    public void tiltMovesOncePerTiltAndStopsWhenGravityIsOff() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensors);
        shadow.addSensor(accelerometer);
        pref("gravity_mode", true);
        MainView view = BoardFixture.start().view;
        MainGame game = view.game;
        assertTrue(shadow.hasListener(view, accelerometer));

        // Tilt events 0 and 3 lean the device, so each moves the board right. Event 1 repeats the
        // lean and does not move again. Event 2 lies flat, moves nothing and lets event 3 count as
        // a new tilt.
        float[][] tilts = {{-8, 0, 5}, {-8, 0, 5}, {0, 0, 9.8f}, {-8, 0, 5}};
        // null: the lone 2 slid right (a new tile may spawn); else row 0 is unchanged.
        String[] rowAfter = {null, "2 . . .", "2 . . .", null};
        for (int i = 0; i < tilts.length; i++) {
            BoardFixture.set(game, LONE_TWO);
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(tilts[i]).setTimestamp(i + 1).build());
            if (rowAfter[i] == null) {
                // field[3][0] is the rightmost cell of row 0, where the lone 2 ends after sliding
                // right.
                assertEquals("event " + i, 2, game.grid.field[3][0].getValue());
            } else {
                assertEquals("event " + i, rowAfter[i], BoardFixture.row(game, 0));
                // A single tile on the board shows that neither a slide nor a spawn happened.
                assertEquals(1, BoardFixture.tiles(game));
            }
        }
        // Turning gravity off unregisters the view from the sensor manager.
        view.setGravity(false);
        assertFalse(shadow.hasListener(view));
    }
}
