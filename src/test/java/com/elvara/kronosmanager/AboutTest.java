/*
 * Robolectric tests of the about screen. Setting a rating starts a view intent for the store page;
 * the feedback control starts a chooser wrapping a mail-to intent; the link span in the developer
 * credit opens a web page. When no activity can handle the store intent, rating shows a toast
 * instead.
 */
package com.elvara.kronosmanager;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The about screen: its links to the store, to mail and to the developer.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void rateOpensTheStoreFeedbackStartsAMailAndTheDeveloperLinkOpens() {
        // setup() takes the activity through create, start and resume, so its views exist and
        // their listeners are attached before they are used.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView devby = (TextView) about.findViewById(R.id.shirish_kadam);
        assertEquals("App Developer", devby.getText().toString());

        ((RatingBar) about.findViewById(R.id.ratingBar)).setRating(5);
        // getNextStartedActivity removes and returns the most recently started intent, so each
        // check reads the intent started by the action just before it.
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.elvara.kronosmanager"), store.getData());

        about.findViewById(R.id.feedback).performClick();
        // The started intent is a chooser, and the mail intent sits inside it under EXTRA_INTENT.
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The subject in the data string is percent-encoded, so its space appears as %20.
        assertEquals("mailto:feedback@developer.example?subject=DayMan%20Feedback", mail.getDataString());

        ((Spanned) devby.getText()).getSpans(0, devby.length(), URLSpan.class)[0].onClick(devby);
        assertEquals(Uri.parse("http://www.developer.example"), shadowOf(about).getNextStartedActivity().getData());
    }

    @Test
    public void rateWithoutAStoreKeepsTheScreenAndSaysSo() {
        // With checkActivities on, starting an activity that nothing can resolve throws, as on a
        // device without the store, so the screen has to catch the failure and show the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        ((RatingBar) about.findViewById(R.id.ratingBar)).setRating(4);

        assertEquals("Google Play Store not found.", ShadowToast.getTextOfLatestToast());
    }
}
