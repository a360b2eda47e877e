/*
 * Binds a list of GridPayTypeData to grid cells and turns a tap on a selectable cell into a
 * Handler message. The adapter never changes isChecked itself, so the mark moves only after the
 * screen updates the data and the grid is redrawn.
 */
package com.xxx.sdk.plugin.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xxx.sdk.constants.PayPlatformType;
import com.xxx.sdk.core.utils.ResourceUtils;

import java.util.List;

/**
 * 支付界面里的支付方式格子：图标、名称和选中标记。点击一个可选的格子时
 * 向 Handler 发送 what=101、obj=位置 的消息，由界面更新选中项。
 */
public class GridPayAdapter extends BaseAdapter {

	private Context context;
	private List<GridPayTypeData> data;
	private Handler handler;

	public GridPayAdapter(Context context, List<GridPayTypeData> data, Handler handler) {
		this.context = context;
		this.data = data;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused as it is; only a null convertView inflates a new one.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					ResourceUtils.getResourceID(context, "R.layout.x_pay_grid_item"), parent, false);
		}
		ImageView img = (ImageView) ResourceUtils.getViewByParent(convertView, "R.id.x_pay_img");
		ImageView slt = (ImageView) ResourceUtils.getViewByParent(convertView, "R.id.x_pay_slt");
		TextView name = (TextView) ResourceUtils.getViewByParent(convertView, "R.id.x_pay_c_name");

		// Every visible property and the click listener are set on each bind, because a recycled
		// cell still carries the previous item's icon, mark, alpha and listener.
		final GridPayTypeData item = data.get(position);
		img.setImageResource(item.imgID);
		slt.setImageResource(ResourceUtils.getResourceID(context, "R.drawable.x_pay_slt"));
		slt.setVisibility(item.isChecked ? View.VISIBLE : View.INVISIBLE);
		name.setText(item.name);
		// Items that cannot be chosen are drawn at half opacity but still receive taps, which the
		// listener then ignores.
		convertView.setAlpha(item.canChecked ? 1.0f : 0.5f);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item.canChecked) {
					// The message carries the cell position, boxed as an Integer, in obj.
					Message msg = handler.obtainMessage(101, position);
					handler.sendMessage(msg);
				}
			}
		});
		return convertView;
	}

	public static class GridPayTypeData {
		public PayPlatformType typeID;
		public int imgID;
		public String name;
		public boolean isChecked;
		public boolean canChecked;
	}
}
