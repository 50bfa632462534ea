// Stand-in for the Xamarin.Android (Mono) runtime's IGCUserPeer, which the real host supplies.
package mono.android;

/**
 * Implemented by every Java peer of a managed object; the Mono runtime keeps Java references
 * alive through it.
 */
public interface IGCUserPeer {

    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
