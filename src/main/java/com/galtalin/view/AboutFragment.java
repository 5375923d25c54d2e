/*
 * Builds the about screen: it inflates a layout, writes a fixed version string into it, and wires
 * the terms and privacy labels so that a tap formats a string resource as HTML and passes it, with
 * a title, to the activity's showInfo. It has no menu items and reports section number 4.
 */
package com.galtalin.view;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtalin.R;
import com.galtalin.view.fragments.BaseFragment;

public class AboutFragment extends BaseFragment {
    @Override
    protected View createContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        ((TextView) view.findViewById(R.id.version)).setText("1.2.5");

        ((TextView) view.findViewById(R.id.terms)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = getString(R.string.terms);
                // From API 24 (N) the flags overload of Html.fromHtml is used, with flags 0; older
                // devices use the single-argument form, which only exists unflagged there.
                Spanned info = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(getString(R.string.terms_info), 0) : Html.fromHtml(getString(R.string.terms_info));
                mainActivity.showInfo(title, info);
            }
        });

        ((TextView) view.findViewById(R.id.privacy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = getString(R.string.privacy);
                // Same version split as the terms handler, applied to the privacy text.
                Spanned info = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(getString(R.string.privacy_info), 0) : Html.fromHtml(getString(R.string.privacy_info));
                mainActivity.showInfo(title, info);
            }
        });

        return view;
    }

    @Override
    public void addMenuItems(Menu menu) {
    }

    @Override
    public String getTitle() {
        return getString(R.string.about);
    }

    @Override
    public void putSectionArgs(Bundle args) {
        // Section 4 is the same number InfoFragment reports.
        args.putInt("BaseFragment.ARG_SECTION_NUMBER", 4);
    }
}
