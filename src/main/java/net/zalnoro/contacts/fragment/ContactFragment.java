/*
 * Shows the employees of one department in a list with an A–Z letter bar, a search box and a
 * short-lived letter overlay. The department comes from the "dept" argument; without it the title
 * reads all_person and id 0 is used. Typing in the search box re-queries EmployeeManager on each
 * change and swaps between EmployeeAdapter and SearchAdapter. Touching a letter scrolls to the
 * first employee with that initial. Buttons and list taps reach the main screen through
 * CommonData's main handler, and a handler registered with CommonData lets other components ask
 * for a reload while the view exists.
 */
package net.zalnoro.contacts.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import java.util.List;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.activity.EmployeeActivity;
import net.zalnoro.contacts.adapter.EmployeeAdapter;
import net.zalnoro.contacts.adapter.SearchAdapter;
import net.zalnoro.contacts.bean.Department;
import net.zalnoro.contacts.bean.Employee;
import net.zalnoro.contacts.data.CommonData;
import net.zalnoro.contacts.data.EmployeeManager;
import net.zalnoro.contacts.listeners.OnTouchingLetterChangedListener;
import net.zalnoro.contacts.view.LetterView;

public class ContactFragment extends ListFragment implements OnTouchingLetterChangedListener {
	private LetterView myLV;
	private TextView overlay;
	/**
	 * The adapter last put on the list: replaced by reloadContacts and by every search change, and
	 * re-read from getListAdapter on each letter touch.
	 */
	private ListAdapter adapter;

