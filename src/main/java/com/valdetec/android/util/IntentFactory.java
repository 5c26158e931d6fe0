/*
 * Builds Intents aimed at a fixed Service class, bound to the application context and optionally
 * carrying an action. Each create() call returns a new Intent. The static forService methods pass
 * the class returned by DynamicServiceInjectionUtil.getServiceClassByMetaData to the two-argument
 * constructor.
 */
package com.valdetec.android.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.valdetec.util.DynamicServiceInjectionUtil;
import com.valdetec.util.Factory;
import com.valdetec.util.StringUtil;

public class IntentFactory implements Factory<Intent> {

    private final Context context;
    private final Class<? extends Service> clazz;
    private final String action;

    public IntentFactory(Context context, Class<? extends Service> clazz, String action) {
        this.context = context;
        this.clazz = clazz;
        this.action = action;
    }

    public IntentFactory(Context context, Class<? extends Service> clazz) {
        this(context, clazz, null);
    }

    @Override
    public Intent create() {
        // Uses the application context rather than the caller's context as the Intent's package
        // source.
        Intent intent = new Intent(context.getApplicationContext(), clazz);
        // A null action, as the two-argument constructor sets, leaves the Intent without one.
        if (StringUtil.exists(action)) {
            intent.setAction(action);
        }
        return intent;
    }

    // Static Access points

    public static Factory<Intent> forService(Context context, String metaData) {
        Class clazz = DynamicServiceInjectionUtil.getServiceClassByMetaData(context, metaData);
        return new IntentFactory(context, clazz);
    }
    
    public static Factory<Intent> forService(Context context) {
        Class clazz = DynamicServiceInjectionUtil.getServiceClassByMetaData(context);
        return new IntentFactory(context, clazz);
    }
}
