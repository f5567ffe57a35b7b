package android.support.multidex;

import android.app.Application;

/** Stand-in for the support library's MultiDexApplication: this runtime has nothing to install. */
public class MultiDexApplication extends Application
{
}
