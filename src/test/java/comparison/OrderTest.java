/*
 * Checks the NaturalOrder and ReverseOrder comparator singletons. They sort by natural order and
 * by its reverse, and reversed() on each returns the other instance. A null argument fails with a
 * NullPointerException whose message names the compare method and the parameter. A non-Comparable
 * argument fails with ClassCastException.
 */
package comparison;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class OrderTest {

    @Test
    public void sortsInNaturalAndReversedOrder() {
        List<Object> list = new ArrayList<>(Arrays.asList("b", "c", "a"));
        list.sort(NaturalOrder.INSTANCE);
        assertEquals(Arrays.asList("a", "b", "c"), list);
        list.sort(ReverseOrder.INSTANCE);
        assertEquals(Arrays.asList("c", "b", "a"), list);
    }

    @Test
    public void reversedOfOneIsTheOther() {
        assertSame(ReverseOrder.INSTANCE, NaturalOrder.INSTANCE.reversed());
        assertSame(NaturalOrder.INSTANCE, ReverseOrder.INSTANCE.reversed());
    }

    @Test
    public void nullAndNonComparableArgumentsFail() {
        NullPointerException e = assertThrows(NullPointerException.class, () -> NaturalOrder.INSTANCE.compare("a", null));
        // The message has the form of Kotlin's non-null parameter checks; the null second argument
        // is reported as parameter b of compareNatural.
        assertEquals("Parameter specified as non-null is null: method comparison.NaturalOrder.compareNatural, parameter b",
                e.getMessage());
        e = assertThrows(NullPointerException.class, () -> ReverseOrder.INSTANCE.compare(null, "a"));
        assertEquals("Parameter specified as non-null is null: method comparison.ReverseOrder.compareReversed, parameter a",
                e.getMessage());
        // The raw Comparator array lets a plain Object be passed to both comparators.
        for (Comparator order : new Comparator[]{NaturalOrder.INSTANCE, ReverseOrder.INSTANCE}) {
            assertThrows(ClassCastException.class, () -> order.compare(new Object(), "a"));
        }
    }
}
