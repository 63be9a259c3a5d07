/*
 * Base class for the guide pages. Once the activity is created, it sends clicks on the layout_mask
 * view through onFragmentClick to a listener the owner sets. It also reports resume and pause to
 * MobclickAgent, and start and stop to JPushInterface, for the hosting activity. Each subclass
 * supplies the view, which must contain a view with id layout_mask, or the lookup in
 * onActivityCreated returns null and the click setup fails.
 */
package net.zalnoro.contacts.fragment.guides;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.View.OnClickListener;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import net.zalnoro.contacts.R;

/**
 * 所有引导页面的基类.
 */
public abstract class GuideFragment extends Fragment {
    /**
     * Read only when a click happens, so the owner may set it before or after the view exists;
     * while it is null, mask clicks do nothing.
     */
    private OnClickListener mOnClickListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated runs after onCreateView, so getView() already returns the subclass's
        // inflated layout here.
        getView().findViewById(R.id.layout_mask).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onFragmentClick(v);
            }
        });
    }

    /**
     * Subclasses may override this to react to mask clicks; the base version only forwards the
     * click.
     */
    protected void onFragmentClick(View v) {
        if (mOnClickListener != null) {
            mOnClickListener.onClick(v);
        }
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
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
