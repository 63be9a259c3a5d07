/*
 * Shows a draggable floating box naming the caller when a ringing number matches an employee but
 * not the phone's own contacts. onCreate registers a call-state listener and, on a background
 * thread, loads decrypted customer and preference data into EmployeeManager. When the feature is
 * enabled, a new ringing number leads to showAddress, which runs both lookups and adds the
 * overlay, and going idle leads to closeWm, which removes it. The window manager, the view and the
 * last number are static and shared by every instance, and the dragged position is kept in the
 * "contacts" preferences.
 */
package net.zalnoro.contacts.broadcast;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.List;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.bean.Customer;
import net.zalnoro.contacts.bean.Employee;
import net.zalnoro.contacts.bean.Perference;
import net.zalnoro.contacts.data.EmployeeManager;
import net.zalnoro.contacts.util.DESUtil;

/**
 * 来电浮动电话小窗口服务
 */
public class IncomingService extends Service {

	private static  WindowManager wm = null;
	private static TextView incomingView = null;
	private static TelephonyManager telManager = null;
	private static boolean incomingFlag = false;
	/**
	 * The number the current box belongs to; a repeated RINGING event with it is ignored, and
	 * closeWm empties it so the same caller shows again.
	 */
	private static String incoming_number = "";
	private SharedPreferences sharedPreferences = null;
	/**
	 * The box position is loaded in showAddress, changed by dragging and saved on release; -1
	 * means no position is saved.
	 */
	private int nIncomingX = 0;
	private int nIncomingY = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		sharedPreferences = getSharedPreferences("contacts", MODE_PRIVATE);
		telManager = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);// 取得相关系统服务
		telManager.listen(new CallStateListener(), PhoneStateListener.LISTEN_CALL_STATE);// 监听电话拨入呼出
		//加载员工信息到内存
		final String authCode =sharedPreferences.getString("authcode", "");
		// Loading runs off the main thread, so a call that rings before it finishes is matched
		// against whatever EmployeeManager holds at that moment.
		new Thread(new Runnable(){

			@Override
			public void run() {
				 DESUtil desUtil = new DESUtil(IncomingService.this);
				 // Each file has its own try, so a failed customer load does not stop the
				 // preferences from loading; failures are dropped silently.
				 try{
				  String customerJson = desUtil.decryptFile("contacts_" + authCode + ".dat","changeme");
		          ObjectMapper objectMapper = new ObjectMapper();
		          Customer customer = objectMapper.readValue(customerJson, Customer.class);
		          EmployeeManager.getInstance().setCustomer(customer);
				 }catch(Exception e){	
				 }
				 try {
					 String perfJson = desUtil.decryptFile("perferences_" + authCode + ".dat","changeme");
		             ObjectMapper objectMapper = new ObjectMapper();
		             // TypeFactory supplies the List<Perference> type, because a plain List.class
		             // would make Jackson produce maps instead of Perference objects.
		             List<Perference> perferences = objectMapper.readValue(perfJson, TypeFactory.defaultInstance().constructCollectionType(List.class, Perference.class));
		             EmployeeManager.getInstance().setPerferences(perferences);//保存到内存
		         } catch (Exception e) {
		       }
			}}).start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Replaces any box already on screen with a fresh view and adds it even when there is nothing
	 * to show, in which case the view is GONE.
	 */
	public void showAddress(String incoming_number) {
		// // 窗体的布局样式

		wm = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams();

		// 设置窗体显示类型——TYPE_PHONE
		params.type = WindowManager.LayoutParams.TYPE_PHONE;
		// Not focusable, so keys still reach the call screen; not touch-modal, so touches outside
		// the box go to the windows behind it.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;// 设置一些参数
		params.format = PixelFormat.RGBA_8888;// 像素格式
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;// 设置控件宽高
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		
		
		nIncomingX = sharedPreferences.getInt("incomingX", -1);
		nIncomingY = sharedPreferences.getInt("incomingY", -1);
		// Both coordinates must be saved; otherwise the box is centered.
		if(nIncomingX!= -1 && nIncomingY != -1){
			params.x = nIncomingX;
			params.y = nIncomingY;
		}
		//如果都没有，则默认中间位置
		else{
			params.gravity = Gravity.CENTER;
		}
		
		Employee emp = isBelongZL(incoming_number);//判断来电号码是否属于我们员工
		// A box still shown for an earlier call (one answered while this one waits) goes first.
		if (incomingView != null && incomingView.getParent() != null) {
			wm.removeView(incomingView);
		}
		incomingView = (TextView) TextView.inflate(this, R.layout.layout_incoming, null);
		// The name is shown only for an employee number that is absent from the phonebook;
		// otherwise the view is hidden.
		if(!isLocalExists(incoming_number) && emp != null){
	
			incomingView.setText(emp.name + " 来电 ");
			
		}else{
			incomingView.setVisibility(View.GONE);
		}
        incomingView.setOnTouchListener(new View.OnTouchListener() {
			private int lastX,paramX;
			private int lastY,paramY; 
			@Override
			public boolean onTouch(View v,final MotionEvent event) {

				final int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN: {
					lastX = (int) event.getRawX();
					lastY = (int) event.getRawY();
					paramX = params.x;
					paramY = params.y;
				}break;
				case MotionEvent.ACTION_MOVE: {
					// The offset is the finger's travel since DOWN: with the window at (10,20) and
					// the finger moving from (100,200) to (130,250), the window goes to (40,70).
					int dx = (int) event.getRawX() - lastX;
					int dy = (int) event.getRawY() - lastY;
					params.x = paramX + dx;
					params.y = paramY + dy;
					nIncomingX = params.x;
					nIncomingY = params.y;
					// updateViewLayout throws once the view is detached, for example after
					// closeWm, and that is ignored.
					try{
						wm.updateViewLayout(incomingView, params);
					}catch(Exception e){
						
					}
				}break;
				
				// A tap without any move saves the values loaded in showAddress, which may be -1.
				case MotionEvent.ACTION_UP: {
					// 保存位置
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putInt("incomingX", nIncomingX);
					editor.putInt("incomingY", nIncomingY);
					editor.commit();
				}break;
				default:
					break;
				}
				return true;// 消费事件，才能持续拖动控件
			}
		});


		System.out.println("关机添加文本框到窗体");
		wm.addView(incomingView, params);// 显示控件
	}
	
	/**
	 * The position of Phone.NUMBER in PHONES_PROJECTION; change both together.
	 */
	private static final int PHONES_NUMBER_INDEX = 1;//电话号码
	
	private static final String[] PHONES_PROJECTION = new String[] {
	        Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID };
	//判断是否属于多联员工
	private Employee isBelongZL(String new_number) {
		Employee rtresult = null;
		List<Employee> emps = EmployeeManager.getInstance().getEmployees(0);
		if (emps != null) {
			for (Employee e : emps) {
				if (e.mobile != null && e.mobile.equals(new_number)) {
					rtresult = e;
					break;
				}
				else if(e.emergency != null && e.emergency.equals(new_number)){
					rtresult = e;
					break;
				}
			}
		}

		return rtresult;
	}
	
	//判断是否属于本地存的电话号码
	private boolean isLocalExists(String new_number) {
		if (new_number == null || new_number.equals("")) {
			return false;
		}
		boolean rtresult = false;
		// 得到ContentResolver对象
		ContentResolver cr = this.getContentResolver();
	    // 取得电话本中开始一项的光标
	    Cursor  cursor = cr.query(Phone.CONTENT_URI,PHONES_PROJECTION, null, null, null);
	    if (cursor != null) {
		    while (cursor.moveToNext()) {
	            // 取得电话号码(可能存在多个号码)
	            String strPhoneNumber = cursor.getString(PHONES_NUMBER_INDEX);
	            if(strPhoneNumber.equals(new_number)){
	            	rtresult = true;
	            	break;
	            }
	           
	        }
		    cursor.close();
	    }

		return rtresult;
	}
	
	/**
	 * Empties the remembered number so the same caller shows again later; removeView throws for a
	 * view that is not attached, and that is ignored.
	 */
	public void closeWm(){
		incoming_number = "";
		if(wm != null && incomingView != null){
			incomingView.setOnTouchListener(null);
			try{
				wm.removeView(incomingView);
			}catch(Exception e){
				
			}
		}
	}
	
	// 电话拨入监听
	private class CallStateListener extends PhoneStateListener {
		public void onCallStateChanged(int state, String incomingNumber) {
			// Read on every event; when the switch is off, the box is neither shown nor closed.
			boolean isEnableIncoming = sharedPreferences.getBoolean("enable_incoming", true);
			if(isEnableIncoming){
				switch (state) {
				// OFFHOOK is not handled, so an answered call keeps the box on screen until IDLE.
				case TelephonyManager.CALL_STATE_IDLE:
					closeWm();
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					incomingFlag = true;
					if (!incoming_number.equals(incomingNumber)) {
						incoming_number = incomingNumber;
						showAddress(incoming_number);
					}
					break;
				}
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	}
}
