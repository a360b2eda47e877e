/*
 * Keeps a per-process session, made of the current user and a coin count held only in memory, plus
 * a list of saved accounts held in preferences. Each list method reads the whole JSON array,
 * changes that copy and writes all of it back. These methods are synchronized on the single
 * instance, so two read-modify-write passes cannot interleave. Accounts are matched through
 * same(), so only equal strings that are not empty count as a match.
 */
package com.xxx.sdk.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.xxx.sdk.constants.Constants;
import com.xxx.sdk.core.log.Log;
import com.xxx.sdk.data.SimpleUser;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * 内存里的当前登录用户和平台币余额, 以及保存在 SharedPreferences 里的登录过的账号列表
 * (Constants.SKEY_USER 下的 JSON 数组).
 *
 * 账号列表按最近登录排序, 第一个就是"上次登录"的账号并标记为当前选中; 同 id 或同账号名的账号只保留一个.
 * 调用方传入的 userType 每次登录都由服务器重新给出, 不保存.
 */
public class DataManager {
    /**
     * A preferences file of its own, separate from the one StoreUtils uses.
     */
    private static final String PREFS_NAME = "x_sdk_users";

    private static DataManager instance;

    private SimpleUser currLoginedUser;
    private long coinNum;

    private DataManager() {
    }

    /**
     * Created lazily and synchronized, so concurrent first calls still get one instance.
     */
    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    public SimpleUser getCurrLoginedUser() {
        return currLoginedUser;
    }

    /** null 表示登出. */
    public void setCurrLoginedUser(SimpleUser user) {
        this.currLoginedUser = user;
    }

    /**
     * Only replaces the in-memory user, with the selected flag false. The saved list is not
     * touched, so keeping the account also takes a call to addLoginedUser.
     */
    public void setCurrLoginedUser(String id, String typeName, String name, String password, String token, int userType) {
        this.currLoginedUser = new SimpleUser(id, typeName, name, password, token);
    }

    public long getCoinNum() {
        return coinNum;
    }

    public void setCoinNum(long coinNum) {
        this.coinNum = coinNum;
    }

    /**
     * 保存一个登录过的账号, 替换同 id 或同账号名的旧记录. current 为 true 时它排到最前并成为选中账号;
     * 否则留在旧记录的位置 (新账号放到最后), 选中状态不变.
     */
    public synchronized void addLoginedUser(Context context, String id, String typeName, String name, String password,
                                            String token, int userType, boolean current) {
        List<SimpleUser> users = loadUsers(context);
        SimpleUser user = new SimpleUser(id, typeName, name, password, token);
        int pos = -1;
        // Walking from the end lets remove(i) run without shifting entries not yet visited, and
        // pos ends on the lowest matching index. Example: in [A, B, C] with A and C matching, C is
        // removed (pos 2), then A (pos 0), leaving [B] and pos 0.
        for (int i = users.size() - 1; i >= 0; i--) {
            SimpleUser old = users.get(i);
            if (same(old.getId(), id) || same(old.getUsername(), name)) {
                // If any replaced record was selected, the new record keeps that selection.
                user.setCurrSelected(user.isCurrSelected() || old.isCurrSelected());
                users.remove(i);
                pos = i;
            }
        }
        if (current) {
            for (SimpleUser u : users) {
                u.setCurrSelected(false);
            }
            user.setCurrSelected(true);
            users.add(0, user);
        } else if (pos >= 0) {
            // Example: [A, B, C] with only B matching becomes [A, C], and the new record goes back
            // in at index 1, giving [A, new, C].
            users.add(Math.min(pos, users.size()), user);
        } else {
            users.add(user);
        }
        saveUsers(context, users);
    }

    /** 上次登录的账号 (选中的那个, 没有则取最前面的), 没有保存的账号时返回 null. */
    public synchronized SimpleUser getLastLoginedUser(Context context) {
        List<SimpleUser> users = loadUsers(context);
        for (SimpleUser u : users) {
            if (u.isCurrSelected()) {
                return u;
            }
        }
        return users.isEmpty() ? null : users.get(0);
    }

    /** 账号列表里显示的全部已保存账号, 最近登录的在前. */
    public synchronized List<SimpleUser> getAllLoginedUsersWithoutSdk(Context context) {
        return loadUsers(context);
    }

    /** 按 id 删除; 删掉的是选中账号时, 剩下最前面的那个成为选中账号. */
    public synchronized void removeLoginedUser(Context context, SimpleUser user) {
        if (user == null) {
            return;
        }
        List<SimpleUser> users = loadUsers(context);
        boolean selectedRemoved = false;
        for (int i = users.size() - 1; i >= 0; i--) {
            if (same(users.get(i).getId(), user.getId())) {
                selectedRemoved |= users.get(i).isCurrSelected();
                users.remove(i);
            }
        }
        // Example: removing the selected A from [A, B, C] leaves [B, C] with B selected; removing
        // an unselected entry changes no selection.
        if (selectedRemoved && !users.isEmpty()) {
            users.get(0).setCurrSelected(true);
        }
        saveUsers(context, users);
    }

    private static boolean same(String a, String b) {
        // Null or empty values never match, not even each other, so two accounts with empty ids
        // are told apart only by name.
        return a != null && a.length() > 0 && a.equals(b);
    }

    private List<SimpleUser> loadUsers(Context context) {
        List<SimpleUser> users = new ArrayList<SimpleUser>();
        String str = prefs(context).getString(Constants.SKEY_USER, null);
        if (str == null) {
            return users;
        }
        try {
            JSONArray array = new JSONArray(str);
            for (int i = 0; i < array.length(); i++) {
                users.add(SimpleUser.fromJSON(array.getJSONObject(i)));
            }
        } catch (Exception e) {
            // Entries parsed before a failure are kept and returned, and the next save writes back
            // only those.
            Log.e(Constants.TAG, "load logined users failed", e);
        }
        return users;
    }

    private void saveUsers(Context context, List<SimpleUser> users) {
        try {
            JSONArray array = new JSONArray();
            for (SimpleUser u : users) {
                array.put(u.toJSON());
            }
            // commit() blocks until the write finishes.
            prefs(context).edit().putString(Constants.SKEY_USER, array.toString()).commit();
        } catch (Exception e) {
            Log.e(Constants.TAG, "save logined users failed", e);
        }
    }

    private SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
