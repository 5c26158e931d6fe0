/*
 * Declares callbacks that share the names and parameters of Android Activity lifecycle, result,
 * menu and dialog hooks, so an implementation can take part in an activity's events. The
 * options-menu and item-selection methods return booleans, as their Activity counterparts do.
 */
package com.valdetec.android.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public interface ActivityDelegate {

    void onStart();

    void onStop();

    void onCreate(Bundle bundle);

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent dataIntent);

    void onResume();

    void onPause();

    void onContentChanged();

    void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);

    boolean onCreateOptionsMenu(Menu menu);

    boolean onOptionsItemSelected(MenuItem item);

    boolean onContextItemSelected(MenuItem item);

    void onRestart();

    /**
     * As with the Activity method, args carries the Bundle passed for this dialog id.
     */
    Dialog onCreateDialog(int id, Bundle args);

    void onPrepareDialog(int id, Dialog dialog, Bundle args);
}
