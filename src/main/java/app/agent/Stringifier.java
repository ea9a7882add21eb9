/*
 * Turns an object of type T into a string.
 */
package app.agent;

public interface Stringifier<T> {

  String transform(T obj);

}
