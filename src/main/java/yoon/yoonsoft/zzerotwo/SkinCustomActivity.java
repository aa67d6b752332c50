/*
 * Lets the user edit thirty skin slots, each with a label, a background colour and a text colour,
 * plus a system-font checkbox. All of these are kept in the default SharedPreferences. onCreate
 * loads stored values into views found by resource name, then wires each colour button to a
 * ColorPickerDialog that commits the chosen colour at once. Labels and the checkbox are written
 * back in onStop. A translucent overlay view is added to or removed from the window to follow the
 * night_mode preference, which is checked on each resume.
 */
package yoon.yoonsoft.zzerotwo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;

public class SkinCustomActivity extends Activity {

	private static final String use_system_font = "custom_skin_use_system_font";
	/**
	 * Label keys end in the slot index 1..30, while the two colour prefixes below end in the
	 * power-of-two id, so slot 3 stores its text under custom_skin1_3 but its colours under keys
	 * ending in 8.
	 */
	private static final String skin_text_key_pre = "custom_skin1_";
	private static final String skin_bg_color_key_pre = "custom_skin_bg_color_";
	private static final String skin_text_color_key_pre = "custom_skin_tx_color_";
	private static final int tiles_number = 30; 
	
	private WindowManager mWindowManager;
	TextView mNightView;
	/**
	 * Tracks whether the overlay is taken to be attached; it is compared with the night_mode
	 * preference so the overlay is only added or removed when the two differ.
	 */
	private boolean mbNightMode = false;
	private SharedPreferences mSp;
	private SharedPreferences.Editor mEditor;
	private CheckBox mSystemFontChb;
	
