/*
 * Shows the signed-in employee from EmployeeManager and lets the user change the signature and
 * avatar. The signature editor returns a "signature" string that replaces the shown text. A picked
 * image is opened as a stream and sent with Api.avatar, whose answer arrives in onAvatar or
 * onError. Both answers close the stream, and on success the new url goes into the employee and
 * EmployeeManager and the avatar is downloaded again. Every later method relies on mEmployee,
 * which onCreate guarantees by finishing when it is null.
 */
package net.zalnoro.contacts.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.api.Api;
import net.zalnoro.contacts.api.ErrorCode;
import net.zalnoro.contacts.api.listeners.OnAvatarListener;
import net.zalnoro.contacts.bean.DeviceInfo;
import net.zalnoro.contacts.bean.Employee;
import net.zalnoro.contacts.bean.Perference;
import net.zalnoro.contacts.data.EmployeeManager;
import net.zalnoro.contacts.image.ImageLoader;
import net.zalnoro.contacts.listeners.OnImageListener;
import net.zalnoro.contacts.util.DeviceUtil;
import net.zalnoro.contacts.util.RoundPicUtil;

/**
 * 个人信息：显示登录员工，修改签名(SignatureActivity)和头像(Api.avatar)
 */
public class MyInfoActivity extends Activity implements OnAvatarListener {

	/**
	 * The two request codes let onActivityResult tell the signature editor's result from the image
	 * picker's.
	 */
	private static final int REQUEST_SIGNATURE = 1;
	private static final int REQUEST_AVATAR = 2;

	private Employee mEmployee = null;

	private ImageView image_head;

	private Api mApi;

	// 正在上传的图片，上传结束后关闭
	private InputStream mAvatarStream = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_myinfo);

		mEmployee = EmployeeManager.getInstance().getEmployee();

		// The employee comes from the loaded contacts; without them the screen closes at once.
		if (mEmployee == null) {
			Toast.makeText(this, "尚未加载联系人，无法查看个人信息", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		mApi = new Api();
		mApi.setOnAvatarListener(this);

		findViewById(R.id.left).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		image_head = (ImageView) findViewById(R.id.image_head);
		// The round placeholder shows at once; showAvatar replaces it only when a download
		// arrives, so with no url or a failed download the placeholder stays.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_avatar);
		image_head.setImageBitmap(RoundPicUtil.toRoundBitmap(bitmap));
		showAvatar();

		if (mEmployee.name != null) {
			((TextView) findViewById(R.id.text_name)).setText(mEmployee.name);
		}

		// Example: department "Sales" and job "Manager" give "Sales | Manager"; only a job gives
		// "Manager"; only a department gives its name; neither gives an empty line.
		String department = "";
		if (mEmployee.dept != null) {
			department = mEmployee.dept.name;
		}
		if (mEmployee.job != null && !mEmployee.job.equals("")) {
			if (department.equals("")) {
				department = mEmployee.job;
			} else {
				department = department + " | " + mEmployee.job;
			}
		}
		((TextView) findViewById(R.id.text_department)).setText(department);

		Perference perf = mEmployee.perference;
		if (perf != null && perf.signature != null) {
			((TextView) findViewById(R.id.text_sign)).setText(perf.signature);
		}

		findViewById(R.id.layout_signature).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyInfoActivity.this, SignatureActivity.class);
				intent.putExtra("employee", mEmployee);
				startActivityForResult(intent, REQUEST_SIGNATURE);
			}
		});

		findViewById(R.id.image_edit).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any app offering images can answer, and the chosen uri comes back as
				// data.getData().
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_AVATAR);
			}
		});
	}

	// 下载头像并画成圆形
	private void showAvatar() {
		// The stored avaterUrl is appended to a fixed server prefix; a null or empty value skips
		// the download.
		if (mEmployee.avaterUrl != null && !mEmployee.avaterUrl.equals("")) {
			String url = "http://contacts-server.example" + mEmployee.avaterUrl;
			// Position 0 is passed because this is no list row; ImageLoader tags image_head, so
			// only the latest request for it is delivered.
			ImageLoader.getInstance(this).addTask(0, url, image_head, new OnImageListener() {
				@Override
				public void onImage(int position, String url, Bitmap bitmap) {
					image_head.setImageBitmap(RoundPicUtil.toRoundBitmap(bitmap));
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or edit, or one without data, leaves the screen as it is.
		if (resultCode != RESULT_OK || data == null)
			return;

		if (requestCode == REQUEST_SIGNATURE) {
			((TextView) findViewById(R.id.text_sign)).setText(data.getStringExtra("signature"));
		} else if (requestCode == REQUEST_AVATAR && data.getData() != null) {
			try {
				// The stream stays open after avatar is called and is closed by closeAvatarStream
				// from onAvatar or onError.
				mAvatarStream = getContentResolver().openInputStream(data.getData());
			} catch (IOException e) {
				Toast.makeText(this, R.string.set_avatar_failed, Toast.LENGTH_SHORT).show();
				return;
			}
			DeviceInfo dev = DeviceUtil.getDeviceInfo(this);
			// The device identifiers and the saved "authcode", empty if none, are sent along with
			// the image.
			String authCode = getSharedPreferences("contacts", Context.MODE_PRIVATE).getString("authcode", "");
			mApi.avatar(dev.imei, dev.imsi, dev.imsi2, dev.mac, authCode, mAvatarStream);
		}
	}

	@Override
	public void onAvatar(boolean success, Employee avatar, int status, String desc, String append) {
		// Closing first releases the stream however the upload ends.
		closeAvatarStream();
		if (success && avatar != null) {
			// updateAvatarUrl copies the url from the employee passed in.
			mEmployee.avaterUrl = avatar.avaterUrl;
			EmployeeManager.getInstance().updateAvatarUrl(mEmployee, avatar.avaterUrl);
			// showAvatar now downloads the new url and draws it round when it arrives.
			showAvatar();
			Toast.makeText(this, R.string.set_avatar_success, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.set_avatar_failed, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onError(ErrorCode error) {
		closeAvatarStream();
		Toast.makeText(this, R.string.set_avatar_failed, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Close errors are ignored and the field is cleared, so a second call does nothing.
	 */
	private void closeAvatarStream() {
		if (mAvatarStream != null) {
			try {
				mAvatarStream.close();
			} catch (IOException e) {
			}
			mAvatarStream = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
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
		JPushInterface.activityStarted(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		JPushInterface.activityStopped(this);
	}
}
