/*
 * Creates a new Intent on each call. With a context it is explicit for clazz, and without one it
 * is a bare Intent. Either kind gets the action when one exists.
 */
package com.valdetec.android.util;

import android.content.Context;
import android.content.Intent;

import com.valdetec.util.Factory;
import com.valdetec.util.StringUtil;

public class SimpleIntentFactory implements Factory<Intent> {

    /**
     * All fields are null, so the shared instance always yields a bare Intent with no action.
     */
    private static final Factory<Intent> INSTANCE = new SimpleIntentFactory(null, null, null);
    
    private final Class clazz;
    private final Context context;
    private final String action;

    public SimpleIntentFactory(Context applicationContext, Class clazz, String uri) {
        this.clazz = clazz;
        this.context = applicationContext;
        // The uri argument is stored and used as the Intent action.
        this.action = uri;
    }

    @Override
    public Intent create() {
        Intent intent;
        if (context == null){
            intent = new Intent();
        } else {
            intent = new Intent(context, clazz);
        }

        if (StringUtil.exists(action)) {
            intent.setAction(action);
        }

        return intent;
    }

    public static Factory<Intent> getInstance(){
        return INSTANCE;
    }

}
