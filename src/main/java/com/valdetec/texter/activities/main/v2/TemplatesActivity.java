/*
 * The adapter is built over the same list the template callback refills in place, so each update
 * clears and refills that list and then tells the adapter the whole data set changed. The first
 * list shown is logged once as a view event, with the number of templates that use dynamic fields
 * and the average field count. A tap logs the template's position and whether it has a dynamic
 * field before returning the result.
 */
package com.valdetec.texter.activities.main.v2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.adapters.CustomTemplateItemClickListener;
import com.valdetec.texter.activities.main.v2.adapters.TemplatesRecyclerViewAdapter;
import com.valdetec.texter.util.AnalyticsHelper;
import com.valdetec.texter.util.Cryptographer;
import com.valdetec.texter.util.DynamicFields;

import java.util.ArrayList;
import java.util.List;

import valdetec.mobile.templates.MessageTemplate;
import valdetec.mobile.templates.MessageTemplatesController;

/**
 * Lists the line's message templates: first the stored ones, then the server's when they differ.
 * A tap returns RESULT_OK with the template text, encrypted, in the "template" extra; close returns
 * RESULT_CANCELED.
 */
public class TemplatesActivity extends AbstractRoboFragmentActivity implements CustomTemplateItemClickListener {

    private static final String TAG = TemplatesActivity.class.getSimpleName();

    /**
     * Shared with the adapter, which holds it by reference.
     */
    private final List<MessageTemplate> templates = new ArrayList<>();
    private TemplatesRecyclerViewAdapter adapter;
    /**
     * Keeps a later server update from logging a second view event.
     */
    private boolean viewLogged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_templates);

        findViewById(R.id.templates_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firebaseAnalyticsLogEvent(TAG, "Templates__Close_Tap");
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        RecyclerView recyclerView = findViewById(R.id.templates_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TemplatesRecyclerViewAdapter(templates, this);
        recyclerView.setAdapter(adapter);

        // Runs after the adapter is set, since the callback calls notifyDataSetChanged on it.
        loadTemplates();
    }

    private void loadTemplates() {
        try {
            // Called at once with the stored templates, and again when the server's differ.
            new MessageTemplatesController().getTemplatesWithUpdates((list, error) -> {
                // An error and a list are checked separately, so a non-null list is still shown
                // after the error is logged.
                if (error != null) {
                    Log.e(TAG, "Templates update failed: " + error.getMessage());
                    FirebaseCrashlytics.getInstance().log(TAG + " Templates update failed: " + error.getMessage());
                }
                // A list that arrives once the screen is finishing, for example after a tap, is
                // dropped.
                if (list != null && !isFinishing()) {
                    templates.clear();
                    templates.addAll(list);
                    adapter.notifyDataSetChanged();
                    logView();
                }
                return null;
            });
        } catch (Exception e) {
            // A failure when starting the load is logged and reported, and the screen stays open.
            Log.e(TAG, "Can't load templates", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Logged once, for the first list shown.
     */
    private void logView() {
        if (viewLogged) {
            return;
        }
        viewLogged = true;

        // Templates with 0, 2 and 1 fields give dynamicCount 2 and fieldsCount 3.
        int dynamicCount = 0;
        int fieldsCount = 0;
        for (MessageTemplate template : templates) {
            int count = DynamicFields.getDynamicFieldsCount(template.getText());
            if (count > 0) {
                dynamicCount++;
            }
            fieldsCount += count;
        }
        // Continuing that example, the average is 3 / 3 = 1.0. An empty list gives 0 and avoids
        // dividing by zero.
        double avgFields = templates.isEmpty() ? 0 : (double) fieldsCount / templates.size();
        firebaseAnalyticsLogEvent(TAG, "Templates__View",
                AnalyticsHelper.createBundleTemplatesView(templates.size(), dynamicCount, avgFields));
    }

    @Override
    public void onItemClick(MessageTemplate item) {
        // indexOf gives -1 if the item is no longer in the list after a refill.
        firebaseAnalyticsLogEvent(TAG, "Templates__Template_Tap",
                AnalyticsHelper.createBundleSelectTemplate(templates.indexOf(item), DynamicFields.hasDynamicField(item.getText())));

        Intent result = new Intent();
        // The text goes into the result encrypted, not as plain text.
        result.putExtra("template", Cryptographer.getInstance().encrypt(item.getText()));
        setResult(RESULT_OK, result);
        finish();
    }
}
