/*
 * Application subclass that enables multidex as its base context is attached. On creation it
 * stores static references to the resources and the application context, then triggers the config
 * holder, ad loader and service holder setup in that order.
 */
package com.ElraVia.RobertBarron;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication
{
    private static Resources resources;
    private static Context _context;
    private RefWatcher watcher;

    @Override
    protected void attachBaseContext( Context context )
    {
        super.attachBaseContext( context );
        // Runs right after the base context is attached and before onCreate, so classes in
        // secondary dex files can be loaded.
        MultiDex.install( this );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.watcher = RefWatcher.DISABLED;

        AndromoApplication.resources = this.getResources();
        AndromoApplication._context = this.getApplicationContext();

        // Load the singleton instances
        ConfigHolder config1 = ConfigHolder.Holder.INSTANCE;
        ConfigHolder config2 = ConfigHolder.Holder.INSTANCE;
        ConfigHolder config3 = ConfigHolder.Holder.INSTANCE;
        ConfigHolder config4 = ConfigHolder.Holder.INSTANCE;

        AdLoader.initialize();

        ServiceHolder service1 = ServiceHolder.Holder.INSTANCE;
        ServiceHolder service2 = ServiceHolder.Holder.INSTANCE;
    }

    /**
     * Returns null until onCreate has run.
     */
    static Context getContext()
    {
        return _context;
    }

}
