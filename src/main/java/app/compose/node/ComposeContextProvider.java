/*
 * Extends k0_2 with a single accessor that returns a d1_2.
 */
package app.compose.node;

import androidx.compose.runtime.d1_2;
import androidx.compose.runtime.k0_2;

public interface ComposeContextProvider extends k0_2 {
    d1_2 getProvider();
}
