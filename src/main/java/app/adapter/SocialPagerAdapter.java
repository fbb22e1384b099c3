/*
 * Supplies the four tabs of a social section to a ViewPager, pairing each index with a fragment
 * and a title taken from TITLES. getCount and getPageTitle both read TITLES, while getItem creates
 * a new fragment instance for each index it is asked for.
 */
package app.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melrevel.Fragment.SocialFragments.DmsFragment;
import com.melrevel.Fragment.SocialFragments.FriendsFragment;
import com.melrevel.Fragment.SocialFragments.GroupsFragment;
import com.melrevel.Fragment.SocialFragments.SocialHomeFragment;

public class SocialPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    private static final String[] TITLES = new String[]{"Discuss", "Groups", "Friends", "Chats"};

    public SocialPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Index 0 pairs with the "Discuss" title and SocialHomeFragment, 1 with GroupsFragment and
        // 2 with FriendsFragment. Every other index, including 3 for "Chats", returns DmsFragment.
        if(position == 0)
            return new SocialHomeFragment();
        else if(position == 1)
            return new GroupsFragment();
        else if(position == 2)
            return new FriendsFragment();

        return new DmsFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // An index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        return TITLES[position];
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }
}
