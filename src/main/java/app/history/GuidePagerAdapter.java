/*
 * Feeds a ViewPager one image page per list element, where each element is a drawable resource id.
 * instantiateItem inflates the page, attaches it to the container and returns the view itself as
 * the page key. That is why isViewFromObject compares by identity and destroyItem can cast the key
 * back to a View to detach it.
 */
package app.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import cn.fenvaro.tools.soundmeter.R;

import java.util.List;

public class GuidePagerAdapter extends PagerAdapter {

    private List pages;
    private Context context;

    public GuidePagerAdapter(List pages, Context context) {
        this.pages = pages;
        this.context = context;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.item_guide_page, null);
        ImageView guideLogo = inflate.findViewById(R.id.guide_item_iv);
        // Each list element must be an Integer resource id; any other type fails this cast with a
        // ClassCastException.
        guideLogo.setImageResource((Integer) pages.get(position));
        container.addView(inflate);
        return inflate;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
