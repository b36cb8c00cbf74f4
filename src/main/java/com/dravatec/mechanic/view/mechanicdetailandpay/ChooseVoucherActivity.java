/*
 * Lets the user tick vouchers that cover a chosen mechanic's price, pays the order with them, and
 * then asks the server to connect a phone call. onCreate sends the tag 9 request. Every response
 * comes back through onSimpleJsonSuccess, which branches on the tag. Tag 9 loads the vouchers, the
 * mechanic and the selection flags and binds the list. Checkbox changes update mapFlag and call
 * recalc, and payNow posts tag 15. Tag 15 stores ordersn and queries the status as tag 16; success
 * opens a dialog whose button sends tag 17. Fields set by tag 9 must be filled before recalc,
 * payNow or the adapter run.
 */
package com.dravatec.mechanic.view.mechanicdetailandpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dravatec.mechanic.CApplication;
import com.dravatec.mechanic.R;
import com.dravatec.mechanic.model.biz.HttpClientBiz;
import com.dravatec.mechanic.model.entity.CouponListEntity;
import com.dravatec.mechanic.model.entity.MechanicDetailEntity;
import com.dravatec.mechanic.model.parser.PhoneParser;
import com.dravatec.mechanic.model.util.Tools;
import com.dravatec.mechanic.view.mainpage.MainActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选代金券界面
 */
@ContentView( R.layout.activity_choosevoucher )
public class ChooseVoucherActivity extends Activity implements HttpClientBiz.JsonListener {
	@ViewInject( R.id.ll_act_choosevoucher_list ) ListView lvVoucherList; // 列表
	@ViewInject( R.id.tv_act_choosevoucher_submitbt ) TextView tvSubmit; //确认使用代金券按钮
	@ViewInject( R.id.tv_choosevoucher_price ) TextView tvPrice;
	
	private MyAdapter adapter;
	
	private List<CouponListEntity.CouponDetailEntity> voucherList; // 代金券列表
	private MechanicDetailEntity choosedMechanic; //选择的技师
	
	/**
	 * Keys are list positions. recalc, payNow and getView unbox each get(i), so tag 9 must put an
	 * entry for every index or a NullPointerException follows.
	 */
	Map<Integer, Boolean> mapFlag; //用来标记哪些组被选中了
	/**
	 * Whole-yuan price parsed from the mechanic's m_price in tag 9; recalc compares the selected
	 * voucher total against it.
	 */
	private int mechanicPrice;
	
	@Override protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		ViewUtils.inject( this );
		
		HttpClientBiz.jsonSimpleGetter( 
				"https://api.service.example/interface/mechanic/coupon/getCoupon?m_id=" + CApplication.instanse.getMyInfo().getM_id(), 
				this, 9 );
		
