package com.braritor.studmarc.androidsmartcloudstorage.activities;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.R;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.UserData;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.tutorial.TutorialPagerAdapter;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Tutorial pager with one dot per page; the selected dot is enlarged to 1.5x. The button reads
 * Skip or Finish, and both finish the activity.
 */
public class TutorialActivity extends AppCompatActivity {
    /**
     * Index i is the dot for page i, in the order the pages were added.
     */
    private final ArrayList<ImageView> dots = new ArrayList<>();
    private TutorialPagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        UserData.initialize(getBaseContext());

        ViewPager tutorialViewPager = findViewById(R.id.tutorial_view_pager);

        // Add a page to the view pager
        pagerAdapter = new TutorialPagerAdapter(getBaseContext());
        // Headers and descriptions are paired by index, so both arrays have the same length.
        pagerAdapter.addPage(
                // Headers
                new String[]{getString(R.string.tutorial), getString(R.string.tutorial_navigation)},
                // Descriptions
                new String[]{getString(R.string.tutorial_text), getString(R.string.tutorial_navigation_text)},
                // Illustration
                R.drawable.ascslogo);

        pagerAdapter.addPage(
            // Headers
            new String[]{getString(R.string.tutorial_mirroring), getString(R.string.tutorial_file_location)},
            // Descriptions
            new String[]{getString(R.string.tutorial_mirroring_text), getString(R.string.tutorial_file_location_text)},
            // Illustration
            R.drawable.mirroring);

        pagerAdapter.addPage(
            // Headers
            new String[]{getString(R.string.tutorial_space_alert)},
            // Descriptions
            new String[]{getString(R.string.tutorial_space_alert_text)},
            // Illustration
            R.drawable.spacealert);

        pagerAdapter.addPage(
            // Headers
            new String[]{getString(R.string.tutorial_dummy_files)},
            // Descriptions
            new String[]{getString(R.string.tutorial_dummy_files_text)},
            // Illustration
            R.drawable.dummyfile);

        pagerAdapter.addPage(
                // Headers
                new String[]{getString(R.string.tutorial_file_requests)},
                // Descriptions
                new String[]{getString(R.string.tutorial_file_requests_text)},
                // Illustration
                R.drawable.filerequest);

        pagerAdapter.addPage(
                // Headers
                new String[]{getString(R.string.tutorial_file_drop_folder)},
                // Descriptions
                new String[]{getString(R.string.tutorial_file_drop_folder_text)},
                // Illustration
                R.drawable.dropfolder);

        // Set the pager adapter
        tutorialViewPager.setAdapter(pagerAdapter);
        // Runs before the page change listener is attached, so no callback can index the
        // still-empty dots list.
        tutorialViewPager.setCurrentItem(0);

        // Create a new listener to make sure the right dots are selected
        tutorialViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Save the position of the last dot to make sure we deanimate the bigger one
            int lastPosition = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // We don't need this callback for now
            }

            @Override
            public void onPageSelected(int position) {
                // Loop over all dots and reset their drawable
                ImageView dot;

                for (Iterator<ImageView> iterator = dots.iterator(); iterator.hasNext();) {
                    dot = iterator.next();

                    // Only the drawable is reset here. The scale is handled for the new and
                    // previous dots below.
                    dot.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.viewpager_nonselecteditem_dot));
                }

                // Animate the right dot
                dots.get(position).setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.viewpager_selecteditem_dot));
                dots.get(position).animate().scaleX(1.5f).scaleY(1.5f).setDuration(200);
                dots.get(lastPosition).animate().scaleX(1.0f).scaleY(1.0f).setDuration(200);

                // Set the new last position
                lastPosition = position;

                // Set the button appearance in function of the current page
                setNavigationButton(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // We don't need this callback for now
            }
        });

        // Set up the dots indicating the current page
        initializeDots();
    }

    private void initializeDots() {
        // Without an adapter there are no pages and therefore no dots.
        if (pagerAdapter == null) {
            // No adapter was created yet, do nothing
            return;
        }

        // Add a dot for every page
        LinearLayout dotsLayout = findViewById(R.id.dots_layout);
        int amountOfDots = pagerAdapter.getCount();
        ImageView dot;

        for (int i = 0; i < amountOfDots; i++) {
            // Create the image view
            dot = new ImageView(getBaseContext());
            dot.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.viewpager_nonselecteditem_dot));

            // Set the layout for the image view (incl. margins)
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(dpToPx(4), 0, dpToPx(4), 0);

            // Add the image view
            dotsLayout.addView(dot, layoutParams);

            // Save the image view
            dots.add(dot);
        }

        // Highlight the first dot
        dots.get(0).setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.viewpager_selecteditem_dot));
        // Set directly without animation so the first page starts at the size onPageSelected
        // animates to. This assumes at least one page, since dots.get(0) would fail on an empty
        // list.
        dots.get(0).setScaleX(1.5f);
        dots.get(0).setScaleY(1.5f);

        // Set the navigation button
        setNavigationButton(0);
    }

    /**
     * The last page is position dots.size() - 1. With six pages, position 5 shows Finish and
     * positions 0 to 4 show Skip.
     */
    private void setNavigationButton(int position) {
        TextView navigationButton = findViewById(R.id.navigation_button);

        // Set the button background to finish if last page, skip if not last page
        navigationButton.setBackground(ContextCompat.getDrawable(getBaseContext(), position == dots.size() - 1 ? R.drawable.viewpager_button_finish : R.drawable.viewpager_button_skip));

        // Set the text color
        navigationButton.setTextColor(ContextCompat.getColor(getBaseContext(), position == dots.size() - 1 ? R.color.colorAccent : R.color.pageIndicator));

        // Set the typeface
        navigationButton.setTypeface(ASCSGlobals.getRobotoTypeface(getBaseContext()));

        // Set the text to finish if last page, skip if not last page
        navigationButton.setText(position == dots.size() - 1 ? "Finish" : "Skip");

        // Set a new on click listener
        navigationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Just finish the activity
                finish();
            }
        });
    }

    private int dpToPx(int dp) {
        // Scales by screen density and truncates, e.g. 4 dp is 8 px at density 2.0 and 3 px at
        // density 0.75.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getBaseContext().getResources().getDisplayMetrics()));
    }
}
