package yoon.yoonsoft.zzerotwo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A drop-down list of items shown under the button it drops from. A touch on an item calls the
 * listener with its position; the caller dismisses the menu.
 */
public class PopMenu {

	private ArrayList<String> mItems = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;
	private ListView mListView;
	private PopupWindow mPopupWindow;

	public PopMenu(Context context) {
		mAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1, mItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Light text on the dark background, whatever the theme.
				TextView tv = (TextView) super.getView(position, convertView, parent);
				tv.setTextColor(Color.WHITE);
				return tv;
			}
		};
		mListView = new ListView(context);
		mListView.setAdapter(mAdapter);

		int width = (int) (160 * context.getResources().getDisplayMetrics().density);
		mPopupWindow = new PopupWindow(mListView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background lets the window show and close on an outside touch.
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0xEE333333));
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
	}

	public void addItems(String[] items) {
		for (String item : items) {
			mItems.add(item);
		}
		mAdapter.notifyDataSetChanged();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mListView.setOnItemClickListener(listener);
	}

	public void showAsDropDown(View parent) {
		mPopupWindow.showAsDropDown(parent);
	}

	public void dismiss() {
		mPopupWindow.dismiss();
	}
}
