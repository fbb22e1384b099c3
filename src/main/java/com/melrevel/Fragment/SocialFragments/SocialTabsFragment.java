/*
 * Hosts the social tabs: a pager filled by SocialPagerAdapter and linked to a tab strip, so that
 * tapping a tab and swiping the pager stay in step.
 */
package com.melrevel.Fragment.SocialFragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melrevel.R;

import app.adapter.SocialPagerAdapter;

public class SocialTabsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LayoutInflater themedInflater = LayoutInflater.from(getActivity());
        View v = themedInflater.inflate(R.layout.social_fragment, container, false);

        // The child fragment manager nests the pager's fragments inside this fragment's lifecycle.
        FragmentManager socialFragmentManager = getChildFragmentManager();
        SocialPagerAdapter socialAdapter = new SocialPagerAdapter(getContext(), socialFragmentManager);
        ViewPager socialViewPager = v.findViewById(R.id.vp_social_viewpager);
        // Keeps up to four pages on each side of the current one alive, so switching among them
        // does not recreate them.
        socialViewPager.setOffscreenPageLimit(4);
        socialViewPager.setAdapter(socialAdapter);

        TabLayout socialTabLayout = v.findViewById(R.id.tl_social_tabs);

        // load our tabs and link the tabs with their appropriate views
        socialTabLayout.setupWithViewPager(socialViewPager);

        return v;
    }
}
