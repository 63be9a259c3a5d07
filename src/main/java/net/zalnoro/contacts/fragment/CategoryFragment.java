/*
 * Builds and drives the side menu. Contact groups, company accounts and fixed extra entries are
 * gathered into one list shown through CategoryAdapter, and taps become messages for the main
 * handler held in CommonData. On creation the fragment registers its own handler there, so other
 * components can ask it to rebuild the menu or reset row styles, and it requests the device's
 * account list. Tapping an account logs in with that account's authcode; a successful login saves
 * the employee id and code and posts RELOGIN_ALL. Department data comes from EmployeeManager and
 * accounts come from AccountManager.
 */
package net.zalnoro.contacts.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.adapter.CategoryAdapter;
import net.zalnoro.contacts.api.Api;
import net.zalnoro.contacts.api.ErrorCode;
import net.zalnoro.contacts.api.listeners.OnAccountListener;
import net.zalnoro.contacts.api.listeners.OnLoginListener;
import net.zalnoro.contacts.bean.Category;
import net.zalnoro.contacts.bean.Company;
import net.zalnoro.contacts.bean.Department;
import net.zalnoro.contacts.bean.DeviceInfo;
import net.zalnoro.contacts.bean.ItemType;
import net.zalnoro.contacts.bean.LoginResult;
import net.zalnoro.contacts.data.AccountManager;
import net.zalnoro.contacts.data.CommonData;
import net.zalnoro.contacts.data.EmployeeManager;
import net.zalnoro.contacts.util.DeviceUtil;

public class CategoryFragment extends ListFragment implements OnLoginListener,OnAccountListener{

	private CategoryAdapter adapter;
    /**
     * Created with no Looper argument, so it runs on the Looper of the thread that constructs the
     * fragment; onCreateView registers it in CommonData as the category handler.
     */
    private Handler mHandler = new Handler() {
    	
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case R.id.MESSAGE_RELOAD_CATEGORIES:
                    reloadCategories();
                    break;
                // Depends on the fixed menu order: item 1 is the all-person row, and the last
                // three are feedback, help and about. getChildAt counts only the rows on screen,
                // so an item's row is its position less the first visible one; rows off screen
                // are left as they are.
                case R.id.CLEAR_LEFT_STYLE:
                	int first = CategoryFragment.this.getListView().getFirstVisiblePosition();
                	// With the first visible position at 0 this is child 1, the all-person row.
                	// With the first visible position at 2 the index is -1, and getChildAt returns
                	// null.
                	LinearLayout show_linear = (LinearLayout) CategoryFragment.this.getListView().getChildAt(1 - first);
                	if(show_linear != null){
                		show_linear.setBackgroundResource(R.drawable.ic_category_item_pressed);
	                    ((TextView) show_linear.findViewById(R.id.item)).setTextColor(Color.parseColor("#484848"));
	                    show_linear.findViewById(R.id.icon).setBackgroundResource(R.drawable.ic_icon_dept_pressed);
	                    for(int i=1;i<4;i++){
	                    	 // With 12 items and the first visible position at 2, i = 1, 2, 3
	                    	 // gives children 9, 8 and 7, which are positions 11, 10 and 9: the
	                    	 // about, help and feedback rows.
	                    	 LinearLayout clear_linear = (LinearLayout) CategoryFragment.this.getListView().getChildAt(CategoryFragment.this.getListView().getCount()-i-first);
	                    	 if (clear_linear == null) continue;
	                    	 clear_linear.setBackgroundResource(R.drawable.ic_category_item);
	                    	 ((TextView) clear_linear.findViewById(R.id.item)).setTextColor(Color.parseColor("#ffffff"));
	                    	 clear_linear.findViewById(R.id.icon).setBackgroundResource(R.drawable.ic_icon_dept);
	                    }
                	}
                    
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };
    
    private SharedPreferences mSharedPreferences;
    
	private Api mApi;
	/**
	 * Authcode of the account tapped last; it is saved to preferences only when the resulting
	 * login succeeds.
	 */
	private String waitAuthcode;
	/**
	 * Device identifiers sent with both the account request and the login request.
	 */
	private DeviceInfo dev;


