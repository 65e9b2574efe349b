package com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.braritor.studmarc.androidsmartcloudstorage.ASCSGlobals;
import com.braritor.studmarc.androidsmartcloudstorage.R;

/**
 * This is an <code>EditText</code> which is added to a <code>LinearLayout</code>. It is
 * 50 dp tall by default, set the input to single-line, sets background, hint- and inputtext color.
 */
public class ASCSEditText {

    private final Context context;
    // The editText
    private final EditText editText;

    /**
     * Creates a new <code>EditText</code> which is added to the layout.
     *
     * @param context a context.
     * @param layout the layout where the editText is added.
     * @param hint the hint of the {@code editText}.
     */
    public ASCSEditText(Context context, LinearLayout layout, String hint) {
        // Height -1 selects the default of 50 dp.
        this(context, layout, layout.getChildCount(), hint, -1);
    }

    /**
     * Creates a new <code>EditText</code> which is added to the layout.
     *
     * @param context a context.
     * @param layout the layout where the editText is added.
     * @param hint the hint of the {@code editText}.
     * @param height the height of the editText.
     */
    public ASCSEditText(Context context, LinearLayout layout, String hint, int height) {
        // The height is in dp; passing -1 also gives the 50 dp default.
        this(context, layout, layout.getChildCount(), hint, height);
    }

    /**
     * Creates a new <code>EditText</code> which is added to the layout.
     *
     * @param context a context.
     * @param layout the layout where the editText is added.
     * @param index the index of the editText on the layout
     * @param hint the hint of the {@code editText}.
     */
    public ASCSEditText(Context context, LinearLayout layout, int index, String hint) {
        this(context, layout, index, hint, -1);
    }

    /**
     * Creates a new <code>EditText</code> which is added to the layout.
     *
     * @param context a context.
     * @param layout the layout where the editText is added.
     * @param index the index of the editText on the layout
     * @param hint the hint of the {@code editText}.
     * @param height the height of the editText.
     */
    private ASCSEditText(Context context, LinearLayout layout, int index, String hint, int height) {
        // Must be assigned before dpToPx runs below, since dpToPx reads it.
        this.context = context;

        // Creates the editText
        editText = new EditText(context);

        // Sets params
        int defaultPadding = (int) context.getResources().getDimension(R.dimen.cardPadding);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(height == -1 ? 50 : height));
        layoutParams.setMargins(0, 0, 0, defaultPadding);
        editText.setLayoutParams(layoutParams);
        // Sets attributes
        editText.setBackground(context.getDrawable(R.drawable.card));
        editText.setHint(hint);
        // With single-line input, the keyboard shows a Done key instead of a newline key.
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setPadding(defaultPadding, defaultPadding, defaultPadding, defaultPadding);
        editText.setSingleLine();
        editText.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        editText.setHintTextColor(ContextCompat.getColor(context, R.color.colorAccentSecondary));
        editText.setTypeface(ASCSGlobals.getRobotoTypeface(context));
        // Keeps the text at the top when the field is taller than one line.
        editText.setGravity(Gravity.TOP);

        // Adds the editText to the layout
        layout.addView(editText, index);
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * Converts dp to whole pixels by truncating; at density 2.0, 50 dp gives 100 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

}
