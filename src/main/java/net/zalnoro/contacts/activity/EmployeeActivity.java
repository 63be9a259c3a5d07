/*
 * Shows one Employee passed as the serializable extra "person", with a row for each non-empty
 * field that offers call, SMS, copy or mail actions. The avatar starts as a rounded default bitmap
 * and is replaced when ImageLoader returns the employee's picture. The signature shows only if the
 * "enable_signature" preference allows it. detectQQ and launchQQ try listed package and class
 * pairs until one starts, and saveToAddressBook prefills the system contacts insert screen with
 * the non-empty fields.
 */
package net.zalnoro.contacts.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Intents.Insert;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import java.util.LinkedHashMap;
import java.util.Map;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.bean.Employee;
import net.zalnoro.contacts.bean.Perference;
import net.zalnoro.contacts.image.ImageLoader;
import net.zalnoro.contacts.listeners.OnImageListener;
import net.zalnoro.contacts.util.ClipboardUtil;
import net.zalnoro.contacts.util.MailUtil;
import net.zalnoro.contacts.util.PhoneUtil;
import net.zalnoro.contacts.util.RoundPicUtil;

public class EmployeeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_contact_detail);
		Bundle bundle = getIntent().getExtras();
		// Without a "person" extra no field is filled and no listener is set, so even the back
		// control does nothing.
		if (bundle.containsKey("person")) {
			final Employee employee = (Employee) bundle.getSerializable("person");

			findViewById(R.id.left).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

			// The default avatar is set first so the header is never blank while loading or when
			// no URL exists.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_avatar);
			final ImageView image_head = (ImageView) findViewById(R.id.image_head);
			image_head.setImageBitmap(RoundPicUtil.toRoundBitmap(bitmap));
			if(employee.avaterUrl != null && ! employee.avaterUrl.equals("")){
				// The employee's avatar path is appended to a fixed server prefix; a null or empty
				// path keeps the default.
				String url = "http://contacts-server.example" + employee.avaterUrl;
				ImageLoader.getInstance(this).addTask(0, url, image_head, new OnImageListener() {
					@Override
					public void onImage(int position, String url, Bitmap bitmap) {
						// The loaded picture is rounded the same way as the default so the header
						// shape does not change.
						image_head.setImageBitmap(RoundPicUtil.toRoundBitmap(bitmap));
					}
				});
			}

			if (employee.name != null) {
				((TextView) findViewById(R.id.text_name))
						.setText(employee.name);
			}

			Perference perf = employee.perference;
			SharedPreferences pref = getSharedPreferences("contacts", Context.MODE_PRIVATE);
			// An unset preference counts as enabled, so the signature shows unless the user turned
			// it off.
			boolean isEnableSignature = pref.getBoolean("enable_signature", true);
			if(isEnableSignature && perf != null && !perf.signature.equals("")){
				TextView text_signature = (TextView) findViewById(R.id.text_signature);
				text_signature.setText(perf.signature);
				text_signature.setVisibility(View.VISIBLE);
			}
			
			if (employee.mobile != null && !employee.mobile.equals("")) {
				((TextView) findViewById(R.id.text_phonenum_show))
						.setText(employee.mobile);
				// The row is made visible only here, when the number is non-empty.
				findViewById(R.id.relative_phonenum).setVisibility(View.VISIBLE);
				findViewById(R.id.image_phone).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								PhoneUtil.callNumber(EmployeeActivity.this,
										employee.mobile);
							}
						});

				findViewById(R.id.image_message).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								PhoneUtil.smsNumber(EmployeeActivity.this,
										employee.mobile);
							}
						});
				findViewById(R.id.relative_phonenum).setOnLongClickListener(
						new OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								ClipboardUtil.copyToClipboard(
										EmployeeActivity.this, employee.mobile);
								Toast.makeText(EmployeeActivity.this,
										R.string.copy, Toast.LENGTH_SHORT)
										.show();
								// Returning false leaves the long press unconsumed.
								return false;
							}

						});
			}
			if (employee.emergency != null && !employee.emergency.equals("")) {

				((TextView) findViewById(R.id.text_exphonenum_show))
						.setText(employee.emergency);
				// Same pattern as the mobile row: fill text, show the row, then attach call, SMS
				// and copy actions.
				findViewById(R.id.relative_exphonenum).setVisibility(View.VISIBLE);
				findViewById(R.id.image_exphone).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								PhoneUtil.callNumber(EmployeeActivity.this,
										employee.emergency);
							}
						});

				findViewById(R.id.image_exmessage).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								PhoneUtil.smsNumber(EmployeeActivity.this,
										employee.emergency);
							}
						});
				findViewById(R.id.relative_exphonenum).setOnLongClickListener(
						new OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								ClipboardUtil.copyToClipboard(
										EmployeeActivity.this,
										employee.emergency);
								Toast.makeText(EmployeeActivity.this,
										R.string.copy, Toast.LENGTH_SHORT)
										.show();
								return false;
							}

						});
			}

			if (employee.qq != null && !employee.qq.equals("")) {
				((TextView) findViewById(R.id.text_qqnum_show))
						.setText(employee.qq);
				findViewById(R.id.relative_qqnum).setVisibility(View.VISIBLE);
				findViewById(R.id.image_qq).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								// The row's icon launches an external client, not a dial or SMS
								// action.
								detectQQ();
							}
						});

				// Unlike the other rows, the QQ long press is attached to the number text rather
				// than the whole row.
				findViewById(R.id.text_qqnum_show).setOnLongClickListener(
						new OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								ClipboardUtil.copyToClipboard(
										EmployeeActivity.this, employee.qq);
								Toast.makeText(EmployeeActivity.this,
										R.string.copy, Toast.LENGTH_SHORT)
										.show();
								return false;
							}

						});
			}

			if (employee.email != null && !employee.email.equals("")) {
				((TextView) findViewById(R.id.text_email_show))
						.setText(employee.email);
				findViewById(R.id.relative_email).setVisibility(View.VISIBLE);
				findViewById(R.id.image_eamil).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								MailUtil.sendTo(EmployeeActivity.this,
										employee.email);
							}
						});

				findViewById(R.id.relative_email).setOnLongClickListener(
						new OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								// A long press on the email row shows the address in a toast
								// instead of copying it.
								Toast.makeText(EmployeeActivity.this,
										employee.email, Toast.LENGTH_LONG)
										.show();
								return false;
							}

						});
			}
			
			// Birthday is display-only; it is neither actionable nor saved to the address book.
			if (employee.birthday != null && !employee.birthday.equals("")) {
				((TextView) findViewById(R.id.text_birthday_show))
						.setText(employee.birthday);
				findViewById(R.id.relative_birthday).setVisibility(View.VISIBLE);
			}

			// Example: dept "Sales" and job "Manager" give "Sales | Manager"; job alone gives
			// "Manager"; no dept and no job leave the text empty.
			String department = "";
			if(employee.dept != null){
				department = employee.dept.name;
			}
			if (employee.job != null && !employee.job.equals("")) {
				if (department.equals("")) {
					department = employee.job;
				} else {
					department = department + " | " + employee.job;
				}
			}
			((TextView) findViewById(R.id.text_department)).setText(department);

			findViewById(R.id.save).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					saveToAddressBook(employee);
				}
			});
		}
	}

	// try the known QQ clients in order until one launches
	private void detectQQ() {
		// LinkedHashMap keeps insertion order, so the first pair is always tried first.
		Map<String, String> qq = new LinkedHashMap<String, String>();
		qq.put("com.tencent.mobileqq", "com.tencent.mobileqq.activity.SplashActivity");
		qq.put("com.tencent.minihd.qq", "com.tencent.qq.SplashActivity");
		
		boolean success = false;
		for(String pkgName: qq.keySet()) {
			String clsName = qq.get(pkgName);
			success = launchQQ(pkgName, clsName);
			// Stops at the first package that starts; the toast shows only if every pair failed.
			if(success) {
				break;
			}
		}

		if (!success) {
			Toast.makeText(EmployeeActivity.this, R.string.no_qq,
					Toast.LENGTH_SHORT).show();
		}
	}

	private boolean launchQQ(String pkgName, String clsName) {
		Intent intent = new Intent();
		intent.setClassName(pkgName, clsName);
		// NEW_TASK lets the target open in its own task, separate from this app's stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		boolean success = false;
		// Only ActivityNotFoundException, for a missing package or class, is turned into false;
		// other exceptions from startActivity propagate.
		try {
			startActivity(intent);
			success = true;
		} catch (ActivityNotFoundException e) {
		}
		return success;
	}

	private void saveToAddressBook(Employee person) {
		if (person == null) {
			Toast.makeText(EmployeeActivity.this, R.string.none, Toast.LENGTH_LONG)
					.show();
		} else {
			// ACTION_INSERT on the contacts URI opens the system editor; the extras only prefill
			// it, and the user still confirms the save.
			Intent intent = new Intent(
					Intent.ACTION_INSERT,
					Uri.withAppendedPath(
							Uri.parse("content://com.android.contacts"),
							"contacts"));
			// Empty or null fields are left out so the editor does not show blank entries.
			if (person.name != null && !person.name.equals("")) {
				intent.putExtra(Insert.NAME, person.name);
			}
			if (person.mobile != null && !person.mobile.equals("")) {
				intent.putExtra(Insert.PHONE, person.mobile);
				intent.putExtra(Insert.PHONE_ISPRIMARY, true);
			}
			if (person.emergency != null && !person.emergency.equals("")) {
				intent.putExtra(Insert.SECONDARY_PHONE, person.emergency);
			}
			if (person.email != null && !person.email.equals("")) {
				intent.putExtra(Insert.EMAIL, person.email);
			}
			if (person.qq != null && !person.qq.equals("")) {
				// The QQ number goes in as the IM handle.
				intent.putExtra(Insert.IM_HANDLE, person.qq);
			}

			startActivity(intent);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng session tracking needs onResume and onPause called in pairs.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// JPush is told of start and stop in matching pairs.
		JPushInterface.activityStarted(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		JPushInterface.activityStopped(this);
	}

}
