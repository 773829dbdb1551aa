/*
 * Page for picking the fill colour of the preview text. Tapping a header swatch loads that palette
 * into the grid, and tapping a grid colour calls setTextColor on the preview. It uses the same
 * layout and adapters as ColorPickerFragment, which sets the stroke colour instead.
 */
package com.belbera.change.photo.background.text;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.belbera.change.photo.background.R;
import com.belbera.change.photo.background.RecyclerItemTouchListener;
import com.belbera.change.photo.background.utils.ColorPalettes;

import java.util.ArrayList;

public class TextColorFragment extends Fragment {

    private AwesomeTextActivity activity;

    /**
     * The palette currently in the grid. It is null until the first header tap, but the grid has
     * no items before then.
     */
    private String[] colors;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_color_grid, container, false);

        final GridView gridView = (GridView) rootView.findViewById(R.id.color_plates_recycler_view);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){


            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                activity.previewText.setTextColor(Color.parseColor(colors[position]));
            }
        });

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        HeaderColorAdapter adapter = new HeaderColorAdapter(getActivity());


        recyclerView.setAdapter(adapter);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(mLayoutManager);

        // The tapped header position picks a group by index, so the groups must stay in the same
        // order as the header's ColorPalettes.COLORS.
        final ArrayList<String[]> colorLists = ColorPalettes.getPaletteGroups();


        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(getContext(), new RecyclerItemTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                colors = colorLists.get(position);
                // Each header tap builds a new adapter, replacing the grid's contents with that
                // palette.
                ColorStripAdapter colorStripAdapter = new ColorStripAdapter(getActivity(), colorLists.get(position));
                gridView.setAdapter(colorStripAdapter);
            }
        }));
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the click listeners can use this field. The cast
        // requires the host to be AwesomeTextActivity.
        activity = (AwesomeTextActivity) getActivity();
    }
}
