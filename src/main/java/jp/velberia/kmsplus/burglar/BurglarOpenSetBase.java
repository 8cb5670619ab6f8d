/*
 * Base screen for setup steps, with setupHeader and onProceed as empty hooks for subclasses. A
 * left swipe or the next button moves forward, and a right swipe, the back key or cancel call
 * setupHeader. Moving forward first needs SMS receive and send permissions: requestSmsPermission
 * calls onProceed only when AppUtils.checkPermissions reports them granted. The permission
 * callback and the activity result for request code 10000 both retry that check. Touches reach a
 * GestureDetector through both dispatchTouchEvent and the base_main layout's touch listener.
 */
package jp.velberia.kmsplus.burglar;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ikingsoftjp.mguardprooem12.R;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;

public class BurglarOpenSetBase extends BaseActivity implements OnGestureListener, OnTouchListener {

    private GestureDetector gestureDetector;
    private String fromSource;

    /**
     * Pixels of horizontal travel a fling must exceed; with a velocity threshold of 0, any nonzero
     * horizontal speed qualifies.
     */
    private int minFlingDistance = 20;
    private int minFlingVelocity = 0;

    private final String logTag = "BurglarOpenSetBase";
    /**
     * Passed twice to AppUtils.checkPermissions and matched as the literal 10000 in both result
     * callbacks, so all three must stay equal.
     */
    private final int requestCode = 10000;

    /**
     * Public, void and taking one View, which is the signature a layout onClick attribute
     * requires.
     */
    public void OnClickEvent(View view) {
        switch (view.getId()) {
            case R.id.btn_next:
                requestSmsPermission();
                break;

            case R.id.btn_cancle:
                setupHeader();
                break;

            default:
                break;
        }
    }

    /**
     * Sets both fields to txt and blocks touch focus on the second until the first changes. Any
     * edit to the first clears the second and makes it focusable again, so a filled-in
     * confirmation has to be retyped.
     */
    protected void bindClearingField(EditText editText1, final EditText editText2,
                                     String txt) {
        editText1.setText(txt);
        editText2.setText(txt);

        editText2.setFocusableInTouchMode(false);
        editText1.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                editText2.setFocusableInTouchMode(true);
                editText2.setText("");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                editText2.setFocusableInTouchMode(true);
                editText2.setText("");
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                editText2.setFocusableInTouchMode(true);
                editText2.setText("");
            }

        });
    }

    /**
     * Compares the trimmed values and runs three checks in order: first field at least 6
     * characters, second at least 6, then equality. The first check that fails shows its toast and
     * returns false. For example, "abc123" and "abc124" pass both length checks and fail on the
     * mismatch, without any focus change.
     */
    protected boolean validatePasswords(EditText editText1, EditText editText2) {
        String string1 = editText1.getText().toString().trim();
        String string2 = editText2.getText().toString().trim();

        // One toast is reused; only the check that fails sets its text.
        Toast toast = Toast.makeText(getBaseContext(), "", Toast.LENGTH_SHORT);

        if (string1.length() < 6) {

            toast.setText(getString(R.string.password_tip));
            toast.show();
            editText1.requestFocus();
            return false;
        }

        if (string2.length() < 6) {

            toast.setText(getString(R.string.password_tip));
            toast.show();
            editText2.requestFocus();
            return false;
        }

        if (!string1.equals(string2)) {

            toast.setText(getString(R.string.password_inconsistent));
            toast.show();
            return false;
        }

        return true;
    }

    protected void setupHeader() {
    }


    /**
     * Feeds every touch to the detector before normal dispatch, so swipes are seen even over child
     * views that consume the touch. The detector's result is ignored here.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    protected void onProceed() {
    }

    /**
     * Never returns null: a missing "from" extra yields the empty string.
     */
    public String getFrom() {
        return fromSource == null ? "" : fromSource;
    }

    protected void bindCancelClick() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                setupHeader();
            }

        };
        setBackListener(onClickListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 10000: {
                requestSmsPermission();
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gestureDetector = new GestureDetector(this, this);
        // findViewById only finds base_main if super.onCreate has already set a layout containing
        // it; otherwise relativeLayout is null.
        RelativeLayout relativeLayout = (RelativeLayout) this.findViewById(R.id.base_main);
        relativeLayout.setOnTouchListener(this);
        // Long-clickable makes the layout consume the down event, so it keeps getting the move and
        // up events that a fling needs.
        relativeLayout.setLongClickable(true);

        readFromExtra();
    }

    public boolean onDown(MotionEvent e) {
        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // A leftward swipe proceeds and a rightward one goes back. For example, moving from x 300
        // to x 250 is 50 to the left, which exceeds 20, so onProceed runs. Returning false leaves
        // the event unconsumed.
        if (e1.getX() - e2.getX() > minFlingDistance && Math.abs(velocityX) > minFlingVelocity) {
            onProceed();
        } else if (e2.getX() - e1.getX() > minFlingDistance && Math.abs(velocityX) > minFlingVelocity) {
            setupHeader();
        }
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setupHeader();
        }
        // Default back handling still runs after the hook.
        return super.onKeyDown(keyCode, event);
    }

    public void onLongPress(MotionEvent e) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(logTag, "callback");
        // Stops retrying once AppUtils reports a permanent denial.
        if (AppUtils.isPermanentlyDenied(this, permissions, grantResults)) {
            return;
        }
        switch (requestCode) {
            case 10000: {
                requestSmsPermission();
            }
            break;
        }
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public boolean onTouch(View v, MotionEvent ev) {
        return gestureDetector.onTouchEvent(ev);
    }

    private void readFromExtra() {
        Intent getIntent = getIntent();
        if (getIntent == null)
            return;
        fromSource = getIntent.getStringExtra("from");
    }

    private void requestSmsPermission() {
        Context context = getBaseContext();
        String[] permissions = new String[]{
                Manifest.permission.RECEIVE_SMS,
                Manifest.permission.SEND_SMS
        };
        String message = getResources().getString(R.string.splash_sms_auth);

        // The same requestCode fills both code arguments, and the message goes with it.
        if (AppUtils.checkPermissions(context, this, permissions, message, requestCode, requestCode)) {
            Log.d(logTag, "sms permission granted");
            onProceed();
        }
    }
}
