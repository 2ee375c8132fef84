/*
 * Checks that Calc.add of 2 and 3 gives 5.
 */
package calc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AddTest {
    @Test
    public void adds() {
        assertEquals(5, new Calc().add(2, 3));
    }
}
