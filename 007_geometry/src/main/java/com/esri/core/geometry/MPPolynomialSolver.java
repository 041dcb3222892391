/*
 * Finds the real roots of a polynomial with multiprecision MPValue coefficients, limited to an
 * interval given as an Envelope1D. solve dispatches on the degree. Degrees 1 to 4 go to
 * closed-form or exact-factoring solvers: monicRealRoots, quadraticRealRoots, cubicRealRoots and
 * quarticRealRoots, which call each other as leading or constant coefficients vanish. Higher
 * degrees go to Impl.solvePowerN_, which brackets roots using the roots of successive derivatives
 * and refines each with the Newton-bisection routine polishZero_. Every solver writes into the
 * caller's rootsOut array and returns a count, and filterRoots or filterRes then restrict,
 * deduplicate, sort and round the results.
 */
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds only static methods and no fields, so each call works solely on its arguments and on the
 * MPValue objects in the caller's rootsOut array, which it overwrites or replaces.
 */
class MPPolynomialSolver {
  // Finds the real roots of the polynomial that are in the interval passed into the function.
  // Returns -1 if the polynomial is of power 0 and identically zero, otherwise the number of
  // roots found. Roots are returned in rootsOut, limited to the provided bits of precision.
  static int solve(MPPolynomial<MPValue> polynomial, Envelope1D interval, double tolerance, int bitsOfPrecision,
      boolean addSuspiciousRoots, MPValue[] rootsOut, int rootsSize) {

    // Degree 0 has no roots to find; the -1 lets callers tell an identically zero polynomial,
    // where every x solves it, from a nonzero constant.
    if (polynomial.power() == 0)
      return (polynomial.isZero() ? -1 : 0); // test for 0 if requested

    assert (rootsSize > 0);

    // Tested once here by exact evaluation at 1 and passed down, so each degree-specific solver
    // can divide out the factor (x - 1) exactly instead of finding that root numerically.
    boolean rootAtOne = polynomial.evaluate(new MPValue(1)).isZero();

    if (polynomial.power() == 1) {
      int n;
      MPValue a = polynomial.getElement(1), b = polynomial.getElement(0);
      // For a1*x + a0 the root is -a0/a1; a result of -1 (zero polynomial) or 0 (root outside the
      // interval) both make this branch report no roots.
      n = monicRealRoots(a, b, interval, rootsOut[0]);

      rootsOut[0].limitPrecision(bitsOfPrecision);
      if (n != 1)
        return 0;

      rootsOut[0].limitPrecision(bitsOfPrecision);
      return 1;
    }

    if (polynomial.power() == 2) {
      int n = quadraticRealRoots(polynomial.getElement(2), polynomial.getElement(1),
          polynomial.getElement(0), bitsOfPrecision, interval, rootAtOne, rootsOut, 0);
      return n;
    }

    if (polynomial.power() == 3) {
      int n = cubicRealRoots(polynomial.getElement(3), polynomial.getElement(2),
          polynomial.getElement(1), polynomial.getElement(0), bitsOfPrecision, interval, rootAtOne,
          rootsOut, 0);
      return n;
    }

    if (polynomial.power() == 4) {
      int n = quarticRealRoots(polynomial.getElement(4), polynomial.getElement(3),
          polynomial.getElement(2), polynomial.getElement(1), polynomial.getElement(0),
          bitsOfPrecision, interval, rootAtOne, rootsOut);
      return n;
    }

    // Degrees above four go to the derivative-bracketing solver, the only path that uses
    // tolerance, addSuspiciousRoots and rootsSize.
    return Impl.solvePowerN_(polynomial, interval, tolerance, bitsOfPrecision, rootAtOne,
        addSuspiciousRoots, rootsOut, rootsSize);
  }

