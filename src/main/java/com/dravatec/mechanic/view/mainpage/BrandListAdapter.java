/*
 * Adapts a list of vehicle brands, each with an initial, into ListView rows. Row 0 is a single
 * "all" header. Later rows show the brand name, and the first row of each run of equal initials
 * also shows that initial and a divider line. The constructor precomputes a map from each initial
 * to its row index, which getPostion exposes so a caller can jump to a letter's section. Both the
 * index and the headers compare each entry only with the one before it, so the list must keep
 * equal initials adjacent.
 */
package com.dravatec.mechanic.view.mainpage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravatec.mechanic.R;
import com.dravatec.mechanic.model.entity.NavEntity;

import java.util.HashMap;
import java.util.List;

/**
 * 品牌列表ListView适配器
 */
public class BrandListAdapter extends BaseAdapter {
    private Context mContext;
    private List<NavEntity.VehicleEntity> mCarList;
    /**
     * Maps each initial to the index of the first row of its run. With initials A, A, B the map
     * holds A to 0 and B to 2. If an initial appears again in a later, separate run, put
     * overwrites it with the later index.
     */
    private HashMap<String, Integer> leftAlphaIndexer = new HashMap<>();

    public BrandListAdapter(Context context, List<NavEntity.VehicleEntity> carList) {
        this.mCarList = carList;
        this.mContext = context;
        for (int i = 0; i < mCarList.size(); i++) {
            String currentStr = mCarList.get(i).getInitial();
            String previewStr = (i - 1) >= 0 ? mCarList.get(i - 1).getInitial() : "";
            // Only a change from the previous entry's initial starts a run. For the first entry
            // the previous value is an empty string, so it is recorded unless its own initial is
            // empty.
            if (!previewStr.equals(currentStr)) {
                String name = mCarList.get(i).getInitial();
                leftAlphaIndexer.put(name, i);
            }
        }
    }

    public int getPostion(String initial) {
        Integer i = leftAlphaIndexer.get(initial);
        // Returns -1 for an initial that has no entry, so callers must check before scrolling.
        return (i == null) ? -1 : i;
    }

    @Override
    public int getCount() {
        return mCarList.size();
    }

    @Override
    public Object getItem(int position) {
        return mCarList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LeftViewHolder holder;
        if (convertView == null || position == 1) {
            convertView = View.inflate(mContext, R.layout.item_fragment_mechanic_popwin_brand_allinone, null);
            holder = new LeftViewHolder();
            holder.all = (TextView) convertView.findViewById(R.id.tv_item_fragment_maintainers_brandheader);
            holder.alpha = (TextView) convertView.findViewById(R.id.tv_fragment_main_item_alpha);
            holder.name = (TextView) convertView.findViewById(R.id.tv_fragment_main_item_brandtext);
            holder.line = convertView.findViewById(R.id.line_fragment_main_item_linebelowalpha);
            convertView.setTag(holder);
        } else {
            holder = (LeftViewHolder) convertView.getTag();
        }
        // Every view is hidden first, because convertView may be a recycled row still showing
        // another row's header, letter or line.
        holder.all.setVisibility(View.GONE);
        holder.alpha.setVisibility(View.GONE);
        holder.line.setVisibility(View.GONE);
        holder.name.setVisibility(View.GONE);
        // Row 0 shows only the header view. Its brand name is never set or shown.
        if (position == 0) {
            holder.all.setVisibility(View.VISIBLE);
        } else {
            // From row 1 on, the previous entry always exists, so the letter and line appear
            // exactly where the initial changes, matching the runs recorded in leftAlphaIndexer.
            holder.name.setText(mCarList.get(position).getCategory_name());
            String currentStr = mCarList.get(position).getInitial();
            String previewStr = (position - 1) >= 0 ? mCarList.get(position - 1).getInitial() : "#";
            if (!previewStr.equals(currentStr)) {
                holder.alpha.setVisibility(View.VISIBLE);
                holder.line.setVisibility(View.VISIBLE);
                holder.name.setVisibility(View.VISIBLE);
                holder.alpha.setText(currentStr);
            } else {
                holder.name.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    private class LeftViewHolder {
        TextView alpha, name, all;
        View line;
    }
}
