/*
 * Performs the numeric work on quadratic Bézier segments given by three control points. This
 * covers evaluation by repeated linear interpolation, derivatives, splitting and cutting,
 * closest-point search, length, area, weighted centroid, monotonicity repair, and conversion to
 * and from cubics. Most operations come in two forms: one on a QuadraticBezier, which copies the
 * control points into a fresh array with queryControlPoints and delegates, and one on a raw
 * Point2D[3]. Prefix lengths come from calculateLength applied to the left part after split.
 * Centroid integration splits the parameter range at special points held in a per-curve cache.
 * That cache sits in the curve's m_cachedValues under a static spin lock and is also shared
 * through CurveDataCache2D.
 */
package com.esri.core.geometry;

import java.util.Arrays;

class QuadraticBezierHelper {

    // Integrand of the curve length for Romberg integration.
    static class QuadraticBezierLenIntegration implements RombergFunction {
        /**
         * Curve whose speed is integrated; eval re-reads its control points on every call through
         * getDerivative_.
         */
        QuadraticBezier b;
        static int dbgCount;
        QuadraticBezierLenIntegration(QuadraticBezier b) {
            this.b = b;
        }

        @Override
        public double eval(double t) {
            // Speed |B'(t)|, whose integral over [t1,t2] is the arc length of that part. For
            // control points (0,0),(1,2),(2,0) at t = 0 the derivative is (2,4), so the value is
            // sqrt(20).
            Point2D pt = getDerivative_(b, 1, t);
            return Math.sqrt(pt.x * pt.x + pt.y * pt.y);
        }
    }

    /**
     * Integrand for one axis of the weighted centroid: the curve's coordinate relative to its
     * start point times the speed |B'(t)|. Integrating it over [t1,t2] gives the integral of (c(t)
     * - c0) ds; the caller adds back c0 times the arc length.
     */
    static class QuadraticBezierCentroidAxisIntegration implements
        RombergFunction {

        /**
         * Middle and end control coordinates on the chosen axis, each minus the start coordinate,
         * so the start maps to 0.
         */
        double p1, p2;
        /**
         * Filled by queryControlPoints in the constructor and reused by eval for the derivative.
         */
        Point2D[] controlPoints = new Point2D[3];

        QuadraticBezierCentroidAxisIntegration(QuadraticBezier b, char axis) {
            b.queryControlPoints(controlPoints);
            // 'x' selects coordinate 0; any other character selects coordinate 1.
            int o = axis == 'x' ? 0 : 1;
            p1 = controlPoints[1].get(o) - controlPoints[0].get(o);
            p2 = controlPoints[2].get(o) - controlPoints[0].get(o);
        }

        @Override
        public double eval(double t) {
            double p;
            // Relative coordinate at t by de Casteljau's scheme on (0, p1, p2): interpolate the
            // control coordinates pairwise, then interpolate the two results. For p1 = 2, p2 = 2
            // and t = 0.5 the steps give 1, 2, then 1.5.
            if (t <= 0.5) {
                double pp01 = MathUtils.lerp(0, p1, t);
                double pp12 = MathUtils.lerp(p1, p2, t);
                p = MathUtils.lerp(pp01, pp12, t);
            } else {
                double pp01 = MathUtils.lerp(0, p1, t);
                double pp12 = MathUtils.lerp(p1, p2, t);
                p = MathUtils.lerp(pp01, pp12, t);
            }

            // The derivative uses the absolute control points; shifting the curve to start at the
            // origin would not change it.
            Point2D deriv = QuadraticBezierHelper.getDerivative_(controlPoints, 1, t);
            return p * deriv.length();
        }

    }

    static void getPolynomialCoefs(Point2D[] cp /* cp[3] */,
        Point2D[] coefs /* coefs[3] */) {
        getPolynomialCoefs(cp, coefs, false);
    }

    // for every coordinate x(t) = coefs[2]*t^2 + coefs[1]*t + coefs[0]
    // with t in [0,1] range
    static void getPolynomialCoefs(Point2D[] cp /* cp[3] */,
        Point2D[] coefs /* coefs[3] */, boolean subtractStart) {
        // Expands B(t) = (1-t)^2 P0 + 2t(1-t) P1 + t^2 P2 into powers of t: coefs[1] = 2(P1-P0)
        // and coefs[2] = P2 - 2P1 + P0, computed as (P2-P1) - (P1-P0). Example: (0,0),(1,2),(2,0)
        // give coefs[1] = (2,4) and coefs[2] = (0,-4), so t = 0.5 yields (1,1). Missing elements
        // of coefs are allocated first.
        CppUtils.EnsureElementsAllocated(coefs);
        Point2D p10 = new Point2D();
        p10.sub(cp[1], cp[0]);
        coefs[1].setCoords(p10);
        coefs[1].scale(2.0);
        coefs[2].sub(cp[2], cp[1]);
        coefs[2].sub(p10);
        // With subtractStart the constant term is zero, giving the curve shifted to start at the
        // origin, which is the form calculateLength needs.
        if (!subtractStart)
            coefs[0].setCoords(cp[0]);
        else
            coefs[0].setCoords(0, 0);
    }

    static void getPolynomialCoefs(Point2D[] cp /* cp[3] */,
        Point2DF128[] coefs /* coefs[3] */) {
        getPolynomialCoefs(cp, coefs, false);
    }

    // for every coordinate x(t) = coefs[2]*t^2 + coefs[1]*t + coefs[0]
    // with t in [0,1] range
    static void getPolynomialCoefs(Point2D[] cp /* cp[3] */,
        Point2DF128[] coefs /* coefs[3] */, boolean subtractStart) {
        // Same expansion in Point2DF128 arithmetic. The elements of coefs must already exist,
        // since nothing here allocates them.
        Point2DF128 cp1 = new Point2DF128(cp[1]);
        Point2DF128 p10 = cp1.sub(new Point2DF128(cp[0]));
        coefs[1].setCoords(p10);
        coefs[1].scale(Float128.two());
        coefs[2].setCoords(cp[2]);
        // P2 - P1 - (P1 - P0) = P2 - 2P1 + P0, kept in extended precision throughout.
        coefs[2].subInPlace(cp1).subInPlace(p10);
        if (!subtractStart)
            coefs[0].setCoords(cp[0]);
        else
            coefs[0].setCoords(0, 0);
    }

    static void getPolynomialCoefsX(Point2D[] cp /* cp[3] */,
        ECoordinate[] coefs /* coefs[3] */) {
        getPolynomialCoefsX(cp, coefs, false);
    }

    // x(t) = coefs[2]*t^2 + coefs[1]*t + coefs[0]
    // with t in [0,1] range
    static void getPolynomialCoefsX(Point2D[] cp /* cp[3] */,
        ECoordinate[] coefs /* coefs[3] */, boolean subtractStart) {
        // x-only expansion in ECoordinate arithmetic: coefs[2] = x2 - 2x1 + x0 and coefs[1] = 2(x1
        // - x0).
        CppUtils.EnsureElementsAllocated(coefs);
        final int ind = 0;
        ECoordinate p10 = new ECoordinate();
        p10.sub(cp[1].get(ind), cp[0].get(ind));
        coefs[1].set(p10);
        coefs[1].mul(2.0);
        coefs[2].sub(cp[2].get(ind), cp[1].get(ind));
        coefs[2].sub(p10);
        if (!subtractStart)
            coefs[0].set(cp[0].get(ind));
        else
            coefs[0].set(0);
    }

    static void getPolynomialCoefsY(Point2D[] cp /* cp[3] */,
        ECoordinate[] coefs /* coefs[3] */, boolean subtractStart) {
        CppUtils.EnsureElementsAllocated(coefs);
        // Same as getPolynomialCoefsX except that the axis index is 1 (y).
        final int ind = 1;
        ECoordinate p10 = new ECoordinate();
        p10.sub(cp[1].get(ind), cp[0].get(ind));
        coefs[1].set(p10);
        coefs[1].mul(2.0);
        coefs[2].sub(cp[2].get(ind), cp[1].get(ind));
        coefs[2].sub(p10);
        if (!subtractStart)
            coefs[0].set(cp[0].get(ind));
        else
            coefs[0].set(0);
    }

    static void getPolynomialCoefs(QuadraticBezier b, Point2D[] coefs) {
        getPolynomialCoefs(b, coefs, false);
    }

