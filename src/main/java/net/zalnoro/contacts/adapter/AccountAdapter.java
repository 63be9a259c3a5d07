/*
 * Lists companies for SwitchActivity. It marks the row whose authcode matches the stored current
 * authcode and, in edit mode, shows a logout button on each row. A tap sends Api.logout for that
 * row's company. On a successful reply the adapter posts the company's authcode to
 * SwitchActivity's handler, taken from CommonData, as LOGOUT_SUCCESS_LOGIN when it was the current
 * company and LOGOUT_SUCCESS_UNLOGIN otherwise, and that handler edits the list.
 */
package net.zalnoro.contacts.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.api.Api;
import net.zalnoro.contacts.api.ErrorCode;
import net.zalnoro.contacts.api.listeners.OnLogoutListener;
import net.zalnoro.contacts.bean.Company;
import net.zalnoro.contacts.bean.DeviceInfo;
import net.zalnoro.contacts.data.CommonData;
import net.zalnoro.contacts.util.DeviceUtil;

public class AccountAdapter extends ArrayAdapter<Company> implements
        OnLogoutListener {

    private Context mContext;

    private DeviceInfo mDev;
    private SharedPreferences sharedPreferences;
    /**
     * Refreshed from preferences on every getView call. onLogout compares against the value read
     * by the latest call.
     */
    private String authCode;

    // 退出的公司的authcode。onLogout回调时需判断处理。
    private String logoutAuthcode;

    // 显示还是不显示、退出公司。切换界面的编辑和完成。
    // 在SwitchActivity中处理显示和更新。
    private boolean isShowLogout;

    public AccountAdapter(Context context, List<Company> objects,
                          boolean isShow) {
        // The resource ids are 0 because getView inflates its own row layout instead of using
        // ArrayAdapter's default view.
        super(context, 0, 0, objects);
        this.mContext = context;
        sharedPreferences = context.getSharedPreferences("contacts",
                Context.MODE_PRIVATE);

        isShowLogout = isShow;

        // Device identifiers sent with each logout request.
        mDev = DeviceUtil.getDeviceInfo(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Company account = getItem(position);
        // A new row is inflated on each call and convertView is not reused, so no state from an
        // earlier row carries over.
        View view = View.inflate(mContext, R.layout.layout_switch_item, null);
        TextView textName = (TextView) view
                .findViewById(R.id.text_switchitem_name);
        TextView textAuthcode = (TextView) view
                .findViewById(R.id.text_switchitem_authcode);

        ImageView imageLogin = (ImageView) view.findViewById(R.id.image_login);
        Button btnLogout = (Button) view.findViewById(R.id.button_logout);

        textName.setText(account.name);
        textAuthcode.setText(account.authcode);

        // 显示当前登录公司
        authCode = sharedPreferences.getString("authcode", "");
        // Example: with "X" stored and a row authcode of "X", the login mark shows. Every other
        // row hides it.
        if (account.authcode.equals(authCode)) {
            imageLogin.setVisibility(View.VISIBLE);
        } else {
            imageLogin.setVisibility(View.GONE);
        }

        if (isShowLogout) {
            btnLogout.setVisibility(View.VISIBLE);

        } else {
            btnLogout.setVisibility(View.GONE);
        }

        btnLogout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap has its own request, whose reply is handled for this row's company even
                // when another row is tapped before it arrives.
                Api api = new Api();
                api.setOnLogoutListener(new OnLogoutListener() {
                    @Override
                    public void onLogout(boolean success, boolean result, int error,
                                         String reason, String raw) {
                        // Set just before delegating, so the shared onLogout sees this row's
                        // company.
                        logoutAuthcode = account.authcode;
                        AccountAdapter.this.onLogout(success, result, error, reason, raw);
                    }

                    @Override
                    public void onError(ErrorCode code) {
                        AccountAdapter.this.onError(code);
                    }
                });
                api.logout(mDev.imei, mDev.imsi, mDev.imsi2, mDev.mac,
                        account.authcode);
            }
        });

        return view;
    }

    @Override
    public void onLogout(boolean success, boolean result, int error,
                         String reason, String raw) {

        // A failed or refused logout sends nothing, so the list is left unchanged.
        if (success && result) {
            // A logout of the current company needs a replacement login, so it gets its own
            // message type.
            if (authCode.equals(logoutAuthcode)) {
                // 退出成功的是当前登录公司，需要重新登录下一个公司。
                Message msg = new Message();
                msg.what = R.id.LOGOUT_SUCCESS_LOGIN;
                msg.obj = logoutAuthcode;
                CommonData.getInstance().getSwitchHandler().sendMessage(msg);

            } else {
                // 退出成功的是非登录公司。
                Message msg = new Message();
                msg.what = R.id.LOGOUT_SUCCESS_UNLOGIN;
                msg.obj = logoutAuthcode;
                CommonData.getInstance().getSwitchHandler().sendMessage(msg);

            }
        }

    }

    /**
     * Errors are ignored here, so a failed logout leaves the list untouched and shows no message.
     */
    @Override
    public void onError(ErrorCode code) {
    }
}