  /**
   * Solves a*x^3 + b*x^2 + c*x + d = 0, writing roots from rootsOutOffset. Exact special cases
   * (zero leading coefficient, root at 0, root at 1) are factored out first. Otherwise the cubic
   * is depressed by x = t + delta and classified by the sign of D = q^2/4 + p^3/27. Zero gives a
   * double root, positive gives one real root by Cardano's formula, and negative gives three real
   * roots, found by bracketing one and deflating. Returns the number of roots kept.
   */
  final static int cubicRealRoots(MPValue cubicA, MPValue cubicB, MPValue cubicC, MPValue cubicD,
      int bitsOfPrecision, Envelope1D rangeOfInterest, boolean rootAtOne, MPValue[] rootsOut,
      int rootsOutOffset) {
    int res;

    // A zero leading coefficient leaves a quadratic in the remaining three coefficients.
    if (cubicA.isZero()) {
      res = quadraticRealRoots(cubicB, cubicC, cubicD, bitsOfPrecision, rangeOfInterest, rootAtOne,
          rootsOut, rootsOutOffset);

      return res;
    }

    // With d = 0, x factors out as x*(a*x^2 + b*x + c); the zero root is stored first only when it
    // is in the range, and the quadratic's roots are written after it.
    if (cubicD.isZero()) {
      int count = 0;
      if (rangeOfInterest.contains(0.0)) {
        rootsOut[rootsOutOffset].set(0);
        count = 1;
      }

      res = quadraticRealRoots(cubicA, cubicB, cubicC, bitsOfPrecision, rangeOfInterest, rootAtOne,
          rootsOut, rootsOutOffset + count);

      return filterRes(rootsOut, 1, res, count);
    }

    if (rootAtOne) {
      int count = 0;
      if (rangeOfInterest.contains(1.0)) {
        rootsOut[rootsOutOffset].set(1);
        count = 1;
      }

      // Dividing by (x - 1) gives a*x^2 + (b + a)*x - d. Expanding (x - 1)(a*x^2 + B*x + C) yields
      // B - a = b and -C = d, and the x term C - B = c holds because a + b + c + d = 0. Example:
      // x^3 - 6x^2 + 11x - 6 gives x^2 - 5x + 6.
      MPValue b = cubicB.addInPlace(cubicA);
      MPValue c = new MPValue(cubicD).negateInPlace();
      // The quotient's value at 1 is a + B + C; if it is zero, 1 is a repeated root and the
      // quadratic solver is told so.
      boolean ro = cubicA.add(b).addInPlace(c).isZero();
      res = quadraticRealRoots(cubicA, b, c, bitsOfPrecision, rangeOfInterest, ro, rootsOut,
          rootsOutOffset + count);

      return filterRes(rootsOut, count, res, count);
    }

    MPValue temp = new MPValue();
    MPValue p = new MPValue();
    MPValue q = new MPValue();
    // delta = -b/(3a) is the shift x = t + delta that removes the t^2 term; it stays 0 when b is
    // zero because it starts as a copy of b.
    MPValue delta = new MPValue(cubicB);
    if (!delta.isZero()) {
      delta.divInPlace(cubicA).divInPlace(3.0).negateInPlace();

      MPValue bSqr = cubicB.sqr();
      MPValue aSqr = cubicA.sqr();
      p.set(cubicA);
      // p = (3ac - b^2)/(3a^2), the t coefficient of the depressed cubic t^3 + p*t + q.
      p.mulInPlace(cubicC).mulInPlace(3.0).subInPlace(bSqr).divInPlace(aSqr).divInPlace(3.0);

      // q = (2b^3 - 9abc + 27a^2*d)/(27a^3), built term by term: ldexp(1) doubles b^3, then 9abc
      // is subtracted and 27a^2*d added before the divisions.
      q.set(bSqr);
      q.mulInPlace(cubicB);
      q = q.ldexp(1);
      temp.set(cubicA);
      temp.mulInPlace(cubicB).mulInPlace(cubicC).mulInPlace(9.0);
      q.subInPlace(temp);
      temp.set(aSqr);
      temp.mulInPlace(cubicD).mulInPlace(27.0);
      q.addInPlace(temp);
      q.divInPlace(aSqr).divInPlace(cubicA).divInPlace(27.0);
    } else {
      // With b = 0 the cubic is already depressed, so dividing by a is enough to make it monic.
      p.set(cubicC);
      p.divInPlace(cubicA);
      q.set(cubicD);
      q.divInPlace(cubicA);
    }

    // With p = 0 the equation is t^3 = -q, so t is the real cube root of -q; when q is also 0
    // there is a triple root at delta.
    if (p.isZero()) {
      MPValue t;
      t = new MPValue(q);
      t.negateInPlace();
      if (t.isZero()) {
        rootsOut[rootsOutOffset].set(delta);
        return filterRoots(rangeOfInterest, bitsOfPrecision, rootsOut, 1);
      } else {
        rootsOut[rootsOutOffset] = t.cubicRoot(bitsOfPrecision).add(delta);
        return filterRoots(rangeOfInterest, bitsOfPrecision, rootsOut, 1);
      }
    }

    // D = q^2/4 + p^3/27 is the discriminant of the depressed cubic, with ldexpInPlace(-2)
    // dividing by 4. Example: t^3 - 3t + 2 has p = -3, q = 2 and D = 1 - 1 = 0.
    MPValue D = new MPValue(q);
    D.sqrInPlace().ldexpInPlace(-2);
    temp.set(p);
    temp.sqrInPlace().mulInPlace(p).divInPlace(27.0);
    D.addInPlace(temp);
    // D = 0 gives a simple root t = 3q/p and a double root -3q/(2p). For t^3 - 3t + 2 these are
    // 3*2/(-3) = -2 and 1, each then shifted by delta.
    if (D.isZero()) {
      rootsOut[rootsOutOffset].set(q);
      rootsOut[rootsOutOffset].mulInPlace(3.0).divInPlace(p);
      rootsOut[rootsOutOffset + 1].set(rootsOut[rootsOutOffset]);
      // rootsOut[rootsOutOffset+1] = -rootsOut[rootsOutOffset]/2
      rootsOut[rootsOutOffset + 1].negateInPlace();
      rootsOut[rootsOutOffset + 1].ldexpInPlace(-1);

      rootsOut[rootsOutOffset].addInPlace(delta);
      rootsOut[rootsOutOffset + 1].addInPlace(delta);
      return filterRoots(rangeOfInterest, bitsOfPrecision, rootsOut, 2);
    }

    // D > 0 leaves one real root, t = cbrt(-q/2 + sqrt(D)) + cbrt(-q/2 - sqrt(D)); the square and
    // cube roots are taken at eight bits more than requested and cut back by filterRoots.
    if (D.GZ()) {
      // D = sqrt(D)
      D.sqrtInPlace(bitsOfPrecision + 8);
      // rootsOut[rootsOutOffset] = (-q/2+sqrt(D))^(1/3)
      temp.set(q);
      temp.ldexpInPlace(-1).negateInPlace();
      // temp now -q/2

      temp.addInPlace(D);
      rootsOut[rootsOutOffset] = temp.cubicRoot(bitsOfPrecision + 8);

      temp.set(q);
      temp.ldexpInPlace(-1).negateInPlace();
      temp.subInPlace(D);
      rootsOut[rootsOutOffset].addInPlace(temp.cubicRoot(bitsOfPrecision + 8));
      rootsOut[rootsOutOffset].addInPlace(delta);
      return filterRoots(rangeOfInterest, bitsOfPrecision, rootsOut, 1);
    }
    // should be p<0
    temp.set(p);
    // D < 0 requires p < 0, so -p/3 is non-negative. Its square roots ±sqrt(-p/3) are where the
    // derivative 3t^2 + p vanishes, and adding delta moves them to the critical points r1 <= r2 of
    // the original cubic.
    temp.divInPlace(3.0).negateInPlace(); // temp now -p/3
    GeometryException.releaseAssert(temp.GEZ());
    MPValue r2 = temp.sqrt(bitsOfPrecision + 8);
    MPValue r1 = new MPValue(r2);
    r1.negateInPlace();
    r1.addInPlace(delta);
    r2.addInPlace(delta);

    // An empty range is treated as the whole double range, so the outer pieces still have finite
    // ends.
    MPValue vMin = new MPValue(
        rangeOfInterest.isEmpty() ? -NumberUtils.doubleMax() : rangeOfInterest.vmin);
    MPValue vMax = new MPValue(
        rangeOfInterest.isEmpty() ? NumberUtils.doubleMax() : rangeOfInterest.vmax);

    // poly1 is the cubic, with coefficients added from the constant term up; poly2 is its
    // derivative, which polishZero_ uses for Newton steps.
    MPPolynomial<MPValue> poly1 = new MPPolynomial<MPValue>(cubicD);
    poly1.addElement(cubicC);
    poly1.addElement(cubicB);
    poly1.addElement(cubicA);
    MPPolynomial<MPValue> poly2 = new MPPolynomial<MPValue>(poly1);
    poly2.derivative();

    int k = 0;

    // The breakpoints are vMin, the critical points lying strictly inside the range, and vMax.
    // They split the range into up to three pieces on each of which the cubic is monotone, so each
    // piece holds at most one root.
    MPValue intervals[] = { new MPValue(), new MPValue(), new MPValue(), new MPValue() };
    intervals[k++].set(vMin);
    if (r1.gt(vMin) && r1.lt(vMax))
      intervals[k++] = r1;

    if (r2.gt(vMin) && r2.lt(vMax))
      intervals[k++] = r2;

    intervals[k++].set(vMax);

    // The first root is refined to three times the requested bits before the cubic is divided by
    // (x - root) to get the other two.
    int firstRootBitsOfPrecision = bitsOfPrecision * 3;

    // e becomes a power of the double epsilon covering at least firstRootBitsOfPrecision bits,
    // either by squaring (doubling bits) or by multiplying in one more epsilon (adding 52).
    // Example: 30 requested bits need 90; since 2*52 = 104 > 90, one more epsilon gives e = eps^2
    // and bits = 104, and the two guard bits make 106.
    int bits = 52;
    double e = NumberUtils.doubleEps();
    while (bits < firstRootBitsOfPrecision) {
      if (2 * bits > firstRootBitsOfPrecision) {
        e = e * NumberUtils.doubleEps();
        bits += 52;
      } else {
        e *= e;
        bits *= 2;
      }
    }

    bits += 2;

    int c = 0;
    boolean haveMore = false;
    // Only the leftmost piece holding a root is polished; haveMore records whether pieces remain
    // to its right that could hold the other two roots.
    for (int i = 1; i < k; i++) {
      boolean found = Impl.polishZero_(poly1, poly2, intervals[i - 1], intervals[i], e, bits,
          rootsOut[rootsOutOffset]);
      if (found) {
        c = 1;
        if (i + 1 < k)
          haveMore = true;

        break;
      }
    }

    if (c == 0)
      return 0;

    // factorize poly1 = (x-rootsOut[rootsOutOffset])*poly_
    // and solve quadratic for poly_

    if (haveMore) {
      // r = x - root, built as the constant -root followed by the x coefficient 1. Dividing the
      // cubic by it must leave a quadratic quotient and a constant remainder, which the release
      // asserts check. The quotient's roots are written after the first root.
      MPPolynomial<MPValue> r = new MPPolynomial<MPValue>(rootsOut[rootsOutOffset]);
      r.negateInPlace();
      r.addElement(new MPValue(1)); // r = x-root[0]

      MPPolynomial<MPValue> quadraticPolynomial = new MPPolynomial<MPValue>(new MPValue(0)),
          m = new MPPolynomial<MPValue>(new MPValue(0));

      poly1.div(r, quadraticPolynomial, m);

      GeometryException.releaseAssert(quadraticPolynomial.power() == 2);
      GeometryException.releaseAssert(m.power() == 0);
      int n = quadraticRealRoots(quadraticPolynomial.getElement(2),
          quadraticPolynomial.getElement(1), quadraticPolynomial.getElement(0), bitsOfPrecision,
          rangeOfInterest, false, rootsOut, rootsOutOffset + 1);

      GeometryException.releaseAssert(n >= 0 && n <= 2);
      c += n;
    }

    return filterRoots(rangeOfInterest, bitsOfPrecision, rootsOut, c);
  }

