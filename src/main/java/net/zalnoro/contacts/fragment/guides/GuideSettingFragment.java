/*
 * Guide page with an img_enjoy view whose clicks go to a separate listener, apart from the mask
 * click that GuideFragment forwards. The owner sets that listener with setOnEnjoyListener, and the
 * lifecycle reporting is the same as in the other guide pages.
 */
package net.zalnoro.contacts.fragment.guides;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import net.zalnoro.contacts.R;

public class GuideSettingFragment extends GuideFragment {
    /**
     * Read only when img_enjoy is clicked, so it can be set before or after onCreateView; while it
     * is null, the click does nothing.
     */
    private OnClickListener mOnEnjoyListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_guide_setting, null);
        // This listener is attached on every onCreateView, so a recreated view forwards its clicks
        // too.
        v.findViewById(R.id.img_enjoy).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnEnjoyListener != null) {
                    mOnEnjoyListener.onClick(v);
                }
            }
        });

        return v;
    }

    public void setOnEnjoyListener(OnClickListener onEnjoyListener) {
        mOnEnjoyListener = onEnjoyListener;
    }

    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onResume(this.getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPause(this.getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();

        JPushInterface.activityStarted(this.getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();

        JPushInterface.activityStopped(this.getActivity());
    }
}
