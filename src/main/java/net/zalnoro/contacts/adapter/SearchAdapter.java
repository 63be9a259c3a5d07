/*
 * Fills search-result rows with an employee's name, mobile and, if present, emergency number. The
 * avatar is left to EmployeeAdapter's showAvatar, with the same ListView the constructor passed
 * up. A ViewHolder kept in the row's tag means inflation and findViewById run only for new rows,
 * not recycled ones.
 */
package net.zalnoro.contacts.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.bean.Employee;
import net.zalnoro.contacts.bean.ViewHolder;

/**
 * 搜索结果适配器
 * 
 */
public class SearchAdapter extends EmployeeAdapter {

	/**
	 * Rows differ from EmployeeAdapter's; the avatar loading and its scroll lock are the same.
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
		// Null or blank hides the emergency line; otherwise it is made visible again, because a
		// recycled row may have been hidden for the previous employee.
		if(employee.emergency != null && !employee.emergency.trim().equals("")) {
			holder.text_emergency.setText(employee.emergency);
			holder.text_emergency.setVisibility(View.VISIBLE);
		} else {
			holder.text_emergency.setVisibility(View.GONE);
		}

		/*
		 * 更新头像
		 */
		showAvatar(position, employee, holder.image_head);

		return view;
	}

}