    // for every coordinate x(t) = coefs[2]*t^2 + coefs[1]*t + coefs[0]
    // with t in [0,1] range
    static void getPolynomialCoefs(QuadraticBezier b, Point2D[] coefs,
        boolean subtractStart) {
        // queryControlPoints fills a fresh array, then the Point2D overload does the expansion.
        Point2D[] cp = new Point2D[3];
        b.queryControlPoints(cp);
        getPolynomialCoefs(cp, coefs, subtractStart);
    }

    // Internal cache class.
    static class QuadraticBezierCache {
        /**
         * Parameters in ascending order from 0 to 1 at which centroid integration splits the
         * curve; filled by buildSpecialPoints_.
         */
        AttributeStreamOfDbl specialPoints = new AttributeStreamOfDbl(0);

        /**
         * Fixed byte estimate for the object itself. getMem_size adds 8 bytes per reserved double,
         * so a capacity of 4 reports 16 + 32 = 48.
         */
        private static final int SIZE = 16;

        int specialPointsCount() {
            return specialPoints.size();
        }

        int getMem_size() {
            int sz = SIZE;
            sz += specialPoints.capacity() * 8;
            return sz;
        }
    }

    static void resetCachedValues(QuadraticBezier b) {
        // Drops only the curve's own reference; an entry registered in CurveDataCache2D is not
        // touched here.
        b.m_cachedValues = null;
    }

    static void swapCachedValues(QuadraticBezier b1, QuadraticBezier b2) {
        // Exchanges the cache references, not the caches' contents, and does so without taking
        // mutexBuildCache.
        QuadraticBezierCache temp = b1.m_cachedValues;
        b1.m_cachedValues = b2.m_cachedValues;
        b2.m_cachedValues = temp;
    }

    /**
     * Guards the reads and writes of a curve's m_cachedValues done by buildCache, setCachedValues
     * and getCacheNoBuild; it is held only for the single field access.
     */
    static SpinReentrantLock mutexBuildCache = new SpinReentrantLock();

    /**
     * Looks in three places in turn: the curve's own field, then the shared CurveDataCache2D
     * looked up by the curve, then a fresh build. A hit in the shared cache or a new build is
     * stored back into the curve, so the next call returns at the first step. The special points
     * are computed outside the lock.
     */
    static QuadraticBezierCache buildCache(QuadraticBezier b) {
        mutexBuildCache.lock();
        QuadraticBezierCache cachedV = b.m_cachedValues;
        mutexBuildCache.unlock();
        if (cachedV != null)
            return cachedV;

        // A value found in the shared cache is adopted as is and attached to this curve.
        Object cachedV1 = CurveDataCache2D.getInstance().findValue(b);
        if (cachedV1 != null) {
            setCachedValues(b, (QuadraticBezierCache) cachedV1);
            return (QuadraticBezierCache) cachedV1;
        }

        // buildSpecialPoints_ fills the list before the cache is registered or attached, so
        // callers never receive an empty list from here.
        QuadraticBezierCache v = new QuadraticBezierCache();
        buildSpecialPoints_(b, v.specialPoints);
        cachedV1 = v;
        CurveDataCache2D.getInstance().addValue(b, cachedV1);

        setCachedValues(b, (QuadraticBezierCache) cachedV1);
        return (QuadraticBezierCache) cachedV1;
    }

    static void setCachedValues(QuadraticBezier b, QuadraticBezierCache cached) {

        mutexBuildCache.lock();
        b.m_cachedValues = cached;
        mutexBuildCache.unlock();
    }

    /**
     * Returns null when no cache was built or it was reset. It never triggers a build, so
     * estimateCachedDataSize reports 0 in that case.
     */
    static QuadraticBezierCache getCacheNoBuild(QuadraticBezier b) {
        mutexBuildCache.lock();
        QuadraticBezierCache v = b.m_cachedValues;
        mutexBuildCache.unlock();
        return v;
    }

    // Internal cache methods
    static int estimateCachedDataSize(QuadraticBezier b) {
        QuadraticBezierCache value = getCacheNoBuild(b);
        if (value != null)
            return value.getMem_size();

        return 0;
    }

    // Moves the middle control point onto the nearer end point when it lies
    // within tolerance of it. Returns true if the curve was changed.
    static boolean snapControlPoints(QuadraticBezier curve, double sqrTolerance) {
        Point2D[] cp = new Point2D[3];
        curve.queryControlPoints(cp);
        double sqrDist1 = Point2D.sqrDistance(cp[1], cp[0]);
        double sqrDist2 = Point2D.sqrDistance(cp[1], cp[2]);
        Point2D ep = cp[0];
        double dist = sqrDist1;
        // Ties go to the start point, because only a strictly smaller end distance switches to
        // cp[2]. Example: middle point 0.1 from the start and 0.3 from the end with sqrTolerance
        // 0.04 gives dist = 0.01, so cp[1] moves onto cp[0].
        if (sqrDist1 > sqrDist2) {
            ep = cp[2];
            dist = sqrDist2;
        }

        boolean changed = false;
        // A zero distance means the middle point already coincides with an end, so nothing changes
        // and false is returned. Squared distances are compared with sqrTolerance, so callers pass
        // the squared tolerance.
        if (dist <= sqrTolerance && dist != 0) {
            changed = true;
            curve.setControlPoint1(ep);
        }

        return changed;
    }

    static boolean needsSnapControlPoints(QuadraticBezier curve,
        double sqrTolerance) {
        // With zero tolerance the test below could only pass for dist = 0, which it excludes, so
        // returning early gives the same answer.
        if (sqrTolerance == 0)
            return false;

        // Same choice of nearer end and same test as snapControlPoints, without changing the
        // curve, so the two agree.
        Point2D[] cp = new Point2D[3];
        curve.queryControlPoints(cp);
        double sqrDist1 = Point2D.sqrDistance(cp[1], cp[0]);
        double sqrDist2 = Point2D.sqrDistance(cp[1], cp[2]);
        Point2D ep = cp[0];
        double dist = sqrDist1;
        if (sqrDist1 > sqrDist2) {
            ep = cp[2];
            dist = sqrDist2;
        }

        if (dist <= sqrTolerance && dist != 0)
            return true;

        return false;
    }

    static void cut(Point2D[] controlPointsParent, double t1, double t2,
        Point2D[] controlPointsDst) {
        assert (t1 >= 0 && t2 <= 1 && t1 <= t2);
        // A zero-length interval, including t1 = t2 = 0, collapses all three output points onto
        // the curve point at t1. This branch also keeps the t1 / t2 division below from ever
        // seeing t2 = 0.
        if (t1 == t2) {
            // cut at a zero-size interval
            Point2D pt = new Point2D();
            queryCoord2D(controlPointsParent, t1, pt);
            controlPointsDst[0].setCoords(pt);
            controlPointsDst[1].setCoords(pt);
            controlPointsDst[2].setCoords(pt);
            return;
        }

        Point2D[] cp = new Point2D[3];
        // First keep the left part [0,t2], then split that part at t1/t2, which maps parent
        // parameter t1 into its own range, and keep the right piece. Example: t1 = 0.25, t2 = 0.5
        // splits the left half at 0.5. cp is both input and output in the second call; split reads
        // every control point before writing.
        split(controlPointsParent, t2, cp, null);
        split(cp, t1 / t2, null, cp);

        // The end points are re-evaluated on the parent so that the two rounds of interpolation
        // can't leave them off the curve by rounding.
        queryCoord2D(controlPointsParent, t1, cp[0]);
        queryCoord2D(controlPointsParent, t2, cp[2]); // make sure end is at the
                                                      // end
        controlPointsDst[0].setCoords(cp[0]);
        controlPointsDst[1].setCoords(cp[1]);
        controlPointsDst[2].setCoords(cp[2]);
    }