  /**
   * Solves a*x^2 + b*x + c = 0 into rootsOut from rootsOutOffset and returns how many roots are
   * kept, in ascending order; in the general branch an empty range keeps every real root.
   */
  final static int quadraticRealRoots(MPValue a, MPValue b, MPValue c, int bitsOfPrecision,
      Envelope1D rangeOfInterest, boolean rootAtOne, MPValue[] rootsOut, int rootsOutOffset) {

    // With a = 0 the equation is b*x + c = 0; if rootAtOne is set its root must be 1, otherwise
    // monicRealRoots solves it.
    if (a.isZero()) {
      // degenerates to a monic polynomial of one lower power

      if (rootAtOne) { // X==1
        rootsOut[rootsOutOffset].set(1);
        if (!rangeOfInterest.contains(1.0))
          return 0;
        else
          return 1;
      }

      int res;
      res = monicRealRoots(b, c, rangeOfInterest, rootsOut[rootsOutOffset]);
      return res;
    }

    // The product of the roots is c/a, so with one root at 1 the other is c/a. When c equals a
    // both roots are 1 and only one is reported. Example: 2x^2 - 5x + 3 has roots 1 and 3/2.
    if (rootAtOne) {
      // find other root
      int count = 2;
      rootsOut[rootsOutOffset].set(1);

      if (c.isEqual(a)) {
        rootsOut[rootsOutOffset + 1].set(1);
        count = 1;
      } else {
        rootsOut[rootsOutOffset + 1].set(c);
        rootsOut[rootsOutOffset + 1].divInPlace(a);
      }

      if (!rangeOfInterest.contains(rootsOut[rootsOutOffset + 1].value()))
        count = 1;

      // If 1 is outside the range, the other root is copied into the first slot so that kept roots
      // stay at the front.
      if (!rangeOfInterest.contains(rootsOut[rootsOutOffset].value())) {
        count--;
        rootsOut[rootsOutOffset].set(rootsOut[rootsOutOffset + 1]);
      }

      if (count == 2 && rootsOut[rootsOutOffset].value() > rootsOut[rootsOutOffset + 1].value())
        CppUtils.swap(rootsOut, rootsOutOffset, rootsOutOffset + 1);

      return count;
    }

    MPValue b2 = new MPValue(b);
    b2.sqrInPlace();
    // discriminant = b^2 - 4ac, with ldexpInPlace(2) multiplying ac by 4; a negative value means
    // no real roots.
    MPValue discriminant = new MPValue(a);
    discriminant.mulInPlace(c).ldexpInPlace(2).negateInPlace().addInPlace(b2);
    if (discriminant.LZ())
      return 0;

    // j counts number of found roots so far
    int j = 0;
    // Two guard bits are carried through the square root and v2 before the roots are cut to
    // bitsOfPrecision.
    int bits = bitsOfPrecision + 2;
    MPValue sqrtDiscriminant = discriminant.sqrt(bits);
    // v2 = -(b + sign(b)*sqrt(D))/2 adds two terms of the same sign, so no cancellation occurs;
    // the roots are v2/a and c/v2, whose product is c/a. Example: x^2 - 3x + 2 gives D = 1 and v2
    // = 2, so the roots are 2/1 = 2 and 2/2 = 1, swapped into 1, 2.
    MPValue v2 = new MPValue(sqrtDiscriminant);
    if (b.LZ())
      v2.negateInPlace();
    v2.addInPlace(b); // v2 = b+sign(b)*sqrt(discriminant)
    v2.limitPrecision(bits);
    v2.ldexpInPlace(-1);
    v2.negateInPlace(); // v2 = -(b+sign(b)*sqrt(discriminant))/2
    rootsOut[rootsOutOffset].set(v2); // rootsOut[rootsOutOffset] = v2/a
    rootsOut[rootsOutOffset].divInPlace(new MPValue(a, bits));
    rootsOut[rootsOutOffset].limitPrecision(bitsOfPrecision);

    if (rangeOfInterest.isEmpty() || rangeOfInterest.contains(rootsOut[rootsOutOffset].value()))
      j++;

    // A zero sqrt(D) means a double root, which is reported once; for v2 = 0 the quotient c/v2 is
    // not taken.
    if (sqrtDiscriminant.isZero() || v2.isZero())
      return j;

    // The second root is written at offset j, so when the first root fell outside the range it is
    // overwritten.
    rootsOut[rootsOutOffset + j].set(c);
    rootsOut[rootsOutOffset + j].divInPlace(v2);
    rootsOut[rootsOutOffset + j].limitPrecision(bitsOfPrecision);

    if (rangeOfInterest.isEmpty() || rangeOfInterest.contains(rootsOut[rootsOutOffset + j].value()))
      j++;

    if (j == 2 && rootsOut[rootsOutOffset].gt(rootsOut[rootsOutOffset + 1]))
      CppUtils.swap(rootsOut, rootsOutOffset, rootsOutOffset + 1);

    return j;
  }

  /**
   * Solves a*x + b = 0 into rootOut. Returns -1 when both coefficients are zero, 0 when only a is
   * zero or the root lies outside a nonempty range, and 1 otherwise. Example: a = 2, b = -4 gives
   * the root 2.
   */
  final static int monicRealRoots(MPValue a, MPValue b, Envelope1D rangeOfInterest, MPValue rootOut) {
    if (a.isZero()) {
      // polynomial is just the constant b
      return b.isZero() ? -1 : 0;
    } else {
      // single root -b/a
      rootOut.set(b);
      rootOut.negateInPlace();
      rootOut.divInPlace(a);
      if (rangeOfInterest.isEmpty())
        return 1;

      return rangeOfInterest.contains(rootOut.value()) ? 1 : 0;
    }
  }

