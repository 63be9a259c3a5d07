/*
 * A plain holder of public references to three ImageViews, four TextViews and one View, with no
 * behaviour of its own.
 */
package net.zalnoro.contacts.bean;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
    public ImageView image_enter;
    public ImageView image_head;
    public ImageView image_head_hover;
    public TextView text_name;
    public TextView text_phone;
    public TextView text_emergency;
    public TextView text_first;
    public View view_line;
}