    /**
     * Cubic bezier to quadratic bezier
     *
     * @param cubicCp
     * @param quadraticCp
     * @return distance between the midpoints of the cubic and the quadratic
     *         curve
     */
    static double cubicToQuadratic(Point2D[] cubicCp, Point2D[] quadraticCp) {
        // ind1 is the first cubic control point after cp[0] that differs from it, so the start
        // tangent has a direction when cp[1] coincides with cp[0]; ind2 does the same backwards
        // from cp[3]. If both inner points coincide with the end in question, that tangent falls
        // back to the chord.
        int ind1 = 1;
        if (cubicCp[1].isEqual(cubicCp[0]))// prefer 1
        {
            ind1 = 2;// tangent is now from 0 to 2
            if (cubicCp[2].isEqual(cubicCp[0]))
                ind1 = 3;
        }

        int ind2 = 2;
        if (cubicCp[2].isEqual(cubicCp[3]))// prefer 2
        {
            ind2 = 1;// tangent is now from 1 to 3
            if (cubicCp[1].isEqual(cubicCp[3]))
                ind2 = 0;
        }

        // the intersection of the tangent lines from 0 to ind1 and from ind2
        // to 3 is one candidate
        quadraticCp[0].setCoords(cubicCp[0]);
        quadraticCp[2].setCoords(cubicCp[3]);
        // Candidate 1 is where the start and end tangent lines meet, giving a quadratic that
        // matches both end tangents.
        Point2D cpCandidate1 = Point2D.intersectLinesAtOnePoint(cubicCp[0],
            cubicCp[ind1], cubicCp[ind2], cubicCp[3]);

        // or just the middle
        Point2D cpCandidate2 = new Point2D();
        MathUtils.lerp(cubicCp[0], cubicCp[3], 0.5, cpCandidate2);

        // find middle of cubic
        Point2D cubicPt = new Point2D();
        CubicBezierHelper.queryCoord2D(cubicCp, 0.5, cubicPt);
        // find middle of quadratic1
        Point2D quadraticPt1 = new Point2D();
        // Slot 1 of quadraticCp is replaced by the candidate objects rather than written into, so
        // the caller's original element at index 1 does not end up holding the result.
        quadraticCp[1] = cpCandidate1;
        QuadraticBezierHelper.queryCoord2D(quadraticCp, 0.5, quadraticPt1);// first
                                                                           // candidate
        // find middle of quadratic2
        Point2D quadraticPt2 = new Point2D();
        quadraticCp[1] = cpCandidate2;
        QuadraticBezierHelper.queryCoord2D(quadraticCp, 0.5, quadraticPt2);// second
                                                                           // candidate
        // choose the curve that approximates better
        double sqrErr1 = Point2D.sqrDistance(cubicPt, quadraticPt1);
        double sqrErr2 = Point2D.sqrDistance(cubicPt, quadraticPt2);
        // The cubic and the quadratic are compared only at t = 0.5, and ties pick the chord
        // midpoint. The returned value is that midpoint distance, not a maximum error over the
        // whole curve.
        if (sqrErr1 < sqrErr2) {
            quadraticCp[1].setCoords(cpCandidate1);
            return Math.sqrt(sqrErr1);
        } else {
            quadraticCp[1].setCoords(cpCandidate2);
            return Math.sqrt(sqrErr2);
        }
    }

    /**
     * Quadratic bezier to cubic bezier
     *
     * @param quadraticCp
     * @param cubicCp
     */
    static void quadraticToCubic(Point2D[] quadraticCp, Point2D[] cubicCp) {
        // Degree elevation: the inner cubic points are P0 + 2/3 (P1-P0) and P1 + 1/3 (P2-P1),
        // which trace the same curve. Example: (0,0),(3,3),(6,0) gives (0,0),(2,2),(4,2),(6,0).
        cubicCp[0].setCoords(quadraticCp[0]);
        cubicCp[3].setCoords(quadraticCp[2]);

        MathUtils.lerp(quadraticCp[0], quadraticCp[1], 2. / 3., cubicCp[1]);
        MathUtils.lerp(quadraticCp[1], quadraticCp[2], 1. / 3., cubicCp[2]);
    }

    /**
     * Construct a quadratic bezier curve so that it passes through three given
     * points e0, e2 and es at parameters 0, 1 and 0.5 respectively
     *
     * @param pointsIn
     * @param controlPointsOut
     */
    static void constructQuadraticBezierFromThreePoints(Point2D[] pointsIn,
        Point2D[] controlPointsOut) {
        // A quadratic at t = 0.5 equals (P0 + 2P1 + P2)/4, so solving for P1 gives 2 es - (e0 +
        // e2)/2. Example: e0 = (0,0), es = (1,1), e2 = (2,0) gives P1 = (2,2) - (1,0) = (1,2).
        controlPointsOut[0].setCoords(pointsIn[0]);
        controlPointsOut[2].setCoords(pointsIn[2]);
        Point2D pt = new Point2D();
        pt.add(pointsIn[0], pointsIn[2]);
        pt.scale(0.5);

        // es' = 2es - (e0+e2)/2
        controlPointsOut[1].setCoords(pointsIn[1]);
        controlPointsOut[1].scale(2.0);
        controlPointsOut[1].sub(pt);
    }

    // Finds the closest point of this curve to arbitrary inputPoint.
    // Returns that point and, if t is not null, sets t to its parameter
    // (from 0 to 1).
    static Point2D calculateClosestPointOnQuadraticBezier(Point2D[] cp,
        Point2D inputPoint, HelperDataStructures.DoubleRef t) {
        // def. function to find roots of
        // D[(P(t)-p).(P(t)-p),t] = 0: a*t^3+b*t^2+c*t+d=0

        Point2D cp2cp1 = new Point2D();
        // With pp1 = P1 - P0, pp = P2 - 2P1 + P0 and pp2 = P0 - p, the curve is P0 + 2t pp1 + t^2
        // pp. Half the derivative of the squared distance is (pp2 + 2t pp1 + t^2 pp)·(pp1 + t pp),
        // and expanding it gives the coefficients d, c, b and a below.
        cp2cp1.sub(cp[2], cp[1]);
        Point2D cp1cp0 = new Point2D();
        cp1cp0.sub(cp[1], cp[0]);

        Point2D pp = new Point2D();
        pp.sub(cp2cp1, cp1cp0);

        Point2D pp1 = new Point2D(cp1cp0);

        Point2D pp2 = new Point2D();
        pp2.sub(cp[0], inputPoint);

        double d = pp2.dotProduct(pp1);
        double c = pp2.dotProduct(pp) + 2 * pp1.dotProduct(pp1);
        double b = 3 * pp1.dotProduct(pp);
        double a = pp.dotProduct(pp);
        double[] roots = new double[3];
        // Roots are sought on the unit interval. n may be 0, and then one of the end points
        // checked below wins.
        int n = RootFinder.cubicRealRoots(a, b, c, d, Envelope1D.unit(), false,
            roots);

        // The end points are candidates because the minimum over [0,1] can lie on the boundary,
        // where the derivative needn't vanish. Only strictly smaller distances replace a
        // candidate, so ties keep the start.
        Point2D minPt = new Point2D(cp[0]);
        double mint = 0;
        double mind = Point2D.sqrDistance(cp[0], inputPoint);

        double dist2 = Point2D.sqrDistance(cp[2], inputPoint);
        if (dist2 < mind) {
            mint = 1.0;
            minPt.setCoords(cp[2]);
            mind = dist2;
        }

        Point2D p = new Point2D();

        for (int i = 0; i < n; i++) {
            queryCoord2D(cp, roots[i], p);
            dist2 = Point2D.sqrDistance(p, inputPoint);
            if (dist2 < mind) {
                mind = dist2;
                minPt.setCoords(p);
                mint = roots[i];
            }
        }

        // t is optional; the closest point is returned either way.
        if (t != null)
            t.value = mint;

        return minPt;
    }

    // This methods copies all parameters except attributes.
    static void copyIgnoreAttributes(QuadraticBezier curve, QuadraticBezier dst) {
        // Only the control points are copied, and curve and dst must be different objects.
        assert (curve != dst);
        Point2D[] cp = new Point2D[3];
        curve.queryControlPoints(cp);
        dst.setControlPoints(cp);
    }

    static boolean findPointOfMinimum_derivative(Point2D[] controlPoints,
        HelperDataStructures.DoubleRef param) {
        // |B'(t)|^2 is proportional to |p1 - t pp|^2 with p1 = P0 - P1 and pp = P0 - 2P1 + P2,
        // minimised at t = p1·pp / |pp|^2. Example: (0,0),(1,2),(2,0) give p1 = (-1,-2) and pp =
        // (0,-4), so t = 8/16 = 0.5.
        Point2D p1 = new Point2D();
        p1.sub(controlPoints[0], controlPoints[1]);
        Point2D p2 = new Point2D();
        p2.sub(controlPoints[1], controlPoints[2]);
        Point2D pp = new Point2D();
        pp.sub(p1, p2);
        double D = pp.sqrLength();
        // pp = 0 means the derivative is constant, so there is no single minimum. param is written
        // whenever pp is nonzero, even when false is returned because the value lies outside
        // [0,1].
        if (D != 0) {
            param.value = p1.dotProduct(pp) / D;
            if (param.value >= 0. && param.value <= 1.) {
                return true;
            }
        }
        return false;
    }

