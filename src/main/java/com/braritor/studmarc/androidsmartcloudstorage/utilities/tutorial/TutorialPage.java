/*
 * Holds one tutorial screen: an image plus parallel arrays of card titles and texts, where
 * titles[i] and texts[i] together form card i.
 */
package com.braritor.studmarc.androidsmartcloudstorage.utilities.tutorial;

import android.graphics.drawable.Drawable;

class TutorialPage {
    private String[] titles;
    private String[] texts;
    private Drawable drawable;

    TutorialPage(String[] titles, String[] texts, Drawable drawable) {
        // A length mismatch is rejected here, so getCardCount, which counts only titles, never
        // indexes past the end of texts.
        if (titles.length != texts.length) throw new IllegalStateException("Some amount of titles and texts required!");
        this.titles = titles;
        this.texts = texts;
        this.drawable = drawable;
    }

    String[] getTitles() {
        return titles;
    }

    String[] getTexts() {
        return texts;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    int getCardCount() {
        return titles.length;
    }
}