  /**
   * Solves a*x^4 + b*x^3 + c*x^2 + d*x + e = 0 into rootsOut from index 0. The exact cases (zero
   * leading coefficient, root at 0, root at 1) reduce to cubicRealRoots. The general quartic goes
   * to solvePowerN_ with a tolerance scaled to the size of its roots.
   */
  final static int quarticRealRoots(MPValue a, MPValue b, MPValue c, MPValue d, MPValue e,
      int bitsOfPrecision, Envelope1D rangeOfInterest, boolean rootAtOne, MPValue[] rootsOut) {
    int res;

    if (a.isZero()) {
      // The polynomial degenerates to a cubic
      return cubicRealRoots(b, c, d, e, bitsOfPrecision, rangeOfInterest, rootAtOne, rootsOut, 0);
    }

    // A zero constant term makes 0 a root. It is stored first when in range, the cubic a*x^3 +
    // b*x^2 + c*x + d supplies the rest, and filterRes drops repeats of the first entry.
    if (e.isZero()) {
      // e is zero, so one of the roots is 0
      int count = 0;
      if (rangeOfInterest.contains(0.0)) {
        rootsOut[0].set(0);
        count = 1;
      }

      res = cubicRealRoots(a, b, c, d, bitsOfPrecision, rangeOfInterest, rootAtOne, rootsOut,
          count);
      return filterRes(rootsOut, 0, res, count);
    }

    MPPolynomial<MPValue> poly1 = new MPPolynomial<MPValue>(e);
    poly1.addElement(d);
    poly1.addElement(c);
    poly1.addElement(b);
    poly1.addElement(a);

    if (rootAtOne) {
      {
        int count = 0;
        if (rangeOfInterest.contains(1.0)) {
          rootsOut[0].set(1.0);
          count = 1;
        }

        // Synthetic division by x - 1 leaves the cubic quotient q. Coefficients above its actual
        // power are read as 0, and q's value at 1 tells the cubic solver whether 1 is a repeated
        // root.
        MPPolynomial<MPValue> r = new MPPolynomial<MPValue>(new MPValue(-1));
        r.addElement(new MPValue(1));
        MPPolynomial<MPValue> q = new MPPolynomial<MPValue>(new MPValue(0)),
            m = new MPPolynomial<MPValue>(new MPValue(0));
        poly1.div(r, q, m);

        MPValue aa = (q.power() == 3 ? q.getElement(3) : new MPValue(0));
        MPValue bb = (q.power() >= 2 ? q.getElement(2) : new MPValue(0));
        MPValue cc = (q.power() >= 1 ? q.getElement(1) : new MPValue(0));
        MPValue dd = q.getElement(0);

        boolean ro = q.evaluate(new MPValue(1)).isZero();
        res = cubicRealRoots(aa, bb, cc, dd, bitsOfPrecision, rangeOfInterest, ro, rootsOut, count);
        return filterRes(rootsOut, 0, res, count);
      }
    }

    if (poly1.getElement(0).isZero()) {
      // at least one root is 0
      int count = 0;
      if (rangeOfInterest.contains(0.0)) {
        count = 1;
        rootsOut[0].set(0.0);
      }

      while (poly1.getElement(0).isZero() && poly1.power() > 0)
        poly1.shiftRight(1);

      MPValue aa = (poly1.power() == 3 ? poly1.getElement(3) : new MPValue(0));
      MPValue bb = (poly1.power() >= 2 ? poly1.getElement(2) : new MPValue(0));
      MPValue cc = (poly1.power() >= 1 ? poly1.getElement(1) : new MPValue(0));
      MPValue dd = poly1.getElement(0);

      res = cubicRealRoots(aa, bb, cc, dd, bitsOfPrecision, rangeOfInterest, false, rootsOut, count);
      if (res > 0)
        count += res;

      Arrays.sort(rootsOut, 0, count,
          (MPValue v1, MPValue v2) -> v1.lt(v2) ? -1 : (v1.gt(v2) ? 1 : 0));

      return count;
    }

    // err becomes a power of the double epsilon covering bitsOfPrecision bits, as in
    // cubicRealRoots but without the factor of three. Example: 100 bits gives err = eps^2 and bits
    // = 104, then 106 with the guard bits.
    int bits = 52;
    double err = NumberUtils.doubleEps();

    while (bits < bitsOfPrecision) {
      if (2 * bits > bitsOfPrecision) {
        err = err * NumberUtils.doubleEps();
        bits += 52;
      } else {
        err *= err;
        bits *= 2;
      }
    }

    bits += 2;

    // The absolute tolerance is err times the smaller of the Cauchy root bound and the largest
    // range endpoint magnitude, so it scales with the largest root that can matter.
    MPValue v1 = Impl.rootsBound(poly1);
    MPValue v2 = new MPValue(
        Math.max(Math.abs(rangeOfInterest.vmax), Math.abs(rangeOfInterest.vmin)));
    err = (v1.lt(v2) ? v1 : v2).mul(new MPValue(err)).toDouble();

    return Impl.solvePowerN_(poly1, rangeOfInterest, err, bits, rootAtOne, false, rootsOut, 4);
  }

  /**
   * When the range is nonempty, moves the in-range roots to the front in their current order. It
   * then sorts up to three entries with a three-comparison network (0-1, 0-2, 1-2) and limits each
   * to bitsOfPrecision. Returns the kept count; an empty range keeps all count entries.
   */
  private static int filterRoots(Envelope1D rangeOfInterest, int bitsOfPrecision, MPValue[] roots,
      int count) {
    int c = count;

    if (!rangeOfInterest.isEmpty()) {
      c = 0;
      for (int i = 0; i < count; i++) {
        if (rangeOfInterest.contains(roots[i].value())) {
          if (c != i)
            roots[c] = roots[i];

          c++;
        }
      }
    }

    if (c > 1) {
      if (roots[0].gt(roots[1]))
        CppUtils.swap(roots, 0, 1);
      if (c > 2) {
        if (roots[0].gt(roots[2]))
          CppUtils.swap(roots, 0, 2);

        if (roots[1].gt(roots[2]))
          CppUtils.swap(roots, 1, 2);
      }
    }

    for (int i = 0; i < c; i++)
      roots[i].limitPrecision(bitsOfPrecision);

    return c;
  }

  /**
   * Treats rootsOut[0 .. nKnownRoots + nRoots) as one list and removes each later entry equal to
   * rootsOut[0] by swapping it with the last entry and shrinking the list. The index is retried,
   * because a new value now sits there. It then sorts from offset and returns the new count; when
   * nRoots is not positive only the nKnownRoots stored roots count. Example: known root 0 plus
   * cubic roots {0, 2} gives n = 3, and the repeated 0 is dropped, leaving 2.
   */
  private static int filterRes(MPValue[] rootsOut, int offset, int nRoots, int nKnownRoots) {
    if (nRoots > 0) {
      int n = nKnownRoots + nRoots;
      // drop roots equal to the first one
      for (int i = 1; i < n; i++) {
        if (rootsOut[i].isEqual(rootsOut[0])) {
          // remove i
          CppUtils.swap(rootsOut, i, n - 1);
          n--;
          i--;
        }
      }

      nKnownRoots = n;
    }

    Arrays.sort(rootsOut, offset, nKnownRoots,
        (MPValue v1, MPValue v2) -> v1.lt(v2) ? -1 : (v1.gt(v2) ? 1 : 0));

    return nKnownRoots;
  }

