/*
 * Singleton comparator that orders Comparable values by their own compareTo; reversed() returns
 * the ReverseOrder singleton.
 */
package comparison;

import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;

public final class NaturalOrder implements Comparator {
   public static final NaturalOrder INSTANCE = new NaturalOrder();

   @Override
   public final Comparator reversed() {
      return ReverseOrder.INSTANCE;
   }

   public int compareNatural(Comparable a, Comparable b) {
      Intrinsics.checkNotNullParameter(a, "a");
      Intrinsics.checkNotNullParameter(b, "b");
      return a.compareTo(b);
   }

   @Override
   public int compare(Object first, Object second) {
      // A non-Comparable argument fails the cast, and a null one is rejected by the parameter
      // check in compareNatural.
      return compareNatural((Comparable) first, (Comparable) second);
   }
}
