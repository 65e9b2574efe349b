/*
 * Supplies tutorial screens to a pager. addPage resolves the drawable, stores a TutorialPage and
 * notifies the pager. instantiateItem then inflates one scrolling layout per position, sets its
 * image and builds one Card per title/text pair. The inflated ScrollView is itself the key
 * returned to the pager, so isViewFromObject compares by identity and destroyItem removes that
 * same view.
 */
package com.braritor.studmarc.androidsmartcloudstorage.utilities.tutorial;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.braritor.studmarc.androidsmartcloudstorage.R;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.Card;

import java.util.ArrayList;

public class TutorialPagerAdapter extends PagerAdapter {
    private final LayoutInflater layoutInflater;
    private final ArrayList<TutorialPage> pages = new ArrayList<>();
    private final Context context;

    public TutorialPagerAdapter(Context context) {
        this.context = context;
        // Construction fails with IllegalStateException rather than keeping a null inflater that
        // instantiateItem would later dereference.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) layoutInflater = inflater;
        else throw new IllegalStateException("Unsupported system service was being requested.");
    }

    /**
     * titles and texts must be the same length or TutorialPage throws; the drawable is resolved
     * once here rather than each time the page is shown.
     */
    public void addPage(String titles[], String texts[], int drawableId) {
        pages.add(
                new TutorialPage(titles, texts, ContextCompat.getDrawable(context, drawableId))
        );
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TutorialPage page = pages.get(position);

        // attachToRoot is false because a PagerAdapter's instantiateItem must add the view to the
        // container itself, which happens just below.
        ScrollView item = (ScrollView) layoutInflater.inflate(R.layout.fragment_tutorial, container, false);
        LinearLayout mainLayout = item.findViewById(R.id.main_layout);

        ImageView imageView = item.findViewById(R.id.tutorial_drawable);
        imageView.setImageDrawable(page.getDrawable());

        container.addView(item);

        String[] titles = page.getTitles();
        String[] texts = page.getTexts();

        // Each index pairs titles[i] with texts[i]; a page with empty arrays shows only its image.
        for (int i = 0; i < page.getCardCount(); i++) {
            Card card = new Card(context, mainLayout);
            card.addTitle(titles[i]);
            card.addText(texts[i]);
        }

        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ScrollView) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
