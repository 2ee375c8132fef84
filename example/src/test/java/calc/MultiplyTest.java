/*
 * Checks that Calc.multiply of 2 and 3 gives 6.
 */
package calc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MultiplyTest {
    @Test
    public void multiplies() {
        assertEquals(6, new Calc().multiply(2, 3));
    }
}
