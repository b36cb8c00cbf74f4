/*
 * Adapts a list of cities into single-line text rows, colouring each row from a flag array owned
 * by MechanicListFragment. The adapter keeps no selection of its own. It reads fragment.cFlags on
 * every bind, so a change the fragment makes to the flags appears once the rows are rebound.
 */
package com.dravatec.mechanic.view.mainpage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravatec.mechanic.R;
import com.dravatec.mechanic.model.entity.NavEntity;

import java.util.List;

public class CityListAdapter extends BaseAdapter {
    Context context;
    List<NavEntity.CityEntity> cities;
    MechanicListFragment fragment;

    public CityListAdapter(Context context, List<NavEntity.CityEntity> cities,
                           MechanicListFragment fragment) {
        this.context = context;
        this.cities = cities;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @Override
    public Object getItem(int position) {
        return cities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RightCityViewHolder cHolder;
        if (convertView == null) {
            convertView = View.inflate(context,
                    R.layout.item_fragment_mechanic_popwin_area_singleline, null);
            cHolder = new RightCityViewHolder();
            cHolder.tv = (TextView) convertView
                    .findViewById(R.id.tv_fragment_maintainers_areaselect_rightmenutext);
            convertView.setTag(cHolder);
        } else {
            cHolder = (RightCityViewHolder) convertView.getTag();
        }
        cHolder.tv.setText(cities.get(position).getRegion_name());
        // cFlags must hold at least getCount() entries, or this index fails. A true flag gives the
        // first ARGB colour and false the second. The colour is set on every bind so a recycled
        // row never keeps the previous row's colour.
        cHolder.tv.setTextColor(fragment.cFlags[position] ? 0xFFEA5404
                : 0xFF333333);
        return convertView;
    }

    private class RightCityViewHolder {
        TextView tv;
    }
}
