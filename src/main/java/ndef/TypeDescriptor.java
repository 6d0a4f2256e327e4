/*
 * Lets a type report a name string and an integer type id.
 */
package ndef;

public interface TypeDescriptor {

    String getName();

    int getType();
}
