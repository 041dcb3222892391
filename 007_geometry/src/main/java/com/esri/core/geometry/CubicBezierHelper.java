/*
 * Computes cubic Bézier geometry from four control points: power-basis coefficients (in double,
 * Float128, or error-tracked ECoordinate form), points and derivatives by de Casteljau reduction,
 * splits and cuts, tangents, axis crossings, closest parameters and area. buildBezierCache finds
 * the parameters where x or y turns or the curvature changes sign. It stores them, sorted, in a
 * CubicBezierCache that is shared through the curve's m_cachedValues and the global
 * CurveDataCache2D under one static lock. calculateSubLength and calculateSubWeightedCentroid2D
 * then integrate piece by piece over those parameters. calculateTFromLength inverts the length
 * with a root finder, and getClosestCoordinate root-solves the derivative of squared distance.
 */
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.DoubleUnaryOperator;

class CubicBezierHelper {
  /**
   * Per-curve data built once by buildBezierCache: the sorted split parameters, starting at 0 and
   * ending at 1, and the full arc length. Both fields are read and written under mutexBuildCache
   * once the object is published.
   */
  static class CubicBezierCache {

    AttributeStreamOfDbl specialPoints = new AttributeStreamOfDbl(0);
    /**
     * NaN means the full length is not known yet; calculateSubLength fills it the first time it is
     * asked for t == 1.
     */
    double length = Double.NaN;

    private static final int SIZE = 2 * 8; // double*2
    int specialPointsCount() {
      return specialPoints.size();
    }

    /**
     * Byte estimate for the cache: 16 for the two doubles counted by SIZE plus 8 per reserved
     * slot, so a capacity of 4 gives 16 + 32 = 48.
     */
    int getMemSize() {
      int sz = SIZE;
      sz += specialPoints.capacity() * 8;
      return sz;
    }
  };

  /**
   * One lock for every curve, guarding m_cachedValues and each cache's length. buildBezierCache
   * calls setCachedValues while already holding it, so the lock has to allow reentry by the same
   * thread.
   */
  static SpinReentrantLock mutexBuildCache = new SpinReentrantLock();

  /**
   * Expands the Bernstein form into coefs[1] = 3(p1 - p0), coefs[2] = 3(p0 - 2p1 + p2), coefs[3] =
   * p3 - 3p2 + 3p1 - p0. For example, x control values 0, 1, 2, 3 give coefs 0, 3, 0, 0, so x(t) =
   * 3t.
   */
  static void getPolynomialCoefs(CubicBezier b, Point2D[] coefs,
      boolean subtractStart) {
    // Power basis of the curve:
    // coefs[0] + coefs[1] * t + coefs[2] * t^2 + coefs[3] * t^3
    CppUtils.EnsureElementsAllocated(coefs);

    coefs[1].setCoords(b.m_cp[0].x - b.getStartX(), b.m_cp[0].y - b.getStartY());
    coefs[1].scale(3.0);
    coefs[2].setCoords(b.m_cp[1].x - b.m_cp[0].x, b.m_cp[1].y - b.m_cp[0].y);
    coefs[2].scale(3.0);
    coefs[3] = b.getEndXY();
    coefs[3].sub(b.getStartXY());
    // coefs[3] must take 3(p2 - p1) before the next line subtracts coefs[1] from coefs[2];
    // swapping the two lines changes the cubic term.
    coefs[3].sub(coefs[2]);
    coefs[2].sub(coefs[1]);
    // With subtractStart the polynomial describes the curve relative to its start point, which
    // keeps coordinates small for root finding.
    if (!subtractStart)
      coefs[0].setCoords(b.getStartX(), b.getStartY());
    else
      coefs[0].setCoords(0.0, 0.0);
  }

  /**
   * Gathers start, the two inner control points and end into one array and reuses the
   * control-point overload.
   */
  static void getPolynomialCoefs(CubicBezier b, Point2DF128[] coefs,
      boolean subtractStart) {
    Point2D[] cp = { new Point2D(), new Point2D(), new Point2D(), new Point2D() };
    cp[0].setCoords(b.getStartXY());
    cp[1].setCoords(b.m_cp[0]);
    cp[2].setCoords(b.m_cp[1]);
    cp[3].setCoords(b.getEndXY());
    getPolynomialCoefs(cp, coefs, subtractStart);
  }



  /**
   * Same formulas as the double version, but in Float128 so that differences of nearby large
   * coordinates lose less precision.
   */
  static void getPolynomialCoefs(Point2D[] controlPoints, Point2DF128[] coefs,
      boolean subtractStart) {
    // Power basis of the curve:
    // coefs[0] + coefs[1] * t + coefs[2] * t^2 + coefs[3] * t^3
    Point2DF128[] cp = { new Point2DF128(), new Point2DF128(), new Point2DF128(), new Point2DF128() };
    CppUtils.ensureAllocated(coefs, Point2DF128::new);


    cp[0].setCoords(controlPoints[0]);
    cp[1].setCoords(controlPoints[1]);
    cp[2].setCoords(controlPoints[2]);
    cp[3].setCoords(controlPoints[3]);

    coefs[1].setCoords(cp[1].x.sub(cp[0].x), cp[1].y.sub(cp[0].y));
    coefs[1].mulInPlace(Float128.three());
    coefs[2].setCoords(cp[2].x.sub(cp[1].x), cp[2].y.sub(cp[1].y));
    coefs[2].mulInPlace(Float128.three());
    // sub returns a new point here, so coefs[3] is replaced rather than written in place; the
    // element prepared by ensureAllocated is discarded.
    coefs[3] = cp[3].sub(cp[0]);
    coefs[3].subInPlace(coefs[2]);
    coefs[2].subInPlace(coefs[1]);
    // Assigning cp[0] itself is fine because cp is a local array nobody else holds.
    if (!subtractStart)
      coefs[0] = cp[0];
    else
      coefs[0].setCoords(new Float128(0.0), new Float128(0.0));
  }


  /**
   * Runs the Float128 computation and then rounds each coefficient to double, with setWithEps
   * attaching the rounding error to the ECoordinate. coefs_ elements must already exist.
   */
  static void getPolynomialCoefsPrecise(CubicBezier b, EPoint2D[] coefs_,
      boolean subtractStart) {
    // Power basis of the curve with error estimates.
    // Assumes that coefs_ are already allocated

    Point2DF128[] coefs = { new Point2DF128(), new Point2DF128(), new Point2DF128(), new Point2DF128() };
    getPolynomialCoefs(b, coefs, subtractStart);
    for (int i = 0; i < 4; i++) {
      coefs_[i].setCoords(new ECoordinate().setWithEps(coefs[i].x.toDouble()),
          new ECoordinate().setWithEps(coefs[i].y.toDouble()));
    }
  }

  static void getPolynomialCoefsPrecise(Point2D[] controlPoints,
      EPoint2D[] coefs_, boolean subtractStart) {
    // Power basis of the curve with error estimates.
    // Assumes that coefs_ are already allocated
    Point2DF128[] coefs = { new Point2DF128(), new Point2DF128(), new Point2DF128(), new Point2DF128() };

    getPolynomialCoefs(controlPoints, coefs, subtractStart);

    for (int i = 0; i < 4; i++) {
      coefs_[i].setCoords(new ECoordinate().setWithEps(coefs[i].x.toDouble()),
          new ECoordinate().setWithEps(coefs[i].y.toDouble()));
    }

  }

  /**
   * Float128 arithmetic for one axis, rounded to double with error recorded. c3 takes 3(p2 - p1)
   * before c2 is reduced by c1, matching the point version.
   */
  static void getPolynomialCoefsX(Point2D[] controlPoints, ECoordinate[] coefs,
      boolean subtractStart) {
    // x coordinate in power basis:
    // coefs[0] + coefs[1] * t + coefs[2] * t^2 + coefs[3] * t^3
    CppUtils.EnsureElementsAllocated(coefs);

    Float128 c1 = new Float128(controlPoints[1].x);
    c1.subInPlace(controlPoints[0].x);
    c1.mulInPlace(3.0);
    Float128 c2 = new Float128(controlPoints[2].x);
    c2.subInPlace(controlPoints[1].x);
    c2.mulInPlace(3.0);
    Float128 c3 = new Float128(controlPoints[3].x);
    c3.subInPlace(controlPoints[0].x);
    c3.subInPlace(c2);
    c2.subInPlace(c1);


    coefs[3].setWithEps(c3.toDouble());
    coefs[2].setWithEps(c2.toDouble());
    coefs[1].setWithEps(c1.toDouble());

    // The constant term is either 0 or the exact start coordinate, so it needs no rounding error.
    if (subtractStart)
      coefs[0].set(0);
    else
      coefs[0].set(controlPoints[0].x);
  }

  static void getPolynomialCoefsY(Point2D[] controlPoints, ECoordinate[] coefs,
      boolean subtractStart) {
    // y coordinate in power basis:
    // coefs[0] + coefs[1] * t + coefs[2] * t^2 + coefs[3] * t^3
    CppUtils.EnsureElementsAllocated(coefs);

    Float128 c1 = new Float128(controlPoints[1].y);
    c1.subInPlace(controlPoints[0].y);
    c1.mulInPlace(3.0);
    Float128 c2 = new Float128(controlPoints[2].y);
    c2.subInPlace(controlPoints[1].y);
    c2.mulInPlace(3.0);
    Float128 c3 = new Float128(controlPoints[3].y);
    c3.subInPlace(controlPoints[0].y);
    c3.subInPlace(c2);
    c2.subInPlace(c1);

    coefs[3].setWithEps(c3.toDouble());
    coefs[2].setWithEps(c2.toDouble());
    coefs[1].setWithEps(c1.toDouble());

    if (subtractStart)
      coefs[0].set(0);
    else
      coefs[0].set(controlPoints[0].y);
  }

  /**
   * queryControlPoints fills the four slots in order start, inner 1, inner 2, end, the layout
   * every array overload here expects.
   */
  static void getPolynomialCoefsX(CubicBezier b, ECoordinate[] coefs,
      boolean subtractStart) {
    // x coordinate in power basis:
    // coefs[0] + coefs[1] * t + coefs[2] * t^2 + coefs[3] * t^3
    Point2D[] controlPoints = new Point2D[4];
    b.queryControlPoints(controlPoints);
    getPolynomialCoefsX(controlPoints, coefs, subtractStart);
  }