	private void checkNightMode() {
		boolean newValue = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("night_mode", false);
		if (newValue != mbNightMode) {
			mbNightMode = newValue;
			if (!mbNightMode) {
				day();
			} else {
				night();
			}
		}
	}
	/**
	 * Removes the overlay if one was ever created; any exception from removeView is caught and
	 * printed.
	 */
	private void day() {
		if (mNightView == null) {
			return;
		}
		try {
			mWindowManager.removeView(mNightView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from onStop: detaches the overlay and clears the flag, so the next onResume sees a
	 * difference from night_mode again and re-adds the overlay if night mode is still on.
	 */
	private void freeNightView() {
		if (!mbNightMode) {
			return;
		}
		try {
			mWindowManager.removeView(mNightView);
			mbNightMode = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void night() {
		if (mNightView == null) {
			// The overlay view is created once and reused across every add and remove cycle.
			mNightView = new TextView(this);
			mNightView.setBackgroundColor(0x66000000);
		}
		// translucent dark overlay covering the whole window
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.BOTTOM;
		params.y = 10;
		try {
			// Any exception from addView is only printed, leaving the activity without an overlay.
			mWindowManager.addView(mNightView, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void saveSkinData() {

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
				.edit();

		// Slot index runs 1..30 and id is 2^index, so index 5 gives id 32 and the view
		// custom_skin_edit_32; 2^30 = 1073741824 still fits in an int.
		for (int index = 1; index <= tiles_number; ++index) {
			int id = (int) Math.pow(2, index);
			String txtName = "custom_skin_edit_" + id;
			
			//look up the edit box by its resource name
			EditText editView = (EditText) findViewById(getResources()
					.getIdentifier(txtName,
							"id", "yoon.yoonsoft.zzerotwo"));
			//for each item, store it into sp
			try {
				// If no view has that name, findViewById returns null and the resulting
				// NullPointerException is caught, so that slot's stored label stays unchanged.
				String skin_name = editView.getText().toString();
				// Each put is committed at once, synchronously, through the same editor.
				editor.putString(skin_text_key_pre + (index), skin_name)
						.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// mSystemFontChb must already be bound, which onCreate does before onStop can call this.
		editor.putBoolean(use_system_font, mSystemFontChb.isChecked()).commit();
	}

	private void loadSkinData() {
		for (int index = 1; index <= tiles_number; ++index) {
			int id = (int) Math.pow(2, index);

			EditText editView = (EditText) findViewById(getResources().getIdentifier(
					"custom_skin_edit_" + id, "id", "yoon.yoonsoft.zzerotwo"));
			if (editView != null) {
				// A slot with no stored label gets an empty string.
				editView.setText(mSp.getString(skin_text_key_pre + index, ""));
			}

			// Only colours that were picked before are shown; the others keep the default look.
			Button bgButton = (Button) findViewById(getResources().getIdentifier(
					"custom_skin_bg_color_" + id, "id", "yoon.yoonsoft.zzerotwo"));
			if (bgButton != null && mSp.contains(skin_bg_color_key_pre + id)) {
				bgButton.setBackgroundColor(mSp.getInt(skin_bg_color_key_pre + id, 0));
			}

			Button txButton = (Button) findViewById(getResources().getIdentifier(
					"custom_skin_tx_color_" + id, "id", "yoon.yoonsoft.zzerotwo"));
			if (txButton != null && mSp.contains(skin_text_color_key_pre + id)) {
				txButton.setBackgroundColor(mSp.getInt(skin_text_color_key_pre + id, 0));
			}
		}

		mSystemFontChb.setChecked(mSp.getBoolean(use_system_font, false));
	}
	
	private void setBgColorBtnCB(){
		for (int index = 1; index <= tiles_number; ++index) {
			int id = (int) Math.pow(2, index);
			String txtName = "custom_skin_bg_color_" + id;
				
			Button button = (Button) findViewById(getResources().getIdentifier(
					txtName, "id", "yoon.yoonsoft.zzerotwo"));
			
			if (button != null) {
				try {
						
						button.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View view)
							{
								// The picker opens with the stored colour for this id, or 0 when
								// none was saved.
								new ColorPickerDialog
								(view.getContext(), mSp.getInt(skin_bg_color_key_pre + id, 0), 
									 getResources().getString(R.string.title_color_picker),
									 new ColorPickerDialog.OnColorChangedListener()
								{
									public void colorChanged(int color)
									{
										String txtName = getResources().getResourceEntryName(
												view.getId());
										// The key suffix is taken from the clicked view's resource
										// name, so custom_skin_bg_color_8 yields 8, matching id;
										// the write goes through mEditor, the one editor shared by
										// all pickers.
										String colorV = txtName.substring(txtName.lastIndexOf("_")+1);
										mEditor.putInt(skin_bg_color_key_pre + colorV, color)
										.commit();
										// The button shows the picked colour, just as loadSkinData
										// shows it on the next start.
										view.setBackgroundColor(color);
									}
								}).show();
							}
						});
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Same wiring as setBgColorBtnCB, but for the custom_skin_tx_color_ buttons and keys; the text
	 * colour is also shown as the button background.
	 */
	private void setTextColorBtnCB(){
		for (int index = 1; index <= tiles_number; ++index) {
			int id = (int) Math.pow(2, index);
			String txtName = "custom_skin_tx_color_" + id;
				
			Button button = (Button) findViewById(getResources().getIdentifier(
					txtName, "id", "yoon.yoonsoft.zzerotwo"));
			
			if (button != null) {
				try {
						
						button.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View view)
							{
								new ColorPickerDialog
								(view.getContext(), mSp.getInt(skin_text_color_key_pre + id, 0), 
									 getResources().getString(R.string.title_color_picker),
									 new ColorPickerDialog.OnColorChangedListener()
								{
									public void colorChanged(int color)
									{
										String txtName = getResources().getResourceEntryName(
												view.getId());
										String colorV = txtName.substring(txtName.lastIndexOf("_")+1);
										mEditor.putInt(skin_text_color_key_pre + colorV, color)
										.commit();
										view.setBackgroundColor(color);
									}
								}).show();
							}
						});
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public int getBackgroundColor(Button v)
	{
	  // The background must be a ColorDrawable, or this cast throws outside the try below.
	  ColorDrawable b = (ColorDrawable) v.getBackground(); 
	  // On API 11 and up ColorDrawable.getColor is used; below that the colour is read by
	  // reflection from the drawable's internal state, and any reflection failure yields 0.
	  if(android.os.Build.VERSION.SDK_INT>=11)
	     return  b.getColor();
	  else // old api hack to get color
	  {
	     try
	     {
	            Field  f = b.getClass().getDeclaredField("mState");
	            f.setAccessible(true);
	            Object state = f.get(b);
	            Field  f2 = state.getClass().getDeclaredField("mUseColor");
	            f2.setAccessible(true);
	            return  f2.getInt(state);
	      }
	      catch(Exception e){ return 0; }
	}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences and the shared editor must exist before loadSkinData and the click
		// listeners run, since both read or write through them.
		mSp = PreferenceManager.getDefaultSharedPreferences(this);
		mEditor = mSp.edit();
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		
		setContentView(R.layout.custom_skin);
		
		// Bound before loadSkinData, which sets its checked state.
		mSystemFontChb = (CheckBox)findViewById(R.id.system_font_chb);
		
		loadSkinData();
		setTextColorBtnCB();
		setBgColorBtnCB();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Night mode is rechecked on every resume, so a change made elsewhere takes effect on
		// return.
		checkNightMode();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Labels are saved and the overlay detached before the superclass stop.
		saveSkinData();
		freeNightView();
		super.onStop();
	}
	
}
