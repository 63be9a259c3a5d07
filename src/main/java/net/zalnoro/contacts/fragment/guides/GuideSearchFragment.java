/*
 * Guide page that fills a ListView with sample employees read from the persons string array and
 * shows them through EmployeeAdapter. Building the list waits for onActivityCreated, after the
 * view exists and after the superclass has wired the mask click. Its layout must hold a ListView
 * with id android.R.id.list and a layout_mask view.
 */
package net.zalnoro.contacts.fragment.guides;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.adapter.EmployeeAdapter;
import net.zalnoro.contacts.bean.Employee;

public class GuideSearchFragment extends GuideFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_guide_search, null);

        return v;
    }

    /**
     * Fills only name, mobile and initial; every other Employee field keeps whatever default the
     * Employee class gives it.
     */
    private Employee createPerson(String realName, String mobile, String letter) {
        Employee person = new Employee();
        person.name = realName;
        person.mobile = mobile;
        person.initial = letter;

        return person;
    }

    /**
     * super runs first so the mask click from GuideFragment is set up before the list is built.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        List<Employee> persons = new ArrayList<Employee>();
        String[] items = getResources().getStringArray(R.array.persons);
        // Each entry is split on commas into name, mobile and initial; for example "Ann,555,A"
        // gives name "Ann", mobile "555" and initial "A". Fields after the third are ignored, and
        // an entry with fewer than three fields throws ArrayIndexOutOfBoundsException.
        for (String item : items) {
            String[] values = item.split(",");
            Employee person = createPerson(values[0], values[1], values[2]);

            persons.add(person);
        }

        ListView listView = (ListView)getView().findViewById(android.R.id.list);
        // The adapter gets the activity as its context, the list built in array order, and the
        // ListView itself.
        EmployeeAdapter adapter = new EmployeeAdapter(this.getActivity(), persons, listView);
        listView.setAdapter(adapter);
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
