/*
 * Draws side-menu rows from Category items. GROUP entries get a header row; every other type gets
 * an item row whose icon and colours depend on getType(). selectedPosition gives one row pressed
 * artwork, though FEEDBACK and ACCOUNT rows never take the pressed background. ACCOUNT rows that
 * are Company objects show the company alias, coloured blue when their authcode equals the one
 * read from the "contacts" preferences at construction.
 */
package net.zalnoro.contacts.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.zalnoro.contacts.R;
import net.zalnoro.contacts.bean.Category;
import net.zalnoro.contacts.bean.Company;
import net.zalnoro.contacts.bean.Department;
import net.zalnoro.contacts.bean.ItemType;

public class CategoryAdapter extends ArrayAdapter<Category> {

  private Context mContext;
  /**
   * -1 means no row is highlighted. setSelectedPosition changes it, and the new value applies to
   * rows drawn afterwards.
   */
  private int selectedPosition = -1;
  private SharedPreferences mSharedPreferences;
  private String authCode;

  
  public CategoryAdapter(Context context, List<Category> objects) {
    super(context, 0, 0, objects);
    this.mContext = context;
    mSharedPreferences = context.getSharedPreferences("contacts", Context.MODE_PRIVATE);
    // Read only once, so a later company switch changes the highlighted account only after a new
    // adapter is built.
    authCode = mSharedPreferences.getString("authcode", "");
  }

  public void setSelectedPosition(int position) {
    this.selectedPosition = position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Category category = getItem(position);

    View rowView;

    // Group rows carry only a label, with no icon or selection state.
    if (category.getType() == ItemType.GROUP) {
      rowView = View.inflate(mContext, R.layout.layout_category_group, null);

      TextView groupTextView = (TextView) rowView.findViewById(R.id.group);
      groupTextView.setText(category.getName());
    } else {
      rowView = View.inflate(mContext, R.layout.layout_category_item, null);

      TextView itemTextView = (TextView) rowView.findViewById(R.id.item);
      LinearLayout linearRow = (LinearLayout) rowView.findViewById(R.id.linearRow);
      itemTextView.setText(category.getName());

      ImageView iconImageView = (ImageView) rowView.findViewById(R.id.icon);
      // Example: with selectedPosition 3, a SETTING row at position 3 gets the pressed background
      // and dark text, while an ACCOUNT row at position 3 does not.
      if (selectedPosition == position && category.getType() != ItemType.FEEDBACK && category.getType() != ItemType.ACCOUNT) {
        // 已选中条目
        linearRow.setBackgroundResource(R.drawable.ic_category_item_pressed);
        itemTextView.setTextColor(Color.parseColor("#484848"));
      }
      if (category.getType() == ItemType.DEPARTMENT) {
        // The instanceof check guards the cast. A DEPARTMENT-typed item that is not a Department
        // keeps the layout's default icon and count view.
        if (category instanceof Department) {
          Department dept = (Department) category;
          TextView countTextView = (TextView) rowView.findViewById(R.id.count);
          if (selectedPosition == position) {
            iconImageView.setBackgroundResource(R.drawable.ic_icon_dept_pressed);
            countTextView.setTextColor(Color.parseColor("#484848"));
          } else {
            iconImageView.setBackgroundResource(R.drawable.icon_dept);
          }
          // With no employee list, the count keeps the layout's default text but is still made
          // visible.
          if (dept.employees != null)
            countTextView.setText(String.valueOf(dept.employees.size()));
          countTextView.setVisibility(View.VISIBLE);
        }
      }else if (category.getType() == ItemType.ACCOUNT) {
        if (category instanceof Company) {
          // The alias replaces the name set above.
          itemTextView.setText(((Company) category).alias);
          
          iconImageView.setBackgroundResource(R.drawable.icon_com);
          // The current company is shown in blue and the others in white, whatever
          // selectedPosition is.
          if (authCode.equals(((Company) category).authcode)) {
            
            itemTextView.setTextColor(Color.parseColor("#2d95d6"));
            
          } else {
            itemTextView.setTextColor(Color.WHITE);
            
          }
          
        }
      } else {
        // Each remaining type swaps between a pressed and a normal icon by position. FEEDBACK
        // always uses one icon, and any other type keeps the layout's default.
        if (category.getType() == ItemType.SETTING) {
          if (selectedPosition == position)
            iconImageView.setBackgroundResource(R.drawable.ic_icon_setting_pressed);
          else
            iconImageView.setBackgroundResource(R.drawable.icon_setting);
        } else if(category.getType() == ItemType.HELP) {
          if (selectedPosition == position)
            iconImageView.setBackgroundResource(R.drawable.ic_help_pressed);
          else
            iconImageView.setBackgroundResource(R.drawable.icon_help);
        } else if (category.getType() == ItemType.ABOUT) {
          if (selectedPosition == position)
            iconImageView.setBackgroundResource(R.drawable.ic_icon_about_pressed);
          else
            iconImageView.setBackgroundResource(R.drawable.icon_about);
        } else if (category.getType() == ItemType.MESSAGE) {
          if (selectedPosition == position)
            iconImageView.setBackgroundResource(R.drawable.ic_icon_message_pressed);
          else
            iconImageView.setBackgroundResource(R.drawable.icon_message);
        } else if(category.getType() == ItemType.FEEDBACK) {
          iconImageView.setBackgroundResource(R.drawable.icon_return);
        }
      }
    }
    return rowView;
  }

}