  static void getPolynomialCoefsY(CubicBezier b, ECoordinate[] coefs,
      boolean subtractStart) {
    // y coordinate in power basis:
    // coefs[0] + coefs[1] * t + coefs[2] * t^2 + coefs[3] * t^3
    Point2D[] controlPoints = new Point2D[4];
    b.queryControlPoints(controlPoints);
    getPolynomialCoefsY(controlPoints, coefs, subtractStart);
  }

  /**
   * The tolerance scales with calculateUpperLength2D_ of the curve, so it stays relative to the
   * curve size.
   */
  static double lengthTolerance(CubicBezier b) {
    double len = b.calculateUpperLength2D_();
    double tol = lengthTolerance(len);
    return tol;
  }

  /**
   * 256 machine epsilons relative to len; a curve of length 100 gets 25600 epsilons of absolute
   * tolerance.
   */
  static double lengthTolerance(double len) {
    double tol = NumberUtils.doubleEps() * 256.0 * len;
    return tol;
  }

  /**
   * True when the upper length bound exceeds the chord by at most 8 relative epsilons, i.e. the
   * curve cannot bulge measurably away from a straight segment.
   */
  static boolean looksLikeLine_(CubicBezier b) {
    double d1 = Point2D.distance(b.getStartXY(), b.getEndXY());
    double d2 = b.calculateUpperLength2D_();
    double tol = NumberUtils.doubleEps() * 8.0 * d2;
    return d2 - d1 <= tol;
  }

  /**
   * Builds x and y coefficients relative to the start point and returns the count of inflection
   * parameters written to params from index 0. At most two are found.
   */
  static int findInflectionPoints(Point2D[] controlPoints, ECoordinate[] params) {
    ECoordinate[] coefsx = { new ECoordinate(), new ECoordinate(),
        new ECoordinate(), new ECoordinate() };
    getPolynomialCoefsX(controlPoints, coefsx, true);

    ECoordinate[] coefsy = { new ECoordinate(), new ECoordinate(),
        new ECoordinate(), new ECoordinate() };
    getPolynomialCoefsY(controlPoints, coefsy, true);

    return findInflectionPoints(coefsx, coefsy, params, 0);
  }

  /**
   * With B' = c1 + 2c2 t + 3c3 t² and B'' = 2c2 + 6c3 t, the cross product B' × B'' equals 2(c1×c2
   * + 3 c1×c3 t + 3 c2×c3 t²). The constant factor 2 is dropped because only the roots matter. The
   * caller must leave room for two entries after offsetParam.
   */
  static int findInflectionPoints(ECoordinate[] coefsx, ECoordinate[] coefsy,
      ECoordinate[] params, int offsetParam) {

    // c = fPrime.x * fDoublePrime.y - fPrime.y * fDoublePrime.x
    ECoordinate c = new ECoordinate(ECoordinate.mulCopy(coefsx[1], coefsy[2]));
    c.sub(ECoordinate.mulCopy(coefsx[2], coefsy[1]));
    // b = 3*(fPrime.x * fTripPrime.y - fPrime.y * fTripPrime.x)
    ECoordinate b = new ECoordinate(ECoordinate.mulCopy(coefsx[1], coefsy[3]));
    b.sub(ECoordinate.mulCopy(coefsx[3], coefsy[1]));
    b.mul(3.0);
    // a = 3*(fDoublePrime.x *fTripPrime.y - fDoublePrime.y * fTripPrime.x)
    ECoordinate a = new ECoordinate(ECoordinate.mulCopy(coefsx[2], coefsy[3]));
    a.sub(ECoordinate.mulCopy(coefsx[3], coefsy[2]));
    a.mul(3.0);
    ECoordinate[] t = { new ECoordinate(), new ECoordinate() };
    Envelope1D interval = new Envelope1D(0.0, 1.0);
    int n = PolynomialSolver.quadraticRealRoots(a, b, c, interval, false, t);
    assert (n <= 2);
    // A negative count from the solver is treated as no roots.
    if (n < 0) {
      n = 0;
    }
    int k = 0;
    // Roots at exactly 0 or 1 are skipped because those parameters are already split points for
    // every caller.
    for (int i = 0; i < n; i++) {
      if (!(NumberUtils.isOneOf(t[i].value(), 0.0, 1.0))) {
        params[offsetParam + k] = t[i];
        k++;
      }
    }
    return k;
  }

  /**
   * Fills tSplits with 0, the roots of x' and y' inside (0, 1), the inflection parameters, and 1,
   * then sorts them and merges near duplicates. It returns the count, which is at least 2. Up to 1
   * + 2 + 2 + 2 + 1 = 8 entries are written, so tSplits needs 8 allocated elements. Between
   * neighbouring results the curve is monotone in x and y and has no inflection.
   */
  static int buildBezierSpecialPoints_(Point2D[] controlPoints,
      ECoordinate[] tSplits) {
    tSplits[0].set(0.0);
    int splitCount = 1;

    // The curve is split at vertical tangents, horizontal tangents and
    // inflection points inside (0, 1).

    ECoordinate[] coefsx = { new ECoordinate(), new ECoordinate(),
        new ECoordinate(), new ECoordinate() };
    getPolynomialCoefsX(controlPoints, coefsx, true);

    ECoordinate[] coefsy = { new ECoordinate(), new ECoordinate(),
        new ECoordinate(), new ECoordinate() };
    getPolynomialCoefsY(controlPoints, coefsy, true);

    // Roots, when x' equals zero (vertical tangents).
    ECoordinate a = new ECoordinate(coefsx[3]);
    a.mul(3.0);
    ECoordinate b = new ECoordinate(coefsx[2]);
    b.mul(2.0);
    ECoordinate c = new ECoordinate(coefsx[1]);

    ECoordinate[] t = { new ECoordinate(), new ECoordinate() };
    Envelope1D interval = new Envelope1D(0.0, 1.0);
    int n = PolynomialSolver.quadraticRealRoots(a, b, c, interval, false, t);

    assert (n <= 2);
    if (n < 0)
      n = 0;
    for (int i = 0; i < n; i++) {
      if (!(NumberUtils.isOneOf(t[i].value(), 0.0, 1.0))) {
        tSplits[splitCount] = t[i];
        splitCount++;
      }
    }
    // Roots, when y' equals zero (horizontal tangents).
    ECoordinate a1 = new ECoordinate(coefsy[3]);
    a1.mul(3.0);
    ECoordinate b1 = new ECoordinate(coefsy[2]);
    b1.mul(2.0);
    ECoordinate c1 = new ECoordinate(coefsy[1]);
    ECoordinate[] t2 = { new ECoordinate(), new ECoordinate() };
    Envelope1D interval1 = new Envelope1D(0.0, 1.0);
    int n1 = PolynomialSolver.quadraticRealRoots(a1, b1, c1, interval1, false,
        t2);
    assert (n1 <= 2);
    if (n1 < 0)
      n1 = 0;
    for (int i = 0; i < n1; i++) {
      if (!(NumberUtils.isOneOf(t2[i].value(), 0.0, 1.0))) {
        tSplits[splitCount] = t2[i];
        splitCount++;
      }
    }

    // Inflections are appended directly behind the tangent roots, starting at index splitCount.
    int inflections = findInflectionPoints(coefsx, coefsy, tSplits, splitCount);

    splitCount += inflections;

    // This slot was not overwritten by a root, so it is still a preallocated element and can be
    // set in place.
    tSplits[splitCount].set(1.0);
    splitCount++;


    if (splitCount > 2) {
      // Sorts by value only; the error bounds are ignored for ordering.
      Arrays.sort(tSplits, 0, splitCount, (v1, v2) -> {
        return v1.value() < v2.value() ? -1 : v1.value() > v2.value() ? 1 : 0;
      });


      // k indexes the last kept entry and v holds the value it currently represents; invWeightV is
      // v's squared error, i.e. the inverse of its weight.
      int k = 0;
      ECoordinate v = tSplits[0];
      double invWeightV = 0;

      // Two split points whose curve positions differ by less than this scale-relative tolerance
      // are treated as one.
      double tol = absNorm(controlPoints) * NumberUtils.doubleEps();
      Point2D ptPrev = new Point2D();
      queryPoint(controlPoints, tSplits[0].value(), ptPrev);

      // remove coincident points of the splits array
      // and recompute errors of ECoordinate monotone subarrays.
      
      for (int i = 1; i < splitCount; i++) {
        Point2D pt = new Point2D();
        queryPoint(controlPoints, tSplits[i].value(), pt);
        // A distinct parameter at a distinct position starts a new kept entry, and its squared
        // error becomes the running inverse weight.
        if (!tSplits[i].eq(v) && !pt.isEqual(ptPrev, tol)) {
          k++;
          tSplits[k] = tSplits[i];
          v = tSplits[i]; // restart the monotone subarray
          queryPoint(controlPoints, v.value(), ptPrev);
          invWeightV = MathUtils.sqr(tSplits[i].eps());
          continue;
        } 
        // An entry merging into index 0 is dropped, so the start parameter stays exactly 0.
        if (k != 0) {
          // An entry with zero error is exact and replaces the merged estimate outright.
          if (tSplits[i].eps() == 0.0) {
            v = tSplits[i]; // wins
            invWeightV = 0.0;
          } else if (invWeightV != 0.0) {
            double weightT = MathUtils.sqr(1.0 / tSplits[i].eps());
            double weightV = 1.0 / invWeightV;
            double w = weightT + weightV;
            v.set((tSplits[i].value() * weightT + v.value() * weightV) / w);
            invWeightV = 1.0 / w;
            v.setError(Math.sqrt(invWeightV));
          }
          // Writes the merged value back into the kept slot and moves the reference point used for
          // the next coincidence test.
          tSplits[k].set(v);
          queryPoint(controlPoints, v.value(), ptPrev);
        }
      }

      k++;
      splitCount = k;
    }

    // When every later parameter collapsed onto the start point, for example a curve whose end
    // lands on its start within tolerance, the full interval [0, 1] is restored so callers always
    // get at least one piece.
    if (splitCount == 1) {
      assert (tSplits[0].value() == 0.0);
      splitCount = 2;
      tSplits[1].set(1.0);
    }
    // Later code indexes the pieces assuming the first parameter is exactly 0 and the last exactly
    // 1; these checks stay active outside debug runs.
    GeometryException.releaseAssert(tSplits[0].value() == 0.0);
    GeometryException.releaseAssert(tSplits[splitCount - 1].value() == 1.0);

    return splitCount;
  }

