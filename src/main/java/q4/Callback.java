/*
 * A generic callback with a single method that takes one result.
 */
package q4;

public interface Callback<T> {
    void callback(T result);
}
