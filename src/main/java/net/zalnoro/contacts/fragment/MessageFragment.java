/*
 * Lists the stored push messages from SQLiteDAOImpl, ten per page. Pulling down or pressing sync
 * reloads page 1. Pulling up appends the next page and scrolls to its first row. Tapping a row
 * opens MessageActivity with that message under "pushmessage".
 */
package net.zalnoro.contacts.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.activity.MessageActivity;
import net.zalnoro.contacts.adapter.MessageAdapter;
import net.zalnoro.contacts.bean.PushMessageShow;
import net.zalnoro.contacts.data.CommonData;
import net.zalnoro.contacts.dbopration.SQLiteDAOImpl;
import net.zalnoro.contacts.view.PullToRefreshView;

public class MessageFragment extends Fragment implements PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {

	private ListView listView;
	private SQLiteDAOImpl sqLiteDAO;
	private List<PushMessageShow> msgList;
	/**
	 * Rows per page; also used to find the first row of a newly appended page.
	 */
	private int pageSize = 10;
	/**
	 * One-based number of the last page loaded into msgList.
	 */
	private int pageIndex = 1;
	private PullToRefreshView mPullToRefreshView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.layout_push, null);

		sqLiteDAO = new SQLiteDAOImpl(getActivity());

		mPullToRefreshView = (PullToRefreshView) contentView.findViewById(R.id.main_pull_refresh_view_listView);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		// 获取列表
		listView = (ListView) contentView.findViewById(R.id.list_push);

		Button buttonBack = (Button) contentView.findViewById(R.id.left);
		Button buttonSync = (Button) contentView.findViewById(R.id.button_push_sync);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CommonData.getInstance().getMainHandler().sendEmptyMessage(R.id.MESSAGE_SHOW_CATEGORY);
			}
		});

		buttonSync.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// 重新返回到首页
				pageIndex = 1;
				// Sync drops any appended pages and shows only page 1 again.
				msgList = sqLiteDAO.findMessages(pageIndex, pageSize);

				MessageAdapter adapter = new MessageAdapter(getActivity(), msgList);
				listView.setAdapter(adapter);
			}
		});

		msgList = sqLiteDAO.findMessages(pageIndex, pageSize);
		// With no stored messages a toast is shown and no adapter is set.
		if (msgList.size() != 0) {

			MessageAdapter adapter = new MessageAdapter(getActivity(), msgList);
			listView.setAdapter(adapter);

		} else {
			Toast.makeText(getActivity(), "暂无消息通知", Toast.LENGTH_SHORT).show();
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				PushMessageShow msgShow = (PushMessageShow) adapterView.getItemAtPosition(i);
				if (msgShow != null) {
					Intent intent = new Intent(getActivity(), MessageActivity.class);
					intent.putExtra("pushmessage", msgShow);
					startActivity(intent);
				}

			}
		});
		return contentView;
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The load runs one second after the pull. The refresh footer is dismissed before the
		// query.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshView.onFooterRefreshComplete();
				// 显示更多的数据
				pageIndex = pageIndex + 1;

				// Asks for the page after the last one loaded, e.g. page 3 when pages 1 and 2 are
				// shown.
				List<PushMessageShow> msgListMore = sqLiteDAO.findMessages(pageIndex, pageSize);

				// An empty page undoes the increment, so the next pull asks for the same page
				// again.
				if (msgListMore.size() != 0) {
					msgList.addAll(msgListMore);
					MessageAdapter adapter = new MessageAdapter(getActivity(), msgList);

					listView.setAdapter(adapter);
					// Scrolls to the first row of the new page: with pageIndex 3 and pageSize 10
					// that is row 20.
					listView.setSelection(pageSize * (pageIndex - 1));
					adapter.notifyDataSetChanged();
				} else {
					pageIndex = pageIndex - 1;
				}

			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {

		mPullToRefreshView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mPullToRefreshView.onHeaderRefreshComplete();
				// 从头开始显示数据
				pageIndex = 1;
				msgList = sqLiteDAO.findMessages(pageIndex, pageSize);
				MessageAdapter adapter = new MessageAdapter(getActivity(), msgList);
				listView.setAdapter(adapter);
           }
		}, 1000);
	}
}