  /**
   * Clears the curve's cached data so the next buildBezierCache call rebuilds or refetches it;
   * unlike the setters below it does not take the lock.
   */
  static void resetCachedValues(CubicBezier b) {
    b.m_cachedValues = null;
  }

  static void swapCachedValues(CubicBezier b1, CubicBezier b2) {
    CubicBezierCache temp = b1.m_cachedValues;
    b1.m_cachedValues = b2.m_cachedValues;
    b2.m_cachedValues = temp;
  }

  /**
   * Publishes a cache object under the shared lock; buildBezierCache calls this while it already
   * holds the lock.
   */
  static void setCachedValues(CubicBezier b, CubicBezierCache cached) {
    mutexBuildCache.lock();
    b.m_cachedValues = cached;
    mutexBuildCache.unlock();    
  }

 
  /**
   * Returns the curve's current cache, or null, without computing anything.
   */
  static CubicBezierCache getBezierCacheNoBuild(CubicBezier b) {
    mutexBuildCache.lock();
    CubicBezierCache v = b.m_cachedValues;
    mutexBuildCache.unlock();
    return v;
  }

  /**
   * Returns the curve's cache, looking in three places in order: the curve's own field, then the
   * global CurveDataCache2D keyed by the curve, then a fresh computation. Any result is stored
   * back on the curve, and a fresh one also goes to the global cache. The lock is held throughout,
   * so only one thread builds at a time, and the returned object is shared.
   */
  static CubicBezierCache buildBezierCache(CubicBezier b) {
    mutexBuildCache.lock();

    CubicBezierCache existing = b.m_cachedValues;
    if (existing != null) {
      mutexBuildCache.unlock();
      return existing;
    }
    // A hit in the global cache is attached to this curve so later calls take the first, cheaper
    // path.
    Object cachedV = CurveDataCache2D.getInstance().findValue(b);
    if (cachedV != null) {
      setCachedValues(b, (CubicBezierCache) cachedV);
      mutexBuildCache.unlock();
      return (CubicBezierCache) cachedV;
    }

    CubicBezierCache v = new CubicBezierCache();
    // Eight slots are the most buildBezierSpecialPoints_ can fill.
    ECoordinate[] tSplits = new ECoordinate[8];
    CppUtils.EnsureElementsAllocated(tSplits);
    Point2D[] controlPoints = new Point2D[4];
    b.queryControlPoints(controlPoints);
    int splitCount = buildBezierSpecialPoints_(controlPoints, tSplits);


    v.specialPoints.reserve(splitCount);
    for (int i = 0; i < splitCount; i++) {
      v.specialPoints.add(tSplits[i].value());
    }

    cachedV = v;
    CurveDataCache2D.getInstance().addValue(b, cachedV);
    setCachedValues(b, (CubicBezierCache) cachedV);
    mutexBuildCache.unlock();
    return (CubicBezierCache) cachedV;
  }

  /**
   * Integrand of arc length, |B'(t)|. It serves both as a RombergFunction and as a
   * DoubleUnaryOperator for the Gauss-Legendre integrator, and it reads the control array by
   * reference.
   */
  static class CubicBezierLenIntegration implements RombergFunction,
      DoubleUnaryOperator {
    Point2D[] cp;

    CubicBezierLenIntegration(Point2D[] cp_) {
      cp = cp_;
    }

    @Override
    public double applyAsDouble(double t) {
      return eval(t);
    }


    @Override
    public double eval(double t) {
      double len = CubicBezierHelper.getDerivative_(cp, 1, t).length();
      return len;
    }
  }

  /**
   * Returns len plus the arc length of the curve in cpInOut, which is reordered and overwritten by
   * splits. Right-hand pieces are measured by recursion with the running total passed in, while
   * the loop keeps working on the left piece. depth limits the midpoint bisections before
   * higher-order quadrature is tried. trueDepth counts all nesting and must stay below 12. count
   * accumulates integrand evaluations.
   */
  static double calculateLengthImpl_(double len, Point2D[] cpInOut, double eps,
      double tol, HelperDataStructures.IntRef count, int depth, int trueDepth) {
    while (true) {
      // The chord is a lower bound and the control polygon an upper bound of the length, so their
      // gap limits the error of taking the midpoint.
      double lower = Point2D.distance(cpInOut[0], cpInOut[3]);
      double upper = Point2D.distance(cpInOut[0], cpInOut[1])
          + Point2D.distance(cpInOut[1], cpInOut[2])
          + Point2D.distance(cpInOut[2], cpInOut[3]);
      // The chord and the control polygon bound the length from below and
      // above; if they are close enough, take their average.
      if (upper - lower <= tol + eps * upper)
        return len + MathUtils.lerp(lower, upper, 0.5);

      // Built after any reorder or split of the previous pass, so the integrand sees the current
      // piece.
      CubicBezierLenIntegration func = new CubicBezierLenIntegration(cpInOut);

      // The check comes after the bound test, so a piece short enough to pass that test never
      // trips it.
      GeometryException.releaseAssert(trueDepth < 12);

      double f0 = func.eval(0.0);
      double f1 = func.eval(1.0);
      count.value += 2;
      // Orient the curve so that the speed is smaller at the start, then
      // split off a short start piece while the speed there is relatively
      // small.
      if (f0 > f1) {
        // Reversing the control points reverses the curve without changing its length, so the
        // slower end is always at t = 0.
        double temp = f0;
        f0 = f1;
        f1 = temp;
        Point2D tempPt = cpInOut[0];
        cpInOut[0] = cpInOut[3];
        cpInOut[3] = tempPt;
        tempPt = cpInOut[1];
        cpInOut[1] = cpInOut[2];
        cpInOut[2] = tempPt;
      }
      // After orientation the ratio lies in [0, 0.5]; below 1/32 the speed at the start is much
      // smaller than at the end, which quadrature handles poorly.
      double ratio = f0 / (f0 + f1);
      double t = 1.0;
      double d = upper;
      Point2D pt1 = new Point2D();
      Point2D pt2 = new Point2D();

      // Quarters t (1/4, 1/16, …) until the speed at t is no longer tiny relative to the start
      // speed, or the start piece becomes negligibly short. For example, f0 = 0.1 and f1 = 10 give
      // ratio ≈ 0.0099, and if f(0.25) = 2 the new ratio ≈ 0.048 stops the loop at t = 0.25.
      while (ratio < 0.03125 && d >= 32.0 * (tol + eps * d)) {
        t /= 4.0;
        double f = func.eval(t);
        count.value++;
        ratio = f0 / (f + f0);

        // d approximates the length of [0, t] by the distance to B(t/2), and adds the second half
        // only when that first distance is already within tol.
        queryCoord2D(cpInOut, t * 0.5, pt1);
        d = Point2D.distance(pt1, cpInOut[0]);

        if (d <= tol) {
          queryCoord2D(cpInOut, t, pt2);
          d += Point2D.distance(pt2, pt1);
        }
      }

      // The curve is split at t: [t, 1] is measured by recursion with depth reset to 0, and [0, t]
      // stays in cpInOut for the next pass.
      if (t != 1.0) {
        Point2D[] cpRight = new Point2D[4];
        CppUtils.EnsureElementsAllocated(cpRight);
        split(cpInOut, t, cpInOut, cpRight);
        len = calculateLengthImpl_(len, cpRight, eps, tol, count, 0, trueDepth + 1);
        ++depth;
        ++trueDepth;
        continue;
      }

      // Gauss-Legendre quadrature on [0, 1] with increasing node counts,
      // splitting the curve in half while the depth allows.

      int gaussNodes1 = 8;
      count.value += 8;
      // Compares 8-node and 16-node Gauss-Legendre results; agreement within tol + eps·upper ends
      // the loop.
      double v1 = GaussLegendreQuadratureIntegral.integrate(func, 0.0, 1.0, 8);

      int gaussNodes2 = 16;
      count.value += 16;
      double v2 = GaussLegendreQuadratureIntegral.integrate(func, 0.0, 1.0, 16);

      boolean iterate = Math.abs(v1 - v2) > (tol + eps * upper);
      if (!iterate)
        return len + v2;
      // Up to three bisections at 0.5 are tried before moving to more nodes; each splits off the
      // right half into recursion.
      if (depth < 3) {
        Point2D[] cpRight = new Point2D[4];
        CppUtils.EnsureElementsAllocated(cpRight);
        split(cpInOut, 0.5, cpInOut, cpRight);
        len = calculateLengthImpl_(len, cpRight, eps, tol, count, depth + 1,
            trueDepth + 1);
        ++depth;
        ++trueDepth;
        continue;
      }

      // 32-node quadrature
      int gaussNodes3 = 32;
      count.value += 32;
      // Beyond the bisection limit the node count doubles from 32 to 64 to 128, each compared with
      // the previous result.
      double v3 = GaussLegendreQuadratureIntegral.integrate(func, 0.0, 1.0, 32);

      iterate = Math.abs(v2 - v3) > (tol + eps * upper);
      if (!iterate)
        return len + v3;
      int gaussNodes4 = 64;
      count.value += 64;
      double v4 = GaussLegendreQuadratureIntegral.integrate(func, 0.0, 1.0, 64);

      iterate = Math.abs(v3 - v4) > (tol + eps * upper);
      if (!iterate)
        return len + v4;
      
      int gaussNodes5 = 128;
      count.value += 128;
      double v5 = GaussLegendreQuadratureIntegral.integrate(func, 0.0, 1.0, 128); 
      iterate = Math.abs(v4 - v5) > (tol + eps * upper);
      // The 128-node result is returned even if it still disagrees with 64 nodes; only the
      // assertion notices.
      assert (!iterate);
      return len + v5;
    }
  }

