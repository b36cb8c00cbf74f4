/*
 * Feeds every comment into the feedback overlay list, one row per entry, using the same row layout
 * as the inline rows. Views are recycled through a ViewHolder stored in the row's tag, and the
 * commenter's name is masked the same way as the inline rows, falling back to the raw value.
 */
package com.dravatec.mechanic.view.mechanicdetailandpay;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravatec.mechanic.R;
import com.dravatec.mechanic.model.entity.FeedbackEntity;

import java.util.List;

public class MechanicFeedbackDetailAdapter extends BaseAdapter {
	
	Context mContext;
	/**
	 * Holds the activity's list reference; the activity only builds this adapter after checking
	 * that the list is non-null and non-empty.
	 */
	List<FeedbackEntity.FeedbackDetail> list;
	public MechanicFeedbackDetailAdapter(Context context ,List<FeedbackEntity.FeedbackDetail> feedbackList){
		mContext=context;
		list=feedbackList;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		// A recycled row already carries its holder, so findViewById runs only when a row is first
		// inflated.
		if(convertView==null){
			convertView=View.inflate(mContext, R.layout.item_act_mechanicdetail_feedbackdetail, null);
			holder=new ViewHolder();
			holder.tvPhone=(TextView) convertView.findViewById(R.id.tv_act_maintainerdetails_feedbackcontent_phone);
			holder.tvRate=(TextView) convertView.findViewById(R.id.tv_act_maintainerdetails_feedbackcontent_rate);
			holder.tvDetail = (TextView) convertView.findViewById(R.id.tv_act_maintainerdetails_feedbackcontent_detail);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		FeedbackEntity.FeedbackDetail fd = list.get(position);
		//set phone number
		String phoneNum = fd.getValuator_name();
		try {
			// E.g. 13812345678 shows as 138****5678; shorter values throw and are shown unmasked.
			holder.tvPhone.setText(phoneNum.substring(0,3)+"****"+phoneNum.substring(7, 11));
		} catch (Exception e) {
			holder.tvPhone.setText(phoneNum);
		}
		holder.tvRate.setText(fd.getContent_type());
		holder.tvDetail.setText(fd.getComment_content());
		return convertView;
	}
	
	private class ViewHolder{
		TextView tvPhone;
		TextView tvRate;
		TextView tvDetail;
	}


}
