/*
 * Navigation drawer fragment. onCreateView fills a list with the nav_drawer_labels string array,
 * and setUp ties a toolbar toggle to the host's DrawerLayout. Each tap is passed by position to
 * the registered listener, and then the drawer closes. setUp must run before the first tap,
 * because onItemClick closes the drawer through the fields that setUp assigns.
 */
package com.rendanix.unlps.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rendanix.unlps.R;

/**
 * Navigation drawer of the home screen. Items: 0 app list, 1 settings, 2 themes, 3 games,
 * 4 about. A tap reports its position to the listener and closes the drawer.
 */
public class FragmentDrawer extends Fragment implements AdapterView.OnItemClickListener {

	private DrawerLayout mDrawerLayout;
	private View containerView;
	private FragmentDrawerListener drawerListener;

	/**
	 * The position is the item's index in nav_drawer_labels.
	 */
	public interface FragmentDrawerListener {
		void onDrawerItemSelected(View view, int position);
	}

	public void setDrawerListener(FragmentDrawerListener listener) {
		this.drawerListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_drawer, container, false);
		ListView listView = layout.findViewById(R.id.lv_drawer);
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.nav_drawer_labels)));
		listView.setOnItemClickListener(this);
		return layout;
	}

	/**
	 * Puts the drawer toggle on the toolbar.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
		// The fragment's own view in the activity layout; closeDrawer uses it to know which drawer
		// to shut.
		containerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
				R.string.drawer_open, R.string.drawer_close);
		mDrawerLayout.addDrawerListener(drawerToggle);
		// Matches the toggle icon to whether the drawer is open right now.
		drawerToggle.syncState();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Without a listener, a tap only closes the drawer.
		if (drawerListener != null) {
			drawerListener.onDrawerItemSelected(view, position);
		}
		mDrawerLayout.closeDrawer(containerView);
	}
}
