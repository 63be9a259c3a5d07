/*
 * Builds one row per PushMessageShow, showing its content, time, optional company and a date
 * header. The header appears when a message's date part differs from the previous item's. Each
 * built row is cached per position through a SoftReference and returned again for that position,
 * ignoring convertView, until the reference is cleared.
 */
package net.zalnoro.contacts.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.List;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.bean.PushMessageShow;

/**
 * 消息中心的消息适配器
 * 
 */
public class MessageAdapter extends ArrayAdapter<PushMessageShow> {

	private Context mContext;
	/**
	 * Holds the date key of the row being built; it is written and read only inside the build
	 * branch of getView.
	 */
	private String mDate = "";
	private SparseArray<SoftReference<View>> mCacheViews = new SparseArray<SoftReference<View>>();

	public MessageAdapter(Context context, List<PushMessageShow> objects) {
		super(context, 0, objects);
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cache = null;
		// A cached row is reused only while its soft reference still holds the view; otherwise the
		// row is rebuilt and cached again.
		if(mCacheViews.get(position) != null && mCacheViews.get(position).get() != null) {
			cache = mCacheViews.get(position).get();
		} else {
			final PushMessageShow pushMessageShow = this.getItem(position);
			// The first 11 characters of saveDate are the date key compared with the previous
			// item, and the text from index 14 onward is shown as the time.
			mDate = pushMessageShow.saveDate.substring(0, 11);
			cache = View.inflate(mContext, R.layout.layout_push_item, null);
			
			TextView textContent = (TextView) cache.findViewById(R.id.text_pushitem_content);
			TextView textTime = (TextView) cache.findViewById(R.id.text_pushitem_time);
			TextView textDate = (TextView) cache.findViewById(R.id.text_message_date);
			TextView textCompany = (TextView) cache.findViewById(R.id.text_pushitem_company);
			View view_line = cache.findViewById(R.id.view_line);
			RelativeLayout relativeRead = (RelativeLayout) cache.findViewById(R.id.relative_read);
			
			textContent.setText(pushMessageShow.content);
			textTime.setText(pushMessageShow.saveDate.substring(14));
			textCompany.setText(pushMessageShow.company);
			// A null company hides its view entirely.
			if (pushMessageShow.company == null) {
				textCompany.setVisibility(View.GONE);
			} else {
				textCompany.setVisibility(View.VISIBLE);
			}
			
			
			if (position > 0) {
				PushMessageShow p = this.getItem(position - 1);
				String strDate = p.saveDate.substring(0, 11);
				if (strDate.equals(mDate)) {
					textDate.setVisibility(View.GONE);
				} else {
					textDate.setVisibility(View.VISIBLE);
					textDate.setText(mDate);
				}
			} else {
				textDate.setVisibility(View.VISIBLE);
				textDate.setText(mDate);
			}
			// The cache is keyed only by position, so if the item at a position changes, its row
			// still shows the old content.
			mCacheViews.put(position, new SoftReference<View>(cache));
		}
		return cache;
	}

}
