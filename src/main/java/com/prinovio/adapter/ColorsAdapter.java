/*
 * Lists the selectable theme colors, showing each one's label beside swatches of its main and dark
 * variants. Four parallel arrays are indexed by the same position, and getCount uses color.length,
 * so all four must keep the same length and order; each has 13 entries. The getColorId,
 * getColorDarkId and getColorName accessors give callers the resource IDs and name for a tapped
 * row. These IDs are the same kind MainActivity and SongListAdapter read from "color_config".
 */
package com.prinovio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.songtastedemo.R;

public class ColorsAdapter extends BaseAdapter {
    private String color_name[]=new String[]{
            "red","pink","purple","deep_purple","blue","light_blue","cyan",
            "green","yellow","orange","deep_orange","brown","blue_grey"
    };
    private int color[]=new int[]{
            R.color.red,R.color.pink,R.color.purple,R.color.deep_purple, R.color.blue,R.color.light_blue, R.color.cyan, R.color.green,
             R.color.yellow,R.color.orange,R.color.deep_orange,R.color.brown,R.color.blue_grey
    };
    //状态栏颜色
    private int color_dark[]= new int[]{
            R.color.red_dark,R.color.pink_dark,R.color.purple_dark,R.color.deep_purple_dark, R.color.blue_dark,R.color.light_blue_dark, R.color.cyan_dark, R.color.green_dark,
            R.color.yellow_dark,R.color.orange_dark,R.color.deep_orange_dark,R.color.brown_dark,R.color.blue_grey_dark
    };

    /**
     * Labels shown in the rows, while color_name holds the lowercase names returned by
     * getColorName.
     */
    private String c_text[]=new String[]{
            "RED","PINK","PURPLE","DEEP PURPLE","BLUE","LIGHT BLUE","CYAN","GREEN","YELLOW","ORANGE","DEEP ORANGE","BROWN","BLUE GREY"
            };
    private Context mContext;

    public ColorsAdapter(Context context) {
        this.mContext = context;

    }

    @Override
    public int getCount() {
        return color.length;
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no item object or ID; callers look up a position through getColorId,
        // getColorDarkId or getColorName instead.
        return null;
    }

    public int getColorId(int position){
        return color[position];
    }
    public int getColorDarkId(int position){
        return color_dark[position];
    }
    public String getColorName(int position) {
        return color_name[position];
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder=null;
        // A new row is inflated only when no recycled view is given, and the ViewHolder kept in
        // the tag avoids repeated findViewById calls.
        if(convertView==null){
            holder=new ViewHolder();
            convertView=View.inflate(mContext, R.layout.item_color_list, null);
            holder.iv_color=(ImageView) convertView.findViewById(R.id.iv_color);
            holder.iv_color_dark=(ImageView) convertView.findViewById(R.id.iv_color_dark);
            holder.tv_color=(TextView) convertView.findViewById(R.id.tv_color);
            convertView.setTag(holder);
        }else{
            holder=(ViewHolder) convertView.getTag();
        }
        holder.tv_color.setText(c_text[position]);
        // Resource IDs are resolved to color values before being set as swatch backgrounds.
        holder.iv_color.setBackgroundColor(mContext.getResources().getColor(color[position]));
        holder.iv_color_dark.setBackgroundColor(mContext.getResources().getColor(color_dark[position]));
        return convertView;
    }

    public class ViewHolder{
        public ImageView iv_color_dark;
        public ImageView iv_color;
        public TextView tv_color;
    }



}
