/*
 * Binds a list of Employee objects to list rows. Each row shows an initial header when the
 * uppercased initial differs from the previous item's, then the name, an optional department/job
 * line, an optional signature and an avatar. The three display flags are read once from the
 * "contacts" shared preferences when the adapter is built. The constructor installs a scroll
 * listener on the given ListView that locks the shared ImageLoader while the list is touched or
 * flinging and unlocks it when the list goes idle. Avatars are queued with a callback that applies
 * the bitmap only if the position and URL still match. Rows are recycled through a ViewHolder kept
 * in each row's tag.
 */
package net.zalnoro.contacts.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.bean.Employee;
import net.zalnoro.contacts.bean.Perference;
import net.zalnoro.contacts.image.ImageLoader;
import net.zalnoro.contacts.listeners.OnImageListener;

/**
 * 员工列表适配器
 * 
 */
public class EmployeeAdapter extends ArrayAdapter<Employee> {
	
	/**
	 * Holds the child views of an inflated row so a recycled row can skip findViewById; it is
	 * stored as the row view's tag.
	 */
	private static class ViewHolder {
		View view_line;
		TextView text_first;
		TextView text_name;
		TextView text_job;
		TextView text_signature;
		ImageView image_head;
	}
	
	private Context mContext;
	private ImageLoader mImageLoader;
	private boolean mEnableSignature;
	private boolean mEnableJob;
	private boolean mEnableDept;
	private ListView mListView;
	
	/**
	 * Lock and unlock follow the scroll state: touch scrolling and flinging both lock, and only
	 * returning to idle unlocks.
	 */
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch(scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING :	// 惯性滑动
				mImageLoader.lock();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE :	// 停止滑动
				mImageLoader.unlock();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL :	// 正在滑动
				mImageLoader.lock();
				break;
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
			
		}
	};

	/**
	 * Both resource ids are 0 because getView inflates its own layout. The flags read here stay
	 * fixed for the adapter's lifetime, and any scroll listener already set on the ListView is
	 * replaced.
	 */
	public EmployeeAdapter(Context context, List<Employee> objects, ListView listview) {
		super(context, 0, 0, objects);
		mContext = context;
		mListView = listview;
		mImageLoader = ImageLoader.getInstance(context);
		mListView.setOnScrollListener(onScrollListener);
		SharedPreferences sp = getContext().getSharedPreferences("contacts", Context.MODE_PRIVATE);
		mEnableSignature = sp.getBoolean("enable_signature", false);
		mEnableJob = sp.getBoolean("enable_job", false);
		mEnableDept = sp.getBoolean("enable_dept", false);
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		// A null view means there is no recycled row to reuse, so inflate one and build its
		// holder; otherwise take the holder back from the tag.
		if(view == null) {
			view = View.inflate(mContext, R.layout.layout_employee_item, null);
			holder = new ViewHolder();
			holder.image_head = (ImageView) view.findViewById(R.id.image_head);
			holder.text_first = (TextView) view.findViewById(R.id.text_first);
			holder.text_name = (TextView) view.findViewById(R.id.text_name);
			holder.text_job = (TextView) view.findViewById(R.id.text_job);
			holder.text_signature = (TextView) view.findViewById(R.id.text_signature);
			holder.view_line = view.findViewById(R.id.view_line);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		/*
		 * 更新首字母
		 */
		Employee employee = this.getItem(position);
		// Item 0 always shows its initial. Later items show it only when it differs from the
		// previous item's. For example, initials "a", "A", "b" give header A, divider line, header
		// B. The divider line is shown exactly when the header is hidden.
		String cur_first = employee.initial.toUpperCase();
		if(position == 0) {
			holder.text_first.setVisibility(View.VISIBLE);
			holder.text_first.setText(cur_first);
			holder.view_line.setVisibility(View.GONE);
		} else {
			Employee previous_employee = this.getItem(position - 1);
			String last_first = previous_employee.initial.toUpperCase();
			if(cur_first.equals(last_first)) {
				holder.text_first.setVisibility(View.GONE);
				holder.view_line.setVisibility(View.VISIBLE);
			} else {
				holder.text_first.setVisibility(View.VISIBLE);
				holder.text_first.setText(cur_first);
				holder.view_line.setVisibility(View.GONE);
			}
		}
		
		/*
		 * 更新姓名
		 */
		holder.text_name.setText(employee.name);
		
		Perference pref = employee.perference;
		
		/*
		 * 更新部门职位
		 */
		boolean has_dept = employee.dept != null && !employee.dept.toString().trim().equals("");
		boolean has_job = employee.job != null && !employee.job.trim().equals("");
		
		// If either flag is on, the line stays visible even when both values are missing, in which
		// case its text is empty.
		if(mEnableDept || mEnableJob) {
			String divide = "";
			String dept = "";
			String job = "";
			
			// The separator needs both flags and both values. For example, dept "Sales" with job
			// "Manager" gives "Sales | Manager", while a missing dept gives just "Manager".
			if(mEnableDept && mEnableJob && has_dept && has_job) {
				divide = " | ";
			}
			
			if(mEnableDept &&  has_dept) {
				dept = employee.dept.toString();
			}
			
			if(mEnableJob && has_job) {
				job = employee.job;
			}
			
			StringBuilder sb = new StringBuilder(dept);
			sb.append(divide).append(job);
			
			holder.text_job.setText(sb);
			
			holder.text_job.setVisibility(View.VISIBLE);
		} else {
			holder.text_job.setVisibility(View.GONE);
		}
		
		/*
		 * 更新签名
		 */
		if(mEnableSignature && pref != null && !pref.signature.equals("")) {
			holder.text_signature.setText(pref.signature);
			holder.text_signature.setVisibility(View.VISIBLE);
		} else {
			holder.text_signature.setVisibility(View.GONE);
		}
		
		/*
		 * 更新头像
		 */
		showAvatar(position, employee, holder.image_head);
		
		/*
		 * 返回View
		 */
		return view;
	}

	/**
	 * Shows the default avatar, then the employee's own once it is loaded, unless the row has been
	 * reused for another position by then. SearchAdapter's rows use it too.
	 */
	protected void showAvatar(final int position, Employee employee, final ImageView imageHead) {
		// The default avatar is set before queuing so a recycled row never keeps the previous
		// employee's picture while the new one loads.
		imageHead.setImageResource(R.drawable.ic_avatar);
		imageHead.setTag(null);
		if(employee.avaterUrl != null && !employee.avaterUrl.equals("")) {
			// avaterUrl is a path appended to the server host; it is used only when non-null and
			// non-empty.
			final String url = "http://contacts-server.example" + employee.avaterUrl;
			mImageLoader.addTask(position, url, imageHead, new OnImageListener() {
				@Override
				public void onImage(int imagePosition, String imageUrl, Bitmap bitmap) {
					// 只在行未被复用到其他位置时显示头像
					if(position == imagePosition && url.equals(imageUrl)) {
						imageHead.setImageBitmap(bitmap);
					}
				}
			}); 
		}
	}

}
