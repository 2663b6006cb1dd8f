package com.p1.mobile.p1android.ui.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.CountryCode;
import com.p1.mobile.p1android.content.parsing.CountryCodeParser;
import com.p1.mobile.p1android.util.ParseCountriesTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * CountryCodeAdapter is the class that takes care of creating views for the country code spinner.
 * It keeps track of the all the available country codes
 */
public class CountryCodeAdapter extends BaseAdapter {

    /** TAG */
    public static final String TAG = CountryCodeAdapter.class.getSimpleName();

    /** List of country code objects */
    List<CountryCode> mCountryList;

    /** inner inflater */
    LayoutInflater mInflater;

    /**
     * This is fixed at construction. It only changes the text colour of the closed spinner view,
     * white when true and black otherwise. The drop-down rows are not affected.
     */
    private boolean darkMode;

    /**
     * Simple constructor that initialises the adapter
     */
    public CountryCodeAdapter(final Activity activity) {
        this(activity, false);
    }

    /**
     * Constructor that allows you to enter whether to use a dark theme or not
     * 
     * @param darkMode whether to use a dark theme or not
     */
    public CountryCodeAdapter(final Activity activity, final boolean darkMode) {
        this.darkMode = darkMode;
        mInflater = activity.getLayoutInflater();
        // Construct the country codes list.
        JsonArray countriesArray = ParseCountriesTask.getInstance().getCountriesArray();
        // If the background parse has not produced an array yet, the raw countries resource is
        // read and parsed here on the calling thread. This costs time in the constructor.
        if (countriesArray == null) {
            Log.d(TAG, "orz countries array is null, reparsing it...");
            InputStream inputStream = activity.getResources().openRawResource(R.raw.countries);
            String responseStr = extractString(inputStream);
            JsonParser parser = new JsonParser();
            countriesArray = parser.parse(responseStr).getAsJsonArray();
        }

        // The list is built once and is not changed afterwards, so positions stay valid for the
        // adapter's lifetime.
        mCountryList = CountryCodeParser.parseCountryCodes(countriesArray);
    }

    /**
     * Extract a string from an input stream.
     * 
     * @return the lines of the stream joined without separators, or null on a read error
     */
    protected static String extractString(final InputStream inputStream) {
        // Line breaks are dropped, so a JSON string value that spans two lines is joined without a
        // separator. A null stream gives an empty string, and an IOException gives null.
        try {
            String content = "";
            if (inputStream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                for (String currentLine = reader.readLine(); currentLine != null; currentLine =
                        reader.readLine()) {
                    content += currentLine;
                }
                reader.close();
            }
            return content;
        } catch (IOException e) {
            Log.d(TAG, "Failed to extract response string: ", e);
        }
        return null;
    }

    @Override
    public int getCount() {
        return mCountryList.size();
    }

    @Override
    public CountryCode getItem(int position) {
        return mCountryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell rows apart. Use positions instead.
        return 0;
    }

    /**
     * Method that returns the index of a country code by its id.
     * 
     * @param identifier
     * @return index in the collection, or 0 if not found
     */
    public int indexOf(final String identifier) {
        // The first country with a matching identifier wins. Its position is found with a second
        // linear scan.
        for (CountryCode countryCode : mCountryList) {
            if (countryCode.getIdentifier().equals(identifier)) {
                return mCountryList.indexOf(countryCode);
            }
        }
        // A miss returns 0, which also selects the first country. Callers cannot tell a miss from
        // a match at index 0.
        return 0;
    }

    /**
     * Generates the view to identify the selected country.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view;

        if (convertView == null) {
            view =
                    mInflater.inflate(R.layout.spinner_selected_country_code_view, parent, false);
        } else {
            view = convertView;
        }

        // If the inflated root is not a TextView, the view is returned without any text set.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;

            textView.setText(getItem(position).getCode());

            textView.setTextColor(darkMode ? Color.WHITE : Color.BLACK);
        }
        return view;
    }

    /**
     * Generates the view presented to the user upon clicking on the dropdown
     */
    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        View view;

        if (convertView == null) {
            view = mInflater.inflate(R.layout.spinner_country_code_view, parent, false);
        } else {
            view = convertView;
        }

        if (view instanceof TextView) {
            TextView countryCodeView = (TextView) view;
            // Drop-down rows show the country name and its code separated by one space.
            countryCodeView.setText(getItem(position).getCountry() + " "
                    + getItem(position).getCode());
        }
        return view;
    }

}