    static void setCoordsForIntersector(QuadraticBezier curve, Point2D start,
        Point2D end, boolean preserveMonotonic) {
        // Nothing to do when the requested end points already equal the current ones.
        if (start.isEqual(curve.m_xStart, curve.m_yStart)
            && end.isEqual(curve.m_xEnd, curve.m_yEnd))
            return;

        // Monotonicity is recorded before the move, so ensureXyMonotone_ can restore it if the
        // transform below broke it.
        boolean restoreXyMonotone = preserveMonotonic ? curve
            .isMonotoneQuickAndDirty() : false;

        // Each triangle is the chord's two end points plus the start moved by the chord's left
        // perpendicular. The transform therefore maps the old chord onto the new one and keeps the
        // middle control point in the same position relative to the chord. Example: chord
        // (0,0)-(1,0) mapped to (0,0)-(2,0) moves a middle point (0.5,1) to (1,2).
        Transformation2D trans = new Transformation2D();
        Point2D[] ptIn = new Point2D[] { new Point2D(), new Point2D(),
            new Point2D() };
        ptIn[0].setCoords(curve.m_xStart, curve.m_yStart);
        ptIn[2].setCoords(curve.m_xEnd, curve.m_yEnd);
        Point2D v = new Point2D();
        v.sub(ptIn[2], ptIn[0]);
        v.leftPerpendicular();
        ptIn[1].add(ptIn[0], v);
        Point2D[] ptOut = new Point2D[] { new Point2D(), new Point2D(),
            new Point2D() };
        ptOut[0].setCoords(start);
        ptOut[2].setCoords(end);
        v.sub(ptOut[2], ptOut[0]);
        v.leftPerpendicular();
        ptOut[1].add(ptOut[0], v);

        // When setFromTwoTriangles returns false and no transform is built, the middle control
        // point is placed halfway between the new end points.
        if (trans.setFromTwoTriangles(ptIn, ptOut)) {
            trans.transform(curve.m_cp);
        } else
            MathUtils.lerp(start, end, 0.5, curve.m_cp);

        // changeEndPoints runs after m_cp has been moved, so the curve receives the new ends
        // together with the matching middle point.
        curve.changeEndPoints(start, end);

        if (restoreXyMonotone)
            ensureXyMonotone_(curve);
    }

    static double absNorm(QuadraticBezier curve) {
        // Sum of the 1-norms (|x| + |y|) of the three control points, a measure of coordinate
        // magnitude.
        return curve.getStartXY().norm(1) + curve.getEndXY().norm(1)
            + curve.m_cp.norm(1);
    }

    static boolean isDegenerateToLine(QuadraticBezier curve, double tol) {
        Point2D[] controlPoints = new Point2D[3];
        curve.queryControlPoints(controlPoints);
        return isDegenerateToLine(controlPoints, tol);
    }

    /**
     * Two tests, both against tol. The control polygon may exceed the chord by at most tol, and
     * the middle control point may lie at most tol from the chord's line. Example:
     * (0,0),(1,0.1),(2,0) with tol 0.05 gives a polygon excess of about 0.00998, which passes. The
     * middle point, though, is 0.1 from the line, so the result is false.
     */
    static boolean isDegenerateToLine(Point2D[] controlPoints, double tol) {
        Point2D vec = new Point2D();
        // real line
        vec.sub(controlPoints[2], controlPoints[0]);
        double lineDist = vec.length();
        // Our deviation from it
        double curveDist = Point2D.distance(controlPoints[0], controlPoints[1])
            + Point2D.distance(controlPoints[2], controlPoints[1]);
        if (curveDist - lineDist > tol)
            return false;

        double tolerance = tol;
        // also ensure that the middle control point is within tolerance of
        // the line.
        Point2D pt = new Point2D(controlPoints[1]);
        pt.sub(controlPoints[0]);
        double d = Math.abs(pt.crossProduct(vec)) / lineDist;
        if (d > tolerance)
            return false;
        return true;
    }

    static void split(Point2D[] controlPointsParent, double t,
        Point2D[] controlPointsLeft /* if null ignored */,
        Point2D[] controlPointsRight /* if null ignored */) {
        // de Casteljau's scheme: p1 and p2 interpolate the two control legs at t, and pdiv, the
        // curve point at t, interpolates between them. Example: t = 0.5 on (0,0),(1,2),(2,0) gives
        // p1 = (0.5,1), p2 = (1.5,1) and pdiv = (1,1). The left part is then (0,0),(0.5,1),(1,1)
        // and the right part (1,1),(1.5,1),(2,0).
        assert (t >= 0 && t <= 1);

        Point2D pt1 = new Point2D();
        pt1.setCoords(controlPointsParent[0]);
        Point2D pt2 = new Point2D();
        pt2.setCoords(controlPointsParent[1]);
        Point2D pt3 = new Point2D();
        pt3.setCoords(controlPointsParent[2]);

        Point2D p1 = new Point2D();
        Point2D p2 = new Point2D();
        Point2D pdiv = new Point2D();

        MathUtils.lerp(controlPointsParent[0], controlPointsParent[1], t, p1);
        MathUtils.lerp(controlPointsParent[1], controlPointsParent[2], t, p2);
        MathUtils.lerp(p1, p2, t, pdiv);

        // The end point is copied before anything is written, which lets cut pass the same array
        // as input and output.
        Point2D pte = new Point2D(controlPointsParent[2]);
        // finalize
        if (controlPointsLeft != null) {
            CppUtils.EnsureElementsAllocated(controlPointsLeft);
            controlPointsLeft[0].setCoords(controlPointsParent[0]);
            // Slots 1 and 2 of the left array and all slots of the right array are replaced by new
            // objects. When both arrays are given, left[2] and right[0] are the same Point2D
            // instance, so changing one changes the other.
            controlPointsLeft[1] = p1;
            controlPointsLeft[2] = pdiv;
        }
        if (controlPointsRight != null) {
            CppUtils.EnsureElementsAllocated(controlPointsRight);
            controlPointsRight[0] = pdiv;
            controlPointsRight[1] = p2;
            controlPointsRight[2] = pte;
        }
    }

    static void queryCoord2D(Point2D[] controlPoints, double t, Point2D pt,
        boolean linearExtension) {
        if (linearExtension) {
            // Beyond the ends the curve continues along a line of unit length in the tangent
            // direction, so t measures distance. t = -2 is 2 units before the start along the
            // reversed start tangent, and t = 1.5 is 0.5 units past the end.
            if (t < 0) {
                Point2D endPoint = new Point2D(controlPoints[0]);
                endPoint.add(getTangent(controlPoints, 0).getUnitVector());
                Line ln = new Line(controlPoints[0], endPoint);
                LineHelper.queryCoord2D_(ln, t, pt);
                return;
            } else if (t > 1) {
                Point2D endPoint = new Point2D(controlPoints[2]);
                endPoint.add(getTangent(controlPoints, 1).getUnitVector());
                Line ln = new Line(controlPoints[2], endPoint);
                LineHelper.queryCoord2D_(ln, t - 1, pt);
                return;
            }
        }
        queryCoord2D(controlPoints, t, pt);
    }

    static void queryCoord2D(Point2D[] cp, double t, Point2D pt) {
        // Three interpolations of de Casteljau's scheme: lerpLo is used for t up to 0.5 and lerpHi
        // above it, with the same steps in both halves.
        if (t <= 0.5) {
            Point2D cpw = cp[1];
            Point2D p1 = new Point2D();
            MathUtils.lerpLo(cp[0], cpw, t, p1);
            Point2D p2 = new Point2D();
            MathUtils.lerpLo(cpw, cp[2], t, p2);
            Point2D p3 = new Point2D();
            MathUtils.lerpLo(p1, p2, t, p3);
            pt.setCoords(p3);
        } else {
            Point2D cpw = cp[1];
            Point2D p1 = new Point2D();
            MathUtils.lerpHi(cp[0], cpw, t, p1);
            Point2D p2 = new Point2D();
            MathUtils.lerpHi(cpw, cp[2], t, p2);
            Point2D p3 = new Point2D();
            MathUtils.lerpHi(p1, p2, t, p3);
            pt.setCoords(p3);
        }
    }

