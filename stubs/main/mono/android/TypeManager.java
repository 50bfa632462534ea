// Stand-in for the Xamarin.Android (Mono) runtime's TypeManager, which the real host supplies.
package mono.android;

/**
 * Creates the managed peer of a Java object. Without the Mono runtime there is no managed side,
 * so this only lets the peers be created.
 */
public class TypeManager {

    public static void Activate(String typeName, String signature, Object instance, Object[] parameters) {
        // No managed runtime here: no managed peer to create.
    }
}