  /**
   * Length of the curve between parameters t1 and t2, zero when they are equal. Translating the
   * control points so the start is at the origin leaves the length unchanged and shrinks
   * coordinate magnitudes before cutting and integrating.
   */
  static double calculateSubLengthInternal_(CubicBezier bez, double t1, double t2,
      double eps, double tol) {
    if (t2 == t1)
      return 0;
    Point2D[] cp = new Point2D[4];
    bez.queryControlPoints(cp);

    Point2D[] cpRes = new Point2D[4];
    CppUtils.EnsureElementsAllocated(cpRes);

    cp[3].sub(cp[0]);
    cp[2].sub(cp[0]);
    cp[1].sub(cp[0]);
    cp[0].setCoords(0.0, 0.0);
    // cut requires 0 ≤ t1 ≤ t2 ≤ 1 and throws otherwise.
    cut(cp, t1, t2, cpRes);

    HelperDataStructures.IntRef count = new HelperDataStructures.IntRef();

    double len = calculateLengthImpl_(0.0, cpRes, eps, tol, count, 0, 0);

    // More than 1023 integrand evaluations for one piece signals a case the adaptive scheme did
    // not converge on quickly.
    assert (count.value < 1024);
    return len;
  }

  // Integrand of the length-weighted centroid along one axis, relative to the
  // start point.
  static class CubicBezierCentroidAxisIntegration implements RombergFunction {
    /**
     * The axis selector is compared only with 'x'; any other character selects y.
     */
    CubicBezier b;
    char axis;

    CubicBezierCentroidAxisIntegration(CubicBezier b_, char axis_) {
      b = b_;
      axis = axis_;
    }

    /**
     * (coordinate(t) − start coordinate) · |B'(t)|, whose integral is the first moment of arc
     * length relative to the start point.
     */
    @Override
    public double eval(double t) {
      Point2D dL_t = CubicBezierHelper.getDerivative_(b, 1, t);
      double axisT = axis == 'x' ? (b.getCoordX(t) - b.getStartX()) : (b
          .getCoordY(t) - b.getStartY());
      return axisT * dL_t.length();
    }
  }

  // Romberg integration of the weighted centroid over [t1, t2].
  static Point2D calculateSubWeightedCentroid2DInternal_(CubicBezier b, double t1,
      double t2, double eps, double tol) {

    CubicBezierCentroidAxisIntegration funcX = new CubicBezierCentroidAxisIntegration(
        b, 'x');
    // Romberg integration of each axis separately over [t1, t2], with the same eps and tol used
    // for length.
    double vx = RombergIntegrator
        .integrateByRomberg(t1, t2, funcX, eps, tol, 5);

    CubicBezierCentroidAxisIntegration funcY = new CubicBezierCentroidAxisIntegration(
        b, 'y');

    double vy = RombergIntegrator
        .integrateByRomberg(t1, t2, funcY, eps, tol, 5);

    // The result is a moment relative to the start point, not divided by length;
    // calculateSubWeightedCentroid2D adds the start back in.
    Point2D weightedCentroid = new Point2D(vx, vy);
    return weightedCentroid;
  }

  /**
   * Arc length from parameter 0 to t. With linearExtension the curve continues past both ends
   * along unit-speed tangent lines, so length and parameter advance equally there. For example, t
   * = −0.5 gives −0.5, and t = 1.5 on a curve of length 10 gives 10.5.
   */
  static double calculateSubLength(CubicBezier bez, double t,
      boolean linearExtension) {
    if (linearExtension) {
      if (t < 0) {
        return t;
      } else if (t > 1) {
        return t - 1 + calculateSubLength(bez, 1.0, false);
      }
    }

    // A curve degenerate at tolerance 0 has length 0 at every t.
    if (bez.isDegenerate(0.0))
      return 0.0;

    // Only the full length is cached; partial lengths are recomputed on each call.
    boolean cacheLength = (t == 1.0);

    CubicBezierCache cachedValue = buildBezierCache(bez);
    // The unlocked NaN test is only a hint; the value is read again under the lock before it is
    // returned.
    if (cacheLength && !NumberUtils.isNaN(cachedValue.length))
    {
      // Fast-path
        mutexBuildCache.lock();
        // Both this read and the later write of length hold mutexBuildCache, so a reader never
        // sees a half-stored length.
        if (!NumberUtils.isNaN(cachedValue.length)) {
          mutexBuildCache.unlock();
          return cachedValue.length;
        }
        mutexBuildCache.unlock();
    }

    
    double tol = lengthTolerance(bez);
    // The absolute tolerance divided by the upper length is the relative tolerance 256·eps.
    double eps = tol / bez.calculateUpperLength2D_();

    double len = 0.0;
    double tPrev = 0;
    int n = cachedValue.specialPointsCount();
    // Sums lengths over the monotone pieces up to t. With special points [0, 0.3, 0.7, 1] and t =
    // 0.5, it measures [0, 0.3] and [0.3, 0.5] and then stops because 0.5 ≤ 0.7.
    for (int i = 1; i < n; i++) {
      double tNext = cachedValue.specialPoints.get(i);
      // Without linear extension, a t above 1 sums every piece and returns the full length, while
      // a negative t reaches cut's range check on the first piece and throws.
      double tt = Math.min(t, tNext);

      double l = calculateSubLengthInternal_(bez, tPrev, tt, eps, tol);
      len += l;

      if (t <= tNext) {
        break;
      }
      tPrev = tNext;
    }

    if (cacheLength) {
      mutexBuildCache.lock();
      cachedValue.length = len;
      mutexBuildCache.unlock();
    }

    return len;
  }
  
  /**
   * Parameter at which the arc length from the start equals len. With linearExtension, lengths
   * outside [0, length] map straight onto the tangent-line extensions, mirroring
   * calculateSubLength. Otherwise such lengths throw.
   */
  static double calculateTFromLength(CubicBezier arc, double len,
      boolean linearExtension) {
    double length = CubicBezierHelper.calculateSubLength(arc, 1.0, false);
    if (linearExtension) {
      if (len <= 0)
        return len;
      else if (len >= length) {
        return len - length + 1.0;
      }
    } else {
      if (len < 0 || len > length)
        throw new IllegalArgumentException("calculateT_from_length");
    }

    // The function len − calculateSubLength(t) decreases as t grows, so it has a single root in
    // [0, 1]; each evaluation integrates the curve again.
    CubicBezierTFinder func = new CubicBezierTFinder(arc, len);
    double[] t = new double[1];

    int res = RootFinder.solve(func, Envelope1D.unit(), 1, t);
    
    // Any root count other than one is reported as a GeometryException.
    if (res != 1)
      throw new GeometryException("");
    return t[0];
  }


  static Point2D calculateSubWeightedCentroid2D(CubicBezier b, double t) {
    return calculateSubWeightedCentroid2D(b, 0, t);
  }

  /**
   * Returns the integral of the curve point over arc length between t1 and t2, i.e. the centroid
   * times the sub-length, not the centroid itself. The result is NaN outside [0, 1], (0, 0) for an
   * empty range or a degenerate curve, and an exception for t1 > t2.
   */
  static Point2D calculateSubWeightedCentroid2D(CubicBezier b, double t1,
      double t2) {
    Point2D weightedCentroid = new Point2D();
    if (t1 < 0.0 || t2 > 1)
      weightedCentroid.setNaN();
    else {
      if (t1 > t2)
        throw new IllegalArgumentException("calculateSubWeightedCentroid");

      if (t1 == t2 || b.isDegenerate(0.0))
        weightedCentroid.setCoords(0.0, 0.0);
      else {
        CubicBezierCache cachedValue = buildBezierCache(b);

        double tol = lengthTolerance(b);
        double eps = tol / b.calculateUpperLength2D_();
        double t = t1;
        // lower_bound
        int j = 0;
        int n = cachedValue.specialPointsCount();

        for (int i = 1; i < n; i++) {
          if (t1 < cachedValue.specialPoints.get(i)) {
            j = i - 1;
            break;
          }
        }

        weightedCentroid.setCoords(0.0, 0.0);
        int n1 = cachedValue.specialPointsCount();
        // Each Romberg integration stays within one monotone piece, clipped to [t1, t2].
        for (int i = j + 1; i < n1; i++) {
          double tt = Math.min(cachedValue.specialPoints.get(i), t2);
          Point2D pt = calculateSubWeightedCentroid2DInternal_(b, t, tt, eps, tol);
          weightedCentroid.add(pt);
          t = tt;
          if (t2 <= cachedValue.specialPoints.get(i))
            break;
        }
        // The integrals were taken relative to the start point, so the start point scaled by
        // the length of [t1, t2] is added back.
        Point2D bStart = b.getStartXY();
        // Adding start × (length of [t1, t2]) turns the start-relative moments into moments of
        // absolute coordinates.
        bStart.scale(calculateSubLength(b, t2, false) - calculateSubLength(b, t1, false));
        weightedCentroid.add(bStart);
      }
    }
    return weightedCentroid;
  }

  static Point2D getDerivative_(CubicBezier This, int deriv, double t) {
    Point2D[] controlPoints = new Point2D[4];
    This.queryControlPoints(controlPoints);
    return getDerivative_(controlPoints, deriv, t);
  }

