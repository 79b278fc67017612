/*
 * Holds two public, mutable values and gives them value equality and a hash code, both of which
 * handle null elements. equals accepts any Pair regardless of its type arguments and compares each
 * element with equalsNullSafe.
 */
package unnamed;

public final class Pair<A, B> {
	    
        /**
         * The fields are public and can be reassigned, so changing one after a Pair is stored in a
         * hash-based collection changes its hash code.
         */
        public A first;
        public B second;
        
        public Pair(A a, B b) {
            this.first = a;
            this.second = b;
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Pair[").append(first).append(",").append(second).append("]");
            return sb.toString();
        }
    
        private static boolean equalsNullSafe(Object a, Object b) {
            // Two nulls count as equal; otherwise a's equals decides, so a non-null a compared
            // with a null b is unequal.
            return (a == null && b == null) || ((a != null) && a.equals(b));
        }
    
        @Override
        public final boolean equals(Object other) {
            return (other instanceof Pair) &&
                equalsNullSafe(first, ((Pair<?, ?>)other).first) &&
                equalsNullSafe(second, ((Pair<?, ?>)other).second);
        }
    
        @Override
        public final int hashCode() {
            // Null elements get fixed offsets. (null, null) hashes to 0, (null, b) to b's hash
            // plus 1, (a, null) to a's hash plus 2, and two non-null elements to a's hash times 17
            // plus b's hash.
            if (first == null) {
                return (second == null) ? 0 : second.hashCode() + 1;
            }
            else {
                return (second == null) ? first.hashCode() + 2 : (first.hashCode() * 17) + second.hashCode();
            }
        }
    }
