/*
 * Contract for building an object from a Context and listing items as a raw List.
 */
package provider;

import android.content.Context;

import java.util.List;

public interface PluginFactory {
    Object create(Context context);

    List getItems();
}
