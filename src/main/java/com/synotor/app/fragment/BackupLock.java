/*
 * Fragment that only inflates the backup_lock layout, leaving attachment to the container to the
 * fragment manager; it holds no state.
 */
package com.synotor.app.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sydelix.mobile.R;

public class BackupLock extends Fragment{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.backup_lock, container, false);
	}

	
}
