/*
 * Shows a ContactsFragment inside the message_content container under a title bar with the
 * messages title, with the back button visible and the scan/add button hidden. The back button
 * finishes the activity when the fragment back stack is empty. Otherwise it resets the title and
 * pops one entry.
 */
package com.synotor.app.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.synotor.app.fragment.ContactsFragment;
import com.sydelix.mobile.R;

public class MessageActivity extends Activity {

	private ImageButton mBack;
	private ImageButton mImgFind;
	private TextView messageTitle = null;
	private Fragment messageFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		messageFragment = new ContactsFragment();
		FragmentManager mFragmentManager = getFragmentManager();
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		// commit() only schedules the transaction, so it runs after setContentView below has
		// created the message_content container.
		transaction.replace(R.id.message_content, messageFragment).commit();

		setContentView(R.layout.activity_message);
		initView();
		initEvent();
	}

	private void initView() {
		messageTitle = (TextView) findViewById(R.id.ib_frag_title);
		mImgFind = (ImageButton) findViewById(R.id.ib_activity_scan_add);
		mBack = (ImageButton) findViewById(R.id.ib_frag_back_img);
		messageTitle.setText(R.string.msg);
		mImgFind.setVisibility(View.INVISIBLE);
		mBack.setVisibility(View.VISIBLE);
	}

	private void initEvent() {
		mBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only fragments added with addToBackStack create entries. The initial replace
				// does not, so with no further navigation the activity finishes here.
				if (getFragmentManager().getBackStackEntryCount() == 0) {
					MessageActivity.this.finish();
				} else {
					dealWithPragment();
					getFragmentManager().popBackStack();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The title is reset on every key press, not only back, before the default key handling
		// runs.
		dealWithPragment();
		return super.onKeyDown(keyCode, event);
	}

	private void dealWithPragment() {
		messageTitle.setText(R.string.msg);
	}
}
