/*
 * Builds a fixed information screen of three cards in the fragment's main layout: developer
 * details, libraries used, and a thank-you card. The heart image and the rating line on that card
 * both use one shared click listener to open this app's store listing.
 */
package com.braritor.studmarc.androidsmartcloudstorage.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braritor.studmarc.androidsmartcloudstorage.R;
import com.braritor.studmarc.androidsmartcloudstorage.utilities.helpers.Card;

public class InformationFragment extends ASCSFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
	    return inflater.inflate(R.layout.fragment_base, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		final LinearLayout main = view.findViewById(R.id.main_layout);
		Card developerCard = new Card(getParentContext(), main);
		developerCard.addTitle(getString(R.string.information_developer));
		developerCard.addText(getString(R.string.information_developer_text));
		
		Card librariesCard = new Card(getParentContext(), main);
		librariesCard.addTitle(getString(R.string.information_libraries_used));
		librariesCard.addText(getString(R.string.information_libraries_used_text));
		
		// Tints the heart with a fixed color. SRC_ATOP recolors only the drawable's drawn pixels,
		// so its shape is kept.
		Drawable heart = ContextCompat.getDrawable(getParentContext(), R.drawable.ic_action_heart);
		heart.setColorFilter(0xfff53a3a, PorterDuff.Mode.SRC_ATOP);
		
		final View.OnClickListener playStoreClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listing is keyed by this app's own package name, so no identifier is
				// hard-coded.
				String appPackageName = getParentContext().getPackageName();
				
				// The market scheme is handled by a store app. If no activity can handle it, the
				// catch opens the same listing as a web page through a browser.
				try {
				    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
				} catch (ActivityNotFoundException anfe) {
				    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
				}
			}
		};

		Card gratitudeCard = new Card(getParentContext(), main);
		gratitudeCard.addTitle(getString(R.string.information_dear_user));
		gratitudeCard.addText(getString(R.string.information_thank_you_text));
		gratitudeCard.addImage(heart).setOnClickListener(playStoreClickListener);
		// addText returns the created TextView, which is then centered and made clickable, so
		// tapping the text does the same as tapping the heart.
		TextView rateText = gratitudeCard.addText("If you like this app, consider rating it!");
		rateText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		rateText.setOnClickListener(playStoreClickListener);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		getActionBar().setTitle(getString(R.string.information));
		getActionBar().setDisplayHomeAsUpEnabled(false);
	}
}