  /**
   * Holds the numeric building blocks of the general solver: Newton-bisection polishing, degree-N
   * bracketing, the Cauchy bound and the closed-form degree 1 and 2 solvers.
   */
  static private class Impl {
    /**
     * Finds a root of func in [minr, maxr] by a safeguarded Newton iteration that falls back to
     * bisection and keeps a sign-change bracket throughout. When the ends do not straddle a sign
     * change, it returns the end with the smaller |f|, with true only if f is exactly zero there.
     * Otherwise it stores the final iterate in root and returns true, throwing after 300
     * iterations.
     */
    static boolean polishZero_(MPPolynomial<MPValue> func, MPPolynomial<MPValue> funcDeriv,
        MPValue minr, MPValue maxr, double tolerance, int bitsOfPrecision, MPValue root) {

      assert (minr.lte(maxr)); // Perform an interval based Newton + bisect zero of a
      // polynomial

      MPValue a = new MPValue(minr);
      MPValue b = new MPValue(maxr);
      a.limitPrecision(bitsOfPrecision);
      b.limitPrecision(bitsOfPrecision);

      MPValue fa = func.evaluate(a);
      fa.limitPrecision(bitsOfPrecision + 2);

      MPValue fb = func.evaluate(b);
      fb.limitPrecision(bitsOfPrecision + 2);

      if ((fa.GEZ() && fb.GEZ()) || (fa.LEZ() && fb.LEZ())) {
        if (fa.absLessAbs(fb)) {
          root.set(a);
          return fa.isZero();
        }

        root.set(b);
        return fb.isZero();
      }

      // The bracket is oriented so that a is the end with f < 0 and b the end with f > 0. lo and
      // hi are the same objects as the numerically smaller and larger ends, so a.set and b.set
      // below also move lo and hi as the bracket shrinks.
      boolean swapped = fb.LZ();

      if (swapped) {
        MPValue temp = fa;
        fa = fb;
        fb = temp;

        temp = a;
        a = b;
        b = temp;
      }

      MPValue lo = !swapped ? a : b;
      MPValue hi = !swapped ? b : a;

      MPValue x = a.add(b).ldexpInPlace(-1);
      x.limitPrecision(bitsOfPrecision);

      MPValue dxOld = b.sub(a);
      dxOld.limitPrecision(bitsOfPrecision);
      dxOld.absInPlace();

      MPValue dx = new MPValue(dxOld);

      MPValue f = func.evaluate(x);
      MPValue df = funcDeriv.evaluate(x);

      MPPolynomial<MPValue> polynomial = new MPPolynomial<MPValue>(func);
      MPPolynomial<MPValue> polynomialDeriv = new MPPolynomial<MPValue>(funcDeriv);

      // Looks for the smallest multiple of 64 bits at which truncated copies of func and its
      // derivative still evaluate at x within relative error 2^-(bitsOfPrecision+2) of the full
      // values. If such a precision is found, the truncated copies drive the iteration; otherwise
      // they are reset to full precision.
      int bits = Math.max(func.maxBits(), funcDeriv.maxBits());
      MPValue e = new MPValue(1);
      e.ldexpInPlace(-(bitsOfPrecision + 2));

      for (int i = 64; i < bits; i = Math.min(i + 64, bits)) {
        polynomial.limitPrecision(i);
        polynomialDeriv.limitPrecision(i);

        MPValue ff = polynomial.evaluate(x);
        MPValue dff = polynomialDeriv.evaluate(x);
        MPValue err = ff.sub(f);
        MPValue err2 = dff.sub(df);

        if ((err.div(f)).absInPlace().lt(e)
            && (df.isZero() || (err2.div(df)).absInPlace().lt(e)))
          break;

        polynomial.set(func);
        polynomialDeriv.set(funcDeriv);
      }

      f.limitPrecision(bitsOfPrecision + 2);
      df.limitPrecision(bitsOfPrecision + 2);

      // Newton is tried first, because bisectCount starts at its maximum. Once bisection is chosen
      // it runs four steps in a row before Newton is retried. tol is a quarter of the requested
      // tolerance.
      int bisectState = 1;
      int bisectMaxCount = 4;
      int bisectCount = bisectMaxCount;
      int nrState = 2;
      int nrMultiplicity = 1;
      int nrIntervalNoDecrease = 0;
      int nrCount = 0;

      int state = bisectState;
      int maxIterToSwitchToBisection = 32;
      MPValue tol = new MPValue(tolerance * 0.25);
      MPValue half001 = new MPValue(0.5001);
      int iter = 0;
      int MAX_ITER = 300;

      while (++iter < MAX_ITER) {
        // Bisection is forced when the derivative is zero, when Newton failed to shrink the
        // bracket twice in a row, after 32 iterations on any such failure, or while a bisection
        // run is still under four steps.
        boolean bisect = (iter > maxIterToSwitchToBisection && nrIntervalNoDecrease > 0)
            || df.isZero() || (state == nrState && nrIntervalNoDecrease > 1)
            || (state == bisectState && bisectCount < bisectMaxCount);

        if (!bisect) {
          state = nrState;
          // After more than one Newton step, a step f/df larger than an eighth of the previous
          // step indicates slow convergence toward a multiple root. The multiplicity guess is then
          // raised and multiplies later steps; each bisection lowers it again.
          if (nrCount > 1) {
            MPValue d = dxOld.mul(df);
            d.absInPlace();
            d.ldexpInPlace(-3);

            if (d.absLessAbs(f))
              nrMultiplicity++;
          }
        } else {
          state = bisectState;
          if (nrMultiplicity > 1)
            nrMultiplicity--;
        }

        dxOld.set(dx);
        MPValue xold = new MPValue(x);
        boolean doBreak = false;

        if (state == bisectState) {
          boolean stepped = false;
          // When Newton has left x on a bracket end and the bracket is more than 32 times the last
          // step wide, x moves 16 times the last step inward instead of bisecting.
          if (nrCount > 2) {
            // after several Newton steps, move off an interval end by a small step
            MPValue smallStep = new MPValue(dxOld);
            smallStep.absInPlace();
            smallStep.ldexpInPlace(4);

            if (hi.sub(lo).ldexpInPlace(-1).gt(smallStep)) {
              if (x.isEqual(lo)) {
                xold.set(x);
                x = lo.add(smallStep);
                x.limitPrecision(bitsOfPrecision);
                dx = x.sub(xold);
                stepped = true;
              } else if (x.isEqual(hi)) {
                xold.set(x);
                x = hi.sub(smallStep);
                x.limitPrecision(bitsOfPrecision);
                dx = x.sub(xold);
                stepped = true;
              }
            }
          }

          if (!stepped) {
            // bisection step
            dx = b.sub(a);
            dx.ldexpInPlace(-1);
            dx.limitPrecision(bitsOfPrecision);
            xold.set(x);
            x = a.add(dx);
            x.limitPrecision(bitsOfPrecision);

            assert (lo.lte(hi));
            if (x.lt(lo))
              x.set(lo);
            else if (x.gt(hi))
              x.set(hi);

            assert (x.gte(lo) && x.lte(hi));

            doBreak = a.isEqual(x) || b.isEqual(x);
          }
        } else {
          assert (state == nrState);

          // Newton step x -= m*f/df. A step leaving the bracket is retried with a smaller
          // multiplicity; with multiplicity 1 it is clamped to the violated end, and dx then holds
          // the distance actually moved.
          for (;;) {
            dx = f.div(df);
            dx.limitPrecision(bitsOfPrecision);

            if (nrMultiplicity != 1)
              dx.mulInPlace(nrMultiplicity);

            xold.set(x);
            x.subInPlace(dx);
            x.limitPrecision(bitsOfPrecision);

            doBreak = x.isEqual(xold);
            if (x.lt(lo)) {
              if (nrMultiplicity > 1) {
                x.set(xold);
                nrMultiplicity--;
                continue;
              }

              dx = xold.sub(lo);
              x.set(lo);
              break;
            }

            if (x.gt(hi)) {
              if (nrMultiplicity > 1) {
                x.set(xold);
                nrMultiplicity--;
                continue;
              }

              dx = xold.sub(hi);
              x.set(hi);
              break;
            }

            break;
          }
        }

        // Converged when a step cannot move x or is shorter than tol; f is refreshed only if x
        // changed.
        if (doBreak || dx.absLessAbs(tol)) {
          if (!xold.isEqual(x)) {
            f = polynomial.evaluate(x);
            f.limitPrecision(bitsOfPrecision + 2);
          }

          break;
        }

        f = polynomial.evaluate(x);
        f.limitPrecision(bitsOfPrecision + 2);

        df = polynomialDeriv.evaluate(x);
        df.limitPrecision(bitsOfPrecision + 2);

        assert (((x.gte(a) && x.lte(b)) || (x.gte(b) && x.lte(a))));

        MPValue oldA = new MPValue(a), oldB = new MPValue(b);

        // Since a is kept as the negative end, a point with f < 0 replaces a and any other point
        // replaces b, so the bracket keeps its sign change.
        if (f.LZ()) {
          fa = f;
          a.set(x);
        } else {
          fb = f;
          b.set(x);
        }

        assert (swapped ? b.lte(a) : a.lte(b));

        // A Newton step counts as non-decreasing when it left both ends unchanged or, after two
        // Newton steps, was not shorter than about half the previous step (the 0.5001 factor).
        if (state == nrState && ((a.isEqual(oldA) && b.isEqual(oldB))
            || (nrCount > 1 && !dx.absLessAbs(half001.mul(dxOld)))))
          nrIntervalNoDecrease++;
        else
          nrIntervalNoDecrease = 0;

        if (state == bisectState) {
          bisectCount++;
          nrCount = 0;
        } else {
          bisectCount = 0;
          nrCount++;
        }
      }

      if (iter >= MAX_ITER)
        GeometryException.throwInternalErrorException("RootFinder iterations exceeded");

      root.set(x);
      return true;
    }

