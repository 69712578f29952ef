package com.synotor.app.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synotor.utils.ContentUtils;
import com.sydelix.mobile.R;

public class AboutDoormaster extends Fragment {
	TextView tv_doormaster_version;
	TextView tv_about_doormaster_link;
	TextView tv_about_doormaster_company;
	TextView tv_about_doormaster_copyright;
	ImageView img_logon_about;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.about_doormaster, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tv_doormaster_version = (TextView) getView()
				.findViewById(R.id.tv_about_doormaster_version);
		tv_about_doormaster_link = (TextView) getView()
				.findViewById(R.id.tv_about_doormaster_link);
		tv_about_doormaster_company = (TextView) getView().findViewById(
				R.id.tv_about_doormaster_company);
		tv_about_doormaster_copyright = (TextView) getView().findViewById(
				R.id.tv_about_doormaster_copyright);
		img_logon_about 		= (ImageView) getView().findViewById(R.id.img_logon_about);
		
		// The version line joins the English app name and versionName with one space; for example,
		// a name "App" and a versionName "3.2" give "App 3.2".
		String version =  ContentUtils.getAppNameEN() + " "+getVersionName(getActivity());

		img_logon_about.setImageResource(ContentUtils.getAboutImage());
		tv_about_doormaster_company.setText(ContentUtils.getIdCompanyName());
		tv_about_doormaster_copyright.setText(ContentUtils.getCompanyResver());
		// GONE removes both rows from the layout; the link and version rows stay visible.
		if(ContentUtils.hideCompany){
			tv_about_doormaster_company.setVisibility(View.GONE);
			tv_about_doormaster_copyright.setVisibility(View.GONE);
		}
		tv_about_doormaster_link.setText(ContentUtils.getCompanyWebLink());
		tv_doormaster_version.setText(version);
		
	}
	/**
	 * Reads this app's versionName. If the package is not found, the exception is printed and the
	 * initial string is returned.
	 */
	public String getVersionName(Context ctx) {
		String verName = new String();
		try {
			// Flags 0 asks only for the basic package info, which already holds versionName.
			verName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verName;
	}
}
