/*
 * Declares an abstract base type that has no members or behavior.
 */
package app.activity;

public abstract class AbstractSaveTask
{
}
