package yoon.yoonsoft.zzerotwo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * 지원 화면을 보여주고, 설정에 따라 밤 모드로 화면을 어둡게 한다.
 */
public class ContributionActivity extends Activity {
    /**
     * 현재 밤 모드가 적용되어 있는지 여부
     */
    private boolean mbNightMode = false;
    /**
     * View 의 조작을 맡기 위해 WindowManager 가 필요하다.
     */
    private WindowManager mWindowManager;
    /**
     * 밤 모드로 화면을 어둡게 하기 위해 윈도우 위에 텍스트뷰를
     * 올려둘 것이다.
     */
    TextView mNightView;

    /**
     * 설정을 조회해 밤 모드를 체크한다.
     */
    private void checkNightMode() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean nightMode = sharedPref.getBoolean("night_mode", false);
        // The flag records whether the overlay is attached, so the window manager is touched only
        // when the preference changes.
        if ( nightMode != mbNightMode ) {
            mbNightMode = nightMode;
            if ( mbNightMode ) {
                night();
            } else {
                day();
            }
        }
    }

    /**
     * 밤 모드 텍스트뷰를 윈도우에서 제거해 원래대로 복구한다.
     */
    private void day() {
        if ( mNightView != null ) {
            try {
                mWindowManager.removeView(mNightView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 밤 모드를 해제한다. 이 메소드는 액티비티가 멈출 때 쓰인다.
     */
    private void freeNightView() {
        if ( mbNightMode ) {
            try {
                mWindowManager.removeView(mNightView);
                mbNightMode = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 밤 모드에서 화면을 어둡게 만든다.
     */
    private void night() {
        /** 처음 한번만 텍스트뷰를 생성한다. 텍스트뷰로 화면을 가린다.*/
        if ( mNightView == null ){
            // The view is created once and reused for every later night() call.
            mNightView = new TextView(this);
            /**어둡게 하기위해서 투명한 검은색을 백그라운드로 한다.*/
            mNightView.setBackgroundColor(0x66000000);
        }
        /**텍스트뷰를 추가할 윈도우 매니저 레이아웃으로 설정한다.*/
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);

        /**
         * 레이아웃의 gravity 를 하단으로 설정하고 밑에 10 픽셀의 여유를 준다.
         */
        params.gravity = Gravity.BOTTOM;
        // With bottom gravity, y lifts the overlay 10 pixels above the bottom edge.
        params.y = 10;
        try {
            // Adding a view that is already attached throws; the error is only printed.
            mWindowManager.addView(mNightView, params);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must be set before onResume, because checkNightMode uses it.
        mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        setContentView(R.layout.contribution);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkNightMode();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        // Removing the overlay and clearing the flag here lets the next onResume add it again
        // while the preference stays on. If removal throws, the flag stays true and the overlay is
        // not re-added.
        freeNightView();

        super.onStop();
    }
}