    /**
     * The account request below runs asynchronously. Its result reaches onAccount after the menu
     * has already been built in onActivityCreated, and onAccount builds it again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.layout_category, null);
        CommonData.getInstance().setCategoryHandler(mHandler);
        
        mSharedPreferences=getActivity().getSharedPreferences("contacts", Context.MODE_PRIVATE);
        dev=DeviceUtil.getDeviceInfo(getActivity());
        mApi=new Api();
        mApi.setOnLoginListener(this);   
        mApi.setOnAccountListener(this);
        mApi.account(dev.imei, dev.imsi, dev.imsi2,
				dev.mac);
        
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        reloadCategories();
    }

    /**
     * Rebuilds the whole menu from the current managers and replaces the adapter, so a selection
     * set on the old adapter is not carried over. The order is: the contacts header, an all-person
     * department with id 0 holding EmployeeManager's key-0 list, the departments, an accounts
     * section, then the more header and five fixed entries.
     */
    private void reloadCategories() {
        List<Category> categories = new ArrayList<Category>();
       
        categories.add(new Category(ItemType.GROUP, getString(R.string.menu_contacts)));
        // The list can be null if no customer has been loaded yet, because getEmployees returns
        // null for an unknown key.
        Department allEmployees = new Department(0, getString(R.string.all_person), EmployeeManager.getInstance().getEmployees(0));
        categories.add(allEmployees);

        List<Department> departments = EmployeeManager.getInstance().getDepartments();
        if (departments == null)
            departments = new ArrayList<Department>();
        categories.addAll(departments);
        
        List<Company> accounts=AccountManager.getInstance().getAccounts();
        // With no accounts or only one, the accounts header and rows are left out; with three
        // accounts, a header and three rows are added.
        if(accounts!=null && accounts.size()>1){
        	categories.add(new Category(ItemType.GROUP, getString(R.string.menu_accounts)));
        	categories.addAll(accounts);
        }
        
        categories.add(new Category(ItemType.GROUP, getString(R.string.menu_more)));
        categories.add(new Category(ItemType.MESSAGE, getString(R.string.menu_message)));
        categories.add(new Category(ItemType.SETTING, getString(R.string.menu_setting)));
        categories.add(new Category(ItemType.FEEDBACK, getString(R.string.menu_return)));
        categories.add(new Category(ItemType.HELP, getString(R.string.menu_help)));
        categories.add(new Category(ItemType.ABOUT, getString(R.string.menu_about)));

        adapter = new CategoryAdapter(getActivity(), categories);
        setListAdapter(adapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                Object obj = adapterView.getItemAtPosition(i);

                Handler handler = CommonData.getInstance().getMainHandler();
                if (obj instanceof Department) {
                    // The department itself travels as the message object; the all-person row
                    // sends the id 0 department built above.
                    handler.obtainMessage(R.id.MESSAGE_SELECT_DEPARTMENT, obj).sendToTarget();
                    adapter.setSelectedPosition(i);
                    adapter.notifyDataSetInvalidated();
                } else if (obj instanceof Company) {
                	// Kept until onLogin, which stores it only if the login succeeds; a second tap
                	// before the reply replaces it.
                	waitAuthcode = ((Company) obj).authcode;
                    mApi.login(dev.imei, dev.imsi, dev.imsi2,
            				dev.mac,waitAuthcode);
                } else if (obj instanceof Category) {
                    Category category = (Category) obj;
    
                    
                    if (ItemType.MESSAGE == category.getType()) {
                        handler.sendEmptyMessage(R.id.MESSAGE_SELECT_MESSAGE);
                    } else if (ItemType.SETTING == category.getType()) {
                        handler.sendEmptyMessage(R.id.MESSAGE_SELECT_SETTING);
                    } else if (ItemType.FEEDBACK == category.getType()) {
                        handler.sendEmptyMessage(R.id.MESSAGE_SELECT_FEEDBACK);
                    } else if (ItemType.HELP == category.getType()) {
                        handler.sendEmptyMessage(R.id.MESSAGE_SELECT_HELP);
                    } else if (ItemType.ABOUT == category.getType()) {
                        handler.sendEmptyMessage(R.id.MESSAGE_SELECT_ABOUT);
                    }

                    // Header rows are not selectable, so tapping one leaves the highlight where it
                    // was.
                    if (ItemType.GROUP != category.getType()) {
                        adapter.setSelectedPosition(i);
                        adapter.notifyDataSetInvalidated();
                    }
                }
            }
        });
    }
    
	@Override
	public void onLogin(boolean success, LoginResult result, int error,
			String reason, String raw) {
		if (success && result != null) { // 登录成功
			// Both the employee id and the authcode are persisted, and the id is set in
			// CommonData, before RELOGIN_ALL is posted.
			mSharedPreferences.edit().putInt("empid", result.id).commit();
			CommonData.getInstance().setLoginEmployeeId(result.id);
			Toast.makeText(getActivity(), "切换成功", 100)
					.show();
			mSharedPreferences.edit().putString("authcode", waitAuthcode)
					.commit();
			CommonData.getInstance().getMainHandler()
					.sendEmptyMessage(R.id.RELOGIN_ALL);
		} else { // 登录失败
			// Nothing is saved on failure, so the previous account stays current.
			Toast.makeText(getActivity(), "切换失败请重试", 100)
					.show();
		}
	}
	
	@Override
	public void onAccount(boolean success, List<Company> result, int error,
			String reason, String raw) {
		// On failure the previous account list is kept. A menu already replaced by a newer one is
		// not rebuilt.
		if (success) {
			AccountManager.getInstance().setAccounts(result);
			if (isAdded()) {
				reloadCategories();
			}
		}
	}
	@Override
	public void onError(ErrorCode code) {
		// Shows a message for network, server and data errors; any other code gets a generic short
		// toast.
		if (code == ErrorCode.NetworkError)
			Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_LONG).show();
		else if (code == ErrorCode.ServerError)
			Toast.makeText(getActivity(), R.string.error_server, Toast.LENGTH_LONG).show();
		else if (code == ErrorCode.DataError)
			Toast.makeText(getActivity(), R.string.error_data, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(getActivity(), "注销帐号失败，请稍候再试", Toast.LENGTH_SHORT).show();
	} 
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Umeng analytics session tracking, paired with the onPause call below.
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
	    // JPush is told when the host activity starts and stops, paired with onStop.
	    JPushInterface.activityStarted(getActivity());
	}
	@Override
	public void onStop() {
	    super.onStop();
	    JPushInterface.activityStopped(getActivity());
	}
}
