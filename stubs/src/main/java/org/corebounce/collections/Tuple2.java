/*
 * Stand-in for the host application's org.corebounce.collections.Tuple2 (not served by any
 * registry): a pair of values.
 */
package org.corebounce.collections;

public class Tuple2<L, R> {
    public final L left;
    public final R right;

    public Tuple2(L left, R right) {
        this.left = left;
        this.right = right;
    }
}