    /**
     * Finds the roots of a polynomial of degree above 2 by bracketing, starting from its
     * lowest-degree derivatives. The roots of each derivative split the range into pieces where
     * the derivative one degree higher is monotone, so each piece holds at most one of that
     * derivative's roots. Candidates from all levels collect in maybeRoots, and the final pass
     * polishes each piece of the polynomial itself and checks candidates with isRootN_. Roots at 0
     * and 1 are removed first and added back at the end.
     */
    static int solvePowerN_(MPPolynomial<MPValue> inputPoly_, Envelope1D interval, double tolerance,
        int bitsOfPrecision, boolean rootAtOne, boolean addSuspiciousRoots, MPValue[] rootsOut,
        int rootsSize) {

      GeometryException.releaseAssert((tolerance > 0.0));
      GeometryException.releaseAssert((rootsSize >= inputPoly_.power()));
      assert (inputPoly_.power() > 2);

      ArrayList<MPValue> maybeRoots = new ArrayList<>();
      ArrayList<HelperDataStructures.Pair<MPValue, MPValue>> intervals = new ArrayList<>();

      MPPolynomial<MPValue> polyDerivPrev = new MPPolynomial<MPValue>(new MPValue(0));
      MPPolynomial<MPValue> polyDeriv = new MPPolynomial<MPValue>(new MPValue(0));
      MPPolynomial<MPValue> polyDerivNext = new MPPolynomial<MPValue>(new MPValue(0));

      MPValue rootTol = new MPValue(tolerance);
      MPValue vmin = new MPValue(interval.vmin);
      MPValue vmax = new MPValue(interval.vmax);
      MPValue vminInflated = vmin.sub(rootTol); // tolerance so that roots that would fall out
                                                // of interval on both sides due to rounding would
                                                // be preserved.
      MPValue vmaxInflated = vmax.add(rootTol);

      // shrink vminInflated and vmaxInflated to be within max possible roots range
      // (+/-maxBound)
      MPValue maxBound = rootsBound(inputPoly_);
      MPValue minBound = new MPValue(maxBound);
      minBound.negateInPlace();

      // The inflated range is clipped to ±maxBound widened by the tolerance; a range lying wholly
      // beyond the bound holds no root, so 0 is returned.
      if (vminInflated.lt(minBound))
        vminInflated = minBound.sub(rootTol);
      else if (vminInflated.gt(maxBound))
        return 0;

      if (vmaxInflated.gt(maxBound))
        vmaxInflated = maxBound.add(rootTol);
      else if (vmaxInflated.lt(minBound))
        return 0;

      MPPolynomial<MPValue> polynomial = inputPoly_;

      MPPolynomial<MPValue> dummyPoly = null;

      // Factors of (x - 1) are divided out repeatedly, with the reduced polynomial held in
      // dummyPoly rather than in inputPoly_; 1 is added back at the end.
      if (rootAtOne) {
        // divide out all roots at 1
        MPValue one = new MPValue(1);
        MPPolynomial<MPValue> rpoly = new MPPolynomial<MPValue>(new MPValue(-1));
        rpoly.addElement(one);

        dummyPoly = new MPPolynomial<MPValue>(polynomial);
        polynomial = dummyPoly;

        MPPolynomial<MPValue> q = new MPPolynomial<MPValue>(new MPValue(0)),
            m = new MPPolynomial<MPValue>(new MPValue(0));

        inputPoly_.div(rpoly, q, m);
        dummyPoly.set(q);

        while (polynomial.evaluate(one).isZero()) {
          polynomial.div(rpoly, q, m);
          dummyPoly.set(q);
        }
      }

      boolean rootAtZero = false;
      // Factors of x are shifted out in the same way, leaving a nonzero constant term; 0 is added
      // back at the end.
      if (polynomial.power() > 0 && polynomial.getElement(0).isZero()) {
        rootAtZero = true;
        if (dummyPoly == null) {
          dummyPoly = new MPPolynomial<MPValue>(polynomial);
          polynomial = dummyPoly;
        }

        while (polynomial.getElement(0).isZero())
          dummyPoly.shiftRight(1);
      }

      // Each derivative level uses two fewer bits and twice the tolerance of the level above.
      // Example: degree 5, 53 bits and tolerance t start at 65 bits and t/128. The linear level
      // then uses 63 bits and t/64, and the first derivative 57 bits and t/8. The final pass uses
      // the caller's tolerance and bits.
      int bits = bitsOfPrecision + polynomial.power() * 2 + 2;

      double tol = tolerance / Math.pow(2.0, polynomial.power() + 2);
      int intervalBits = bits;

      // add containment of 0, if it is a root
      MPValue zero = new MPValue(0);
      // 0 joins the candidates when it lies inside the inflated range and any coefficient below
      // the leading one is zero; isRootN_ decides later whether it is kept.
      if (zero.gt(vminInflated) && zero.lt(vmaxInflated)) {
        int p = polynomial.power();
        for (int i = 0; i < p; i++) {
          if (polynomial.getElement(i).isZero()) {
            maybeRoots.add(zero.copy());
            break;
          }
        }
      }

      // deriv counts down from power - 1, so polynomial.derivative(deriv) has degree power -
      // deriv: first linear, then quadratic, then higher. After a level, polyDerivPrev holds that
      // level's polynomial, which serves as the derivative at the next level.
      for (int deriv = polynomial.power() - 1; deriv > 0; deriv--) {
        tol *= 2;
        bits -= 2;
        intervalBits -= 2;

        if (polynomial.power() - deriv == 1) // Starting to treat the linear case
        {
          polyDeriv = polynomial.derivative(deriv);
          // The linear level's root is the critical point of the quadratic level; it is kept only
          // if strictly inside the inflated range and nonzero, since zero is added separately.
          int n = solvePower1_(polyDeriv, rootsOut, rootsSize);
          if (n == 1) {
            if (rootsOut[0].gt(vminInflated) && rootsOut[0].lt(vmaxInflated)
                && !rootsOut[0].isZero())
              maybeRoots.add(rootsOut[0].copy());

            polyDerivPrev = polyDeriv;
            polyDerivNext = polynomial.derivative(deriv - 1);
          }
        } else if (polynomial.power() - deriv == 2) // Quadratic
        {
          // The quadratic level's roots, together with earlier candidates, are sorted and turned
          // into gap intervals. These run from vminInflated to the first candidate minus rootTol,
          // between candidates padded by rootTol, and on to vmaxInflated. With no candidates, the
          // whole inflated range is one interval.
          polyDeriv = polynomial.derivative(deriv);
          int n = solvePower2_(polyDeriv, bits, rootsOut, rootsSize);
          GeometryException.releaseAssert(n >= 0 && n <= 2);

          for (int i = 0; i < n; i++) {
            if (rootsOut[i].gt(vminInflated) && rootsOut[i].lt(vmaxInflated)
                && !rootsOut[i].isZero())
              maybeRoots.add(rootsOut[i].copy());
          }

          if (maybeRoots.size() > 1) {
            maybeRoots.sort((MPValue v1,
                MPValue v2) -> (v1.lt(v2) ? -1 : v1.gt(v2) ? 1 : 0));
          }

          MPValue v;
          if (maybeRoots.size() > 0) {
            v = maybeRoots.get(0).sub(rootTol);
            v.limitPrecision(intervalBits);
            intervals.add(new HelperDataStructures.Pair<MPValue, MPValue>(vminInflated, v));

            MPValue nextVal = new MPValue(
                maybeRoots.size() == 1 ? vmaxInflated : maybeRoots.get(1).sub(rootTol));
            v = maybeRoots.get(0).add(rootTol);
            v.limitPrecision(intervalBits);
            nextVal.limitPrecision(intervalBits);
            intervals
                .add(new HelperDataStructures.Pair<MPValue, MPValue>(v, nextVal));

            if (maybeRoots.size() > 1) {
              nextVal = maybeRoots.size() == 2 ? vmaxInflated
                  : maybeRoots.get(2).sub(rootTol);
              nextVal.limitPrecision(intervalBits);
              v = maybeRoots.get(1).add(rootTol);
              v.limitPrecision(intervalBits);
              intervals
                  .add(new HelperDataStructures.Pair<MPValue, MPValue>(v, nextVal));

              if (maybeRoots.size() > 2) {
                v = maybeRoots.get(2).add(rootTol);
                v.limitPrecision(intervalBits);

                intervals
                    .add(new HelperDataStructures.Pair<MPValue, MPValue>(v, vmaxInflated));
              }
            }
          } else {
            intervals
                .add(new HelperDataStructures.Pair<MPValue, MPValue>(vminInflated, vmaxInflated));
          }

          polyDerivPrev = polyDeriv;
          polyDerivNext = polynomial.derivative(deriv - 1);
        } else {
          // Higher levels polish one root of the current derivative in each interval whose first
          // end is not past its second, using the level below as the derivative. A found root
          // becomes a candidate and splits its interval at ±rootTol; reversed intervals are
          // dropped.
          polyDeriv = polyDerivNext;
          polyDerivNext = polynomial.derivative(deriv - 1);

          ArrayList<HelperDataStructures.Pair<MPValue, MPValue>> newIntervals = new ArrayList<>();
          int n = intervals.size();
          for (int i = 0; i < n; i++) {
            if (intervals.get(i).first.lte(intervals.get(i).second)) {
              MPValue root = new MPValue(0);
              if (polishZero_(polyDeriv, polyDerivPrev, intervals.get(i).first,
                  intervals.get(i).second, tol, bits, root)) {
                maybeRoots.add(root.copy());

                MPValue v = root.sub(rootTol);
                v.limitPrecision(intervalBits);
                newIntervals.add(new HelperDataStructures.Pair<MPValue, MPValue>(
                    intervals.get(i).first, v));

                v = root.add(rootTol);
                v.limitPrecision(intervalBits);
                newIntervals.add(new HelperDataStructures.Pair<MPValue, MPValue>(v,
                    intervals.get(i).second));
              } else {
                newIntervals.add(intervals.get(i));
              }
            }
          }

          intervals = newIntervals;
          polyDerivPrev = polyDeriv;
        }
      }

      maybeRoots.sort((MPValue v1,
          MPValue v2) -> (v1.lt(v2) ? -1 : v1.gt(v2) ? 1 : 0));

      // With no intervals, the whole inflated range is used unless the power-th derivative, a
      // constant, is zero.
      if (intervals.size() == 0) {
        polyDerivPrev = polynomial.derivative(polynomial.power());
        if (!polyDerivPrev.isZero()) {
          intervals.add(new HelperDataStructures.Pair<MPValue, MPValue>(vminInflated, vmaxInflated));
        }
      }

      int nroots = 0;
      int intervalInd = 0;
      int maybeInd = 0;
      MPValue root = new MPValue();

      // Merge pass over the ascending intervals and the sorted candidates. Candidates lying before
      // the current interval's start are checked with isRootN_; otherwise the interval is polished
      // against the first derivative. Roots outside [vmin, vmax] come from the inflated margin and
      // are clamped to the nearer end.
      while (intervalInd < intervals.size()) {
        if (intervals.get(intervalInd).first.gt(intervals.get(intervalInd).second)) {
          intervalInd++;
          continue;
        }
        if (maybeInd >= maybeRoots.size()
            || !(maybeRoots.get(maybeInd).lt(intervals.get(intervalInd).first))) {

          if (polishZero_(polynomial, polyDerivPrev, intervals.get(intervalInd).first,
              intervals.get(intervalInd).second, tolerance, bitsOfPrecision, root)) {
            if (root.lt(vmin))
              rootsOut[nroots++] = vmin.copy();
            else if (root.gt(vmax))
              rootsOut[nroots++] = vmax.copy();
            else
              rootsOut[nroots++].set(root);
          }

          intervalInd++;
          continue;
        }

        if (maybeInd >= maybeRoots.size())
          break;

        if ((maybeInd == 0) || (maybeRoots.get(maybeInd - 1) != maybeRoots.get(maybeInd))) {
          if (isRootN_(polynomial, polyDerivPrev, maybeRoots.get(maybeInd), tolerance,
              addSuspiciousRoots)) {
            root = maybeRoots.get(maybeInd);

            if (root.lt(vmin))
              root.set(vmin);
            else if (root.gt(vmax))
              root.set(vmax);

            // A candidate equal to the last stored root is not stored twice.
            if (nroots == 0 || !rootsOut[nroots - 1].isEqual(root))
              rootsOut[nroots++].set(root);
          }
        }

        maybeInd++;
      }

      // The removed roots at 0 and 1 are appended when inside the inflated range, and the list is
      // re-sorted.
      if (rootAtZero && zero.gt(vminInflated) && zero.lt(vmaxInflated)) {
        rootsOut[nroots++] = zero;

        Arrays.sort(rootsOut, 0, nroots,
            (MPValue v1, MPValue v2) -> v1.lt(v2) ? -1 : (v1.gt(v2) ? 1 : 0));
      }

      if (rootAtOne) {
        MPValue one = new MPValue(1);
        if (one.gt(vminInflated) && one.lt(vmaxInflated)) {
          rootsOut[nroots++] = one;
          Arrays.sort(rootsOut, 0, nroots,
              (MPValue v1, MPValue v2) -> v1.lt(v2) ? -1 : (v1.gt(v2) ? 1 : 0));
        }
      }

      return nroots;
    }