  /**
   * Writes derivative number deriv at t into res, using the Bernstein forms B' = 3[(1−t)²(p1−p0) +
   * 2(1−t)t(p2−p1) + t²(p3−p2)], B'' = 6[(1−t)(p2−2p1+p0) + t(p3−2p2+p1)], and the constant B''' =
   * 6(p3 − 3p2 + 3p1 − p0). For example, x control values 0, 1, 2, 3 give x' = 3 for every t.
   */
  static void getDerivativeImpl_(Point2D[] controlPoints, int deriv, double t,
      Point2D res) {
    assert (deriv > 0);
    if (deriv == 1) {
      double t1 = 1.0 - t;
      double t12 = t1 * t1;
      double t2 = t * t;

      Point2D cp01 = new Point2D(controlPoints[1]);
      cp01.sub(controlPoints[0]);

      Point2D cp12 = new Point2D(controlPoints[2]);
      cp12.sub(controlPoints[1]);

      Point2D cp23 = new Point2D(controlPoints[3]);
      cp23.sub(controlPoints[2]);

      cp01.scale(t12);
      cp12.scale(2.0 * t1 * t);
      cp23.scale(t2);

      res.setCoords(cp01);
      res.add(cp12);
      res.add(cp23);
      res.scale(3.0);
    } else if (deriv == 2) {
      double t1 = 1.0 - t;
      Point2D cp01 = new Point2D(controlPoints[1]);
      cp01.sub(controlPoints[0]);

      Point2D cp12 = new Point2D(controlPoints[2]);
      cp12.sub(controlPoints[1]);

      Point2D cp23 = new Point2D(controlPoints[3]);
      cp23.sub(controlPoints[2]);

      res.setCoords(cp12);
      res.sub(cp01);
      res.scale(t1);
      cp23.sub(cp12);
      cp23.scale(t);
      res.add(cp23);
      res.scale(6.0);
    } else if (deriv == 3) {
      Point2D cp12 = new Point2D(controlPoints[2]);
      cp12.sub(controlPoints[1]);

      res.setCoords(cp12);
      res.scale(-3.0);
      res.add(controlPoints[3]);
      res.sub(controlPoints[0]);
      res.scale(6.0);
    } else {
      // A cubic's fourth and higher derivatives are zero; deriv must be positive.
      res.setCoords(0.0, 0.0);
    }
  }

  /**
   * Same Bernstein formulas as the double version, with each operation in ECoordinate/EPoint2D so
   * the error bound travels with the result.
   */
  static void getDerivativeImpl_(EPoint2D[] controlPoints, int deriv, ECoordinate t,
      EPoint2D res) {
    assert (deriv > 0);
    if (deriv == 1) {
      ECoordinate t1 = new ECoordinate(1.0);
      t1.sub(t);
      ECoordinate t12 = new ECoordinate(t1);
      t12.mul(t12);
      ECoordinate t2 = new ECoordinate(t);
      t2.mul(t2);

      EPoint2D cp01 = new EPoint2D(controlPoints[1]);
      cp01.subInPlace(controlPoints[0]);
      EPoint2D cp12 = new EPoint2D(controlPoints[2]);
      cp12.subInPlace(controlPoints[1]);
      EPoint2D cp23 = new EPoint2D(controlPoints[3]);
      cp23.subInPlace(controlPoints[2]);

      cp01.scaleInPlace(t12);
      ECoordinate t1t = new ECoordinate(2.0);
      t1t.mul(t1);
      t1t.mul(t);
      cp12.scaleInPlace(t1t);
      cp23.scaleInPlace(t2);

      res.setCoords(cp01);
      res.addInPlace(cp12);
      res.addInPlace(cp23);
      res.scaleInPlace(3.0);
    } else if (deriv == 2) {
      ECoordinate t1 = new ECoordinate(1.0);
      t1.sub(t);

      EPoint2D cp01 = new EPoint2D(controlPoints[1]);
      cp01.subInPlace(controlPoints[0]);
      EPoint2D cp12 = new EPoint2D(controlPoints[2]);
      cp12.subInPlace(controlPoints[1]);
      EPoint2D cp23 = new EPoint2D(controlPoints[3]);
      cp23.subInPlace(controlPoints[2]);

      res.setCoords(cp12);
      res.subInPlace(cp01);
      res.scaleInPlace(t1);
      cp23.subInPlace(cp12);
      cp23.scaleInPlace(t);
      res.addInPlace(cp23);
      res.scaleInPlace(6.0);
    } else if (deriv == 3) {
      EPoint2D cp12 = new EPoint2D(controlPoints[2]);
      cp12.subInPlace(controlPoints[1]);

      res.setCoords(cp12);
      res.scaleInPlace(-3.0);
      res.addInPlace(controlPoints[3]);
      res.subInPlace(controlPoints[0]);
      res.scaleInPlace(6.0);
    } else {
      res.setCoords(0, 0);
    }
  }

  static Point2D getDerivative_(Point2D[] controlPoints, int deriv, double t) {
    Point2D dpt = new Point2D();
    getDerivativeImpl_(controlPoints, deriv, t, dpt);
    return dpt;
  }

  /**
   * Lifts the plain control points to error-tracked points so that t's error bound flows into the
   * derivative.
   */
  static EPoint2D getDerivative_(Point2D[] controlPoints, int deriv, ECoordinate t) {
    EPoint2D[] pts = { new EPoint2D(controlPoints[0]),
        new EPoint2D(controlPoints[1]), new EPoint2D(controlPoints[2]),
        new EPoint2D(controlPoints[3]) };

    EPoint2D dpt = new EPoint2D();
    getDerivativeImpl_(pts, deriv, t, dpt);
    return dpt;
  }

  /**
   * Root-finder function f(t) = d/dt |B(t) − p|² = 2(B − p)·B'. Its zeros are the parameters where
   * the distance to p is stationary. f is a degree-5 polynomial, so derivatives up to the fifth
   * are given, and order 6 and above fall to the default 0.
   */
  static class GetClosestCoordinateFunctionBezier implements RootFinderFunction {
    final Point2D[] controlPoints;
    /**
     * The default instance is replaced in the constructor by a copy of the query point.
     */
    Point2D point = new Point2D();
    double maxDistance;
    int dbgCounter;

    GetClosestCoordinateFunctionBezier(Point2D[] controlPoints_, Point2D point_,
        double maxDistance_) {
      controlPoints = controlPoints_;
      point = new Point2D(point_);
      maxDistance = maxDistance_;
      dbgCounter = 0;
    }

    @Override
    public int getMaxDerivative() {
      return 6;
    }

    @Override
    public double getValue(int derivativeOrder, double t) {
      // Each case is the previous one differentiated, using B'''' = 0; for example, the fourth
      // case differentiates 2(4B'·B''' + 3B''·B'') into 2·10 B''·B'''.
      switch (derivativeOrder) {
      case 0: {
        // f(t) = 2 * dotProduct( b(t) - p, b'(t) )
        Point2D pt = new Point2D();
        CubicBezierHelper.queryCoord2D(controlPoints, t, pt);
        Point2D deriv = CubicBezierHelper.getDerivative_(controlPoints, 1, t);
        pt.sub(point);
        double v = pt.dotProduct(deriv);
        return v * 2.0;
      }
      case 1: {
        // f'(t) = 2 * (dotProduct( b'(t), b'(t) ) + dotProduct( b(t) - p, b''(t) ))
        Point2D pt = new Point2D();
        CubicBezierHelper.queryCoord2D(controlPoints, t, pt);
        Point2D deriv1 = CubicBezierHelper.getDerivative_(controlPoints, 1, t);
        Point2D deriv2 = CubicBezierHelper.getDerivative_(controlPoints, 2, t);
        pt.sub(point);
        double v = pt.dotProduct(deriv2) + deriv1.dotProduct(deriv1);
        return v * 2.0;
      }
      case 2: {
        // f''(t) = 2 * (dotProduct( b(t) - p, b'''(t) ) + 3*dotProduct( b'(t),
        // b''(t) ))
        Point2D pt = new Point2D();
        CubicBezierHelper.queryCoord2D(controlPoints, t, pt);
        Point2D deriv1 = CubicBezierHelper.getDerivative_(controlPoints, 1, t);
        Point2D deriv2 = CubicBezierHelper.getDerivative_(controlPoints, 2, t);
        Point2D deriv3 = CubicBezierHelper.getDerivative_(controlPoints, 3, t);
        pt.sub(point);
        double v = pt.dotProduct(deriv3) + 3.0
            * deriv1.dotProduct(deriv2);
        return v * 2.0;
      }
      case 3: {
        // f'''(t) = 2 * (4*dotProduct( b'(t), b'''(t) ) + 3*dotProduct( b''(t),
        // b''(t) ))
        Point2D deriv1 = CubicBezierHelper.getDerivative_(controlPoints, 1, t);
        Point2D deriv2 = CubicBezierHelper.getDerivative_(controlPoints, 2, t);
        Point2D deriv3 = CubicBezierHelper.getDerivative_(controlPoints, 3, t);
        double v = 4.0 * deriv1.dotProduct(deriv3) + 3.0
            * deriv2.sqrLength();
        v *= 2.0;
        return v;
      }
      case 4: {
        // f''''(t) = 2 * 10*dotProduct( b''(t), b'''(t) )
        Point2D deriv2 = CubicBezierHelper.getDerivative_(controlPoints, 2, t);
        Point2D deriv3 = CubicBezierHelper.getDerivative_(controlPoints, 3, t);
        double v = 10.0 * deriv2.dotProduct(deriv3);
        return v * 2.0;
      }
      case 5: {
        // f'''''(t) = 2 * 10*dotProduct( b'''(t), b'''(t) )
        Point2D deriv3 = CubicBezierHelper.getDerivative_(controlPoints, 3, t);
        double v = 10.0 * deriv3.dotProduct(deriv3);
        return v * 2.0;
      }
      default:
        return 0.0;
      }
    }

    @Override
    public double getError(double t) {
      assert (false);
      return 0.0;
    }

    /**
     * Reports whether the piece [t0, t1] can hold a point within maxDistance of the query point;
     * ranges reaching outside [0, 1] always count as interesting.
     */
    private boolean isInterestingInterval(double t0, double t1) {
      if (t0 >= 0 && t1 <= 1) {
        Point2D[] cp = new Point2D[4];
        cut(controlPoints, t0, t1, cp);
        // A Bézier piece lies inside the convex hull of its control points, so the envelope of
        // those points bounds it; if even the envelope is farther than maxDistance, no point of
        // the piece qualifies.
        EnvelopeW env = new EnvelopeW();
        env.setFromPoints(cp);
        if (Math.sqrt(env.sqrMinDistance(point)) > maxDistance)
          return false;
      }
      return true;
    }

  }

  static int getClosestCoordinate(CubicBezier This, Point2D inputPoint,
      Envelope1D interval, boolean bExtrapolate, double maxDistance,
      int bufferSize, double[] tsOut) {
    Point2D[] controlPoints = new Point2D[4];
    This.queryControlPoints(controlPoints);
    return getClosestCoordinate(controlPoints, inputPoint, interval,
        bExtrapolate, maxDistance, bufferSize, tsOut);
  }

