// Stand-in for a compose runtime type known here only by its shrunk name d1_2 (no served package
// holds it): what ComposeContextProvider.getProvider returns. No caller uses a member of it.
package androidx.compose.runtime;

public interface d1_2 {
}