    /**
     * Cauchy bound 1 + max|a_i|/|a_n| over the lower coefficients, computed at 53 bits and widened
     * by 100 double epsilons; no real root has a larger absolute value. Example: x^2 - 3x + 2
     * gives 1 + 3/1 = 4, above both roots 1 and 2.
     */
    static MPValue rootsBound(MPPolynomial<MPValue> polynomial) {
      MPValue a = polynomial.getElement(polynomial.power());
      a.limitPrecision(53);

      a.absInPlace();
      MPValue cauchyBound = new MPValue(0);

      int n = polynomial.power();
      for (int i = 0; i < n; i++) {
        MPValue v = polynomial.getElement(i);
        v.limitPrecision(53);

        v.absInPlace();
        if (v.gt(cauchyBound))
          cauchyBound = v;
      }

      cauchyBound.divInPlace(a);
      MPValue one = new MPValue(1);
      cauchyBound.addInPlace(one);
      cauchyBound.mulInPlace(new MPValue(1.0 + 100.0 * NumberUtils.doubleEps()));

      return cauchyBound;
    }

    /**
     * Linear root -a0/a1 into rootsOut[0]; a constant polynomial yields -1 if zero, else 0.
     */
    static int solvePower1_(MPPolynomial<MPValue> polynomial, MPValue[] rootsOut, int rootsSize) {
      GeometryException.releaseAssert(rootsSize >= 1);
      if (polynomial.power() == 0)
        return (polynomial.isZero() ? -1 : 0);

      assert (polynomial.power() == 1);
      MPValue v;
      v = polynomial.getElement(0).copy();
      v.negateInPlace();
      v.divInPlace(polynomial.getElement(1));
      rootsOut[0].set(v);
      return 1;
    }

