/*
 * Declares a factory that takes a class and ObjectEncoder, returning a Provider.
 */
package app.factory;

import com.google.firebase.encoders.ObjectEncoder;

public interface Provider {
    Provider create(Class paramClass, ObjectEncoder paramHandler);
}
