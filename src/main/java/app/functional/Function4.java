/*
 * Single-method interface for a four-argument function returning R.
 */
package app.functional;

public interface Function4<P1, P2, P3, P4, R> {
   R invoke(P1 p1, P2 p2, P3 p3, P4 p4);
}