    /**
     * Same evaluation in ECoordinate arithmetic, which carries an error bound (eps) with each
     * value; the branch is chosen by t's value.
     */
    static void queryCoord2D(QuadraticBezier curve, ECoordinate t, EPoint2D pt) {
        Point2D[] cp = new Point2D[3];
        curve.queryControlPoints(cp);
        queryCoord2D(cp, t, pt);
    }

    static void queryCoord2D(Point2D[] cp, ECoordinate t, EPoint2D pt) {
        if (t.value() <= 0.5) {
            EPoint2D cpw = new EPoint2D(cp[1]);
            EPoint2D p1 = new EPoint2D();
            MathUtils.lerpLo(new EPoint2D(cp[0]), cpw, t, p1);
            EPoint2D p2 = new EPoint2D();
            MathUtils.lerpLo(cpw, new EPoint2D(cp[2]), t, p2);
            EPoint2D p3 = new EPoint2D();
            MathUtils.lerpLo(p1, p2, t, p3);
            pt.setCoords(p3);
        } else {
            EPoint2D cpw = new EPoint2D(cp[1]);
            EPoint2D p1 = new EPoint2D();
            MathUtils.lerpHi(new EPoint2D(cp[0]), cpw, t, p1);
            EPoint2D p2 = new EPoint2D();
            MathUtils.lerpHi(cpw, new EPoint2D(cp[2]), t, p2);
            EPoint2D p3 = new EPoint2D();
            MathUtils.lerpHi(p1, p2, t, p3);
            pt.setCoords(p3);
        }
    }

    static Point2D getTangent(Point2D[] controlPoints, double param) {
        // Parameters outside [0,1] are snapped into the range. When the first derivative is zero,
        // as at t = 0 when P1 equals P0, the second derivative gives the direction instead. That
        // derivative is then 2(P2 - P0), pointing from the start to the end.
        double t = NumberUtils.snap(param, 0., 1.);
        Point2D d1 = getDerivative_(controlPoints, 1, t);
        if (d1.isZero()) {
            d1 = getDerivative_(controlPoints, 2, t);
        }
        return d1;
    }

    static void queryDerivative(QuadraticBezier curve, ECoordinate t,
        EPoint2D deriv) {
        Point2D[] cp = new Point2D[4];
        curve.queryControlPoints(cp);
        queryDerivative(cp, t, deriv);
    }

    static void queryDerivative(Point2D[] controlPoints, ECoordinate t,
        EPoint2D deriv) {
        // t is clamped in place into [0,1] while keeping its eps, so the caller's ECoordinate is
        // changed.
        if (t.value() < 0)
            t.set(0, t.eps());

        if (t.value() > 1)
            t.set(1, t.eps());

        deriv.setCoords(getDerivative_(controlPoints, 1, t));
    }

    static Point2D getDerivative_(QuadraticBezier curve, int deriv, double t) {
        Point2D[] cp = new Point2D[3];
        curve.queryControlPoints(cp);
        return getDerivative_(cp, deriv, t);
    }

    /**
     * B'(t) = 2((1-t)(P1-P0) + t(P2-P1)), and B'' = 2(P2-P1) - 2(P1-P0) is constant; orders above
     * 2 return the zero vector. Example: for (0,0),(1,2),(2,0), B'(0) = (2,4), B'(1) = (2,-4) and
     * B'' = (0,-8).
     */
    static Point2D getDerivative_(Point2D[] cp, int deriv, double t) {
        assert (deriv > 0);

        if (deriv == 1) {
            Point2D pt = new Point2D();
            pt.sub(cp[1], cp[0]);
            pt.scale(1.0 - t);
            Point2D pt1 = new Point2D();
            pt1.sub(cp[2], cp[1]);
            pt1.scale(t);
            pt.add(pt1);
            pt.scale(2);

            return pt;
        } else if (deriv == 2) {
            Point2D pt = new Point2D();
            pt.sub(cp[2], cp[1]);
            pt.scale(2.0);
            Point2D pt1 = new Point2D();
            pt1.sub(cp[1], cp[0]);
            pt1.scale(2.0);
            pt.sub(pt1);

            return pt;
        }

        return Point2D.construct(0.0, 0.0);
    }

    static EPoint2D getDerivative_(QuadraticBezier curve, int deriv,
        ECoordinate t) {
        Point2D[] cp = new Point2D[3];
        curve.queryControlPoints(cp);
        return getDerivative_(cp, deriv, t);
    }

    /**
     * Same formulas as the double version in ECoordinate arithmetic; each call returns a new
     * EPoint2D.
     */
    static EPoint2D getDerivative_(Point2D[] cp, int deriv, ECoordinate t) {
        assert (deriv > 0);

        if (deriv == 1) {
            EPoint2D pt = new EPoint2D(cp[1]);
            pt.subInPlace(cp[0]);
            ECoordinate tOneMinusT = new ECoordinate(1.0);
            tOneMinusT.sub(t);
            pt.scaleInPlace(tOneMinusT);
            EPoint2D pt1 = new EPoint2D(cp[2]);
            pt1.subInPlace(cp[1]);
            pt1.scaleInPlace(t);
            pt.addInPlace(pt1);
            pt.scaleInPlace(new ECoordinate(2));

            return pt;
        } else if (deriv == 2) {
            EPoint2D pt = new EPoint2D(cp[2]);
            pt.subInPlace(cp[1]);
            pt.scaleInPlace(new ECoordinate(2.0));
            EPoint2D pt1 = new EPoint2D(cp[1]);
            pt1.subInPlace(cp[0]);
            pt1.scaleInPlace(new ECoordinate(2.0));
            pt.subInPlace(pt1);

            return pt;

        }

        return new EPoint2D(0, 0);
    }

    static double calculateTFromLength(QuadraticBezier arc, double len,
        boolean linearExtension) {
        // The full length comes first because it bounds the valid lengths. With linearExtension,
        // lengths outside [0, length] map onto the unit-speed extensions: for length 10, len = 12
        // gives t = 3 and len = -2 gives t = -2. Without it, such lengths throw
        // IllegalArgumentException.
        double length = calculateSubLength(arc, 1, false);

        if (linearExtension) {
            if (len <= 0)
                return len;
            else if (len >= length)
                return len - length + 1;
        } else {
            if (len < 0 || len > length)
                throw new IllegalArgumentException("calculateT_from_length");
        }

        // The length from 0 to t grows with t, so T_finder's value, len minus that length, has its
        // root on [0,1] at the wanted parameter. Anything other than exactly one root raises
        // GeometryException.
        T_finder func1 = new T_finder(arc, len);
        double[] t = new double[1];
        int res = RootFinder.solve(func1, Envelope1D.unit(), 1, t);
        if (res != 1) {
            throw new GeometryException("");
        }

        return t[0];
    }

    /**
     * RootFinder function whose order-0 value is len minus calculateSubLength(b, t, false).
     */
    static class T_finder implements RootFinderFunction {
        QuadraticBezier b;
        double len;

        T_finder(QuadraticBezier b, double len) {
            this.b = b;
            this.len = len;
        }

        @Override
        public int getMaxDerivative() {
            return 1;
        }

        @Override
        public double getValue(int derivativeOrder, double t) {
            if (derivativeOrder == 0)
                return len - QuadraticBezierHelper.calculateSubLength(b, t, false);

            return 0;
        }

        @Override
        public double getError(double val) {
            assert (false);
            return 0;
        }
    }

    /**
     * Closes area bounded by quadratic Bézier curve by a straight line and
     * measures area
     */
    static double calculateArea2DHelper_(Point2D[] controlPoints /* cp[3] */) {
        // The area between a parabolic arc and its chord is 2/3 of the area
        // of the control point triangle.
        Point2D cp1cp0 = new Point2D();
        // Example: (0,0),(1,2),(2,0) give a cross product of (1,2) and (2,0) of -4, so the area is
        // 4/3, two thirds of the triangle's area 2. The cross product is negated, so this curve,
        // which bulges to the left of its direction of travel, yields a positive value.
        cp1cp0.sub(controlPoints[1], controlPoints[0]);
        Point2D cp2cp0 = new Point2D();
        cp2cp0.sub(controlPoints[2], controlPoints[0]);

        double area = -cp1cp0.crossProduct(cp2cp0) / 3.0;
        return area;
    }

    static double calculateArea2DHelper_(QuadraticBezier curve) {
        Point2D[] cp = new Point2D[3];
        curve.queryControlPoints(cp);
        return calculateArea2DHelper_(cp);
    }

