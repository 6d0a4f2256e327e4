/*
 * Offers a static initialize hook whose body does nothing.
 */
package app.stringkeys;

public abstract class EmptyInitializer {
    public static void initialize()
    {
        
    }
}
