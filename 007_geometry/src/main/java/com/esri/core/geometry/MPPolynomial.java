package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.Arrays;

// Polynomial with a variable number of coefficients. Element i holds the
// coefficient of x^i.
class MPPolynomial<T extends PolynomialCoefficient<T>> implements
		PolynomialCoefficient<MPPolynomial<T>> {
	private ArrayList<T> m_elements;

	// Constructs a polynomial with a single coefficient.
	MPPolynomial(T v) {
		m_elements = new ArrayList<T>();
		m_elements.add(v.copy());
	}

	// Constructs a polynomial given a vector of power+1 coefficients.
	MPPolynomial(T[] v, int power) {
		m_elements = new ArrayList<T>();
		// `Arrays.asList` and `addAll` store the array's coefficient objects by reference, unlike
		// the other constructors, which copy.
		m_elements.addAll(Arrays.asList(v).subList(0, power + 1));
		updatePower();
	}

	// Constructs a polynomial given vector of coefficients and start index.
	MPPolynomial(ArrayList<T> v, int dataOffset, int power) {
		m_elements = new ArrayList<T>();
		int n = dataOffset + power + 1;
		for (int i = dataOffset; i < n; i++) {
			m_elements.add(v.get(i).copy());
		}

		updatePower();
	}

	@Override
	public MPPolynomial<T> copy()
	{
		return new MPPolynomial<T>(this);
	}

	@Override
	public MPPolynomial<T> fmSubInPlace(MPPolynomial<T> c1, MPPolynomial<T> c2) {
		throw new GeometryException("Not implemented");
	}

	// copies polynomial other.
	@Override
	public MPPolynomial<T> set(MPPolynomial<T> other) {
		m_elements.clear();
		for (int i = 0; i <= other.power(); i++) {
			m_elements.add(other.m_elements.get(i).copy());
		}

		updatePower();
		return this;
	}

	// copy constructor
	MPPolynomial(MPPolynomial<T> v) {
		m_elements = new ArrayList<T>();

		int n = v.power();
		for (int i = 0; i <= n; i++) {
			m_elements.add(v.m_elements.get(i).copy());
		}
	}

	// returns the degree of this polynomial
	int power() {
		return m_elements.size() - 1;
	}

	// provides access to coefficient vector
	private ArrayList<T> data() {
		return m_elements;
	}

	void addElement(T v) {
		m_elements.add(v.copy());
	}

	// resets this to a polynomial with a single coefficient
	void construct(T v) {
		m_elements.clear();
		m_elements.add(v.copy());
		updatePower();
	}

	// this = this + pol
	// Adds another polynomial (pol) to this polynomial.
	@Override
	public MPPolynomial<T> addInPlace(MPPolynomial<T> pol) {

		// Coefficients both polynomials have are added in place. Higher ones from `pol` are copied
		// into the slots `resize` adds, so `pol` is never aliased.
		int p = Math.min(power(), pol.power());
		for (int i = 0; i <= p; i++) {
			m_elements.get(i).addInPlace(pol.m_elements.get(i));
		}

		int pw = pol.power();
		resize(Math.max(power(), pol.power()) + 1);
		for (int i = p + 1; i <= pw; i++) {
			m_elements.set(i, pol.m_elements.get(i).copy());
		}

		updatePower();
		return this;
	}

	// this = this - pol
	// Subtracts another polynomial (pol) from this polynomial.
	@Override
	public MPPolynomial<T> subInPlace(MPPolynomial<T> pol) {
		assert (this != pol);

		int p = Math.min(power(), pol.power());
		for (int i = 0; i <= p; i++) {
			m_elements.get(i).subInPlace(pol.m_elements.get(i));
		}

		int pw = pol.power();
		resize(Math.max(power(), pol.power()) + 1);
		for (int i = p + 1; i <= pw; i++) {
			m_elements.set(i, pol.m_elements.get(i).copy());
			m_elements.get(i).negateInPlace();
		}

		updatePower();
		return this;
	}

	@Override
	public MPPolynomial<T> subInPlace(double v) {
		m_elements.get(0).subInPlace(v);
		updatePower();
		return this;
	}

	/**
	 * Unlike `subInPlace(double)`, this subtracts `v` from every coefficient, not only the
	 * constant term.
	 */
	MPPolynomial<T> subInPlace(T v) {
		int n = power();
		for (int i = 0; i <= n; i++) {
			m_elements.get(i).subInPlace(v);
		}

		updatePower();
		return this;
	}

	MPPolynomial<T> addInPlace(T v) {
		int n = power();
		for (int i = 0; i <= n; i++) {
			m_elements.get(i).addInPlace(v);
		}

		updatePower();
		return this;
	}

	// this = this - pol * x^shiftPower
	// Subtracts a shifted polynomial (pol) from this polynomial.
	// The subtracted polynomial is shifted by shiftPower.
	MPPolynomial<T> subShifted(MPPolynomial<T> pol, int shiftPower) {
		assert (this != pol);

		int oldPower = power();
		// Example: subtracting `pol` of degree 2 with `shiftPower` 3 touches coefficients 3 to 5
		// of this.
		int polNewPower = pol.power() + shiftPower;
		int p = Math.min(power(), polNewPower);
		int subIdx = 0;
		for (int i = shiftPower; i <= p; i++) {
			m_elements.get(i).subInPlace(pol.m_elements.get(subIdx));
			subIdx++;
		}

		// When `pol` fits in the existing degree, every term was already subtracted above and no
		// growth is needed.
		if (polNewPower <= oldPower) {
			updatePower();
			return this;
		}

		resize(polNewPower + 1);
		for (int i = Math.max(p + 1, shiftPower); i <= polNewPower; i++) {
			m_elements.get(i).subInPlace(pol.m_elements.get(subIdx++));
		}

		updatePower();
		return this;
	}

	// this = this - pol * c2 * x^shiftPower
	// Subtracts a polynomial (pol) that is multiplied by c2
	// from this polynomial.
	// The subtracted polynomial is shifted by shiftPower.
	MPPolynomial<T> subShifted(MPPolynomial<T> pol, T c2, int shiftPower) {
		assert (this != pol);

		int oldPower = power();
		int polNewPower = pol.power() + shiftPower;
		int p = Math.min(power(), polNewPower);
		int subIdx = 0;
		for (int i = shiftPower; i <= p; i++) {
			m_elements.get(i).fmSubInPlace(pol.m_elements.get(subIdx), c2);
			subIdx++;
		}

		if (polNewPower <= oldPower) {
			updatePower();
			return this;
		}

		resize(polNewPower + 1);
		for (int i = Math.max(p + 1, shiftPower); i <= polNewPower; i++) {
			m_elements.get(i).fmSubInPlace(pol.m_elements.get(subIdx++), c2);
		}

		updatePower();
		return this;
	}

	// divides this polynomial by polynomial pol.
	void div(MPPolynomial<T> pol, MPPolynomial<T> quotent,
			MPPolynomial<T> remainder) {
		// Outputs are written while inputs are still read, so none of the four may alias another.
		assert ((quotent != remainder) && this != quotent && this != remainder
				&& pol != remainder && pol != quotent);
		if (power() < pol.power()) {
			// quotent = 0
			remainder.set(this);
			quotent.setZero();
		} else {
			remainder.setZero();
			quotent.setZero();

			T el2 = pol.getElement(pol.power());

			MPPolynomial<T> current = new MPPolynomial<T>(this);
			int ii = current.power();
			int quotentPower = current.power() - pol.power();
			int iiquotent = quotentPower;
			quotent.resize(quotentPower + 1);

			for (;; ii--) {
				if (ii < pol.power()) {
					// end reached
					break;
				}

				// A step runs only while the current degree equals `ii`. Subtracting drops the
				// degree, so skipped degrees leave that quotient coefficient zero.
				if (ii == current.power()) {
					T v = current.getElement(current.power()).copy();
					v.divInPlace(el2);
					current.subShifted(pol, v, current.power() - pol.power());
					quotent.m_elements.get(iiquotent).set(v);
				}

				iiquotent--;
			}

			remainder.set(current);
			remainder.updatePower();
			quotent.updatePower();

			// Holds only if the arithmetic is exact: quotient times divisor plus remainder must
			// rebuild this polynomial.
			assert new MPPolynomial<T>(quotent).mulInPlace(pol)
					.addInPlace(remainder).equals(this);
		}
	}

	// Modifies the coefficient vector size. If size is less the existing size
	// then the vector is truncated, otherwise the elements are added.
	void resize(int size) {
		if (size > m_elements.size()) {
			for (int i = m_elements.size(); i < size; i++) {
				// New zeros are cloned from element 0 so they share its coefficient type, which
				// requires a non-empty list.
				m_elements.add(m_elements.get(0).copy().setZero());
			}
		} else if (size < m_elements.size()) {
			m_elements.subList(size, m_elements.size()).clear();
		}
	}

	// this = this * pol
	// Multiplies this polynomial with another polynomial (pol).
	@Override
	public MPPolynomial<T> mulInPlace(MPPolynomial<T> pol) {
		assert (this != pol);
		ArrayList<T> elms = new ArrayList<T>();

		elms.ensureCapacity(power() + pol.power() + 1);

		for (int i = 0, n = power(); i <= n; i++, n = power()) {
			for (int j = 0, pn = pol.power(); j <= pn; ++j, pn = pol.power()) {

				T v = m_elements.get(i).copy();
				v.mulInPlace(pol.m_elements.get(j));
				// Products land in index order, so index `i + j` is at most one past the end and
				// can be appended.
				if (i + j < elms.size()) {
					elms.set(i + j, elms.get(i + j).addInPlace(v));
				} else {
					assert (i + j == elms.size());
					elms.add(v);
				}
			}
		}

		m_elements = elms;
		updatePower();
		return this;
	}

	MPPolynomial<T> mulInPlace(T v) {
		int n = power();
		for (int i = 0; i <= n; i++) {
			m_elements.get(i).mulInPlace(v);
		}

		updatePower();
		return this;
	}

	// Returns True if all coefficients are 0.
	@Override
	public boolean isZero() {
		assert (power() >= 0);
		// Relies on trailing zeros having been dropped: only the zero polynomial has degree 0 with
		// a zero coefficient.
		return power() == 0 && m_elements.get(0).isZero();
	}

	@Override
	public boolean equals(Object other) {
		// same instance
		if (this == other)
			return true;
		if (!(other instanceof MPPolynomial))
			return false;
		MPPolynomial<?> otherPolynomial = (MPPolynomial<?>) other;

		// fast check
		if (power() != otherPolynomial.power())
			return false;

		// element wise check
		for (int i = m_elements.size() - 1; i >= 0; i--) {
			if (!m_elements.get(i).equals(otherPolynomial.m_elements.get(i)))
				return false;
		}

		return true;
	}

	@Override
	public MPPolynomial<T> absInPlace() {
		for (int i = m_elements.size() - 1; i >= 0; i--)
			m_elements.get(i).absInPlace();
		return this;
	}

	@Override
	public MPPolynomial<T> negateInPlace() {
		for (int i = m_elements.size() - 1; i >= 0; i--)
			m_elements.get(i).negateInPlace();
		return this;
	}

	final T getElement(int i) {
		return (T) m_elements.get(i).copy();
	}

	// Evaluates the polynomial at x using Horner's scheme.
	T evaluate(T x) {
		int p = power();
		T res = (T) m_elements.get(p).copy();
		for (int i = p - 1; i >= 0; --i) {
			res.mulInPlace(x);
			res.addInPlace(m_elements.get(i));
		}

		return res;
	}

	// Drops trailing zero coefficients, keeping at least one.
	void updatePower() {
		for (int i = m_elements.size() - 1; i > 0; i--) {
			if (m_elements.get(i).isZero())
				m_elements.remove(m_elements.size() - 1);
			else
				break;
		}
	}

	@Override
	public MPPolynomial<T> setZero() {
		// Element 0 is kept and zeroed so `resize` still has a template coefficient.
		if (!m_elements.isEmpty()) {
			m_elements.subList(1, m_elements.size()).clear();
			m_elements.get(0).setZero();
		} else {
			assert false;
		}

		updatePower();
		return this;
	}

	@Override
	public MPPolynomial<T> mulInPlace(double b) {
		int n = power();
		for (int i = 0; i <= n; i++)
			m_elements.get(i).mulInPlace(b);
		updatePower();
		return this;
	}

	// Computes the derivative of the polynomial of specified order.
	MPPolynomial<T> derivative(int order) {
		// Returns a zero of the same coefficient type; the receiver is unchanged.
		if (power() < order) {
			return new MPPolynomial<T>(m_elements.get(0).copy().setZero());
		} else if (order == 0) {
			return new MPPolynomial<T>(this);
		}

		// Element `i - order` of `res` starts as the old coefficient of x^i.
		MPPolynomial<T> res = new MPPolynomial<T>(m_elements, order, power()
				- order);

		MPValue coef = new MPValue();
		int n = power();
		for (int i = order; i <= n; i++) {
			// temp accumulates the product i * (i-1) * ... * (i-order+1).
			long temp = i;
			for (int j = i - 1, end = i - order; j > end; j--) {
				// avoid overflow
				if ((temp > 0) && (Long.MAX_VALUE / j >= temp)) {
					temp *= j;
					continue;
				}
				// Once the long product would overflow, it moves into `coef`. A `temp` of -1 then
				// marks that `coef` holds the factor.
				if (temp > 0) {
					coef.set(temp);
					temp = -1;
				}

				coef.mulInPlace(j);
			}

			if (temp > 0) {
				res.m_elements.get(i - order).mulInPlace(temp);
			} else {
				res.m_elements.get(i - order).mulInPlace(coef.toDouble());
			}
		}

		res.updatePower();

		return res;
	}

	// Replaces this polynomial with its first derivative.
	MPPolynomial<T> derivative() {
		if (m_elements.size() > 1) {
			m_elements.remove(0);
			int n = power();
			for (int i = 1; i <= n; i++)
				m_elements.get(i).mulInPlace(i + 1);
		} else {
			T zero = (T) m_elements.get(0).copy().setZero();
			m_elements.clear();
			m_elements.add(zero);
		}

		return this;
	}

	@Override
	public int maxBits() {
		int p = power();
		int mb = 0;
		for (int i = p; i >= 0; i--) {
			int m = m_elements.get(i).maxBits();
			if (mb < m)
				mb = m;
		}

		return mb;
	}

	@Override
	public void limitPrecision(int bits) {
		int p = power();
		for (int i = p; i >= 0; i--) {
			m_elements.get(i).limitPrecision(bits);
		}

		updatePower();
	}

	@Override
	public boolean GZ() {
		throw new GeometryException("Not implemented");
	}

	@Override
	public MPPolynomial<T> divInPlace(MPPolynomial<T> v) {
		throw new GeometryException("Not implemented");
	}

	/**
	 * Divides by x^steps, discarding the lowest `steps` coefficients.
	 */
	MPPolynomial<T> shiftRight(int steps) {
		assert (steps <= power());
		m_elements.subList(0, steps).clear();
		updatePower();
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		for (int i = power(); i >= 0; i--) {
			if (!m_elements.get(i).isZero()) {
				// Only positive non-leading terms get a "+ " prefix; negative ones rely on the
				// coefficient's own sign.
				if (m_elements.get(i).GZ() && i < power())
					sb.append("+ ");
				sb.append(m_elements.get(i).toString());
				if (i > 0) {
					sb.append(" * x^").append(i).append(" ");
				}
			}
		}

		return sb.toString();
	}
};
