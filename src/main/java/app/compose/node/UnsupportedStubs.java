/*
 * Its single helper always throws UnsupportedOperationException and never returns normally.
 */
package app.compose.node;

public abstract class UnsupportedStubs {
    public static final Void unsupported() {
        throw new UnsupportedOperationException();
    }
}
