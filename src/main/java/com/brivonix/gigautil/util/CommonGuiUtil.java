package com.brivonix.gigautil.util;

import javax.swing.JOptionPane;

/**
 * Standard confirmation and success dialogs.
 */
public class CommonGuiUtil {

	/**
	 * Asks a yes/no question; both arguments are msg.properties keys. Returns the JOptionPane option
	 * chosen.
	 */
	public static int confirm(String msgKey, String titleKey) {
		// With a null parent the box is centred on the screen. Dismissing it returns
		// CLOSED_OPTION.
		return JOptionPane.showConfirmDialog(null, BundleUtil.getMsg(msgKey), BundleUtil.getMsg(titleKey),
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Shows texts that are already resolved.
	 */
	public static void alertSuccess(String msg, String title) {
		// The arguments are shown as given, not looked up as keys.
		JOptionPane.showMessageDialog(null, msg, title, JOptionPane.INFORMATION_MESSAGE);
	}
}
