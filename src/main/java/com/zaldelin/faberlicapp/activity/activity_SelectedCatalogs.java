/*
 * Shows the catalogues of one country from the shared DataHolder. The country is looked up by the
 * position in userCountry within the loaded data_xml list, its title fills the header, and a grid
 * gets one inflated tile per catalogue. The activity relies on both values being set before it
 * starts, as a flag press in MainActivity does.
 */
package com.zaldelin.faberlicapp.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.zaldelin.faberlicapp.R;
import com.zaldelin.faberlicapp.parser.Catalog;
import com.zaldelin.faberlicapp.parser.Country;

/**
 * The catalogues of the country that flagPressed stored: one square tile each with its id, the
 * current one in its own colour.
 */
public class activity_SelectedCatalogs extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_catalogs);
        DataHolder dataHolder = DataHolder.getInstance();
        Country country = dataHolder.data_xml.get(dataHolder.userCountry);
        ((TextView) findViewById(R.id.country_title)).setText(country.title);

        GridView catalogs_grid = findViewById(R.id.catalogs_grid);
        // The layout resource 0 is never used, because getView below inflates every tile itself.
        catalogs_grid.setAdapter(new ArrayAdapter<Catalog>(this, 0, country.catalogs) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Catalog catalog = getItem(position);
                // Passing the grid with false gives the tile the grid's layout parameters without
                // adding it; the grid adds the returned view itself.
                View tile = getLayoutInflater().inflate(R.layout.gallery_thumbnail_catalog, parent, false);
                ((TextView) tile.findViewById(R.id.catalog_id)).setText(catalog.id);
                // Each tile is freshly inflated, so only current catalogues need a background set;
                // the rest keep the layout's own.
                if (catalog.isCurrent) {
                    tile.setBackgroundResource(R.color.catalog_current);
                }
                return tile;
            }
        });
    }
}
