/*
 * Expects "Hello, Ann" twice: once built from the first line of the classpath resource name.txt,
 * and once from Calc.greet.
 */
package calc;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

public class ResourceTest {
    @Test
    public void readsName() throws Exception {
        // The leading slash resolves name.txt from the classpath root rather than from the calc
        // package.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/name.txt"), "UTF-8"))) {
            assertEquals("Hello, Ann", "Hello, " + reader.readLine());
        }
    }

    @Test
    public void greets() {
        assertEquals("Hello, Ann", new Calc().greet("Ann"));
    }
}