    /**
     * Closed form of the integral of |B'(t)| over [0,1], with early returns for straight and
     * nearly straight control polygons.
     */
    static double calculateLength(Point2D[] controlPoints /* cp[3] */) {
        // easy cases
        if (controlPoints[0].equals(controlPoints[1])) {
            // straight line
            return Point2D.distance(controlPoints[2], controlPoints[0]);
        } else if (controlPoints[1].equals(controlPoints[2])) {
            // straight line
            return Point2D.distance(controlPoints[0], controlPoints[2]);
        }

        Point2D cp1 = new Point2D(controlPoints[1]);
        cp1.sub(controlPoints[0]);
        Point2D cp2 = new Point2D(controlPoints[2]);
        cp2.sub(controlPoints[0]);

        // check the deviation of the upper estimation (distance cp0-cp1 plus
        // distance cp1-cp2) from
        // the lower estimation (distance cp0-cp2)
        double upper = cp1.length() + Point2D.distance(cp2, cp1);
        double lower = cp2.length();
        // When the control polygon is no longer than the chord up to rounding (upper - lower ≤
        // upper·eps), the chord length is returned. For example, (0,0),(1,0),(2,0) gives 2.
        if (upper - lower <= upper * NumberUtils.doubleEps()) {
            return lower;
        }
        double t = 1.0;
        double length = 0.;
        Point2D coefs[] = new Point2D[3];
        // With the start subtracted, B'(t) = 2 coefs[2] t + coefs[1], so |B'|^2 = A t^2 + 2B t + C
        // with A, B and C as computed below.
        getPolynomialCoefs(controlPoints, coefs, true);

        double A = 4.0 * (MathUtils.sqr(coefs[2].x) + MathUtils
            .sqr(coefs[2].y));
        double B = 2.0 * (coefs[2].x * coefs[1].x + coefs[2].y * coefs[1].y);
        double C = MathUtils.sqr(coefs[1].x) + MathUtils.sqr(coefs[1].y);

        // When A is negligible against B and C, the quadratic form is effectively linear. If B is
        // negligible too, the speed is the constant sqrt(C).
        if ((Math.abs(B) + Math.abs(C)) * 1e-14 >= Math.abs(A)) {
            // potential loss of precision due to large B and/or C
            if (Math.abs(C) * 1e-14 >= Math.abs(B)) {
                // straight line
                length = Math.sqrt(C) * t;
                return length;
            }
            assert (false);
            length = 2. / (3. * B) * ((Math.pow((B * t + C), 1.5) - Math.pow(C,
                1.5)));
            return length;
        }

        // cases k=0 and k!=0
        double p = B / A;
        double q = C / A;
        double k = q - p * p;
        double u = t + p;
        // k = 0 makes the speed sqrt(A)|u|. If u keeps one sign over the range, the integral is
        // |u^2 - p^2|/2; otherwise the two sides add as (u^2 + p^2)/2. Example: A = 4, p = -0.5
        // and u = 0.5 cross zero, giving length 2·0.5·(0.25 + 0.25) = 0.5.
        if (k == 0) {
            if ((p >= 0 && u >= 0) || (p <= 0 && u <= 0)) {
                length = Math.abs(Math.sqrt(A) * 0.5
                    * (u * u - p * p));
                return length;
            } else {
                length = (Math.sqrt(A)) * 0.5 * (u * u + p
                    * p);
                return length;
            }
        }

        // Antiderivative (u z + k ln(u + z))/2 with z = sqrt(u^2 + k), evaluated at u and at p. At
        // p, z equals sqrt(q) because p^2 + k = q.
        double z1 = Math.sqrt(k + u * u);
        double z2 = Math.sqrt(q);
        length = Math.sqrt(A) * 0.5 * (u * z1 - p * z2 + k
            * (Math.log(Math.abs((u + z1) / (p + z2)))));
        return length;
    }

    static double calculateSubLengthNumericInternal_(QuadraticBezier arc,
        double t1, double t2, double eps, double tol) {
        // Romberg integration of the speed between t1 and t2 with the given eps and tol, limited
        // to 5 steps.
        QuadraticBezierLenIntegration func = new QuadraticBezierLenIntegration(arc);
        double v = RombergIntegrator.integrateByRomberg(t1, t2, func, eps, tol, 5/* steps */);
        return v;
    }

    static double calculateSubLength(QuadraticBezier arc, double t,
        boolean linearExtension) {
        Point2D[] controlPoints = new Point2D[3];
        arc.queryControlPoints(controlPoints);

        return calculateSubLength(controlPoints, t, linearExtension);
    }

    static double calculateSubLength(Point2D[] controlPoints /* cp[3] */,
        double t, boolean linearExtension) {
        // The extensions run at unit speed, so t < 0 yields the negative length t, and t > 1 adds
        // t - 1 to the full length.
        if (linearExtension) {
            if (t < 0)
                return t;
            else if (t > 1)
                return t - 1 + calculateSubLength(controlPoints, 1, false);
        }

        if (t == 1)
            return calculateLength(controlPoints);

        // The length from 0 to t is the full length of the left part after a split at t, so the
        // closed form serves any prefix; t = 1 skips the split.
        Point2D[] controlPointsLeft = new Point2D[3];
        split(controlPoints, t, controlPointsLeft, null);
        return calculateLength(controlPointsLeft);
    }

    // Fills the vector of special points: the parameters 0, 1 and the
    // interior extremes of each coordinate.
    static void buildSpecialPoints_(QuadraticBezier bez,
        AttributeStreamOfDbl specialPoints) {

        Point2D controlPoints[] = new Point2D[3];
        bez.queryControlPoints(controlPoints);
        // tSplits receives at most 6 values: 0, up to two roots per axis, and 1.
        int splitCount = 0;
        ECoordinate tSplits[] = new ECoordinate[8];
        CppUtils.EnsureElementsAllocated(tSplits);
        tSplits[splitCount].set(0.0);
        ++splitCount;

        // check each coordinate for interior extremums
        // by solving a quadratic equation
        ECoordinate coefs[] = new ECoordinate[3];
        getPolynomialCoefsX(controlPoints, coefs, false);
        ECoordinate t[] = new ECoordinate[] { new ECoordinate(),
            new ECoordinate() };
        Envelope1D interval = new Envelope1D(0.0, 1.0);
        // coefs[2] is doubled so that 2 c2 and c1 are the coefficients of dx/dt = 2 c2 t + c1,
        // whose zeros in [0,1] are the interior extremes of x.
        coefs[2].mul(2.0);
        int n = PolynomialSolver.monicRealRoots(coefs[2], coefs[1], interval, t[0]);
        // A negative count is treated as no roots.
        if (n < 0) // no roots or no data
            n = 0;
        // Roots at exactly 0 or 1 are skipped because those parameters are added explicitly.
        for (int i = 0; i < n; i++) {
            // t_i should not coincide with 0 or 1
            if (!NumberUtils.isOneOf(t[i].value(), 0.0, 1.0)) {
                tSplits[splitCount] = t[i];
                splitCount++;
            }
        }

        // y coord
        ECoordinate coefs1[] = new ECoordinate[3];
        getPolynomialCoefsY(controlPoints, coefs1, false);
        ECoordinate t1[] = new ECoordinate[] { new ECoordinate(),
            new ECoordinate() };
        Envelope1D interval1 = new Envelope1D(0.0, 1.0);
        coefs1[2].mul(2.0);
        int n1 = PolynomialSolver.monicRealRoots(coefs1[2], coefs1[1], interval1,
            t1[0]);
        assert (n1 <= 2); // roots for quadratic curve
        if (n1 < 0) // no roots or no data
            n1 = 0;
        for (int i = 0; i < n1; i++) {
            // t_i should not coincide with 0 or 1
            if (!NumberUtils.isOneOf(t1[i].value(), 0.0, 1.0)) {
                tSplits[splitCount] = t1[i];
                splitCount++;
            }
        }

        tSplits[splitCount].set(1.0);
        ++splitCount;

        // Sorting and merging are needed only when at least one interior root was added.
        if (splitCount > 2) {
            // sort by param
            Arrays.sort(tSplits, 0, splitCount, (v1, v2) -> v1.value() < v2
                .value() ? -1 : v1.value() > v2.value() ? 1 : 0);

            { // remove similar params by averaging
                // Each run of neighbours that eq reports as equal collapses into one entry holding
                // their average, with k as the write index. Example: 0, 0.3, 0.3, 1 becomes 0,
                // 0.3, 1.
                int k = 0;
                double v = tSplits[0].value(); // 0
                int eqCount = 1;
                for (int i = 1; i < splitCount; i++) {
                    if (tSplits[i].eq(tSplits[i - 1])) {
                        v += tSplits[i].value();
                        eqCount++;
                    } else {
                        if (eqCount > 1) {
                            v /= eqCount;
                            tSplits[k].set(v);// average
                        }

                        k++; // next value
                        tSplits[k] = tSplits[i];

                        v = tSplits[i].value();
                        eqCount = 1;
                    }
                }

                k++;
                splitCount = k;
            }
        }

        // The ends are reset to exactly 0 and 1 in case averaging merged them with a nearby root.
        tSplits[0].set(0.0);// 0
        tSplits[splitCount - 1].set(1.0);// 1

        // save to special_points
        specialPoints.reserve(splitCount);
        for (int i = 0; i < splitCount; i++) {
            specialPoints.add(tSplits[i].value());
        }
    }

