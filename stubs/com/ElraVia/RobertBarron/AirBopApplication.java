package com.ElraVia.RobertBarron;

import android.app.Application;

/**
 * Stand-in for AirBop's push-notification application base, which no registry serves: an
 * Application that registers for no push messages.
 */
public class AirBopApplication extends Application
{
}
