package com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.R;

/**
 * <p>This builds a card that easily adds different kinds of views to the card. A <code>
 * LinearLayout</code> is the base. The card has padding with the size of the dimension
 * {@code cardPadding} and the margin on the bottom is this as well. The card has a width
 * of match_parent and a height of wrap_content, and uses the {@code card} drawable as its
 * background. There is a {@link #addTitle(String)} which adds a title to the
 * card. You can add {@code RadioButtons} to the card with {@link #addRadioGroup(String[])}.
 * {@link #addText(String)} adds a {@code TextView}. There is also the possibility
 * to add {@link #addBooleanTitle(String, boolean, boolean, OnSwitchListener)} on the card which
 * consists of a textview and a {@code Switch}. A {@link #addDivider()} consist of a 1dp tall view
 * that has the color {@code cardDivider}, with 10 dp margin up and down.
 * </p>
 */
public class Card {

    private final Context context;
    // The card
    private final LinearLayout card;
    /**
     * The pixel value of cardPadding, reused for the card's padding, its bottom margin and the
     * left margin of the loading text.
     */
    private final int defaultPadding;
    // If the card has a boolean such as Switch
    private Switch bool;

    /**
     * Creates a new standard card on the layout.
     *
     * @param context a context.
     * @param layout the layout where to add the card.
     */
    public Card(Context context, LinearLayout layout) {
        // Appends the card after the layout's current last child.
        this(context, layout, layout.getChildCount());
    }

    /**
     * Creates a new standard card on the layout.
     *
     * @param context a context.
     * @param layout the layout where to add the card.
     * @param index the index of the card.
     */
    public Card(Context context, LinearLayout layout, int index) {
        // Assigned first because dpToPx and every add method read it.
        this.context = context;

        // Creates the card. This is a LinearLayout
        card = new LinearLayout(context);
        // Sets params
        defaultPadding = (int) context.getResources().getDimension(R.dimen.cardPadding);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A bottom margin equal to the padding keeps stacked cards spaced.
        layoutParams.setMargins(0, 0, 0, defaultPadding);
        card.setLayoutParams(layoutParams);
        // Sets background
        card.setBackground(context.getDrawable(R.drawable.card));
        // Sets the orientation
        card.setOrientation(LinearLayout.VERTICAL);
        // Sets the padding
        card.setPadding(defaultPadding, defaultPadding, defaultPadding, defaultPadding);

        // Adds the card to the layout
        layout.addView(card, index);
    }

    /**
     * Sets whether the card should have a ripple or nothing when pressed. And sets whether
     * it is clickable.
     *
     * @param isClickable whether the card is clickable.
     * @return this Card for further manipulation.
     */
    public Card setClickable(boolean isClickable) {
        // Sets the background.
        card.setBackground(context.getDrawable(isClickable ? R.drawable.card_ripple : R.drawable.card));
        // Also sets it clickable
        card.setClickable(isClickable);
        // Returns this so calls can be chained after construction.
        return this;
    }

    public LinearLayout getCard() {
        return card;
    }