    // Integrates the weighted centroid of the curve part between t1 and t2.
    static Point2D calculateSubWeightedCentroid2D_internal_(QuadraticBezier b,
        double t1, double t2, double eps, double tol) {
        // Each axis is integrated separately over [t1,t2]. The sum is the integral of (P(t) - P0)
        // ds, still relative to the start point.
        QuadraticBezierCentroidAxisIntegration funcX = new QuadraticBezierCentroidAxisIntegration(
            b, 'x');
        double vx = RombergIntegrator.integrateByRomberg(t1, t2, funcX, eps,
            tol, 5/* steps */);
        QuadraticBezierCentroidAxisIntegration funcY = new QuadraticBezierCentroidAxisIntegration(
            b, 'y');
        double vy = RombergIntegrator.integrateByRomberg(t1, t2, funcY, eps,
            tol, 5/* steps */);
        Point2D weightedCentroid = new Point2D(vx, vy);
        return weightedCentroid;
    }

    // Calculates the weighted centroid of the curve part from 0 to t.
    static Point2D calculateSubWeightedCentroid2D(QuadraticBezier b, double t) {
        return calculateSubWeightedCentroid2D(b, 0, t);
    }

    // Calculates the weighted centroid of the curve part from t1 to t2.
    static Point2D calculateSubWeightedCentroid2D(QuadraticBezier b, double t1,
        double t2) {
        Point2D weightedCentroid = new Point2D();
        // Out-of-range parameters give NaN coordinates instead of throwing; only reversed
        // parameters throw.
        if (t1 < 0 || t2 > 1) {
            weightedCentroid.setNaN();
            return weightedCentroid;
        }
        if (t1 > t2)
            throw new IllegalArgumentException(
                "calculateSubWeightedCentroid");

        // An empty interval or a degenerate curve contributes nothing, so the result is the zero
        // vector.
        if (t1 == t2 || b.isDegenerate(0)) {
            weightedCentroid.setCoords(0.0, 0.0);
            return weightedCentroid;
        }

        QuadraticBezierCache cachedValue = buildCache(b);

        // eps is the tolerance relative to the upper length estimate, capped at 1e-7.
        double tol = SegmentHelper.minTolerance_(b);
        double eps = Math.min(tol / b.calculateUpperLength2D_(), 1.0e-7);
        // j becomes the index of the last special point not above t1. Example: with special points
        // 0, 0.5, 1 and t1 = 0.2, t2 = 0.7, j = 0. Then [0.2,0.5] and [0.5,0.7] are integrated,
        // and the loop stops at the point 1.
        double t = t1;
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
        // Pieces never cross a special point, so each coordinate is monotone within a piece. Each
        // piece ends at the next special point or at t2, whichever is smaller.
        for (int i = j + 1; i < n1; i++) {
            double tt = Math.min(cachedValue.specialPoints.get(i), t2);
            Point2D pt = calculateSubWeightedCentroid2D_internal_(b, t, tt, eps,
                tol);
            weightedCentroid.add(pt);
            t = tt;
            if (t2 <= cachedValue.specialPoints.get(i)) {
                break;
            }
        }

        // Adds back the start point times the arc length of [t1,t2]. This turns the relative
        // integral into the integral of P(t) ds, the centroid of that part times its length.
        Point2D vec = b.getStartXY();
        vec.scale(calculateSubLength(b, t2, false) - calculateSubLength(b, t1, false));
        weightedCentroid.add(vec);

        return weightedCentroid;
    }

    static boolean looksLikeLine_(QuadraticBezier b) {
        // Compares the chord with the upper length estimate, using a tolerance computed by
        // looksLikeLineToleranceHelper from that estimate.
        double d1 = Point2D.distance(b.getStartXY(), b.getEndXY());
        double d2 = b.calculateUpperLength2D_();
        double tol = SegmentHelper.looksLikeLineToleranceHelper(d2);
        return d2 - d1 <= tol;
    }

    // Returns the parameter of the point within interval closest to
    // inputPoint; with bExtrapolate, the curve is also extended linearly past
    // its ends.
    double getClosestCoordinate(Point2D[] cp, Point2D inputPoint,
        Envelope1D interval, boolean bExtrapolate, double maxDitance) {
        ExceptionHelpers.checkAndThrow(Envelope1D.unit().contains(interval), "");
        double dmin = NumberUtils.doubleMax();
        HelperDataStructures.DoubleRef tmin = new HelperDataStructures.DoubleRef();
        // The closest point over the whole curve comes first. If its parameter falls outside
        // interval, only the interval's two end points are compared, and the nearer one is taken
        // (the lower end on ties).
        Point2D ptMin = calculateClosestPointOnQuadraticBezier(cp, inputPoint,
            tmin);
        if (!interval.contains(tmin.value)) {
            tmin.value = interval.vmin;
            queryCoord2D(cp, tmin.value, ptMin);
            dmin = Point2D.distance(ptMin, inputPoint);
            Point2D pt = new Point2D();
            queryCoord2D(cp, interval.vmax, pt);
            double d = Point2D.distance(pt, inputPoint);
            if (dmin > d) {
                ptMin.setCoords(pt);
                tmin.value = interval.vmax;
                dmin = d;
            }
        } else {
            dmin = Point2D.distance(inputPoint, ptMin);
        }

        if (!bExtrapolate)
            return tmin.value;

        // Since interval lies in [0,1], this runs only when it starts at 0. The line runs from the
        // extension point one unit before the start to the start, so a projection tt < 1 lies on
        // the extension side. It maps to the parameter tt - 1, matching queryCoord2D's linear
        // extension.
        if (interval.vmin <= 0) {
            Point2D pts = new Point2D();
            queryCoord2D(cp, -1.0, pts, true);
            Point2D start = new Point2D();
            queryCoord2D(cp, interval.vmin, start);
            Line ln = new Line(pts, start);
            double tt = ln.getClosestCoordinate(inputPoint, true);
            if (tt < 1.0) {
                Point2D pt = ln.getCoord2D(tt);
                double d = Point2D.distance(pt, inputPoint);
                if (d < dmin) {
                    dmin = d;
                    tmin.value = tt - 1.0;
                    ptMin = pt;
                }
            }
        }

        // Mirror case at the end: the line runs from the end to the point one unit beyond it, and
        // tt > 0 maps to 1 + tt.
        if (interval.vmax >= 1.0) {
            Point2D pts = new Point2D();
            queryCoord2D(cp, 2.0, pts, true);
            Point2D end = new Point2D();
            queryCoord2D(cp, interval.vmax, end);
            Line ln = new Line(end, pts);
            double tt = ln.getClosestCoordinate(inputPoint, true);
            if (tt > 0.0) {
                Point2D pt = ln.getCoord2D(tt);
                double d = Point2D.distance(pt, inputPoint);
                if (d < dmin) {
                    dmin = d;
                    tmin.value = 1.0 + tt;
                    ptMin = pt;
                }
            }
        }

        return tmin.value;
    }

