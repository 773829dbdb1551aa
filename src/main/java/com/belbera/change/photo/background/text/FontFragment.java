/*
 * Page listing the fonts named in the FontFamily string array. Tapping a font loads it from the
 * app assets and applies it to the activity's preview text. Each entry is used as an asset path,
 * the same way FontListAdapter reads it to render its row.
 */
package com.belbera.change.photo.background.text;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belbera.change.photo.background.R;

public class FontFragment extends Fragment {

    private AwesomeTextActivity activity;
    private Typeface typeface;
    private String[] fontNames;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_text_font, container, false);

        ListView fontList = (ListView) rootView.findViewById(R.id.fontListView);
        fontNames = getResources().getStringArray(R.array.FontFamily);
        FontListAdapter fontListAdapter = new FontListAdapter(getActivity(), fontNames);
        fontList.setAdapter(fontListAdapter);

        fontList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Loads a new Typeface from the asset on every tap, and the last one is kept in
                // the typeface field.
                typeface = Typeface.createFromAsset(getActivity().getAssets(),
                        fontNames[position]);
                activity.previewText.setTypeface(typeface);
            }
        });
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here because onCreate runs before onCreateView. The host must be AwesomeTextActivity
        // for the cast.
        activity = (AwesomeTextActivity) getActivity();
    }
}
