package com.prinovio.utils;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

/**
 * Tabs keep their fragments: the new one is added the first time and shown after that, and the
 * old one is hidden, not removed.
 */
public class FragmentController {
	private static FragmentController fragmentController;

	public static FragmentController getInstance() {
		if (fragmentController == null) {
			fragmentController = new FragmentController();
		}
		return fragmentController;
	}

	public void addFragment2Container(int containerId, FragmentManager fragmentManager,
			Fragment newFragment, Fragment oldFragment) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (oldFragment != null) {
			transaction.hide(oldFragment);
		}
		if (newFragment.isAdded()) {
			transaction.show(newFragment);
		} else {
			transaction.add(containerId, newFragment);
		}
		transaction.commit();
		// Run now, so that isAdded() is true for the next switch.
		fragmentManager.executePendingTransactions();
	}
}
