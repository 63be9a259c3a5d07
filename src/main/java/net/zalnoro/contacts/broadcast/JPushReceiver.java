/*
 * Handles JPush broadcasts. A custom message carries a JSON PushMessage in EXTRA_EXTRA, which is
 * parsed, shown as a system notification and saved through SQLiteDAOImpl. For types 2 and 3 it is
 * also sent to the audit handler when CommonData holds one. Other actions are only logged. notify
 * reads the "contacts" preferences to decide on sound and on whether to post a notification at
 * all.
 */
package net.zalnoro.contacts.broadcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.activity.AuditActivity;
import net.zalnoro.contacts.activity.MessageActivity;
import net.zalnoro.contacts.bean.PushMessage;
import net.zalnoro.contacts.bean.PushMessageShow;
import net.zalnoro.contacts.data.CommonData;
import net.zalnoro.contacts.dbopration.SQLiteDAOImpl;

/**
 * 自定义推送接收
 */
public class JPushReceiver extends BroadcastReceiver {
	private static final String TAG = "MyReceiver"; 
	/**
	 * Incremented for each posted notification so that none replaces another; it restarts at 0
	 * with the process.
	 */
	private static int notifyId = 0;
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if(bundle != null){
			Log.d(TAG, "onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));
			
			if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
				String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			
			} else if (JPushInterface.ACTION_UNREGISTER.equals(intent.getAction())) {
				String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			
			} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
					.getAction())) {//自定义消息
				 String msg  =bundle.getString(JPushInterface.EXTRA_EXTRA);
				
				 // Any failure in parsing, notifying or saving is swallowed, so a bad payload
				 // produces no notification and the handler is not told.
				 try{
					ObjectMapper objectMapper = new ObjectMapper();
					PushMessage pushMessage= objectMapper.readValue(msg, PushMessage.class);
					if(pushMessage != null){
						notify(context, pushMessage);
						Handler handler =  CommonData.getInstance().getAuditHandler();
						if(handler != null){//通知审批界面
							if(pushMessage.type == 2 || pushMessage.type == 3){
								// The message type goes along as the message object.
								handler.obtainMessage(R.id.CHECK_AUDIT_STATUS, pushMessage.type).sendToTarget();
							}
						}
					}
					
				 }catch(Exception e){
					
				 }
			} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {//通知
				Log.d(TAG, "接收到推送下来的通知");
				int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
				Log.d(TAG, "接收到推送下来的通知的ID: " + notificationId);
			} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {//通知打开
				Log.d(TAG, "用户点击打开了通知");
			} else {
				Log.d(TAG, "Unhandled intent - " + intent.getAction());
			}
		}
		
	}
	
	/**
	 * Builds one log string from every extra; the notification ID is read as an int and the rest
	 * with getString, which yields null for non-string values.
	 */
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("nkey:" + key + ", value:" + bundle.getInt(key));
			} else {
				sb.append("nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Builds the notification, picks the screen it opens from the message type, and saves the
	 * message whatever the enable_notify switch says.
	 */
	private void notify(Context context, PushMessage msg){
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("contacts", Context.MODE_PRIVATE);
		boolean isEnableVoice = sharedPreferences.getBoolean("enable_voice", true);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = msg.content;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;//让它在点击后自己取消
		if(isEnableVoice){
			notification.defaults = Notification.DEFAULT_SOUND;
		}
		
		Intent intent = null;
		//消息为审核消息
		if(msg.type == 2 || msg.type == 3){
			// Types 2 and 3 open the audit screen without extras.
			intent = new Intent(context,AuditActivity.class);
		}else{//edm或常规信息
			// Other types are copied into a PushMessageShow stamped with the current local time as
			// yyyy-MM-dd HH:mm:ss; msgID stays 0.
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			PushMessageShow pushMsg = new PushMessageShow();
			pushMsg.type = msg.type;
			pushMsg.content = msg.content;
			pushMsg.title = msg.title;
			pushMsg.company = msg.company;
			pushMsg.saveDate = formatter.format(Calendar.getInstance().getTime());
			
			intent = new Intent(context,MessageActivity.class);
			intent.putExtra("pushmessage", pushMsg);
			
			
		}
		//设置Intent  
		boolean isEnableNotify = sharedPreferences.getBoolean("enable_notify", true);
		// When notifications are off, nothing is posted, but the message is still saved below.
		if(isEnableNotify){
			// SINGLE_TOP with CLEAR_TOP reuses an existing instance of the target activity and
			// removes the activities above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 0 with FLAG_CANCEL_CURRENT cancels a matching earlier pending intent,
			// so the new extras are delivered.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT); 
			//设置Notification显示的内容
			notification.setLatestEventInfo(context,msg.title  , msg.content ,pendingIntent);
			//发出Notification  
			notificationManager.notify(notifyId++, notification);
		}
		
		//保存消息
		SQLiteDAOImpl dao = new SQLiteDAOImpl(context);
		// Stores the received PushMessage itself, not the PushMessageShow built above.
		dao.saveMSG(msg);
	
	}
}
