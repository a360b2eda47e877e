/*
 * Shows the given PayTypeData rows in a list inside a dialog without a title. A tap closes the
 * dialog and then passes the tapped row to the listener. The inner adapter reads the dialog's data
 * field directly, so the list shows whatever data holds when the view is built.
 */
package com.xxx.sdk.plugin.widgets;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.xxx.sdk.constants.PayPlatformType;
import com.xxx.sdk.core.utils.ResourceUtils;

import java.util.List;

/**
 * 简易支付界面的支付方式列表对话框：每行一个图标和名称，选中一行后关闭对话框并通知监听者。
 */
public class PayListDialog extends DialogFragment {

	/**
	 * May stay null, in which case the adapter reports zero rows.
	 */
	private List<PayTypeData> data;
	private IPayTypeSelectListener listener;

	public void setData(List<PayTypeData> data) {
		this.data = data;
	}

	public void setOnSelectListener(IPayTypeSelectListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The no-title feature has to be requested before the dialog's content is set, which is
		// why it is done here, ahead of inflation.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View root = inflater.inflate(ResourceUtils.getResourceID(getActivity(), "R.layout.x_paylist_dialog"),
				container, false);
		ListView listView = (ListView) ResourceUtils.getViewByParent(root, "R.id.x_paylist");
		listView.setAdapter(new PayListAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PayTypeData item = data.get(position);
				// Dismissing first means the listener runs after the dialog is gone. The
				// state-loss variant avoids an exception if the activity has already saved its
				// state.
				dismissAllowingStateLoss();
				if (listener != null) {
					listener.onSelect(item);
				}
			}
		});
		return root;
	}

	/**
	 * Non-static, so it reads the enclosing dialog's data and activity on every call.
	 */
	class PayListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						ResourceUtils.getResourceID(getActivity(), "R.layout.x_paylist_item"), parent, false);
			}
			PayTypeData item = data.get(position);
			ImageView icon = (ImageView) ResourceUtils.getViewByParent(convertView, "R.id.x_pay_type_icon");
			TextView name = (TextView) ResourceUtils.getViewByParent(convertView, "R.id.x_pay_type_name");
			icon.setImageResource(item.imgID);
			name.setText(item.name);
			return convertView;
		}
	}

	/**
	 * typeID identifies the payment platform; imgID is a drawable resource id set directly on the
	 * row icon.
	 */
	public static class PayTypeData {
		public PayPlatformType typeID;
		public int imgID;
		public String name;

		public PayTypeData(PayPlatformType typeID, int imgID, String name) {
			this.typeID = typeID;
			this.imgID = imgID;
			this.name = name;
		}
	}

	public interface IPayTypeSelectListener {
		void onSelect(PayTypeData data);
	}
}