    /**
     * Adds a title to the card.
     *
     * @param text the text of the title
     * @return the TextView-title.
     */
    public TextView addTitle(String text) {
        // Views are appended in call order, so the order of the add calls is the order on the
        // card.
        TextView title = new TextView(context);
        // Sets params
        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        title.setLayoutParams(titleLayoutParams);
        // Sets attributes
        title.setText(text);
        title.setTextColor(ContextCompat.getColor(context, R.color.cardTitle));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.cardTitle));
        title.setTypeface(ASCSGlobals.getRobotoTypeface(context));

        // Adds the title to the card
        card.addView(title);
        // Adds a divider, is assumed to always be used with a title
        addDivider();
        // The title is always followed by a divider.
        return title;
    }

    /**
     * Adds a title to the card with a switch that is a {@code Switch}.
     *
     * @param text the text of the title.
     * @param isChecked if the switch is checked at start.
     * @param isEnabled whether the switch is enabled.
     * @param onSwitchListener the customized onSwitchListener.
     * @return the boolean layout for display/updating.
     */
    public LinearLayout addBooleanTitle(String text, final boolean isChecked, boolean isEnabled,
                                        final OnSwitchListener onSwitchListener) {
        // The layout
        LinearLayout layout = new LinearLayout(context);
        // Sets params
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);
        // Sets attributes
        layout.setOrientation(LinearLayout.HORIZONTAL);
        //Creates the title
        TextView title = new TextView(context);
        // Sets params
        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // Zero width with weight 1 lets the title take all the space left of the switch, which
        // pushes the switch to the right edge.
        title.setLayoutParams(titleLayoutParams);
        // Sets attributes
        title.setText(text);
        title.setTextColor(ContextCompat.getColor(context, R.color.cardTitle));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.cardTitle));
        title.setTypeface(ASCSGlobals.getRobotoTypeface(context));
        // Adds to the layout
        layout.addView(title);

        // Creates the switch
        final Switch aSwitch = new Switch(context);
        // Sets layoutParams
        LinearLayout.LayoutParams switchLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        switchLayoutParams.gravity = Gravity.CENTER;
        aSwitch.setLayoutParams(switchLayoutParams);
        // Sets attributes
        aSwitch.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        // Set before the listener is attached, so the initial state does not call
        // onSwitchListener.
        aSwitch.setChecked(isChecked);
        aSwitch.setEnabled(isEnabled);
        // Fires for user taps and for later setChecked calls alike; onSwitchListener must be
        // non-null once the switch can change.
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onSwitchListener.onSwitch(isChecked, aSwitch);
            }
        });
        // Adds to the layout
        layout.addView(aSwitch);
        // Only the most recent boolean title is kept; getBool returns that switch.
        bool = aSwitch;

        // Adds the layout to the card
        card.addView(layout);
        // Like addTitle, the boolean title is followed by a divider.
        addDivider();

        return layout;
    }

    /**
     * Adds a text to the card.
     *
     * @param text the text of the TextView.
     * @return the TextView which might be used for display/updating.
     */
    public TextView addText(String text) {
        // The text is shown immediately.
        return addText(text, true);
    }

    /**
     * Adds a text to the card.
     *
     * @param text the text of the TextView.
     * @param show whether to show the text at start.
     * @return the TextView which might be used for display/updating.
     */
    public TextView addText(String text, boolean show) {
        TextView textView = new TextView(context);
        // Sets params
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A hidden text stays in the layout at zero height rather than GONE, so exchange() can
        // later grow it to its wrap height.
        if (!show)
            textLayoutParams.height = 0;
        textView.setLayoutParams(textLayoutParams);
        // Sets attributes
        textView.setText(text);
        textView.setTextColor(ContextCompat.getColor(context, R.color.cardText));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.cardText));
        textView.setTypeface(ASCSGlobals.getRobotoTypeface(context));

        // Adds the textView to the card
        card.addView(textView);
        return textView;
    }

    /**
     * Adds a loading text to the card. This has a loading indicator before the text which informs
     * the user that something is loading.
     *
     * @param text the text of the TextView.
     * @param show whether to show the text at start.
     * @return the layout consisting of the loading indicator and the text.
     */
    public LinearLayout addLoadingText(String text, boolean show) {
        // Creates the layout
        LinearLayout layout = new LinearLayout(context);
        // Sets params
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Hidden at zero height, the same way as addText, for use with exchange().
        if (!show)
            textLayoutParams.height = 0;
        layout.setLayoutParams(textLayoutParams);
        // Sets attributes
        layout.setOrientation(LinearLayout.HORIZONTAL);

        //Creates the progressBar
        ProgressBar progressBar = new ProgressBar(context);
        // Sets params
        final LinearLayout.LayoutParams progressBarLayoutParams = new LinearLayout.LayoutParams(
                dpToPx(40), dpToPx(40));
        // The spinner is a fixed 40 dp square, for example 80 px at density 2.0.
        progressBar.setLayoutParams(progressBarLayoutParams);
        progressBar.setIndeterminate(true);
        // Adds to the layout
        layout.addView(progressBar);

        // Creates the text
        TextView textView = new TextView(context);
        // Sets params
        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // The left margin separates the text from the spinner, and the gravity centers the text
        // against the 40 dp spinner.
        titleLayoutParams.setMargins(defaultPadding, 0, 0, 0);
        titleLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        textView.setLayoutParams(titleLayoutParams);
        // Sets attributes
        textView.setText(text);
        textView.setTextColor(ContextCompat.getColor(context, R.color.cardText));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.cardText));
        textView.setTypeface(ASCSGlobals.getRobotoTypeface(context));
        // Adds to the layout
        layout.addView(textView);


        // Adds the layout to the card
        card.addView(layout);

        return layout;
    }

    /**
     * Adds a SeekBar to the card.
     *
     * @param max the max amount of the {@code SeekBar}.
     * @return the SeekBar to update the value accordingly.
     */
    public SeekBar addSeekBar(int max) {
        SeekBar seekBar = new SeekBar(context);
        // Sets params
        LinearLayout.LayoutParams seekBarLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Spaces the bar 10 dp from its neighbours, the same as a divider.
        seekBarLayoutParams.setMargins(0, dpToPx(10), 0, dpToPx(10));
        seekBar.setLayoutParams(seekBarLayoutParams);
        // Sets attributes
        seekBar.setMax(max);

        // Adds the SeekBar to the card
        card.addView(seekBar);
        return seekBar;
    }

    /**
     * Adds a divider to the card. The divider is 1 dp tall and matches parent wide. This is
     * done manually and is recommended to use after title and where space is required.
     */
    public void addDivider() {
        // Creates a view which will be bordered at top and bottom and 1dp tall width match_parent
        View separator = new View(context);
        // Sets params
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1));
        // The 10 dp above and below plus the 1 dp line add 21 dp of height to the card.
        separatorParams.setMargins(0, dpToPx(10), 0, dpToPx(10));
        separator.setLayoutParams(separatorParams);
        // Sets attributes
        separator.setBackgroundColor(ContextCompat.getColor(context, R.color.cardDivider));

        // Adds to the card
        card.addView(separator);
    }

    /**
     * Adds an image to the card. This centers the image. The image is 100dp wide and 100dp tall.
     *
     * @param drawable the drawable to set to the card.
     * @return the ImageView created in the add.
     */
    public ImageView addImage(Drawable drawable) {
        ImageView imageView = new ImageView(context);
        // Sets params
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                dpToPx(100), dpToPx(100));
        // Centers the fixed 100 dp square horizontally in the vertical card.
        imageParams.gravity = Gravity.CENTER;
        imageView.setLayoutParams(imageParams);
        // Sets attributes
        imageView.setImageDrawable(drawable);

        // Adds to the card
        card.addView(imageView);
        return imageView;
    }

    /**
     * Adds a RadioGroup to the card. The texts is given as an argument.
     *
     * @param radioButtons the texts of the RadioButtons to add.
     * @return the {@code RadioGroup} that was created within this method.
     */
    public RadioGroup addRadioGroup(String[] radioButtons) {
        RadioGroup radioGroup = new RadioGroup(context);
        // Sets params
        LinearLayout.LayoutParams radioGroupParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        radioGroup.setLayoutParams(radioGroupParams);
        // Sets attributes
        radioGroup.setOrientation(LinearLayout.VERTICAL);

        // Sets the params. This is to spare objects.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // One LayoutParams instance is shared by all the buttons, and none of them changes it. An
        // empty array yields an empty group.
        for (String button : radioButtons) {
            RadioButton radioButton = new RadioButton(context);
            // Sets params
            radioButton.setLayoutParams(buttonParams);
            // Sets attributes
            radioButton.setTypeface(ASCSGlobals.getRobotoTypeface(context));
            radioButton.setTextColor(ContextCompat.getColor(context, R.color.cardText));
            radioButton.setText(button);
            // Adds to the RadioGroup
            radioGroup.addView(radioButton);
        }

        // Adds the RadioGroup to the card
        card.addView(radioGroup);
        // Buttons appear in array order, and none is checked at start.
        return radioGroup;
    }

    /**
     * Exchanges the views and changes size. The view to hide fades out, then it shrinks to 0
     * height while the view to show grows from 0 to its measured wrap_content height.
     *
     * @param viewHide the view to hide.
     * @param viewShow the view to show.
     */
    public void exchange(final View viewHide, final View viewShow) {
        // Gets the target height of the view, which is the goal
        viewShow.measure(View.MeasureSpec.makeMeasureSpec(viewShow.getWidth(),
                View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
        // Measuring with the current width as a cap and an unbounded height gives the wrap_content
        // height; viewShow must already be laid out, or its width is 0.
        final int heightGoal = viewShow.getMeasuredHeight();

        // Changes the height of the view to show.
        viewShow.getLayoutParams().height = 0;
        // The view to show is visible but 0 tall
        viewShow.setVisibility(View.VISIBLE);
        // The view to show becomes visible at zero height, so it takes no space until it grows.
        viewShow.setAlpha(1f);
        // The view to hide starts fully visible
        viewHide.setVisibility(View.VISIBLE);
        // Resets a view that an earlier exchange faded out, so it fades from full opacity.
        viewHide.setAlpha(1f);
        // Animates the hiding for the view to hide
        viewHide.animate()
                .alpha(0f)
                .setDuration(500)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Runs the animation
                        ResizeAnimation hideAnimation = new ResizeAnimation(viewHide,
                                viewHide.getWidth(), viewHide.getWidth(), viewHide.getMeasuredHeight(), 0);
                        // The resize starts only after the 500 ms fade, so the whole exchange
                        // takes about 1000 ms. Width is passed as both ends, so it is pinned to
                        // its current pixel value.
                        hideAnimation.setDuration(500);
                        ResizeAnimation showAnimation = new ResizeAnimation(viewShow,
                                viewShow.getWidth(), viewShow.getWidth(), 0, heightGoal);
                        showAnimation.setDuration(500);
                        // Animates both
                        viewHide.startAnimation(hideAnimation);
                        // Both resizes run together. Afterwards the hidden view stays at alpha 0
                        // and zero height, though still VISIBLE.
                        viewShow.startAnimation(showAnimation);
                        viewShow.setAlpha(1f);
                    }
                });
    }

    /**
     * Gets the Switch of this Card if any.
     *
     * @return the Switch of this Card if any.
     */
    public Switch getBool() {
        // Null until addBooleanTitle is called; after several calls, it is the last switch added.
        return bool;
    }

    /**
     * Converts dp to whole pixels by truncating; at density 1.5, 10 dp gives 15 px and 1 dp gives
     * 1 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public interface OnSwitchListener {
        /**
         * Called with the new state and the switch that changed.
         */
        void onSwitch(boolean isChecked, Switch theSwitch);
    }

}
