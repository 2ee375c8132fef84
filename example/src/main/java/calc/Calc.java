/*
 * Adds and multiplies ints, wrapping on overflow, and builds a greeting from a name.
 */
package calc;

public class Calc {
    public int add(int a, int b) {
        return a + b;
    }

    public int multiply(int a, int b) {
        return a * b;
    }

    public String greet(String name) {
        return "Hello, " + name;
    }
}
