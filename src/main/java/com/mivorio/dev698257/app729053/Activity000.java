/*
 * Builds the launch screen as a plain list: one row per string in TITLES, followed by a final
 * "more apps" row. Tapping a row opens the class at the same position in SCREENS, or, for the last
 * row, runs Market229721's intent. The list position is the only link between a row and what it
 * opens, so the two arrays must stay in step.
 */
package com.mivorio.dev698257.app729053;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start and the sound screens' parent: it lists the screens by title, and the store
 * link, and opens what is picked. Analytics starts with it.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * SCREENS and TITLES are parallel arrays: entry i of TITLES is the row that opens entry i of
     * SCREENS. Adding or moving a screen means changing both at the same index.
     */
    static final Class<?>[] SCREENS = {Audio253500.class, Audio253546.class, Audio253550.class, Audio253551.class, Audio253556.class, Audio253558.class, Audio268365.class, Audio253502.class, Audio253549.class, Audio253553.class};
    private static final int[] TITLES = {R.string.Audio253500_activity_title, R.string.Audio253546_activity_title,
            R.string.Audio253550_activity_title,
            R.string.Audio253551_activity_title,
            R.string.Audio253556_activity_title,
            R.string.Audio253558_activity_title,
            R.string.Audio268365_activity_title,
            R.string.Audio253502_activity_title,
            R.string.Audio253549_activity_title,
            R.string.Audio253553_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is registered only when the no-argument call returns false.
        if (!com.flurry.android.a.a()) {
            com.flurry.android.a.a(new AppLaunchListener());
        }
        // Rows are added in TITLES order, so a row's position equals its index in SCREENS. The
        // extra row lands at position TITLES.length, which is 10 here.
        List<String> entries = new ArrayList<>();
        for (int title : TITLES) {
            entries.add(getString(title));
        }
        entries.add(getString(R.string.more_apps));
        ListView list = new ListView(this);
        // A view with an id has its state, such as the scroll position, saved and restored when
        // the activity is recreated.
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With 10 screens, positions 0 to 9 open a screen and position 10, the "more apps" row,
        // falls to the else branch. This holds only while both arrays have the same length.
        if (position < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[position]));
        } else {
            new Market229721().runIntent(this);
        }
    }
}
