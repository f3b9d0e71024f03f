package base;

import android.app.Application;

/**
 * The application class of the app; MyApplication extends it.
 */
public class BaseApplication extends Application
{
}
