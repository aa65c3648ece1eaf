// Stand-in for a class of an outside library that the app only reads reflectively (declared field d).
package k5;

public class a_2 {
    private Object d;
}
