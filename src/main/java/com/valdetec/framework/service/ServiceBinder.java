/*
 * Binder base that lets a same-process client reach the bound service and its application
 * directly.
 */
package com.valdetec.framework.service;

import android.app.Service;
import android.os.Binder;

import com.valdetec.framework.Application;

public abstract class ServiceBinder<TService extends Service, TApplication extends Application> extends Binder {

    public abstract Service getService();

    public abstract TApplication getApplication();

}
