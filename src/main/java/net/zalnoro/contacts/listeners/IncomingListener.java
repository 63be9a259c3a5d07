/*
 * Watches the phone's call state. When a call rings from a number that is not in the device
 * contacts but equals the mobile or emergency number of an employee from EmployeeManager, it shows
 * a draggable overlay reading that employee's name followed by "来电". The window manager, view and
 * layout params are kept in fields and reused across calls. On ringing, the overlay's position is
 * loaded from the "contacts" preferences; on any other state, the overlay is removed and its last
 * position written back, so a dragged overlay reappears where it was left.
 */
package net.zalnoro.contacts.listeners;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import java.util.List;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.bean.Employee;
import net.zalnoro.contacts.data.EmployeeManager;

public class IncomingListener extends PhoneStateListener {
    /**
     * Last overlay position. It is loaded from preferences on each ring, with -1 meaning nothing
     * saved, updated on every drag move, and written back when the call leaves the ringing state.
     */
    private int nIncomingX = 0;
    private int nIncomingY = 0;
    private TextView incomingView;
    private Context context;
    private WindowManager wm;
    /**
     * Replaced on each ring; the touch listener reads this field at event time, so a drag always
     * moves the current params.
     */
    private LayoutParams params;

    /**
     * Column order matters: PHONES_NUMBER_INDEX = 1 must match the position of Phone.NUMBER here.
     */
    private static final String[] PHONES_PROJECTION = new String[] {
        Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID };
    /** 电话号码 **/
    private static final int PHONES_NUMBER_INDEX = 1;

    public IncomingListener(Context context) {
        this.context = context;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        // An event with no number is ignored whatever its state, so it neither shows nor removes
        // the overlay.
        if (incomingNumber == null ||
            incomingNumber.equals("")) {
            return;
        }

        SharedPreferences settings = context.getSharedPreferences(
                "contacts", Context.MODE_PRIVATE);
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                // A number already in the device contacts gets no overlay.
                if (isLocalExists(incomingNumber)) {
                    return;
                }

                Employee person = null;
                List<Employee> persons = EmployeeManager.getInstance().getEmployees(0);
                if (persons != null) {
                    // Comparison is exact string equality and the first match in list order wins,
                    // so a number written with spaces or a country prefix does not match its bare
                    // form.
                    for (Employee candidate : persons) {
                        if ((candidate.mobile != null &&
                                candidate.mobile.equals(incomingNumber)) ||
                            (candidate.emergency != null &&
                                candidate.emergency.equals(incomingNumber))) {
                            person = candidate;

                            break;
                        }
                    }
                }

                // No matching employee, or one with a null or empty name, means no overlay.
                if (person == null || person.name == null ||
                    person.name.equals("")) {
                    return;
                }

                // Fetched once from the application context and kept for later rings and for
                // removal.
                if (wm == null) {
                    wm = (WindowManager)context.getApplicationContext()
                            .getSystemService(Context.WINDOW_SERVICE);
                }

                params = new LayoutParams();
                params.type = LayoutParams.TYPE_PHONE;
                // FLAG_NOT_FOCUSABLE keeps key input away from the overlay, and
                // FLAG_NOT_TOUCH_MODAL lets touches outside it reach the windows behind.
                params.flags = LayoutParams.FLAG_NOT_FOCUSABLE |
                        LayoutParams.FLAG_NOT_TOUCH_MODAL;
                params.format = PixelFormat.RGBA_8888;
                params.width = LayoutParams.WRAP_CONTENT;
                params.height = LayoutParams.WRAP_CONTENT;

                nIncomingX = settings.getInt("incomingX", -1);
                nIncomingY = settings.getInt("incomingY", -1);
                // Both coordinates must have been saved to be used; otherwise the overlay is
                // centered. A position that was never dragged is saved back as -1, so it stays
                // centered next time.
                if (nIncomingX != -1 && nIncomingY != -1) {
                    params.x = nIncomingX;
                    params.y = nIncomingY;
                } else {
                    params.gravity = Gravity.CENTER;
                }

                // Inflated once and reused, so a ring while it is still attached only updates its
                // text and layout.
                if (incomingView == null) {
                    incomingView = (TextView)TextView.inflate(context,
                            R.layout.layout_incoming, null);
                }

                incomingView.setText(person.name + "来电");
                // A new touch listener replaces the previous one on each ring. On down it records
                // the raw pointer and the params origin, and on move it sets params to the origin
                // plus the pointer delta. For example, a down at (300, 500) with params at (10,
                // 20), then a move to (340, 480), gives params (50, 0).
                incomingView.setOnTouchListener(new OnTouchListener() {
                    private int lastX, lastY;
                    private int paramX, paramY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                lastX = (int)event.getRawX();
                                lastY = (int)event.getRawY();
                                paramX = params.x;
                                paramY = params.y;

                                break;
                            case MotionEvent.ACTION_MOVE:
                                int dx = (int)event.getRawX() - lastX;
                                int dy = (int)event.getRawY() - lastY;
                                params.x = paramX + dx;
                                params.y = paramY + dy;
                                // Mirrored into the fields so the position saved at call end is
                                // the last drag position.
                                nIncomingX = params.x;
                                nIncomingY = params.y;

                                // 更新悬浮球控件布局
                                wm.updateViewLayout(incomingView, params);
                                break;
                            default:
                                break;
                        }

                        // Returning true consumes every event, which keeps the move events coming
                        // to this view.
                        return true;
                    }
                });

                // A view still shown from an earlier ring is moved, not added a second time.
                if (incomingView.getParent() != null) {
                    wm.updateViewLayout(incomingView, params);
                } else {
                    wm.addView(incomingView, params);
                }
                break;
            default:
                // Any state other than ringing removes the overlay, if it is shown, and saves its
                // position. commit writes synchronously before returning.
                if (wm != null && incomingView != null && incomingView.getParent() != null) {
                    wm.removeView(incomingView);

                    // The fields hold either the last drag position or the values loaded at ring
                    // time.
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("incomingX", nIncomingX);
                    editor.putInt("incomingY", nIncomingY);
                    editor.commit();
                }

                break;
        }
    }

    /**
     * 手机本地存在此电话号码锁对应的联系人.
     *
     * @param phoneNumber 联系人电话
     *
     * @return True 系统已有此联系人；False 系统没有此联系人
     */
    private boolean isLocalExists(String phoneNumber) {
        // An empty or null number counts as not present.
        if (phoneNumber == null || phoneNumber.equals("")) {
            return false;
        }

        boolean isLocal = false;
        ContentResolver resolver = context.getContentResolver();

        // 获取手机联系人
        Cursor phoneCursor = resolver.query(Phone.CONTENT_URI, PHONES_PROJECTION,
                null, null, null);
        if (phoneCursor != null) {
            while (phoneCursor.moveToNext()) {
                String phoneNumber_local = phoneCursor.getString(PHONES_NUMBER_INDEX);
                // Exact string comparison, so differently formatted forms of one number do not
                // match.
                if (phoneNumber_local.equals(phoneNumber)) {
                    isLocal = true;

                    break;
                }
            }

            // The cursor is closed whether or not a match was found.
            phoneCursor.close();
        }

        return isLocal;
    }
}
