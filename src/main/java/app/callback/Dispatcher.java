/*
 * Declares a dispatcher that turns a Task's supplied value into an Object result.
 */
package app.callback;

public interface Dispatcher {
    Object apply(Task task);

    interface Task {
        Object get();

    }
}
