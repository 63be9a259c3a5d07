/*
 * Shows the device's company accounts and lets the user switch to, add or leave one. onCreate
 * registers this activity's Handler with CommonData and asks Api for the account list by device
 * identifiers. onAccount fills the accounts list, caches it in the "contacts" preferences and
 * wires row clicks to Api.login. AccountAdapter rows post logout results back to that Handler,
 * which drops the company and then either logs into a neighbour if the current company left or
 * opens ApplyActivity when none remain. onLogin stores the new authcode and employee id and asks
 * the main screen's handler to reload.
 */
package net.zalnoro.contacts.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.adapter.AccountAdapter;
import net.zalnoro.contacts.api.Api;
import net.zalnoro.contacts.api.ErrorCode;
import net.zalnoro.contacts.api.listeners.OnAccountListener;
import net.zalnoro.contacts.api.listeners.OnLoginListener;
import net.zalnoro.contacts.app.ZhiliaoApp;
import net.zalnoro.contacts.bean.Company;
import net.zalnoro.contacts.bean.DeviceInfo;
import net.zalnoro.contacts.bean.LoginResult;
import net.zalnoro.contacts.data.AccountManager;
import net.zalnoro.contacts.data.CommonData;
import net.zalnoro.contacts.util.DeviceUtil;
import net.zalnoro.contacts.util.SharedPreferencesHandler;

