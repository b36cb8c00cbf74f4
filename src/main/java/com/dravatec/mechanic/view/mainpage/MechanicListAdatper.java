/*
 * Adapts the fragment's selectedMechanics list into rows showing avatar, name, grade, city,
 * working years, professions and price. The adapter keeps no copy: count and items are read from
 * the fragment's list on each call, so changes to that list appear once the list view rebinds.
 * Rows use the view-holder pattern, so each bind sets every shown field to avoid leaving data from
 * a recycled row.
 */
package com.dravatec.mechanic.view.mainpage;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravatec.mechanic.R;
import com.dravatec.mechanic.model.entity.MechanicEntity;
import com.dravatec.mechanic.model.util.BitmapHelper;

public class MechanicListAdatper extends BaseAdapter {
    private Context context;
    private MechanicListFragment f;

    public MechanicListAdatper(Context context, MechanicListFragment fragment) {
        this.context = context;
        this.f = fragment;
    }

    @Override
    public int getCount() {
        // Reads the fragment's field on every call, so the fragment may replace or change the list
        // between binds.
        return f.selectedMechanics.size();
    }

    @Override
    public Object getItem(int position) {
        return f.selectedMechanics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context,
                    R.layout.item_fragment_mechanic_maintainerlist, null);
            holder = new ViewHolder();
            holder.ivHead = (ImageView) convertView
                    .findViewById(R.id.iv_fragment_main_item_headimage);
            holder.tvName = (TextView) convertView
                    .findViewById(R.id.tv_fragment_main_item_name);
            holder.tvRate = (TextView) convertView
                    .findViewById(R.id.tv_fragment_main_item_rate);
            holder.tvArea = (TextView) convertView
                    .findViewById(R.id.tv_fragment_main_item_area);
            holder.tvYear = (TextView) convertView
                    .findViewById(R.id.tv_fragment_main_item_years);
            holder.tvBrand = (TextView) convertView
                    .findViewById(R.id.tv_fragment_main_item_brands);
            holder.tvPrice = (TextView) convertView
                    .findViewById(R.id.tv_fragment_main_item_price);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MechanicEntity m = f.selectedMechanics.get(position);
        // An empty avatar path falls back to the default image. Otherwise the relative path is
        // appended to the service host.
        if (!TextUtils.isEmpty(m.getAvatar()))
            BitmapHelper.setHeadWithDefault(context, holder.ivHead,
                    "https://api.mechanic-service.example" + m.getAvatar());
        else // a recycled row must not keep the previous mechanic's avatar
            holder.ivHead.setImageResource(R.drawable.default_head);
        holder.tvName.setText(m.getM_name());
        // Bold is switched off on each bind, so the name always draws in normal weight.
        holder.tvName.getPaint().setFakeBoldText(false);
        holder.tvRate.setText(m.getGrade_name());
        holder.tvArea.setText(m.getCity());
        holder.tvYear.setText(m.getWorking_life());
        // Professions arrive comma-separated and are shown space-separated, so "A,B" becomes "A
        // B". A null value shows the placeholder text.
        holder.tvBrand.setText(m.getProfess_name() == null ? "无" : m.getProfess_name().replace(",", " "));
        holder.tvPrice.setText(m.getM_price());
        return convertView;
    }

    private class ViewHolder {
        ImageView ivHead;
        TextView tvName, tvRate, tvArea, tvYear, tvBrand, tvPrice, tvOrderState;
    }

    /**
     * Parses the call status as an int. Any exception, such as a null ordersinfo or a non-numeric
     * status, leaves the result at 0.
     */
    private int getOrderState(MechanicEntity m) {
        int state = 0;
        try {
            state = Integer.parseInt(m.getOrdersinfo().getCall_status());
        } catch (Exception e) {
        }
        return state;
    }
}
