/*
 * Shows a text passed in the fragment arguments under "info" and reports the "title" argument as
 * its screen title. It has no menu items and reports section number 4.
 */
package com.galtalin.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtalin.R;
import com.galtalin.view.fragments.BaseFragment;

public class InfoFragment extends BaseFragment {
    private String title;
    private CharSequence info;

    @Override
    protected View createContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);

        if (getArguments() != null) {
            title = getArguments().getString("title");
            // info is read as a CharSequence, so styled text can be shown; with no arguments it
            // stays null and the TextView shows nothing.
            info = getArguments().getCharSequence("info");
        }

        ((TextView) view.findViewById(R.id.info)).setText(info);

        return view;
    }

    @Override
    public void addMenuItems(final Menu menu) {
    }

    @Override
    public String getTitle() {
        // Null when no title argument was given.
        return title;
    }

    @Override
    public void putSectionArgs(final Bundle args) {
        // Section 4 is the same number AboutFragment reports.
        args.putInt("BaseFragment.ARG_SECTION_NUMBER", 4);
    }
}