public class SwitchActivity extends Activity implements OnAccountListener,
        OnLoginListener {

    private Api api;
    private ListView list;

    /**
     * Backing list for every AccountAdapter made here. Rows come from onAccount or from onError's
     * cache read and are removed by the handler, and AccountManager is handed the list after each
     * change.
     */
    private List<Company> accounts;

    /**
     * Replaced rather than updated whenever the edit mode or the list changes, so the boolean
     * given to each new adapter decides whether logout buttons show.
     */
    private AccountAdapter mAdapter;
    private Button btnRight;
    private SharedPreferences mSharedPreferences;

    // 当前登陆app的账户id。authcode。
    private String authCode;
    /**
     * Device identifiers sent with every account and login request.
     */
    private DeviceInfo mDev;

    // 切换时候等待服务端返回的authcode：waitAuthcode
    private String waitAuthcode;
    private boolean isFinish = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_switch);

        // Registered before any request is made, so AccountAdapter can reach this activity's
        // handler when a logout reply arrives.
        CommonData.getInstance().setSwitchHandler(handler);

        mSharedPreferences = getSharedPreferences("contacts",
                Context.MODE_PRIVATE);

        // Empty when no company has been logged in.
        authCode = mSharedPreferences.getString("authcode", "");

        list = (ListView) findViewById(R.id.list_switch);

        // The footer reuses the item layout and sits at position accounts.size(), which
        // onItemClick treats as a request to add a company.
        View view = View.inflate(this, R.layout.layout_switch_item, null);
        list.addFooterView(view);

        Button btnBack = (Button) findViewById(R.id.button_left);
        btnRight = (Button) findViewById(R.id.button_right);

        accounts = new ArrayList<Company>();

        // 获取设备信息
        mDev = DeviceUtil.getDeviceInfo(this);

        api = new Api();
        api.setOnAccountListener(this);// 设置登录列表的回调接口
        api.setOnLoginListener(this);// 登录接口
        // The reply arrives asynchronously in onAccount, or in onError when the request fails.
        api.account(mDev.imei, mDev.imsi, mDev.imsi2, mDev.mac);

        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button label doubles as the mode flag: "编辑" means viewing, "完成" means
                // editing with logout buttons shown. Item clicks check the same label.
                if (btnRight.getText().equals("编辑")) {
                    btnRight.setText("完成");
                    mAdapter = new AccountAdapter(SwitchActivity.this, accounts, true);
                    list.setAdapter(mAdapter);
                } else {
                    btnRight.setText("编辑");
                    mAdapter = new AccountAdapter(SwitchActivity.this, accounts, false);
                    list.setAdapter(mAdapter);
                }
            }
        });

    }

    /**
     * Receives messages posted through CommonData, by AccountAdapter among others, and picks a
     * branch by msg.what.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            /**
             * 退出app时候调用的finish方法。
             */
            if (msg.what == R.id.FINISHSWITCH) {
                finish();

            } else if (msg.what == R.id.NORESUME) {
                isFinish = true;

            } else if (msg.what == R.id.LOGOUT_SUCCESS_LOGIN) {
                String logoutAuthcode = msg.obj.toString();

                // 退出成功的是当前登录公司，需要重新登录下一个公司。
                for (int i = 0; i < accounts.size(); i++) {
                    if (accounts.get(i).authcode.equals(logoutAuthcode)) {

                        if (i < accounts.size() - 1) {
                            waitAuthcode = accounts.get(i + 1).authcode;
                        } else if (accounts.size() > 1) {
                            waitAuthcode = accounts.get(i - 1).authcode;
                        }
                        accounts.remove(i);
                        AccountManager.getInstance().setAccounts(accounts);
                        //发送信息，带上要切换到的公司的authcode
                        if(accounts.size() != 0){
                            // The reply lands in onLogin, which saves waitAuthcode as the new
                            // current authcode.
                            api.login(mDev.imei, mDev.imsi, mDev.imsi2, mDev.mac, waitAuthcode);
                        }else {
                            // 清空了用户的账户信息。使用默认的apply界面。
                            mSharedPreferences.edit().putString("authcode", "").commit();
                            mSharedPreferences.edit().putString("alias", "").commit();
                            ((ZhiliaoApp) getApplication()).setAlias("");
                            
                            Intent intent = new Intent(SwitchActivity.this, ApplyActivity.class);
                            startActivity(intent);
                            //finish主界面
                            CommonData.getInstance().getMainHandler()
                                    .sendEmptyMessage(R.id.FINISHMAIN);
                            finish();
                        }

                    }
                }
            } else if (msg.what == R.id.LOGOUT_SUCCESS_UNLOGIN) {
                String logoutAuthcode = msg.obj.toString();

                // 退出成功的是非登录公司。
                for (int i = 0; i < accounts.size(); i++) {
                    if (accounts.get(i).authcode.equals(logoutAuthcode)) {

                        accounts.remove(i);

                    }
                }

                // Rebuilt in edit mode (true), since the logout button that led here shows only in
                // that mode.
                mAdapter = new AccountAdapter(SwitchActivity.this, accounts,
                        true);
                list.setAdapter(mAdapter);
                //更新公司列表。
                AccountManager.getInstance().setAccounts(accounts);
                // Asks the main screen to redraw its left list with the reduced accounts.
                CommonData.getInstance().getMainHandler()
                        .sendEmptyMessage(R.id.MESSAGE_REFRESH_LEFT);

                if (accounts.size() == 0) {
                    Intent intent = new Intent(SwitchActivity.this,
                            ApplyActivity.class);
                    startActivity(intent);
                    CommonData.getInstance().getMainHandler()
                            .sendEmptyMessage(R.id.FINISHMAIN);
                    finish();
                }

            }
            super.handleMessage(msg);
        }

    };

    @Override
    public void onAccount(boolean success, List<Company> result, int error,
                          String reason, String raw) {

        if (success) {
            // 存储account

            accounts.addAll(result);
            // The new companies join the same list that the adapter and AccountManager use.
            AccountManager.getInstance().setAccounts(accounts);

            // Each entry is cached as "name,authcode". onError reads it back by splitting at the
            // last ",". LinkedHashSet keeps list order and drops repeated pairs.
            Set<String> set = new LinkedHashSet<String>();
            for (Company c : accounts) {
                String s = new StringBuilder(c.name).append(",")
                        .append(c.authcode).toString();
                set.add(s);
            }
            SharedPreferencesHandler
                    .putStringSet(mSharedPreferences.edit(), "accounts", set)
                    .commit();

            // Starts in view mode, with logout buttons hidden.
            mAdapter = new AccountAdapter(SwitchActivity.this, accounts, false);
            if (mAdapter != null) {
                list.setAdapter(mAdapter);
            }
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent,
                                        final View view, final int position, long id) {

                    // Clicks act only outside edit mode.
                    if (btnRight.getText().equals("编辑")) {
                        // Any position past the last company is the footer, which opens
                        // ApplyActivity to add one.
                        if (position > accounts.size() - 1) {
                            Intent intent = new Intent(SwitchActivity.this,
                                    ApplyActivity.class);
                            startActivity(intent);

                        } else {
                            // 重新读取当前登录公司的authcode
                            authCode = mSharedPreferences.getString("authcode", "");

                            // Tapping the company that is already logged in does nothing.
                            if(!authCode.equals(accounts.get(position).authcode)){
                                // 要跳转的公司的authcode
                                waitAuthcode = accounts.get(position).authcode;
                                api.login(mDev.imei, mDev.imsi, mDev.imsi2,
                                        mDev.mac, waitAuthcode);
                            }
                        }

                    }
                }
            });
            // Binds the back button to finish, the same as in onCreate.
            findViewById(R.id.button_left).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
        } else {
            Toast.makeText(this, "获取账户失败", 100).show();
        }
    }

    @Override
    public void onLogin(boolean success, LoginResult result, int error,
                        String reason, String raw) {

        // A null result is treated as a failure even when success is true.
        if (success && result != null) {

            mSharedPreferences.edit().putInt("empid", result.id).commit();
            CommonData.getInstance().setLoginEmployeeId(result.id);

            Toast.makeText(this, "切换成功", 100).show();
            // waitAuthcode was set by the row click or the logout handler just before the login
            // request that produced this reply.
            mSharedPreferences.edit().putString("authcode", waitAuthcode).commit();

            // RELOGIN_ALL asks the main screen to reload for the new company before this screen
            // closes.
            CommonData.getInstance().getMainHandler()
                    .sendEmptyMessage(R.id.RELOGIN_ALL);

            finish();
        } else {
            Toast.makeText(this, "切换失败请重试", 100).show();
        }
    }

    @Override
    public void onError(ErrorCode code) {
        // Only a network error falls back to the cached list. Server and data errors just show a
        // message.
        if (code == ErrorCode.NetworkError) {
            Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG)
                    .show();

            // 网络错误时使用本地缓存的账户列表
            Set<String> set = SharedPreferencesHandler.getStringSet(
                    mSharedPreferences, "accounts", null);
            // The set is null when no account list has been cached yet, and then the list stays as
            // it was.
            if (set != null) {
                for (String s : set) {
                    // The auth code follows the last ",", so a name may hold commas.
                    int comma = s.lastIndexOf(",");
                    Company c = new Company();
                    c.name = s.substring(0, comma);
                    c.authcode = s.substring(comma + 1);
                    accounts.add(c);
                }
            }
            // Shown in view mode. Row clicks are bound only in onAccount, so none are set on this
            // path.
            mAdapter = new AccountAdapter(this, accounts, false);
            list.setAdapter(mAdapter);
        } else if (code == ErrorCode.ServerError) {
            Toast.makeText(this, R.string.error_server, Toast.LENGTH_LONG)
                    .show();
        } else if (code == ErrorCode.DataError) {
            Toast.makeText(this, R.string.error_data, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng analytics session tracking, paired with the call in onPause.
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
        // JPush activity tracking, paired with the call in onStop.
        JPushInterface.activityStarted(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        JPushInterface.activityStopped(this);
    }

}
