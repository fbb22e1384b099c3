/*
 * Builds each introduction page in code as a centered vertical column: the slide's picture taking
 * the free height, then its heading and its description. ViewPager calls instantiateItem to create
 * and add the page at a position and destroyItem to remove it. The page view itself serves as the
 * key object, which isViewFromObject checks by identity.
 */
package com.melrevel.Activity;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/** The introduction's pages: each shows its slide's picture, heading and description. */
public class SlidePagerAdapter extends PagerAdapter {

    private final Context context;
    private final ArrayList<SlideItem> slides;

    public SlidePagerAdapter(Context context, ArrayList<SlideItem> slides) {
        this.context = context;
        this.slides = slides;
    }

    @Override
    public int getCount() {
        return slides.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        SlideItem slide = slides.get(position);
        // Converts 24dp to pixels; at a density of 2.0 this gives 48px. The value pads the page
        // and spaces the title.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                context.getResources().getDisplayMetrics());

        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.setPadding(padding, padding, padding, padding);

        ImageView image = new ImageView(context);
        image.setImageResource(slide.getImageRes());
        image.setAdjustViewBounds(true);
        // A height of 0 with weight 1 lets the image fill whatever height the two text views
        // leave.
        page.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        TextView title = new TextView(context);
        title.setText(slide.getTitle());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setGravity(Gravity.CENTER);
        // Puts the full padding above the title and half of it below; at 48px that is 48 above and
        // 24 below.
        title.setPadding(0, padding, 0, padding / 2);
        page.addView(title);

        TextView body = new TextView(context);
        body.setText(slide.getBody());
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        body.setGravity(Gravity.CENTER);
        page.addView(body);

        container.addView(page);
        // The returned view is the key that ViewPager later passes to isViewFromObject and
        // destroyItem.
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
