package app.factory;

import u5.c_2;

public interface Provider {
    /**
     * Returns a Provider for the given class, built with the supplied handler.
     */
    Provider create(Class paramClass, c_2 paramHandler);
}
