/*
 * Singleton comparator for descending order; reversed() returns NaturalOrder.INSTANCE, so
 * reversing twice gives back the original singleton.
 */
package comparison;

import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;

public final class ReverseOrder implements Comparator {
   public static final ReverseOrder INSTANCE = new ReverseOrder();

   @Override
   public final Comparator reversed() {
      return NaturalOrder.INSTANCE;
   }

   public int compareReversed(Comparable a, Comparable b) {
      Intrinsics.checkNotNullParameter(a, "a");
      Intrinsics.checkNotNullParameter(b, "b");
      // Swapping the operands flips the order: comparing 3 with 5 evaluates 5.compareTo(3) > 0,
      // which places 3 after 5.
      return b.compareTo(a);
   }

   @Override
   public int compare(Object first, Object second) {
      return compareReversed((Comparable) first, (Comparable) second);
   }
}
