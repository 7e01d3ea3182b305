// Stand-in for a compose runtime type known here only by its shrunk name k0_2 (no served package
// holds it): the interface ComposeContextProvider extends. No caller uses a member of it.
package androidx.compose.runtime;

public interface k0_2 {
}