  /**
   * Writes up to bufferSize parameters of the points closest to inputPoint into tsOut and returns
   * how many were written, 0 when none lies within maxDistance. interval must lie inside [0, 1],
   * and bufferSize must be positive. Each candidate is held as a Point2D with x = parameter and y
   * = distance. Candidates come from the interval ends, from the interior stationary points, and
   * optionally from the two tangent extensions.
   */
  static int getClosestCoordinate(Point2D[] controlPoints, Point2D inputPoint,
      Envelope1D interval, boolean bExtrapolate, double maxDistance,
      int bufferSize, double[] tsOut) {


    if (BernsteinSetting.useBernstein()) {
      throw new GeometryException("BernsteinBezier not supported yet");
    }
    ExceptionHelpers.checkAndThrow((Envelope1D.unit().contains(interval))
        && bufferSize > 0, "");

    // A negative or NaN maxDistance means no distance limit.
    if (maxDistance < 0 || NumberUtils.isNaN(maxDistance))
      maxDistance = NumberUtils.doubleMax();
    assert (!interval.isEmpty());
    ArrayList<Point2D> heapResults = new ArrayList<>();

    Point2D pt = new Point2D();

    queryCoord2D(controlPoints, interval.vmin, pt);
    double dd = Point2D.distance(pt, inputPoint);
    if (dd <= maxDistance) {
      heapResults.add(new Point2D(interval.vmin, dd));
    }
    // For a zero-width interval the single end point is added only once.
    if (interval.vmin != interval.vmax) {
      queryCoord2D(controlPoints, interval.vmax, pt);
      dd = Point2D.distance(pt, inputPoint);
      if (dd <= maxDistance) {
        heapResults.add(new Point2D(interval.vmax, dd));
      }
    }

    if (interval.getWidth() > 0) {
      double[] solutions = new double[18];

      GetClosestCoordinateFunctionBezier func = new GetClosestCoordinateFunctionBezier(
          controlPoints, inputPoint, maxDistance);

      // The solver is allowed up to 18 roots, matching the size of the solutions buffer.
      int result = RootFinder.solve(func, interval, 18, solutions);

      for (int i = 0; i < result; i++) {
        queryCoord2D(controlPoints, solutions[i], pt);
        dd = Point2D.distance(pt, inputPoint);
        if (dd > maxDistance)
          continue;
        heapResults.add(new Point2D(solutions[i], dd));
      }
    }



    // Extrapolation needs the full unit interval. It projects the input point onto the unit-speed
    // tangent lines before the start and after the end.
    if (bExtrapolate) {
      GeometryException.releaseAssert(interval.equals(Envelope1D.unit()));
      // B(−1) under linear extension is one unit behind the start along the tangent, so the line
      // runs from parameter −1 at tt = 0 to the start at tt = 1; tt < 1 maps to t = tt − 1. For
      // example, tt = 0.25 gives −0.75.
      queryCoord2D(controlPoints, -1.0, pt, true);
      Point2D start = new Point2D();
      queryCoord2D(controlPoints, 0.0, start);
      Line ln = new Line(pt, start);
      double tt = ln.getClosestCoordinate(inputPoint, true);
      if (tt < 1.0) {
        pt = ln.getCoord2D(tt);
        dd = Point2D.distance(pt, inputPoint);
        if (dd <= maxDistance) {
          heapResults.add(new Point2D(tt - 1.0, dd));
        }
      }

      // The end line runs from B(1) at tt1 = 0 to one unit beyond it, so a positive tt1 maps to t
      // = 1 + tt1.
      queryCoord2D(controlPoints, 2.0, pt, true);
      Point2D end = new Point2D();
      queryCoord2D(controlPoints, interval.vmax, end);
      Line ln1 = new Line(end, pt);
      double tt1 = ln1.getClosestCoordinate(inputPoint, true);
      if (tt1 > 0.0) {
        pt = ln1.getCoord2D(tt1);
        dd = Point2D.distance(pt, inputPoint);
        if (dd <= maxDistance) {
          heapResults.add(new Point2D(1.0 + tt1, dd));
        }
      }
    }
    if (heapResults.isEmpty())
      return 0;
    // Sorting by distance, then by parameter, puts the nearest candidate first; with a buffer of
    // one only that parameter is returned.
    heapResults.sort(new Comparator<Point2D>() {
      @Override
      public int compare(Point2D p1, Point2D p2) {
        if (p1.y < p2.y)
          return -1;
        if (p1.y > p2.y)
          return 1;
        else
          return Double.compare(p1.x, p2.x);
      }
    });

    int count = 0;
    double minT = heapResults.get(0).x;
    tsOut[count++] = minT;

    if (count < bufferSize) {
      // The tolerance comes from the control points, so candidates whose distances differ by less
      // than it are treated as equally close.
      double tol = InternalUtils.calculateToleranceFromPointsForOps(
          controlPoints, 4, false).total();
      double minD = heapResults.get(0).y;

      // Keep all the points that are within tolerance
      int n = heapResults.size();
      // The list is sorted by distance, so the first candidate beyond minD + tol ends the run and
      // everything after it is dropped.
      for (int i = 1; i < n; i++) {
        if (heapResults.get(i).y > minD + tol) {
          heapResults.subList(i, heapResults.size()).clear();
          break;
        }
      }

      // The tied candidates are re-sorted by parameter and written out with exact duplicate
      // parameters skipped, up to bufferSize.
      heapResults.sort(new Comparator<Point2D>() {
        @Override
        public int compare(Point2D p1, Point2D p2) {
          return Double.compare(p1.x, p2.x);
        }
      });

      count = 0;
      tsOut[count++] = heapResults.get(0).x;

      int n1 = heapResults.size();
      for (int i = 1; i < n1; i++) {
        if (heapResults.get(i).x != tsOut[count - 1] && count < bufferSize)
          tsOut[count++] = heapResults.get(i).x;
      }
    }

    return count;
  }


  /**
   * Uses the power-basis coefficients c, b, a relative to the start. It evaluates ½∫(y·x' −
   * x·y')dt over [0, 1] in closed form, which equals a×b/10 + a×c/4 + b×c/6. This is the signed
   * area between the curve and its chord; the chord adds nothing because it passes through the
   * start point. The value is positive when that loop runs clockwise.
   */
  static double calculateArea2DHelper_(CubicBezier This) {
    // c = 3.0 * (cp1 - start)
    Point2D c = new Point2D(This.m_cp[0]);
    c.sub(This.getStartXY());
    // b = 3.0 * (cp2 - cp1) - c
    Point2D b = new Point2D(This.m_cp[1]);
    b.sub(This.m_cp[0]);
    // a = end - start - 3.0 * (cp2 - cp1)
    Point2D a = new Point2D(This.getEndXY());
    a.sub(This.getStartXY());

    // Now, fix up b and c.
    c.scale(3.0);
    b.scale(3.0);
    a.sub(b);
    b.sub(c);

    double area = (3.0 * a.x * (2.0 * b.y + 5.0 * c.y) - 3.0 * a.y
        * (2.0 * b.x + 5.0 * c.x) + 10.0 * (b.x * c.y - b.y * c.x)) / 60.0;
    return area;
  }

  /**
   * Clamps the inner control points so the control polygon is monotone in x and y. On change it
   * writes them back to the curve and calls afterCompletedModification. Returns whether anything
   * changed.
   */
  static boolean ensureXYMonotone_(CubicBezier bez) {
    // We modify p1 and p2 to fix problems with monotone intervals.
    // for later integration and bounding algorithms.
    // The reason for the problems is that finite precision floating point
    // arithmetic rounds off the difference between points very close together.

    Point2D[] cp = new Point2D[4];
    bez.queryControlPoints(cp);

    boolean modified = ensureXYMonotone_(cp);

    if (modified) {
      bez.m_cp[0].setCoords(cp[1]);
      bez.m_cp[1].setCoords(cp[2]);
      bez.afterCompletedModification();
    }
    return modified;
  }

  /**
   * Works one coordinate at a time and changes only the inner control points p1 and p2. The end
   * points fix the direction, p1 and p2 are clamped between them, and p2 is then pulled back to p1
   * if the two are out of order. For example, x values 5, 2, 3, 1 become 5, 2, 2, 1.
   */
  static boolean ensureXYMonotone_(Point2D[] cp) {
    // We modify p1 and p2 to fix problems with the curve (with respect to X and
    // Y)
    // for later integration and bounding algorithms.
    boolean modified = false;

    for (int i = 0; i < 2; i++) {
      int globalDir = NumberUtils.compareNoNANs(cp[0].get(i), cp[3].get(i));
      if (globalDir > 0) {
        // The coordinate descends from start to end: clamp p1 and p2 into
        // [end, start] and keep p2 no larger than p1.
        if (NumberUtils.compareNoNANs(cp[0].get(i), cp[1].get(i)) < 0) {
          cp[1].set(i, cp[0].get(i));
          modified = true;
        }
        if (NumberUtils.compareNoNANs(cp[1].get(i), cp[3].get(i)) < 0) {
          cp[1].set(i, cp[3].get(i));
          modified = true;
        }
        if (NumberUtils.compareNoNANs(cp[0].get(i), cp[2].get(i)) < 0) {
          cp[2].set(i, cp[0].get(i));
          modified = true;
        }
        if (NumberUtils.compareNoNANs(cp[2].get(i), cp[3].get(i)) < 0) {
          cp[2].set(i, cp[3].get(i));
          modified = true;
        }

        if (NumberUtils.compareNoNANs(cp[1].get(i), cp[2].get(i)) < 0) {
          cp[2].set(i, cp[1].get(i));
          modified = true;
        }
      } else if (globalDir < 0) {
        // The coordinate ascends from start to end: clamp p1 and p2 into
        // [start, end] and keep p2 no smaller than p1.
        if (NumberUtils.compareNoNANs(cp[0].get(i), cp[1].get(i)) > 0) {
          cp[1].set(i, cp[0].get(i));
          modified = true;
        }
        if (NumberUtils.compareNoNANs(cp[1].get(i), cp[3].get(i)) > 0) {
          cp[1].set(i, cp[3].get(i));
          modified = true;
        }
        if (NumberUtils.compareNoNANs(cp[0].get(i), cp[2].get(i)) > 0) {
          cp[2].set(i, cp[0].get(i));
          modified = true;
        }
        if (NumberUtils.compareNoNANs(cp[2].get(i), cp[3].get(i)) > 0) {
          cp[2].set(i, cp[3].get(i));
          modified = true;
        }

        if (NumberUtils.compareNoNANs(cp[1].get(i), cp[2].get(i)) > 0) {
          cp[2].set(i, cp[1].get(i));
          modified = true;
        }
      } else if (cp[1].get(i) != cp[0].get(i) || cp[2].get(i) != cp[0].get(i)) {
        // Start and end coordinates are the same, so flatten p1 and p2 to them.
        cp[1].set(i, cp[0].get(i));
        cp[2].set(i, cp[0].get(i));
        modified = true;
      }
    }
    // After the clamps each coordinate's control sequence is ordered, which the assertion
    // rechecks.
    assert (isMonotone_(cp));
    return modified;
  }

