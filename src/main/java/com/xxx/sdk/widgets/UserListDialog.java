/*
 * Lists saved logged-in accounts in a dialog fragment and lets the user pick one or remove
 * entries. onCreateView wires two things. One is a toggle button that flips isRemoveMode. The
 * other is a ListView backed by the inner adapter, which reads the shared users field and the mode
 * each time it builds a row. Picking a row dismisses the dialog and passes that user to the
 * listener. Removing a row deletes the user through DataManager, reloads users from it and passes
 * null to the listener.
 */
package com.xxx.sdk.widgets;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.xxx.sdk.core.utils.DimenUtils;
import com.xxx.sdk.core.utils.ResourceUtils;
import com.xxx.sdk.data.SimpleUser;
import com.xxx.sdk.service.DataManager;
import com.xxx.sdk.service.SdkManager;

import java.util.List;

/**
 * Lint's fragment check is suppressed because the only constructor takes arguments.
 */
@SuppressLint("ValidFragment")
public class UserListDialog extends DialogFragment {
	private List<SimpleUser> users;
	private ListView listView;
	private UserListAdapter listAdapter;
	private UserAccountChangedListener changeListener;

	/**
	 * While true, getView shows each row's delete icon and removes the left padding from the name.
	 */
	private boolean isRemoveMode = false;

	private View.OnClickListener onRemoveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag holds the row position that getView set at the last bind, so it indexes the
			// users list as it was drawn.
			int position = (Integer) v.getTag();
			SimpleUser user = users.get(position);
			DataManager.getInstance().removeLoginedUser(getActivity(), user);
			// Reloading from DataManager keeps the dialog's list the same as the stored accounts.
			// Invalidating then rebinds the rows, so each delete icon gets a position that fits
			// the new list.
			users = DataManager.getInstance().getAllLoginedUsersWithoutSdk(getActivity());
			listAdapter.notifyDataSetInvalidated();
			if (changeListener != null) {
				changeListener.onUserChanged(null);
			}
		}
	};

	public UserListDialog(List<SimpleUser> users, UserAccountChangedListener listener) {
		this.users = users;
		this.changeListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Window features must be requested before the dialog gets its content, which
		// DialogFragment sets after onCreateView returns.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		View root = inflater.inflate(ResourceUtils.getResourceID(getActivity(), "R.layout.x_userslist_dialog"),
				container);

		final Button btnRemove = (Button) root
				.findViewById(ResourceUtils.getResourceID(getActivity(), "R.id.x_userlist_remove"));
		btnRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					if (isRemoveMode) {
						isRemoveMode = false;
						btnRemove.setBackgroundResource(
								ResourceUtils.getResourceID(getActivity(), "R.drawable.x_userlist_remove"));
					} else {
						isRemoveMode = true;
						btnRemove.setBackgroundResource(
								ResourceUtils.getResourceID(getActivity(), "R.drawable.x_userlist_remove_pressed"));
					}
					// Invalidating makes every visible row call getView again, so the delete icons
					// follow the new mode.
					listAdapter.notifyDataSetInvalidated();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		listView = (ListView) root.findViewById(ResourceUtils.getResourceID(getActivity(), "R.id.x_userlist"));
		listAdapter = new UserListAdapter(getActivity());
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// users is read at click time, so after a removal the position indexes the
				// reloaded list. The dialog is dismissed before the listener is told.
				SimpleUser user = users.get(position);
				UserListDialog.this.dismissAllowingStateLoss();
				if (changeListener != null) {
					changeListener.onUserChanged(user);
				}
			}
		});
		return root;
	}

	class UserListAdapter extends BaseAdapter {
		private Context context;

		public UserListAdapter(Context ctx) {
			this.context = ctx;
		}

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions, so the same id names a different user after a removal.
			return position;
		}

		class UserListCache {
			public TextView txtUsername;
			public ImageView btnRemove;
			public ImageView btnCheck;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserListCache cache = null;
			// Views are looked up only when a row is first inflated. A recycled row gets them back
			// from its tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) SdkManager.getInstance().getApplication()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(ResourceUtils.getResourceID(context, "R.layout.x_userslist_item"), null);
				cache = new UserListCache();
				cache.txtUsername = (TextView) convertView
						.findViewById(ResourceUtils.getResourceID(context, "R.id.x_username"));
				cache.btnRemove = (ImageView) convertView
						.findViewById(ResourceUtils.getResourceID(context, "R.id.x_del_button"));
				cache.btnCheck = (ImageView) convertView
						.findViewById(ResourceUtils.getResourceID(context, "R.id.x_curr_user_check"));
				convertView.setTag(cache);
			} else {
				cache = (UserListCache) convertView.getTag();
			}

			SimpleUser user = users.get(position);

			cache.txtUsername.setText(user.getUsername());
			if (user.isCurrSelected()) {
				cache.btnCheck.setVisibility(View.VISIBLE);
			} else {
				cache.btnCheck.setVisibility(View.INVISIBLE);
			}

			// The position tag is set on every bind because a recycled row may now show a
			// different user. One listener instance serves all rows and reads this tag.
			cache.btnRemove.setTag(position);
			cache.btnRemove.setOnClickListener(onRemoveClickListener);

			if (isRemoveMode) {
				cache.btnRemove.setVisibility(View.VISIBLE);
				// dp2px of 0 gives 0, so in remove mode the name sits flush left beside the delete
				// icon. Otherwise it gets 9dp of left padding.
				cache.txtUsername.setPadding(DimenUtils.dp2px(context.getResources(), 0), 0, 0, 0);
			} else {
				cache.btnRemove.setVisibility(View.GONE);
				cache.txtUsername
						.setPadding(DimenUtils.dp2px(context.getResources(), 9.0F), 0, 0, 0);
			}
			return convertView;
		}
	}

	public interface UserAccountChangedListener {
		public void onUserChanged(SimpleUser user);
	}
}
