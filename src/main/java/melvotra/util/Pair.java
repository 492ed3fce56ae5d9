package melvotra.util;

/** Two values. */
public class Pair<A, B> {
	public A v1;
	public B v2;

	public Pair(final A v1, final B v2) {
		this.v1 = v1;
		this.v2 = v2;
	}

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof Pair)) return false;
		final Pair<?, ?> p = (Pair<?, ?>) o;
		return java.util.Objects.equals(v1, p.v1) && java.util.Objects.equals(v2, p.v2);
	}
	@Override
	public int hashCode() {
		return java.util.Objects.hash(v1, v2);
	}
	@Override
	public String toString() {
		return "(" + v1 + ", " + v2 + ")";
	}
}
