/*
 * Single no-argument callback, onLogout, for reporting a logout event.
 */
package com.xxx.sdk.listener;

public interface ILogoutListener {
	public void onLogout();
}
