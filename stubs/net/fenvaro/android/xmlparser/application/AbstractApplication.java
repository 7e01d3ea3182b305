// Stand-in for the maker's SDK application base class (net.fenvaro.android.xmlparser): a plain
// Application; the app's own subclasses do the start-up work.
package net.fenvaro.android.xmlparser.application;

import android.app.Application;

public abstract class AbstractApplication extends Application {
}
