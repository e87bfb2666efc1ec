/*
 * Single callback fired when a fragment back stack is popped.
 */
package com.belrito.android.common.listener;

public interface FragmentBackstackListener {
	public void onFragmentPopBackStack();
}
