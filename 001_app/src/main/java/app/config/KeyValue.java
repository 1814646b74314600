/*
 * Holds one mutable key and value of any two types.
 */
package app.config;

public class KeyValue<K, V> {
    public K key;
    public V value;
}