  /**
   * Tests whether the control polygon is non-increasing or non-decreasing in y, and likewise in x.
   * A Bézier curve with such a control polygon is monotone in that coordinate.
   */
  static boolean isMonotone_(Point2D[] controlPoints) {
    int yd1 = NumberUtils.compareNoNANs(controlPoints[0].y, controlPoints[1].y);
    int yd2 = NumberUtils.compareNoNANs(controlPoints[1].y, controlPoints[2].y);
    int yd3 = NumberUtils.compareNoNANs(controlPoints[2].y, controlPoints[3].y);

    if ((yd1 >= 0 && yd2 >= 0 && yd3 >= 0)
        || (yd1 <= 0 && yd2 <= 0 && yd3 <= 0)) {
      int xd1 = NumberUtils.compareNoNANs(controlPoints[0].x, controlPoints[1].x);
      int xd2 = NumberUtils.compareNoNANs(controlPoints[1].x, controlPoints[2].x);
      int xd3 = NumberUtils.compareNoNANs(controlPoints[2].x, controlPoints[3].x);
      return (xd1 >= 0 && xd2 >= 0 && xd3 >= 0)
          || (xd1 <= 0 && xd2 <= 0 && xd3 <= 0);
    }
    return false;
  }

  static boolean isDegenerateToLine(CubicBezier This, double tol) {
    Point2D[] controlPoints = new Point2D[4];
    This.queryControlPoints(controlPoints);
    return isDegenerateToLine(controlPoints, tol);
  }

  /**
   * True when the control polygon is at most tol longer than the chord and both inner control
   * points lie within tol of the chord line. The distance is |(p − p0) × (p3 − p0)| / |p3 − p0|.
   */
  static boolean isDegenerateToLine(Point2D[] controlPoints, double tol) {
    Point2D vec = new Point2D();
    vec.sub(controlPoints[3], controlPoints[0]);

    double lineDist = vec.length();
    double curveDist = Point2D.distance(controlPoints[0], controlPoints[1])
        + Point2D.distance(controlPoints[2], controlPoints[1])
        + Point2D.distance(controlPoints[2], controlPoints[3]);

    if (curveDist - lineDist > tol)
      return false;

    // Check the distance of the inner control points from the chord.
    double tolerance = tol;
    Point2D pt = new Point2D(controlPoints[1]);
    pt.sub(controlPoints[0]);
    double d = Math.abs(pt.crossProduct(vec)) / lineDist;
    if (d > tolerance)
      return false;
    pt = new Point2D(controlPoints[2]);
    pt.sub(controlPoints[0]);
    d = Math.abs(pt.crossProduct(vec)) / lineDist;
    if (d > tolerance)
      return false;

    return true;
  }

  /**
   * Sum of the L1 norms of all four control points, a scale used for coordinate-relative
   * tolerances.
   */
  static double absNorm(CubicBezier This) {
    return This.getStartXY().norm(1) + This.getEndXY().norm(1)
        + This.m_cp[0].norm(1) + This.m_cp[1].norm(1);
  }

  static double absNorm(Point2D[] cp) {
    return cp[0].norm(1) + cp[1].norm(1) + cp[2].norm(1) + cp[3].norm(1);
  }

  /**
   * Evaluates B(t) by three levels of de Casteljau interpolation. lerpLo serves t ≤ 0.5 and lerpHi
   * serves larger t, so both halves of the interval are handled by the matching variant.
   */
  static void queryPoint(Point2D[] cp, double t, Point2D pt) {
    Point2D p01 = new Point2D();
    Point2D p12 = new Point2D();
    Point2D p23 = new Point2D();
    Point2D p0112 = new Point2D();
    Point2D p1223 = new Point2D();
    if (t <= 0.5) {
      MathUtils.lerpLo(cp[0], cp[1], t, p01);
      MathUtils.lerpLo(cp[1], cp[2], t, p12);
      MathUtils.lerpLo(cp[2], cp[3], t, p23);
      MathUtils.lerpLo(p01, p12, t, p0112);
      MathUtils.lerpLo(p12, p23, t, p1223);
      MathUtils.lerpLo(p0112, p1223, t, pt);
    } else {
      MathUtils.lerpHi(cp[0], cp[1], t, p01);
      MathUtils.lerpHi(cp[1], cp[2], t, p12);
      MathUtils.lerpHi(cp[2], cp[3], t, p23);
      MathUtils.lerpHi(p01, p12, t, p0112);
      MathUtils.lerpHi(p12, p23, t, p1223);
      MathUtils.lerpHi(p0112, p1223, t, pt);
    }
  }

  static Point2D getTangent(Point2D[] controlPoints, double t_) {
    // note: always snap to 0, 1 since the interval is clipped there
    double t = NumberUtils.snap(t_, 0.0, 1.0);
    // t is snapped onto 0 or 1 first, so values just outside the interval give the end tangents.
    Point2D d1 = CubicBezierHelper.getDerivative_(controlPoints, 1, t);

    // When B' vanishes at an end, B'(t) ≈ (t − 1)·B''(1) near t = 1 and t·B''(0) near t = 0. So
    // the second derivative gives the direction, reversed at the end because t − 1 < 0 there.
    if (d1.isZero()) {
      // If B'' also vanishes, B'(t) ≈ ½(t − t0)²·B''', which points along B''' on both sides, so
      // no reversal is needed.
      d1 = CubicBezierHelper.getDerivative_(controlPoints, 2, t);
      if (d1.isZero()) {
        // Note that the third derivative is constant.
        d1 = CubicBezierHelper.getDerivative_(controlPoints, 3, t);
      } else {
        if (t == 1.0)
          d1.negate();
      }
    }
    return d1;
  }

  static void queryDerivative(CubicBezier This, ECoordinate t, EPoint2D deriv) {
    Point2D[] cp = new Point2D[4];
    This.queryControlPoints(cp);
    queryDerivative(cp, t, deriv);
  }

  /**
   * t is clamped into [0, 1] in place, keeping its error bound, so the caller's ECoordinate
   * changes too.
   */
  static void queryDerivative(Point2D[] controlPoints, ECoordinate t, EPoint2D deriv) {
    if (t.value() < 0.0)
      t.set(0, t.eps());
    if (t.value() > 1.0)
      t.set(1.0, t.eps());
    deriv.setCoords(getDerivative_(controlPoints, 1, t));
  }

  /**
   * Same de Casteljau evaluation as queryPoint, switching between lerpLo and lerpHi at t = 0.5.
   */
  static void queryCoord2D(Point2D[] controlPoints, double t, Point2D pt) {
    if (t <= 0.5) {
      Point2D p1 = new Point2D();
      MathUtils.lerpLo(controlPoints[0], controlPoints[1], t, p1);
      Point2D p2 = new Point2D();
      MathUtils.lerpLo(controlPoints[1], controlPoints[2], t, p2);
      Point2D p3 = new Point2D();
      MathUtils.lerpLo(controlPoints[2], controlPoints[3], t, p3);
      Point2D p4 = new Point2D();
      MathUtils.lerpLo(p1, p2, t, p4);
      Point2D p5 = new Point2D();
      MathUtils.lerpLo(p2, p3, t, p5);
      MathUtils.lerpLo(p4, p5, t, pt);
    } else {
      Point2D p1 = new Point2D();
      MathUtils.lerpHi(controlPoints[0], controlPoints[1], t, p1);
      Point2D p2 = new Point2D();
      MathUtils.lerpHi(controlPoints[1], controlPoints[2], t, p2);
      Point2D p3 = new Point2D();
      MathUtils.lerpHi(controlPoints[2], controlPoints[3], t, p3);
      Point2D p4 = new Point2D();
      MathUtils.lerpHi(p1, p2, t, p4);
      Point2D p5 = new Point2D();
      MathUtils.lerpHi(p2, p3, t, p5);
      MathUtils.lerpHi(p4, p5, t, pt);
    }
  }

  static void queryCoord2D(CubicBezier This, ECoordinate t, EPoint2D pt) {
    Point2D[] cp = new Point2D[4];
    This.queryControlPoints(cp);
    queryCoord2D(cp, t, pt);
  }

  /**
   * Error-tracked evaluation: each control point is wrapped as an EPoint2D and t's error flows
   * through every lerp into pt.
   */
  static void queryCoord2D(Point2D[] controlPoints, ECoordinate t, EPoint2D pt) {
    if (t.value() <= 0.5) {
      EPoint2D p1 = new EPoint2D();
      MathUtils.lerpLo(new EPoint2D(controlPoints[0]), new EPoint2D(
          controlPoints[1]), t, p1);
      EPoint2D p2 = new EPoint2D();
      MathUtils.lerpLo(new EPoint2D(controlPoints[1]), new EPoint2D(
          controlPoints[2]), t, p2);
      EPoint2D p3 = new EPoint2D();
      MathUtils.lerpLo(new EPoint2D(controlPoints[2]), new EPoint2D(
          controlPoints[3]), t, p3);
      EPoint2D p4 = new EPoint2D();
      MathUtils.lerpLo(p1, p2, t, p4);
      EPoint2D p5 = new EPoint2D();
      MathUtils.lerpLo(p2, p3, t, p5);
      MathUtils.lerpLo(p4, p5, t, pt);
    } else {
      EPoint2D p1 = new EPoint2D();
      MathUtils.lerpHi(new EPoint2D(controlPoints[0]), new EPoint2D(
          controlPoints[1]), t, p1);
      EPoint2D p2 = new EPoint2D();
      MathUtils.lerpHi(new EPoint2D(controlPoints[1]), new EPoint2D(
          controlPoints[2]), t, p2);
      EPoint2D p3 = new EPoint2D();
      MathUtils.lerpHi(new EPoint2D(controlPoints[2]), new EPoint2D(
          controlPoints[3]), t, p3);
      EPoint2D p4 = new EPoint2D();
      MathUtils.lerpHi(p1, p2, t, p4);
      EPoint2D p5 = new EPoint2D();
      MathUtils.lerpHi(p2, p3, t, p5);
      MathUtils.lerpHi(p4, p5, t, pt);
    }
  }

