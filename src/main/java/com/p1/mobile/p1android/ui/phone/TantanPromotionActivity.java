/*
 * Shows a full-screen promotion for another app, with part of its title highlighted. A tap on "try
 * now" looks up a download link off the main thread, opens it in a browser and closes the screen.
 * onCreate wires the two buttons and uses the IS_GIRL_KEY extra to pick the background image;
 * highlightTitle restyles the highlight substring with a colour span and a custom font span.
 * OpenTantanApkUrl requests the APK URL without following redirects and keeps only the path of the
 * Location header, falling back to TANTAN_PATH_URL on a URL or I/O error. onPostExecute then
 * rebuilds the link on TANTAN_BASE_URL with the same query and backs out.
 */
package com.p1.mobile.p1android.ui.phone;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.ui.widget.P1TextView;
import com.p1.mobile.p1android.util.FlurryLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Promotion activity for tantan
 */
public class TantanPromotionActivity extends FragmentActivity implements View.OnClickListener {

    public static final String TAG = TantanPromotionActivity.class.getSimpleName();

    public static final String TANTAN_BASE_URL = "https://tantanapp.cn";
    public static final String TANTAN_APK_QUERY_STRING = "p1android";
    public static final String TANTAN_QUERY_PARAM = "?from=";
    public static final String TANTAN_PATH_URL = "/tantan.apk";
    /**
     * Ends with the query prefix so that the encoded source tag can be appended directly; with the
     * tag "p1android" the request ends in "/tantan.apk?from=p1android".
     */
    public static final String TANTAN_APK_URL = TANTAN_BASE_URL + TANTAN_PATH_URL + TANTAN_QUERY_PARAM;


    public static final int NOT_ON_WIFI_PROMOTION_TRIGGER_AMOUNT = 7;
    public static final int TIMES_LOGGED_IN_SHOW_PROMO_AMOUNT = 2;

    // Shared preferences
    public static final String USER_SHARED_PRERENCES_KEY_PREFIX = "p1_";
    public static final String TIMES_LOGGED_IN_KEY = "times_logged_in";
    public static final String NOT_ON_WIFI_COUNTER = "not_on_wifi";

    public static final String RECEIVE_TANTAN_PROMO_KEY = "received_tantan_promotion_0";
    public static final String IS_GIRL_KEY = "is_girl";

    private P1TextView mTitleTextView;
    private ImageView backgroundImageView;
    private LinearLayout mTryNowLayout;
    private P1TextView mNotNowView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tantan_promotion_activity);
        mTitleTextView = (P1TextView) findViewById(R.id.tantan_promotion_title);
        highlightTitle();
        mTryNowLayout = (LinearLayout) findViewById(R.id.try_now);
        mTryNowLayout.setOnClickListener(this);
        mNotNowView = (P1TextView) findViewById(R.id.not_now);
        mNotNowView.setOnClickListener(this);

        // images
        backgroundImageView = (ImageView) findViewById(R.id.tantan_promotion_image);
        // getExtras() is dereferenced directly, so the launching intent must carry at least one
        // extra; when IS_GIRL_KEY is true, the layout's default image is replaced with the
        // alternate drawable.
        if (getIntent().getExtras().getBoolean(IS_GIRL_KEY, false)) {
            backgroundImageView.setImageResource(R.drawable.ic_tantan_promotion_0_guy);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.try_now:
            FlurryLogger.logTantanPromotionClick();
            // Only the background task touches the network; the browser launch and closing happen
            // later in onPostExecute on the UI thread.
            new OpenTantanApkUrl().execute();
            break;
        case R.id.not_now:
            finish();
            break;
        default:
            break;
        }
    }

    private void highlightTitle() {
        try {
            // The title comes from the layout text, which is why onCreate calls this right after
            // looking up mTitleTextView.
            String oldTitle = mTitleTextView.getText().toString();
            SpannableStringBuilder sb = new SpannableStringBuilder(oldTitle);

            ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(
                    R.color.tantan_red));

            CustomTypefaceSpan cts = new CustomTypefaceSpan(Typeface.createFromAsset(getAssets(),
                    "fonts/HelveticaNeueBold.ttf"));

            final String highlightedText = getString(R.string.tantan_promotion_title_highlight);
            // Span to set text color to some RGB value
            int indexOfHighlight = oldTitle.indexOf(highlightedText);
            // INCLUSIVE_INCLUSIVE means text later inserted at either edge of the range also takes
            // the colour and font.
            sb.setSpan(fcs, indexOfHighlight, indexOfHighlight + highlightedText.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            sb.setSpan(cts, indexOfHighlight, indexOfHighlight + highlightedText.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            mTitleTextView.setText(sb);
        } catch (Exception e) {
            Log.e(TAG, "Failed to highlight title text.", e);
            e.printStackTrace();
        }
    }

    /**
     * Swaps in the given typeface both when text is measured and when it is drawn, so line layout
     * matches the drawn glyph widths.
     */
    public class CustomTypefaceSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        public CustomTypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint drawState) {
            apply(drawState);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            apply(paint);
        }

        private void apply(Paint paint) {
            Typeface oldTypeface = paint.getTypeface();
            int oldStyle = oldTypeface != null ? oldTypeface.getStyle() : 0;
            // Keeps the style bits the old paint had that the new typeface lacks. An old
            // BOLD_ITALIC (3) over a plain typeface (0) gives 3, so both fake bold and skew are
            // applied; an old BOLD over a bold typeface gives 0.
            int fakeStyle = oldStyle & ~this.typeface.getStyle();

            if ((fakeStyle & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fakeStyle & Typeface.ITALIC) != 0) {
                // A negative horizontal skew slants the glyphs to imitate italics.
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(this.typeface);
        }
    }

    private class OpenTantanApkUrl extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(TANTAN_APK_URL + URLEncoder.encode(TANTAN_APK_QUERY_STRING, "UTF-8"));
                HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
                // Redirects are turned off so the response exposes the Location header instead of
                // being followed to its target.
                ucon.setInstanceFollowRedirects(false);

                URL secondURL = new URL(ucon.getHeaderField("Location"));
                // Only the redirect target's path is kept; onPostExecute puts back the host and
                // the query.
                return secondURL.getPath();
            } catch (MalformedURLException e) {
                Log.e(TAG, "orz Error with geting the redirection url.", e);
            } catch (IOException e) {
                Log.e(TAG, "orz Error with geting the redirection url.", e);
            }
            // Reached only after a caught error, so the browser is then sent to the unredirected
            // path.
            return TANTAN_PATH_URL;
        }

        @Override
        protected void onPostExecute(String result) {
            // Open url in browser.
            try {
                // For example, a redirect path "/x.apk" becomes the base URL +
                // "/x.apk?from=p1android".
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(TANTAN_BASE_URL + result +
                                TANTAN_QUERY_PARAM + URLEncoder.encode(TANTAN_APK_QUERY_STRING, "UTF-8")));
                startActivity(browserIntent);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "orz Unable to open url.", e);
            }

            // Closes the promotion whether or not the browser intent could be built.
            onBackPressed();
        }
    }
}
