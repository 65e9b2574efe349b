package com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.R;

/**
 * <p>A button that is added to a <code>LinearLayout</code>. It uses the button theme. The width
 * is set to match the layout. The text of the button can be set after creation via
 * the {@code Button}.
 * </p>
 */
public class ASCSButton {

    // The button
    private final Button button;

    /**
     * Creates a new <code>ASCSButton</code> which is added to the layout.
     *
     * @param context a context.
     * @param layout the layout where the button is added.
     * @param text the text of the button.
     */
    public ASCSButton(Context context, LinearLayout layout, String text) {
        // Appends the button after the layout's current last child.
        this(context, layout, layout.getChildCount(), text);
    }

    /**
     * Creates a new <code>ASCSButton</code> which is added to the layout.
     *
     * @param context a context.
     * @param layout the layout where the button is added.
     * @param index the index on the layout where the button is added.
     * @param text the text of the button.
     */
    private ASCSButton(Context context, LinearLayout layout, int index, String text) {
        // Creates the button
        button = new Button(context);

        // Sets params
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A bottom margin of cardPadding keeps stacked buttons apart.
        layoutParams.setMargins(0, 0, 0,
                (int) context.getResources().getDimension(R.dimen.cardPadding));
        button.setLayoutParams(layoutParams);
        // Sets attributes
        button.setGravity(Gravity.CENTER);
        button.setTextColor(ContextCompat.getColor(context, R.color.buttonText));
        // getDimension already returns pixels, so the unit is PX; the default sp unit would scale
        // the size a second time.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.buttonText));
        button.setBackground(ContextCompat.getDrawable(context, R.drawable.button_ripple_selector));
        button.setTypeface(ASCSGlobals.getRobotoTypeface(context));
        button.setText(text);
        // Removes the default press elevation animation, so the button stays flat on its ripple
        // background.
        button.setStateListAnimator(null);

        // Adds the button to the layout
        layout.addView(button, index);
    }

    /**
     * Gets the <code>Button</code> of the <code>ASCSButton</code>.
     *
     * @return the <code>Button</code> of the <code>ASCSButton</code>.
     */
    public Button getButton() {
        return button;
    }

}
