// Stand-in for the Xamarin.Android (Mono) runtime's Runtime class, which the real host supplies.
package mono.android;

/**
 * Binds a Java peer class to its managed type. Without the Mono runtime there is nothing to bind,
 * so this only lets the peers load.
 */
public class Runtime {

    public static void register(String managedType, Class<?> javaClass, String methods) {
        // No managed runtime here: nothing to bind.
    }
}