    /**
     * Quadratic formula (-b ± sqrt(b^2 - 4ac))/(2a), with roots returned in ascending order. A
     * zero discriminant gives the single root -b/(2a), a negative one gives none, and a degree
     * below 2 falls back to solvePower1_. Example: x^2 - 3x + 2 has D = 1 and roots (3 - 1)/2 = 1
     * and (3 + 1)/2 = 2.
     */
    static int solvePower2_(MPPolynomial<MPValue> polynomial, int bitsOfPrecision, MPValue[] rootsOut,
        int rootsSize) {
      if (polynomial.power() < 2)
        return solvePower1_(polynomial, rootsOut, rootsSize);

      GeometryException.releaseAssert(rootsSize >= 1);
      MPValue D = polynomial.getElement(1).copy();
      D.mulInPlace(polynomial.getElement(1));

      MPValue temp = new MPValue(polynomial.getElement(0));
      temp.mulInPlace(polynomial.getElement(2));
      temp.ldexpInPlace(2);

      D.subInPlace(temp);
      if (D.LZ())
        return 0;

      MPValue v;
      if (D.isZero()) {
        v = polynomial.getElement(1).copy();
        v.negateInPlace();
        v.divInPlace(polynomial.getElement(2));
        v.ldexpInPlace(-1);
        v.limitPrecision(bitsOfPrecision);
        rootsOut[0] = v;
        return 1;
      } else {
        GeometryException.releaseAssert(rootsSize >= 2);
        D.sqrtInPlace(bitsOfPrecision + 8);
        v = polynomial.getElement(1).copy();
        v.negateInPlace();

        MPValue root1 = new MPValue(v);
        root1.subInPlace(D);
        root1.divInPlace(polynomial.getElement(2));
        root1.ldexpInPlace(-1);
        root1.limitPrecision(bitsOfPrecision);

        MPValue root2 = new MPValue(v);
        root2.addInPlace(D);
        root2.divInPlace(polynomial.getElement(2));
        root2.ldexpInPlace(-1);
        root2.limitPrecision(bitsOfPrecision);

        if (root1.lt(root2)) {
          rootsOut[0] = root1;
          rootsOut[1] = root2;
        } else {
          rootsOut[1] = root1;
          rootsOut[0] = root2;
        }
        return 2;
      }
    }

    /**
     * Decides whether a candidate v, a critical point of some derivative, is a root of polynomial
     * by sampling f at v and at v ± tolerance/2. It accepts when addSuspiciousRoots is set, when
     * f(v) is exactly zero, when the neighbors straddle a sign change, or when the three samples
     * do not share one strict sign.
     */
    static boolean isRootN_(MPPolynomial<MPValue> polynomial, MPPolynomial<MPValue> polynomialDeriv,
        MPValue v, double tolerance, boolean addSuspiciousRoots) {

      if (addSuspiciousRoots)
        return true;

      MPValue f = polynomial.evaluate(v);
      if (f.isZero())
        return true;

      MPValue tol = new MPValue(tolerance * 0.5);

      MPValue a = new MPValue(v);
      a.subInPlace(tol);
      MPValue fa = polynomial.evaluate(a);

      MPValue b = new MPValue(v);
      b.addInPlace(tol);
      MPValue fb = polynomial.evaluate(b);

      if ((fa.LZ() && fb.GZ()) || (fa.GZ() && fb.LZ()))
        return true;

      if (!(f.GZ() ? (!fa.LEZ() && !fb.LEZ()) : (!fa.GEZ() && !fb.GEZ())))
        return true;

      boolean lz = fa.LEZ() && fb.LEZ();
      boolean gz = fa.GEZ() && fb.GEZ();

      // If all three samples share a sign and f(v) is the one closest to zero, v is a local
      // extremum that may touch the axis, as at a double root; it is accepted only when |f(v)| <
      // 1e-17.
      boolean minimize = false;
      if (lz) {
        if (f.gt(fa) && f.gt(fb))
          minimize = true;
      } else if (gz) {
        if (f.lt(fa) && f.lt(fb))
          minimize = true;
      }

      if (minimize)
        return f.abs().lt(new MPValue(1e-17));

      return false;
    }
  }
}
