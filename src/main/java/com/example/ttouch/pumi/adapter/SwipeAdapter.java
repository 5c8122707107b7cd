/*
 * Supplies rows for a list of saved addresses. Each row shows a name, a phone number, the address
 * text and a delete view whose width is fixed at construction. getView reuses recycled rows
 * through a ViewHolder tag and resets both parts' layout params on every bind. It also wires the
 * delete view's click to the IOnItemRightClickListener with that row's position. setAddressList
 * swaps the list reference, and the caller must refresh the list to see the change.
 */
package com.example.ttouch.pumi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.ttouch.pumi.R;
import com.example.ttouch.pumi.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SwipeAdapter extends BaseAdapter {
    private Context mContext = null;
    /**
     * Width in pixels, since LayoutParams take pixel sizes, applied to the delete view in every
     * row.
     */
    private int mRightWidth = 0;
    private List<HashMap<String,String>> addressList = new ArrayList<>();

    /**
     * Called when a row's delete view is tapped, with the tapped view and the row position.
     */
    public interface IOnItemRightClickListener {
        void onRightClick(View v, int position);
    }

    private IOnItemRightClickListener mListener = null;

    public SwipeAdapter(Context ctx, int rightWidth, IOnItemRightClickListener l,List<HashMap<String,String>> addressList) {
        mContext = ctx;
        mRightWidth = rightWidth;
        mListener = l;
        this.addressList = addressList;
    }

    public void setAddressList(List<HashMap<String, String>> addressList) {
        this.addressList = addressList;
    }

    @Override
    public int getCount() {
        return addressList.size();
    }

    @Override
    public Object getItem(int position) {
        return addressList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflating against the parent without attaching lets the root's layout params resolve
            // against the list, while the list adds the row itself.
            convertView = LayoutInflater.from(mContext).inflate( R.layout.lv_address, parent, false );
            holder = new ViewHolder();

            holder.view_left = convertView.findViewById(R.id.view_left);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_phone = (TextView) convertView.findViewById(R.id.tv_phone);
            holder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
            holder.tv_delete = (TextView) convertView.findViewById(R.id.tv_delete);
            convertView.setTag( holder );
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Params are reset on each bind, recycled or not: the left content matches the parent and
        // the delete view gets exactly mRightWidth.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        holder.view_left.setLayoutParams(lp1);

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(mRightWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        holder.tv_delete.setLayoutParams(lp2);

        // A new listener is made on every bind so it captures this call's position. A listener
        // kept from an earlier bind would report the position the row was first shown at.
        holder.tv_delete.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed, in which case taps on the delete view do nothing.
                if (null != mListener) {
                    mListener.onRightClick(v,position);
                }
            }
        } );
        holder.tv_name.setText(addressList.get(position).get("name") );
        // Joins "address" with the formatted "street" and trims only the ends. For example "Park
        // St 5" plus " Unit 2 " shows as "Park St 5 Unit 2".
        holder.tv_address.setText( (addressList.get(position).get("address")+Tools.formatString(addressList.get(position).get("street"))).trim());
        holder.tv_phone.setText( addressList.get(position).get("mobile") );

        return convertView;
    }

    private class ViewHolder {
        View view_left;
        TextView tv_name ;
        TextView tv_phone;
        TextView tv_address;
        TextView tv_delete;
    }
}
