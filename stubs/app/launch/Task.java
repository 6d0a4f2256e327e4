// Stand-in for the dialog-redirect base class of Google Play services (its resolution dialogs run
// run() when a button is pressed), which no registry serves.
package app.launch;

abstract class Task {
    public abstract void run();
}