	/**
	 * A single instance, so removeCallbacks can cancel the hide that an earlier letter touch
	 * scheduled.
	 */
	private HideOverlayTask hideOverlayTask = new HideOverlayTask();
	/**
	 * Stays 0 unless the "dept" argument carries a department with a non-null name. The initial
	 * load and MESSAGE_RELOAD_CONTACTS both use it.
	 */
	private int deptId = 0;
	private Department mDepartment;
	/**
	 * Registered with CommonData in onCreateView and released in onDestroyView, so
	 * MESSAGE_RELOAD_CONTACTS can arrive from outside this class while the list exists; it reloads
	 * for the field deptId.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.MESSAGE_RELOAD_CONTACTS) {
				reloadContacts(deptId);
			} else {
				super.handleMessage(msg);
			}
		}
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.layout_contact_list, null);
		Bundle bundle = getArguments();
		String deptName = getString(R.string.all_person);
		// The title and deptId change only when the department and its name are non-null.
		// mDepartment is kept even when its name is null, and search reads its id directly, so a
		// department with id 5 and a null name loads with id 0 but searches with id 5.
		if (bundle != null && bundle.containsKey("dept")) {
			mDepartment = (Department) bundle.getSerializable("dept");
			if (mDepartment != null && mDepartment.name != null) {
				deptName = mDepartment.name;
				deptId = mDepartment.id;
			}
		}

		((TextView) contentView.findViewById(R.id.title)).setText(deptName);
		contentView.findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CommonData.getInstance().getMainHandler().sendEmptyMessage(R.id.MESSAGE_SHOW_CATEGORY);
			}
		});

		final EditText searchEditText = (EditText) contentView.findViewById(R.id.search);
		searchEditText.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				CommonData.getInstance().getMainHandler().sendEmptyMessage(R.id.MESSAGE_SEARCH);
				// Returning false lets the EditText still handle the touch itself (focus, cursor).
				// The listener only tells the main screen that search began.
				return false;
			}
		});

		contentView.findViewById(R.id.sync).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Message msg = new Message();
				msg.what = R.id.MESSAGE_SYNC_CONTACTS;
				CommonData.getInstance().getMainHandler().sendMessage(msg);

				// Clearing the text runs onTextChanged with an empty condition, which brings back
				// the letter bar and the plain EmployeeAdapter.
				if (!searchEditText.getText().toString().equals("")) {
					searchEditText.setText("");
				}
				// Any exception here is swallowed, so with no focused view (getCurrentFocus
				// returns null) the keyboard is simply left as it is.
				try{
					 InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					 imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					 } catch (Exception e) {}
			}
		});

		final ImageButton clear = (ImageButton) contentView.findViewById(R.id.clear);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String condition = searchEditText.getText().toString();

				// The letter bar shows only while the search is empty, so letter jumps apply to
				// the full list, not to search results.
				myLV.setVisibility(condition.equals("") ? View.VISIBLE : View.GONE);
				// This local shadows the field. It is taken from mDepartment on each keystroke, so
				// it can differ from the field as described above.
				int deptId = 0;
				if (mDepartment != null) {
					deptId = mDepartment.id;
				}
				List<Employee> persons = EmployeeManager.getInstance().getEmployees(deptId, condition);
				// With no contacts loaded yet there is nothing to search, and the list stays as it is.
				if (persons == null) {
					return;
				}
				// An empty condition means a plain listing (EmployeeAdapter). Any other text gets
				// SearchAdapter over the filtered result.
				if (condition.equals("")) {
					adapter = new EmployeeAdapter(getActivity(), persons, getListView());
				} else {
					adapter = new SearchAdapter(getActivity(), persons, getListView());
				}

				setListAdapter(adapter);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button is visible exactly when the box holds text.
				if (s.toString().equals("")) {
					clear.setVisibility(View.INVISIBLE);
				} else {
					clear.setVisibility(View.VISIBLE);
				}
			}
		});

		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				searchEditText.setText("");
				clear.setVisibility(View.INVISIBLE);
			}
		});
		// Starts hidden because the search box starts empty.
		clear.setVisibility(View.INVISIBLE);

		myLV = (LetterView) contentView.findViewById(R.id.myLV);
		overlay = (TextView) contentView.findViewById(R.id.overlay);
		overlay.setVisibility(View.INVISIBLE);
		myLV.setOnTouchingLetterChangedListener(this);
		// From here until onDestroyView, MESSAGE_RELOAD_CONTACTS sent to CommonData's contact
		// handler reloads this list.
		CommonData.getInstance().setContactHandler(mHandler);

		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first load happens here rather than in onCreateView, because reloadContacts calls
		// getListView, which needs the fragment's view to be attached.
		reloadContacts(deptId);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The handler is cleared only if it is still this fragment's own, so a handler registered
		// later by another instance is not dropped.
		if (CommonData.getInstance().getContactHandler() == mHandler) {
			CommonData.getInstance().setContactHandler(null);
		}
	}

	private void reloadContacts(int deptId) {
		// A null result leaves the current adapter in place.
		List<Employee> persons = EmployeeManager.getInstance().getEmployees(deptId);
		if (persons != null) {
			adapter = new EmployeeAdapter(getListView().getContext(), persons, getListView());
			setListAdapter(adapter);
		}
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Object obj = l.getItemAtPosition(position);
		// Only Employee rows open the detail screen. Rows of any other type do nothing.
		if (obj instanceof Employee) {
			Employee person = (Employee) l.getItemAtPosition(position);
			Intent it = new Intent(getActivity(), EmployeeActivity.class);
			Bundle data = new Bundle();
			data.putSerializable("person", person);
			it.putExtras(data);
			
			// The category panel is hidden before the employee screen starts.
			CommonData.getInstance().getMainHandler().sendEmptyMessage(R.id.MESSAGE_HIDE_CATEGORY);
			startActivity(it);
		}
	}

	private class HideOverlayTask implements Runnable {
		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}

	}

	@Override
	public void onTouchingLetterChanged(String s) {
		overlay.setText(s);
		overlay.setVisibility(View.VISIBLE);
		// Removing the pending hide before posting again makes the overlay vanish one second after
		// the last letter touch, not the first.
		mHandler.removeCallbacks(hideOverlayTask);
		// 延迟一秒后执行，让overlay为不可见
		mHandler.postDelayed(hideOverlayTask, 1000);
		// 判断选中的字母与列表是不是匹配，如果匹配，则将此字母显示在列表的最上面一个。
		int position = -1;
		adapter = getListAdapter();
		if (adapter != null) {
			// Linear scan for the first row whose initial matches, ignoring case. With initials A,
			// A, B and the letter "b", position becomes 2 and that row moves to the top.
			for (int i = 0; i < adapter.getCount(); i++) {
				Employee person = (Employee) adapter.getItem(i);
				if (person.initial != null && person.initial.equalsIgnoreCase(s)) {
					position = i;
					break;
				}
			}

			// With no matching row the list stays where it is.
			if (position != -1) {
				getListView().setSelection(position);
			}
		}
	}

	// 友盟
	@Override
	public void onResume() {
		
		super.onResume();
		// Resume and pause are paired with MobclickAgent against the host activity.
		MobclickAgent.onResume(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(getActivity());
	}

	@Override
	public void onStart() {
		super.onStart();
		// Start and stop are reported to JPushInterface with the host activity.
		JPushInterface.activityStarted(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		JPushInterface.activityStopped(getActivity());
	}
}