  static void lerpLo(EPoint2D from, EPoint2D to, double t, EPoint2D pt) {
    MathUtils.lerpLo(from, to, new ECoordinate(t), pt);
  }

  /**
   * With linearExtension, parameters below 0 or above 1 follow a straight line through the nearer
   * end point in the unit tangent direction. The line has length 1, so t = −2 lies two units
   * behind the start and t = 1.5 lies half a unit past the end. Other parameters use the curve
   * itself.
   */
  static void queryCoord2D(Point2D[] controlPoints, double t, Point2D pt,
      boolean linearExtension) {
    if (linearExtension) {
      if (t < 0) {
        Point2D toPt = new Point2D(controlPoints[0]);
        toPt.add(CubicBezierHelper.getTangent(controlPoints, 0.0).getUnitVector());
        Line ln = new Line(controlPoints[0], toPt);
        LineHelper.queryCoord2D_(ln, t, pt);
        return;
      } else if (t > 1) {
        Point2D toPt = new Point2D(controlPoints[3]);
        toPt.add(CubicBezierHelper.getTangent(controlPoints, 1.0).getUnitVector());
        Line ln = new Line(controlPoints[3], toPt);
        LineHelper.queryCoord2D_(ln, t - 1.0, pt);
        return;
      }
    }
    CubicBezierHelper.queryCoord2D(controlPoints, t, pt);
  }

  /**
   * Writes the control points of the piece between t1 and t2 into controlPointsDst. Its elements
   * must be allocated except for the full-range case, which replaces them with new copies.
   */
  static void cut(Point2D[] controlPointsParent, double t1, double t2,
      Point2D[] controlPointsDst) {

    GeometryException.releaseAssert(t1 >= 0 && t2 <= 1 && t1 <= t2);

    // A zero-length range collapses to four copies of the same point, so the result is a single
    // point.
    if (t1 == t2) {// ensure empty interval for the degenerate curve
      Point2D pt = new Point2D();
      queryCoord2D(controlPointsParent, t1, pt);
      controlPointsDst[0].setCoords(pt);
      controlPointsDst[1].setCoords(pt);
      controlPointsDst[2].setCoords(pt);
      controlPointsDst[3].setCoords(pt);
    } else if (t1 == 0.0 && t2 == 1.0) {
      // Fast-path
      for (int i = 0; i < 4; i++) {
        controlPointsDst[i] = new Point2D(controlPointsParent[i]);
      }
    } else {
      Point2D[] cp = new Point2D[4];
      CppUtils.EnsureElementsAllocated(cp);
      // First keeps [0, t2], then splits that piece at t1/t2 and keeps the right part. For
      // example, t1 = 0.2 and t2 = 0.6 split the left piece at 1/3.
      split(controlPointsParent, t2, cp, null);
      split(cp, t2 > 0.0 ? t1 / t2 : 0.0, null, cp);
      // It is necessary to compute the end points directly (by lerp) for
      // improved precision.
      queryCoord2D(controlPointsParent, t1, cp[0]);
      queryCoord2D(controlPointsParent, t2, cp[3]);
      // The two end points are taken from direct evaluation, overwriting the ones produced by the
      // repeated splits.
      controlPointsDst[0].setCoords(cp[0]);
      controlPointsDst[1].setCoords(cp[1]);
      controlPointsDst[2].setCoords(cp[2]);
      controlPointsDst[3].setCoords(cp[3]);
    }
  }

  /**
   * Splits at t by de Casteljau: the left piece is p0, p01, p0112, pt and the right piece is pt,
   * p1223, p23, p3. Either destination may be null or may be the parent array itself, as cut and
   * calculateLengthImpl_ pass. Slots 1 and 2 receive the new point objects, while slots 0 and 3
   * are written in place, so those elements must exist.
   */
  static void split(Point2D[] controlPointsParent, double t,
      Point2D[] controlPointsLeftDst, Point2D[] controlPointsRightDst) {
    GeometryException.releaseAssert(t >= 0 && t <= 1);
    // assumes that controlPointsDst-s are allocated

    assert (controlPointsLeftDst != controlPointsRightDst);

    Point2D p01 = new Point2D();
    Point2D p12 = new Point2D();
    Point2D p23 = new Point2D();
    Point2D p0112 = new Point2D();
    Point2D p1223 = new Point2D();
    Point2D pt = new Point2D();

    if (t <= 0.5) {
      MathUtils.lerpLo(controlPointsParent[0], controlPointsParent[1], t, p01);
      MathUtils.lerpLo(controlPointsParent[1], controlPointsParent[2], t, p12);
      MathUtils.lerpLo(controlPointsParent[2], controlPointsParent[3], t, p23);
      MathUtils.lerpLo(p01, p12, t, p0112);
      MathUtils.lerpLo(p12, p23, t, p1223);
      MathUtils.lerpLo(p0112, p1223, t, pt);
    } else {
      MathUtils.lerpHi(controlPointsParent[0], controlPointsParent[1], t, p01);
      MathUtils.lerpHi(controlPointsParent[1], controlPointsParent[2], t, p12);
      MathUtils.lerpHi(controlPointsParent[2], controlPointsParent[3], t, p23);
      MathUtils.lerpHi(p01, p12, t, p0112);
      MathUtils.lerpHi(p12, p23, t, p1223);
      MathUtils.lerpHi(p0112, p1223, t, pt);
    }

    // The end point is copied before anything is written, because a left destination aliasing the
    // parent overwrites parent[3] with pt.
    Point2D pte = new Point2D(controlPointsParent[3]);

    if (controlPointsLeftDst != null) {
      controlPointsLeftDst[0].setCoords(controlPointsParent[0]);

      controlPointsLeftDst[1] = p01;
      controlPointsLeftDst[2] = p0112;
      controlPointsLeftDst[3].setCoords(pt);
    }
    if (controlPointsRightDst != null) {
      controlPointsRightDst[0].setCoords(pt);
      controlPointsRightDst[1] = p1223;
      controlPointsRightDst[2] = p23;
      controlPointsRightDst[3].setCoords(pte);
    }
  }

  /**
   * Finds parameters in [0, 1] where the curve crosses a line. With bAxisX that line is y =
   * ordinate and the crossings' x values are reported; otherwise it is x = ordinate and y values
   * are reported. The crossing count is returned, and each output array must hold that many
   * entries.
   */
  static int intersectionWithAxis2D(Point2D[] controlPoints, boolean bAxisX,
      double ordinate, double[] resultOrdinates, double[] parameters) {
    // Find the parameters where the curve crosses the given ordinate.
    int result = 0;
    ECoordinate[] coefs = new ECoordinate[4];
    ECoordinate[] roots = new ECoordinate[3];
    Envelope1D range = new Envelope1D(0.0, 1.0);
    if (bAxisX) {
      // Subtracting the ordinate from the constant term turns "coordinate equals ordinate" into a
      // cubic root problem.
      getPolynomialCoefsY(controlPoints, coefs, false);
      ECoordinate temp = new ECoordinate(coefs[0]);
      temp.sub(ordinate);
      result = PolynomialSolver.cubicRealRoots(coefs[3], coefs[2], coefs[1],
          temp, range, false, roots);

      if (resultOrdinates != null) {
        GeometryException.releaseAssert(resultOrdinates.length >= result);
        Point2D pt = new Point2D();
        for (int i = 0; i < result; i++) {
          queryCoord2D(controlPoints, roots[i].value(), pt);
          resultOrdinates[i] = pt.x;
        }
      }

    } else {
      getPolynomialCoefsX(controlPoints, coefs, false);
      ECoordinate temp = new ECoordinate(coefs[0]);
      temp.sub(ordinate);
      result = PolynomialSolver.cubicRealRoots(coefs[3], coefs[2], coefs[1],
          temp, range, false, roots);
      if (resultOrdinates != null) {
        GeometryException.releaseAssert(resultOrdinates.length >= result);
        Point2D pt = new Point2D();
        for (int i = 0; i < result; i++) {
          queryCoord2D(controlPoints, roots[i].value(), pt);
          resultOrdinates[i] = pt.y;
        }
      }
    }
    // When parameters are requested, the ordinates stay in root order so the two arrays remain
    // paired; only otherwise are they sorted ascending.
    if (parameters != null) {
      GeometryException.releaseAssert(parameters.length >= result);
      for (int i = 0; i < result; i++)
        parameters[i] = roots[i].value();
    } else if (resultOrdinates != null) {
      Arrays.sort(resultOrdinates, 0, result);
    }

    return result;
  }

  /**
   * Root-finder function len − calculateSubLength(t), used by calculateTFromLength. Only its value
   * is given, so each evaluation costs a full sub-length integration.
   */
  static class CubicBezierTFinder implements RootFinderFunction {
    private final CubicBezier b;
    private double len;

    CubicBezierTFinder(CubicBezier b_, double len_) {
      b = b_;
      len = len_;
    }

    @Override
    public int getMaxDerivative() {
      return 1;
    }

    @Override
    public double getValue(int derivativeOrder, double t) {
      if (derivativeOrder == 0)
        return len - CubicBezierHelper.calculateSubLength(b, t, false);
      return 0.0;
    }

    @Override
    public double getError(double t_) {
      assert (false);
      return 0.0;
    }

  }
}