    /**
     * Same search as the instance method above, except that the extensions are evaluated through
     * the curve's own queryCoord2D methods.
     */
    static double getClosestCoordinate(QuadraticBezier curve,
        Point2D inputPoint, Envelope1D interval, boolean bExtrapolate,
        double maxDitance) {
        ExceptionHelpers.checkAndThrow(Envelope1D.unit().contains(interval), "");
        Point2D[] cp = new Point2D[3];
        curve.queryControlPoints(cp);
        double dmin = NumberUtils.doubleMax();
        HelperDataStructures.DoubleRef tmin = new HelperDataStructures.DoubleRef();
        Point2D ptMin = calculateClosestPointOnQuadraticBezier(cp, inputPoint,
            tmin);
        if (!interval.contains(tmin.value)) {
            tmin.value = interval.vmin;
            queryCoord2D(cp, tmin.value, ptMin);
            dmin = Point2D.distance(ptMin, inputPoint);
            Point2D pt = new Point2D();
            queryCoord2D(cp, interval.vmax, pt);
            double d = Point2D.distance(pt, inputPoint);
            if (dmin > d) {
                ptMin.setCoords(pt);
                tmin.value = interval.vmax;
                dmin = d;
            }
        } else {
            dmin = Point2D.distance(inputPoint, ptMin);
        }

        if (!bExtrapolate)
            return tmin.value;

        if (interval.vmin <= 0) {
            Point2D pts = new Point2D();
            curve.queryCoord2D_(-1.0, pts, true);
            Point2D start = new Point2D();
            curve.queryCoord2D(interval.vmin, start);
            Line ln = new Line(pts, start);
            double tt = ln.getClosestCoordinate(inputPoint, true);
            if (tt < 1.0) {
                Point2D pt = ln.getCoord2D(tt);
                double d = Point2D.distance(pt, inputPoint);
                if (d < dmin) {
                    dmin = d;
                    tmin.value = tt - 1.0;
                    ptMin = pt;
                }
            }
        }

        if (interval.vmax >= 1.0) {
            Point2D pts = new Point2D();
            curve.queryCoord2D_(2.0, pts, true);
            Point2D end = new Point2D();
            curve.queryCoord2D(interval.vmax, end);
            Line ln = new Line(end, pts);
            double tt = ln.getClosestCoordinate(inputPoint, true);
            if (tt > 0.0) {
                Point2D pt = ln.getCoord2D(tt);
                double d = Point2D.distance(pt, inputPoint);
                if (d < dmin) {
                    dmin = d;
                    tmin.value = 1.0 + tt;
                    ptMin = pt;
                }
            }
        }

        return tmin.value;
    }

    static int intersect_(QuadraticBezier curve, Point2D point2D,
        int bufferSize, double[] param_this, double tolerance,
        boolean bExcludeExactEndpoints) {
        // The control point box contains the curve, so a point outside that box inflated by
        // tolerance can't be within tolerance of the curve.
        EnvelopeW e = new EnvelopeW();
        queryEnvelopeW(curve, Envelope1D.unit(), e);
        e.inflate(tolerance);
        if (!e.isIntersecting(point2D))
            return 0;

        Point2D pt = new Point2D();
        // Only the single closest parameter is checked, so at most one intersection is reported.
        double t = getClosestCoordinate(curve, point2D, Envelope1D.unit(),
            false, 0.0);
        curve.queryCoord2D(t, pt);
        double d = Point2D.distance(pt, point2D);
        if (d <= tolerance) {
            // With bExcludeExactEndpoints, a point that coincides exactly with an end point is not
            // counted.
            if (bExcludeExactEndpoints && d == 0 && (t == 0 || t == 1))
                return 0;

            if (param_this != null)
                param_this[0] = t;

            return 1;
        }

        return 0;
    }

    // The envelope of the control points of the curve part within interval.
    static void queryEnvelopeW(Point2D[] controlPoints, Envelope1D interval,
        EnvelopeW env) {
        // The full range uses the box of the control points directly. Any other range uses the
        // sub-curve's control points from cut, whose box contains that part.
        if (interval.equals(0.0, 1.0)) {
            env.setFromPoints(controlPoints, 3);
            return;
        }

        Point2D[] cp = new Point2D[3];
        CppUtils.EnsureElementsAllocated(cp);
        cut(controlPoints, interval.vmin, interval.vmax, cp);
        env.setFromPoints(cp, 3);
    }

    static void queryEnvelopeW(QuadraticBezier curve, Envelope1D interval,
        EnvelopeW env) {
        Point2D[] controlPoints = new Point2D[3];
        curve.queryControlPoints(controlPoints);
        queryEnvelopeW(controlPoints, interval, env);
    }

    /**
     * m_cp is the middle control point. It is written back only when changed, followed by
     * afterCompletedModification.
     */
    static boolean ensureXyMonotone_(QuadraticBezier bez) {
        Point2D[] cp = new Point2D[3];
        bez.queryControlPoints(cp);
        boolean modified = ensureXyMonotone_(cp);
        if (modified) {
            bez.m_cp.setCoords(cp[1]);
            bez.afterCompletedModification();
        }
        return modified;
    }

    /**
     * Ensures that resulting curve is monotonic
     *
     * @param cp
     * @return true if points were changed
     */
    static boolean ensureXyMonotone_(Point2D[] cp // cp[3]
    ) {
        // A quadratic coordinate is monotone exactly when the middle control coordinate lies
        // between the end ones. So each axis clamps cp[1] into the range of cp[0] and cp[2], and
        // if the ends are equal on an axis, cp[1] takes their value. Example on x: 0, 5, 4 gives
        // cp[1].x = 4.
        boolean modified = false;

        {
            int axis = 0;
            int globalDir = NumberUtils.compareNoNANs(cp[0].get(axis), cp[2].get(axis));
            if (globalDir > 0) {
                if (NumberUtils.compareNoNANs(cp[0].get(axis), cp[1].get(axis)) < 0) {
                    cp[1].set(axis, cp[0].get(axis));
                    modified = true;
                }
                if (NumberUtils.compareNoNANs(cp[1].get(axis), cp[2].get(axis)) < 0) {
                    cp[1].set(axis, cp[2].get(axis));
                    modified = true;
                }
            } else if (globalDir < 0) {
                if (NumberUtils.compareNoNANs(cp[0].get(axis), cp[1].get(axis)) > 0) {
                    cp[1].set(axis, cp[0].get(axis));
                    modified = true;
                }
                if (NumberUtils.compareNoNANs(cp[1].get(axis), cp[2].get(axis)) > 0) {
                    cp[1].set(axis, cp[2].get(axis));
                    modified = true;
                }
            } else {
                if (cp[1].get(axis) != cp[0].get(axis)) {
                    cp[1].set(axis, cp[0].get(axis));
                    modified = true;
                }
            }
        }

        {
            int axis = 1;
            int globalDir = NumberUtils.compareNoNANs(cp[0].get(axis), cp[2].get(axis));
            if (globalDir > 0) {
                if (NumberUtils.compareNoNANs(cp[0].get(axis), cp[1].get(axis)) < 0) {
                    cp[1].set(axis, cp[0].get(axis));
                    modified = true;
                }
                if (NumberUtils.compareNoNANs(cp[1].get(axis), cp[2].get(axis)) < 0) {
                    cp[1].set(axis, cp[2].get(axis));
                    modified = true;
                }
            } else if (globalDir < 0) {
                if (NumberUtils.compareNoNANs(cp[0].get(axis), cp[1].get(axis)) > 0) {
                    cp[1].set(axis, cp[0].get(axis));
                    modified = true;
                }
                if (NumberUtils.compareNoNANs(cp[1].get(axis), cp[2].get(axis)) > 0) {
                    cp[1].set(axis, cp[2].get(axis));
                    modified = true;
                }
            } else {
                if (cp[1].get(axis) != cp[0].get(axis)) {
                    cp[1].set(axis, cp[0].get(axis));
                    modified = true;
                }
            }
        }
        return modified;
    }

    /**
     * True when both x and y are ordered non-strictly along the three control points, the same
     * condition that ensureXyMonotone_ establishes.
     */
    static boolean isXyMonotone_(Point2D[] controlPoints) {
        int yd1 = NumberUtils.compareNoNANs(controlPoints[0].y,
            controlPoints[1].y);
        int yd2 = NumberUtils.compareNoNANs(controlPoints[1].y,
            controlPoints[2].y);
        if (yd1 >= 0 && yd2 >= 0 || yd1 <= 0 && yd2 <= 0) {
            int xd1 = NumberUtils.compareNoNANs(controlPoints[0].x,
                controlPoints[1].x);
            int xd2 = NumberUtils.compareNoNANs(controlPoints[1].x,
                controlPoints[2].x);
            if (xd1 >= 0 && xd2 >= 0 || xd1 <= 0 && xd2 <= 0)
                return true;
        }
        return false;
    }
}
