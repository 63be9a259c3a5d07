/*
 * Guide page that shows the ic_avatar drawable, passed through RoundPicUtil.toRoundBitmap, in its
 * image_head_help view. Mask clicks and lifecycle reporting are inherited from GuideFragment, so
 * the layout must also hold a layout_mask view.
 */
package net.zalnoro.contacts.fragment.guides;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.util.RoundPicUtil;

public class GuidePersonFragment extends GuideFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout_ attributes are not applied here; the
        // fragment manager adds the returned view to the container.
        View v = inflater.inflate(R.layout.layout_guide_person, null);

        // The decoded bitmap is only input to toRoundBitmap; the ImageView is given the bitmap
        // that call returns.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_avatar);
        ImageView imgHead = (ImageView)v.findViewById(R.id.image_head_help);
        imgHead.setImageBitmap(RoundPicUtil.toRoundBitmap(bitmap));

        return v;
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
