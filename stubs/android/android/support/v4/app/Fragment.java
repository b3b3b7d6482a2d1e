// Stand-in for the Android support library's Fragment (android.support.v4.app): the framework android.app.Fragment, which has every member the app uses.
package android.support.v4.app;

public class Fragment extends android.app.Fragment
{
}