		findViewById( R.id.view_act_choosevoucher_titlebt ).setOnClickListener( new View.OnClickListener() {
			@Override public void onClick( View v ) {
				onBackPressed(); //调用系统的返回方法
			}
		} );
	}
	
	/** 重新计算价格, 更新按钮  */
	private void recalc() {
		// Sums the values of the ticked vouchers. Coupon_value must be an integer string, or
		// parseInt throws. Example: price 50 with 20 and 10 ticked gives 30 and shows "还差20元".
		// Ticking another 20 gives 50, which is not greater than 50, so the button reads "立即使用"
		// and becomes clickable.
		int selectedVoucherMoney = 0;
		//计算已选代金券总金额
		for ( int i = 0; i < voucherList.size(); i++ ) {
			if ( mapFlag.get( i ) )
				selectedVoucherMoney += Integer.parseInt( voucherList.get( i ).getCoupon_value() );
		}
		
		//设置"还差xx元"
		if ( mechanicPrice > selectedVoucherMoney ) {
			tvSubmit.setText( "还差" + (mechanicPrice - selectedVoucherMoney) + "元" );
			// The button stays unclickable until the vouchers cover the price, so payNow cannot
			// post a partial payment.
			tvSubmit.setClickable( false );
		} else {
			tvSubmit.setText( "立即使用" );
			tvSubmit.setClickable( true );
		}
	}
	
	
	/**
	 * Called from tag 9. The adapter reads voucherList and mapFlag directly rather than holding
	 * copies.
	 */
	private void setListValue() {
		adapter = new MyAdapter();
		lvVoucherList.setAdapter( adapter );
		lvVoucherList.setDivider( null );
	}
	
	/**
	 * Set from the tag 15 response and reused by the status query and by every dial request.
	 */
	String ordersn;
	
	/** 点击"立即使用"调用代金券支付接口 */
	@OnClick( R.id.tv_act_choosevoucher_submitbt ) public void payNow( View v ) {
		// Sends the full m_price as money with the ticked coupon ids. For example, ticked ids 7
		// and 12 become "7,12".
		Map<String, String> params = new HashMap<String, String>();
		params.put( "m_id", choosedMechanic.getM_id() );
		params.put( "from_m_id", CApplication.instanse.getMyInfo().getM_id() );
		params.put( "money", choosedMechanic.getM_price() );
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < voucherList.size(); i++ ) {
			if ( mapFlag.get( i ) ) {
				// A comma goes only before the second and later ids, so the string never starts or
				// ends with one.
				if (sb.length() > 0)
					sb.append( "," );
				sb.append( voucherList.get( i ).getCoupon_id() );
			} 
		}
		params.put( "coupon_id", sb.toString() );
		HttpClientBiz.jsonSimplePoster( 
				"https://api.service.example/interface/mechanic/orders/pay_coupon?", params, this, 15 );
		Tools.showDialog( this );
	}
	
	/**
	 * Holds only the payment-success dialog built in showDialog; the response callbacks dismiss
	 * it.
	 */
	Dialog dialog;
	
	/**
	 * Tells the application to refresh the main page, then closes any earlier success dialog so
	 * only one is ever shown. Cancel goes back to MainActivity. The other button sends tag 17 with
	 * the user's phone, the mechanic's phone and ordersn.
	 */
	private void showDialog(){
		CApplication.instanse.refreshMain( true ); 
		View dialogView = View.inflate( this, R.layout.alertdialog_paysuccess, null );
		
		if ( dialog != null && dialog.isShowing() )
			dialog.dismiss();
		
		dialog = new Dialog( this, R.style.dialog );
		dialog.setContentView( dialogView );
		dialog.show();
		
		View cancel = dialogView
				.findViewById( R.id.tv_pay_alert_cancel );
		View phoneNow = dialogView
				.findViewById( R.id.tv_pay_alert_dopay );
		cancel.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				if ( dialog != null && dialog.isShowing() ){
					dialog.dismiss();			
				}
				startActivity(new Intent(ChooseVoucherActivity.this, MainActivity.class));			
			}
		} );
		phoneNow.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				if ( dialog != null && dialog.isShowing() ){
					dialog.dismiss();			
				}
				Tools.showDialog( ChooseVoucherActivity.this, "付款成功,正在联系技师" );
				String url = "https://api.service.example/interface/mechanic/orders/userDialPhone?customerNumber=" + CApplication.instanse.getMyInfo().getIphone() + 
						"&cphone=" + choosedMechanic.getIphone() + "&ordersn=" + ordersn;
				HttpClientBiz.jsonSimpleGetter(url, ChooseVoucherActivity.this, 17);
			}
		} );
	}
	
	/**
	 * Every response, success or failure, first closes the success dialog if one exists.
	 */
	@Override public void onSimpleJsonSuccess( int tag, String jsonString ) {
		if ( dialog != null )
			dialog.dismiss();
		switch ( tag ) {
			case 9:
				try {
					CouponListEntity myVoucherList = CApplication.instanse.getCouponListEntity();
					// Any exception in this block shows the failure toast and leaves the list
					// unbound. That covers a missing extra, a non-numeric price or a null list.
					// The voucher list comes from CApplication, not from jsonString.
					choosedMechanic = (MechanicDetailEntity) getIntent().getSerializableExtra( "mechanicpay" );
					mechanicPrice = Integer.parseInt( choosedMechanic.getM_price() );
					tvPrice.setText( mechanicPrice + "￥" );
					tvSubmit.setText( "还差" + choosedMechanic.getM_price() + "元" );
					tvSubmit.setClickable( false );
					
					//成功获取代金券列表
					this.voucherList = myVoucherList.getList();
					
					//第一个代金券默认帮助选中
					mapFlag = new HashMap<Integer, Boolean>();
					// Only index 0 starts as true; all other vouchers start unticked.
					for ( int i = 0; i < voucherList.size(); i++ ) {
						mapFlag.put( i, i==0 );
					}
					
					setListValue();
				} catch ( Exception e ) {
					Tools.showShort( "获取代金券失败，请刷新后重试" );
				}
				break;
			case 15:
				try {
					JSONObject jObj = new JSONObject( jsonString );
					// Only errcode "0" counts as success. Anything else goes to
					// onSimpleJsonFailed, which just closes the dialog without a message.
					if ( jObj.getString( "errcode" ).equals( "0" ) ) {
						ordersn = jObj.getString( "ordersn" );
						HttpClientBiz.jsonSimpleGetter( 
								"https://api.service.example/interface/mechanic/orders/queryOrdersStatus?ordersn=" + ordersn, this, 16 );
					} else {
						onSimpleJsonFailed( tag );
					}
				} catch ( JSONException e ) {
					e.printStackTrace();
					onSimpleJsonFailed( tag );
				}
				break; 
			case 16:
				try {
					JSONObject jObj = new JSONObject( jsonString );
					String errcode = jObj.getString( "errcode" );
					String orderStatus = jObj.getString( "orders_status" );
					// Both fields must be present, or getString throws and the JSONException path
					// treats the reply as a failure.
					if ( errcode.equals( "0" ) &&
							orderStatus.equals( "2" ) ) { // 付款成功
						showDialog();
					} else {
						onSimpleJsonFailed( tag );
					}
				} catch ( JSONException e ) {
					e.printStackTrace();
					onSimpleJsonFailed( tag );
				}
				break;
			case 17:
				if ( PhoneParser.isSuccess( jsonString ) ) {
					AlertDialog dialog = new AlertDialog.Builder( ChooseVoucherActivity.this )
							.setTitle( "通话申请成功" )
							.setMessage( "稍后会有来电, 请稍后..." )
							.setNegativeButton( "回到主页", new DialogInterface.OnClickListener() {
								
								@Override public void onClick( DialogInterface dialog, int which ) {
									dialog.dismiss(); // 由关闭监听回到主页, 只打开一次
								}
							} )
							.show();
					// The dismiss listener also fires when the dialog is cancelled with back, so
					// every way out returns to MainActivity.
					dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
						@Override public void onDismiss( DialogInterface dialog ) {
							startActivity(new Intent(ChooseVoucherActivity.this, MainActivity.class));
						}
					} );
				} else {
					// Cannot be cancelled, so the user must pick retry or home. Retry resends the
					// same tag 17 request with the stored ordersn.
					new AlertDialog.Builder( ChooseVoucherActivity.this )
							.setTitle( "通话申请失败" )
							.setMessage( "是否重试?" )
							.setPositiveButton( "重试", new DialogInterface.OnClickListener() {
								@Override public void onClick( DialogInterface dialog, int which ) {
									dialog.dismiss();
									
									Tools.showDialog( ChooseVoucherActivity.this, "正在联系技师" );
									String url = "https://api.service.example/interface/mechanic/orders/userDialPhone?customerNumber=" + CApplication.instanse.getMyInfo().getIphone() + 
											"&cphone=" + choosedMechanic.getIphone() + "&ordersn=" + ordersn;
									HttpClientBiz.jsonSimpleGetter(url, ChooseVoucherActivity.this, 17);
								}
							} )
							.setNegativeButton( "回到主页", new DialogInterface.OnClickListener() {
								
								@Override public void onClick( DialogInterface dialog, int which ) {
									startActivity(new Intent(ChooseVoucherActivity.this, MainActivity.class));
								}
							} )
							.setCancelable( false )
							.show();
				}
				break;
		}
	}
	
	
	/**
	 * Shows nothing to the user; only the success dialog is closed.
	 */
	@Override public void onSimpleJsonFailed( int tag ) {
		if ( dialog != null )
			dialog.dismiss();
	}
	
	/** 适配器  */
	private class MyAdapter extends BaseAdapter {
		@Override public int getCount() {
			return voucherList.size();
		}
		
		@Override public Object getItem( int position ) {
			return voucherList.get( position );
		}
		
		@Override public long getItemId( int position ) {
			return position;
		}
		
		/**
		 * Rows are recycled through a ViewHolder stored as the view's tag, so findViewById runs
		 * once per inflated row.
		 */
		@Override public View getView( int position, View convertView, ViewGroup parent ) {
			ViewHolder holder;
			if ( convertView == null ) {
				holder = new ViewHolder();
				convertView = View.inflate( ChooseVoucherActivity.this, R.layout.item_act_choosevoucher, null );
				holder.tvPrice = (TextView) convertView.findViewById( R.id.tv_item_act_choosevoucher_price );
				holder.tvInvalidate = (TextView) convertView.findViewById( R.id.tv_item_act_choosevoucher_invalidate );
				holder.cbCheckBox = (CheckBox) convertView.findViewById( R.id.cb_item_act_choosevoucher_checkbox );
				convertView.setTag( holder );
			} else
				holder = (ViewHolder) convertView.getTag();
			
			// The listener is attached before setChecked, replacing a recycled row's old listener
			// so it cannot write to another position. When setChecked changes the box state, the
			// new listener fires, writes the same value back and calls recalc. That refreshes the
			// button for the preselected first voucher.
			final int itemPosition = position;
			holder.cbCheckBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
				@Override public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
					mapFlag.put( itemPosition, isChecked );
					recalc();
				}
			} );
			holder.cbCheckBox.setChecked( mapFlag.get( position ) );
			CouponListEntity.CouponDetailEntity coupon = voucherList.get( position );
			holder.tvPrice.setText( coupon.getCoupon_value() );
			String provide = coupon.getProvide_time();
			String deadline = coupon.getDeadline();
			// Both strings need month at characters 5–7 and day at 8–10, as in a yyyy-MM-dd
			// prefix. Shorter strings throw StringIndexOutOfBoundsException.
			String result = "有效期" + provide.substring( 5, 7 ) + "月" + provide.substring( 8, 10 ) + "日-"
					+ deadline.substring( 5, 7 ) + "月" + deadline.substring( 8, 10 ) + "日";
			holder.tvInvalidate.setText( result );
			return convertView;
		}
		
		private class ViewHolder {
			TextView tvPrice;
			TextView tvInvalidate;
			CheckBox cbCheckBox;
		}
	}
}
