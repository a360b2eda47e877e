/*
 * Callback pair for a confirm dialog, with one method for confirm and one for cancel.
 */
package com.xxx.sdk.listener;

public interface IConfirmListener {
	public void onConfirm();

	public void onCancel();
}
