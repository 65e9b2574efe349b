package com.braritor.studmarc.androidsmartcloudstorage.utilities.icontoast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.braritor.studmarc.androidsmartcloudstorage.R;

/**
 * Custom Toast for displaying nice icons
 *
 */
public class IconToast {

    /**
     * @param context Application {@link Context} in which the Toast should be displayed
     * @param text {@link String} of the message
     * @param icon drawable resource of the icon
     * @param duration Duration of the Toast
     *
     * @return Toast notification object
     */
    public static Toast makeText(Context context, String text, int icon, int duration){
        // Inflates a fresh view each call, so every returned Toast has its own view.
        View view = View.inflate(context, R.layout.icon_toast, null);
        ImageView iconImageView = view.findViewById(R.id.toast_icon);
        iconImageView.setImageResource(icon);
        // SRC_ATOP paints white over the icon's opaque pixels only, so any drawable shows as a
        // white silhouette.
        iconImageView.getDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        iconImageView.invalidate();
        TextView textView = view.findViewById(R.id.toast_text);
        textView.setText(text);
        Toast toast = new Toast(context);
        toast.setDuration(duration);
        // Centered on screen, with no offset.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(view);
        return toast;
    }
}
