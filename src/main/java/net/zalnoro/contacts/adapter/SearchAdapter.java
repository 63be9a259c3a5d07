package net.zalnoro.contacts.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.bean.Employee;
import net.zalnoro.contacts.bean.ViewHolder;
import net.zalnoro.contacts.image.ImageLoader;
import net.zalnoro.contacts.listeners.OnImageListener;

/**
 * 搜索结果适配器
 * 
 */
public class SearchAdapter extends EmployeeAdapter {

	/**
	 * Rows differ from EmployeeAdapter's; the avatar loader and its scroll lock are the same.
	 */
	public SearchAdapter(Context context, List<Employee> objects, ListView listview) {
		super(context, objects, listview);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		if(view == null) {
			view = View.inflate(getContext(), R.layout.layout_search_item, null);
			holder = new ViewHolder();
			holder.image_head = (ImageView) view.findViewById(R.id.image_head);
			holder.text_name = (TextView) view.findViewById(R.id.text_name);
			holder.text_phone = (TextView) view.findViewById(R.id.text_phone);
			holder.text_emergency = (TextView) view.findViewById(R.id.text_emergency);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		Employee employee = this.getItem(position);

		/*
		 * 更新姓名、手机和紧急号码
		 */
		holder.text_name.setText(employee.name);
		holder.text_phone.setText(employee.mobile);
		if(employee.emergency != null && !employee.emergency.trim().equals("")) {
			holder.text_emergency.setText(employee.emergency);
			holder.text_emergency.setVisibility(View.VISIBLE);
		} else {
			holder.text_emergency.setVisibility(View.GONE);
		}

		/*
		 * 更新头像
		 */
		holder.image_head.setImageResource(R.drawable.ic_avatar);
		holder.image_head.setTag(null);
		if(employee.avaterUrl != null && !employee.avaterUrl.equals("")) {
			final int pos = position;
			final String url = "http://contacts-server.example" + employee.avaterUrl;
			final ViewHolder rowHolder = holder;
			ImageLoader.getInstance(getContext()).addTask(pos, url, holder.image_head, new OnImageListener() {
				@Override
				public void onImage(int imagePosition, String imageUrl, Bitmap bitmap) {
					// 只在行未被复用到其他位置时显示头像
					if(pos == imagePosition && url.equals(imageUrl)) {
						rowHolder.image_head.setImageBitmap(bitmap);
					}
				}
			});
		}

		return view;
	}

}
