/*
 * Evaluates, differentiates, splits, cuts, measures and projects onto a quadratic rational Bezier
 * segment given by three control points and three weights. Points are computed by de Casteljau
 * steps on homogeneous coordinates (w·x, w·y, w) in Float128, and splitting is done on the
 * equivalent standard form with end weights 1. Arc length and length-weighted centroids are
 * integrated numerically, piece by piece, between "special points", which are the parameters where
 * dx/dt or dy/dt vanishes. Those special points and the whole length are kept in a per-segment
 * QuadraticRationalBezierCache, which is also registered in CurveDataCache2D; one static lock
 * guards every read and write of that cache. Area, centroid and closest-point queries use closed
 * forms or polynomial roots that depend on the standard weight.
 */
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.DoubleUnaryOperator;

/** 
 Internal use. Helper class for the QuadraticRationalBezier class.
*/
class QuadraticRationalBezierHelper {

    /**
     * One static lock shared by all segments. It guards each segment's m_cachedValues reference
     * and the cache's length field, but not the special-point computation itself.
     */
    static ReentrantLock mutexBuildCache = new SpinReentrantLock();

    /**
     * Per-segment data computed on demand. specialPoints is filled by buildCache. length stays NaN
     * until calculateSubLength is called with t == 1.
     */
    static class QuadraticRationalBezierCache {
        /**
         * Sorted parameters that cut the curve into pieces monotone in x and y. The first entry is
         * exactly 0 and the last is exactly 1.
         */
        AttributeStreamOfDbl specialPoints;

        double length;

        QuadraticRationalBezierCache() {
            specialPoints = new AttributeStreamOfDbl(0);
            // NaN is the "not yet computed" marker that calculateSubLength tests before using or
            // storing the full length.
            length = Double.NaN;

        }

        int specialPointsCount() {
            return specialPoints.size();
        }

        /**
         * Counts 16 fixed bytes plus 8 per reserved double. It uses capacity rather than size, so
         * a stream with capacity 4 reports 48 bytes.
         */
        int getMem_size() {
            int sz = 16;
            sz += specialPoints.capacity() * 8;
            return sz;
        }
    }

    /**
     * Arc-length integrand: eval(t) is the speed |C'(t)| of the curve defined by cp and weights.
     * It implements both function interfaces so the same object can be handed to either
     * integrator.
     */
    static class QuadraticRationalBezierLenIntegration
		implements RombergFunction, DoubleUnaryOperator
	{
        /**
         * Holds the caller's arrays by reference. The in-place end swap in calculateLengthImpl_,
         * done after construction, therefore changes what eval sees.
         */
        final Point2D[] cp;

        final double[] weights;

        QuadraticRationalBezierLenIntegration(Point2D[] cp_, double[] weights_) {
            cp = cp_;
            weights = weights_;
        }

        /**
         * Scratch output shared by every eval call, so calls on one instance must not overlap.
         * getDerivative_ with order 1 writes entries 0 and 1.
         */
        final Point2D[] pt = new Point2D[]{new Point2D(),new Point2D(), new Point2D(), new Point2D()};

        @Override
        public double eval(double t) {
            // Order 1 fills pt[0] with the position relative to cp[0] and pt[1] with the first
            // derivative; only the latter is used.
            getDerivative_(cp, weights, 1, t, pt);
            double v = pt[1].length();
            return v;
        }
        
        @Override
        public double applyAsDouble(double t) {
        	return eval(t);
        }
    }

    /**
     * Root-finder function for calculateTFromLength. Its value is len minus the arc length from 0
     * to t, and its first derivative is -|C'(t)|. The root in [0, 1] is the parameter whose arc
     * length equals len.
     */
    static class T_finder implements RootFinderFunction {

        final QuadraticRationalBezier b;

        /**
         * Target arc length, measured from t = 0.
         */
        double len;

        /**
         * Starting guess returned by getZeroGuess for the function itself.
         */
        double t0;

        /**
         * Derivative scratch buffer, reused on every getValue call.
         */
        Point2D[] pt;

        /**
         * Counts every getValue call, for both orders.
         */
        int callCount;

        T_finder(QuadraticRationalBezier b_, double len_, double t0_) {
            pt = new Point2D[]{new Point2D(),new Point2D(), new Point2D(), new Point2D()};
            b = b_;
            len = len_;
            t0 = t0_;
            callCount = 0;
        }

        @Override
        public int getMaxDerivative() {
            return 1;
        }

        @Override
        public double getValue(int derivativeOrder, double t) {
            // Order 0 costs a full numeric length integration through calculateSubLength; order 1
            // costs only one derivative evaluation.
            callCount++;
            if (derivativeOrder == 0)
                return len
                    - calculateSubLength(b, t, false);
            else if (derivativeOrder == 1) {
                getDerivative_(b, 1, t, pt);
                return -pt[1].length();
            }

            // Orders above getMaxDerivative() yield 0.
            return 0;
        }

        /**
         * The assert fires when assertions are enabled; otherwise 0 is returned.
         */
        @Override
        public double getError(double t) {
            assert(false);
            return 0;
        }

        /**
         * For order 0 the stored t0 is the guess, and the assert expects the whole unit interval,
         * which calculateTFromLength passes. For other orders the guess is the midpoint of [tt0,
         * tt1].
         */
        double getZeroGuess(int derivativeOrder, double tt0, double tt1) {
            if (derivativeOrder == 0) {
                assert(tt0 == 0 && tt1 == 1);
                return t0;
            } else
                return 0.5 * (tt0 + tt1);
        }
    }

    /**
     * Integrand for one axis of the length-weighted first moment: (coordinate(t) - start
     * coordinate) · |C'(t)|. calculateSubWeightedCentroid2D integrates it and then adds back start
     * · length.
     */
    static class QuadraticRationalBezierCentroidAxisIntegration implements
        RombergFunction {

        final QuadraticRationalBezier b;

        /**
         * The character 'x' selects x; any other value selects y.
         */
        char axis;

        Point2D[] dL_t;

        QuadraticRationalBezierCentroidAxisIntegration(QuadraticRationalBezier b_,
            char axis_) {
            dL_t = new Point2D[]{new Point2D(),new Point2D(), new Point2D(), new Point2D()};
            b = b_;
            axis = axis_;
        }

        @Override
        public double eval(double t) {
            getDerivative_(b, 1, t, dL_t);
            // Measuring from the start point keeps the integrand small relative to the curve's
            // size. The start term is restored exactly afterwards.
            double axisT = axis == 'x' ? b.getCoordX(t) - b.getStartX() : b
                .getCoordY(t) - b.getStartY();
            return axisT * dL_t[1].length();
        }

    }

    /**
     * Drops the segment's cache reference, so the next buildCache looks it up or rebuilds it.
     */
    static void resetCachedValues(QuadraticRationalBezier b) {
        b.m_cachedValues = null;
    }

    /**
     * Exchanges the two segments' cache references without copying any cached data.
     */
    static void swapCachedValues(QuadraticRationalBezier b1,
        QuadraticRationalBezier b2) {
        QuadraticRationalBezierCache temp = b1.m_cachedValues;
        b1.m_cachedValues = b2.m_cachedValues;
        b2.m_cachedValues = temp;
    }

    /**
     * Returns the segment's cache, creating it on first use. The steps are: check the field under
     * the lock, then try CurveDataCache2D keyed by the segment, and otherwise compute the special
     * points and register the result in both places. The lock covers only the check, so concurrent
     * callers can each build a cache; setCachedValues keeps whichever is stored last.
     */
    static QuadraticRationalBezierCache buildCache(QuadraticRationalBezier b) {
        QuadraticRationalBezierCache cachedV;
        {
            try {
            	mutexBuildCache.lock();

                // Returning from inside the try still runs the finally block, so the lock is
                // released on this path too.
                if (b.m_cachedValues != null)
                    return b.m_cachedValues;
                
            } finally {
               mutexBuildCache.unlock();
            }


        }

        cachedV = (QuadraticRationalBezierCache) CurveDataCache2D
            .getInstance().findValue(b);

        // A value found in the shared cache is attached to the segment, so later calls take the
        // fast path.
        if (cachedV != null) {
            setCachedValues(b, cachedV);
            return cachedV;
        }

        // Only the special points are computed here; length stays NaN until a full-length query
        // fills it.
        QuadraticRationalBezierCache v = new QuadraticRationalBezierCache();

        Point2D[] cp = new Point2D[]{
        		new Point2D(), new Point2D(), new Point2D()};
        b.queryControlPoints(cp);

        double[] w = new double[3];
        b.queryWeights(w);

        buildSpecialPoints_(cp, w, v.specialPoints);

        cachedV = v;
        CurveDataCache2D.getInstance().addValue(b, cachedV);

        setCachedValues(b, cachedV);
        return cachedV;
    }

    /**
     * The numerator of dx/dt for a rational quadratic is 2[w0w1(x1-x0)(1-t)² + w0w2(x2-x0)t(1-t) +
     * w1w2(x2-x1)t²]. Expanded, this is a·t² + b·t + c with c = w0w1(x1-x0), b = w0w2(x2-x0) - 2c
     * and a = c - w0w2(x2-x0) + w1w2(x2-x1). Its real roots in [0, 1] are the x extrema, and the
     * same is done for y. Roots that are distinct and strictly inside become split points between
     * 0 and 1.
     */
    static void buildSpecialPoints_(Point2D[] cp, double[] weights,
        AttributeStreamOfDbl specialPoints) {
        // With a zero middle weight the point is a blend of cp[0] and cp[2] whose share moves
        // monotonically from 0 to 1 when the end weights are positive. There are then no interior
        // extrema.
        if (weights[1] == 0) {
            specialPoints.resize(2);
            specialPoints.set(0, 0);
            specialPoints.set(1, 1);
            return;
        }

        // Eight slots cover the worst case of 0, two x roots, two y roots and 1, which is six
        // entries.
        ECoordinate[] tSplits = new ECoordinate[8];
        CppUtils.EnsureElementsAllocated(tSplits);
        tSplits[0].set(0);
        int splitCount = 1;

        ECoordinate c = new ECoordinate(cp[1].x).subInPlace(cp[0].x).mulInPlace(
            weights[1]).mulInPlace(weights[0]);
        ECoordinate b = new ECoordinate(cp[2].x).subInPlace(cp[0].x).mulInPlace(
            weights[2]).mulInPlace(weights[0]);
        ECoordinate bc = new ECoordinate();
        bc.sub(c, b);
        // a is computed from b before b is modified in place below; reversing these steps would
        // corrupt the t² coefficient. Note that a and bc are the same object.
        ECoordinate a = bc.addInPlace(
            new ECoordinate(cp[2].x).subInPlace(cp[1].x).mulInPlace(weights[2])
            .mulInPlace(weights[1]));

        ECoordinate twoB = new ECoordinate();
        twoB.mul(c, 2);
        b.subInPlace(twoB);

        ECoordinate[] t = new ECoordinate[]{new ECoordinate(),
            new ECoordinate()};

        Envelope1D interval = new Envelope1D(0, 1);
        // Only roots within interval [0, 1] are reported into t. A negative count is treated as no
        // roots.
        int n = PolynomialSolver.quadraticRealRoots(a, b, c, interval, false, t);
        assert(n <= 2);
        if (n < 0)
            n = 0;

        for (int i = 0; i < n; i++) {
            // Roots at exactly 0 or 1 are skipped because both ends are added unconditionally.
            if (!(NumberUtils.isOneOf(t[i].value(), 0, 1))) {
                // The root object itself is stored, not copied. This is harmless because t and t1
                // are separate arrays.
                tSplits[splitCount] = t[i];
                splitCount++;
            }
        }

        // Same coefficients as above, built from the y coordinates.
        ECoordinate c1 = new ECoordinate(cp[1].y).subInPlace(cp[0].y)
            .mulInPlace(
                new ECoordinate(weights[1]).mulInPlace(weights[0]));
        ECoordinate b1 = new ECoordinate(cp[2].y).subInPlace(cp[0].y)
            .mulInPlace(
                new ECoordinate(weights[2]).mulInPlace(weights[0]));
        ECoordinate bc1 = new ECoordinate();
        bc1.sub(c1, b1);
        ECoordinate a1 = bc1.addInPlace(
            new ECoordinate(cp[2].y).subInPlace(cp[1].y)
                .mulInPlace(weights[2]).mulInPlace(weights[1]));

        ECoordinate twoB1 = new ECoordinate();
        twoB1.mul(c1, 2);
        b1.subInPlace(twoB1);

        ECoordinate[] t1 = new ECoordinate[]{new ECoordinate(),
            new ECoordinate()};

        Envelope1D interval1 = new Envelope1D(0, 1);
        int n1 = PolynomialSolver.quadraticRealRoots(a1, b1, c1, interval1,
            false, t1);
        assert(n1 <= 2);
        if (n1 < 0)
            n1 = 0;

        for (int i = 0; i < n1; i++) {
            if (!(NumberUtils.isOneOf(t1[i].value(), 0, 1))) {
                tSplits[splitCount] = t1[i];
                splitCount++;
            }
        }
        // Slot splitCount still holds its preallocated ECoordinate, because roots replaced only
        // lower slots, so setting it to 1 does not touch a root object.
        tSplits[splitCount].set(1);

        // Merging runs only when interior roots exist. After sorting, each run of entries equal by
        // ECoordinate.eq is collapsed to one slot holding the run's average. Example: [0, 0.3,
        // 0.3, 1] becomes [0, 0.3, 1] with splitCount 3.
        if (++splitCount > 2) {
            Arrays.sort(tSplits, 0, splitCount, (v1, v2) -> Double.compare(v1.value(), v2.value()));
            int k = 0;
            double v = tSplits[0].value();
            int eqCount = 1;
            for (int i = 1; i < splitCount; i++) {
                if (tSplits[i].eq(tSplits[i - 1])) {
                    v += tSplits[i].value();
                    eqCount++;
                } else {
                    if (eqCount > 1) {
                        v = v / eqCount;
                        tSplits[k].set(v);
                    }
                    k++;
                    tSplits[k] = tSplits[i];
                    v = tSplits[i].value();
                    eqCount = 1;
                }
            }

            // The last kept entry is counted here, because the loop advances k only when a new
            // distinct value starts.
            k++;
            splitCount = k;
        }

        // The ends are forced back to exactly 0 and 1, so callers can rely on the first and last
        // entries.
        tSplits[0].set(0);
        tSplits[splitCount - 1].set(1);

        specialPoints.resize(splitCount);
        for (int i = 0; i < splitCount; ++i)
        	specialPoints.set(i, tSplits[i].value());
    }


    /**
     * With a positive middle weight the curve lies within the control triangle, so the two-leg
     * control polygon bounds its length from above. Otherwise the chord is returned.
     */
    static double calculateUpperLength2D(Point2D[] cp, double[] weights) {
            if (weights[1] > 0) {
                double d2 = Point2D.distance(cp[0], cp[1]) + Point2D.distance(
                    cp[2], cp[1]);
                return d2;
            } else
                return Point2D.distance(cp[0], cp[2]);

    }

    /**
     * The chord is the shortest path between the ends, so it bounds the length from below.
     */
    static double calculateLowerLength2D(Point2D[] cp, double[] weights) {
            return Point2D.distance(cp[0], cp[2]);
    }

    /**
     * Adds the arc length of the curve in cpInOut/weightsInOut to len and returns the sum,
     * overwriting both arrays as it subdivides. Each pass stops early if the chord and
     * control-polygon bounds agree within tol + eps·upper. At the top level it first splits off a
     * short piece near a very slow end. It then compares 8- and 16-node Gauss-Legendre results
     * and, when they disagree, halves the piece: the right half is handled by recursion and the
     * left half by the loop. intRef accumulates integrand evaluations.
     */
    static double calculateLengthImpl_(double len, Point2D[] cpInOut,
            double[] weightsInOut,
            double eps, double tol, HelperDataStructures.IntRef intRef, int depth, int trueDepth) {
            double upper;
            QuadraticRationalBezierLenIntegration func;
            double v2;
            while (true) {
                double lower = calculateLowerLength2D(cpInOut, weightsInOut);
                upper = calculateUpperLength2D(cpInOut, weightsInOut);

                if (upper - lower <= tol + eps * upper)
                    return len + MathUtils.lerp(lower, upper, 0.5);

                func = new QuadraticRationalBezierLenIntegration(cpInOut,
                    weightsInOut);

                // The slow-end check runs only for pieces entered with depth 0: the initial call
                // and right pieces split off here. Left halves continue with depth ≥ 1 and skip
                // it.
                if (depth == 0 && trueDepth < 8) {
                    GeometryException.releaseAssert(trueDepth < 8);
                    double f0 = func.eval(0);
                    double f1 = func.eval(1);
                    intRef.value += 2;

                    // Reversing the parameter direction leaves the length unchanged. It puts the
                    // slower end at t = 0, so ratio ≤ 0.5 afterwards.
                    if (f0 > f1) {
                        double tempF = f0;
                        f0 = f1;
                        f1 = tempF;

                        Point2D tempPt = cpInOut[0];
                        cpInOut[0] = cpInOut[2];
                        cpInOut[2] = tempPt;

                        double tempW = weightsInOut[0];
                        weightsInOut[0] = weightsInOut[2];
                        weightsInOut[2] = tempW;
                    }

                    // Example: end speeds 1 and 99 give ratio 0.01, below 1/32, so the loop below
                    // starts narrowing in on the slow end.
                    double ratio = f0 / (f0 + f1);

                    double t = 1;
                    double d = upper;
                    Point2D pt1 = new Point2D();
                    Point2D pt2 = new Point2D();
                    // Quarters t (1, 0.25, 0.0625, …) until the speed at t is no longer tiny
                    // compared with f0, or the piece [0, t] is shorter than tol + eps·d. d
                    // estimates that piece's length from the point at t/2. Example: if the speed
                    // at 0.25 were 25 with f0 = 1, the ratio becomes 1/26 and the loop stops at t
                    // = 0.25.
                    while (ratio < 1. / 32 && d >= tol + eps * d) {
                        t /= 4;
                        double f = (func.eval(t));
                        intRef.value++;
                        ratio = f0 / (f + f0);
                        queryCoord2D(cpInOut, weightsInOut, t * 0.5, pt1);
                        d = Point2D.distance(pt1, cpInOut[0]);
                        // When the half-way distance is already within tol, the second leg up to t
                        // is added so d better approximates the length of [0, t].
                        if (d <= tol) {
                            queryCoord2D(cpInOut, weightsInOut, t, pt2);
                            d += Point2D.distance(pt2, pt1);
                        }
                    }

                    // t != 1 means at least one quartering happened. [t, 1] is measured
                    // recursively, starting fresh at depth 0, and the loop continues on [0, t] at
                    // depth ≥ 1.
                    if (t != 1) {
                        Point2D[] cpRight = new Point2D[]{
                        		new Point2D(), new Point2D(), new Point2D()};
                        double[] weightsRight = new double[3];
                        
                        // split copies its inputs before writing, so the same arrays may serve as
                        // both parent and left output.
                        split(cpInOut, weightsInOut, t, cpInOut, weightsInOut,
                            cpRight, weightsRight);
                        len = calculateLengthImpl_(len, cpRight, weightsRight,
                            eps, tol, intRef, 0, trueDepth + 1);
                        depth++;
                        trueDepth++;
                        continue;
                    }
                }

                int gaussNodes1 = 8;
                intRef.value += gaussNodes1;
                double v1 = GaussLegendreQuadratureIntegral.integrate(func,
                    0., 1., gaussNodes1);

                int gaussNodes2 = 16;
                intRef.value += gaussNodes2;
                v2 = GaussLegendreQuadratureIntegral.integrate(func,
                    0., 1., gaussNodes2);
                // The tolerance is absolute tol plus eps relative to this piece's control-polygon
                // length.
                boolean iterate = Math.abs(v1 - v2) > tol + eps * upper;

                if (!iterate) {
                    return len + v2;
                }

                // After 8 halvings at depth, or 9 splits in total, subdivision stops. The current
                // piece's func and upper then feed the higher-order rules below.
                if (depth >= 8 || trueDepth >= 9)
                    break;
                {
                    Point2D[] cpRight = new Point2D[]{
                    		new Point2D(), new Point2D(), new Point2D()};
                    double[] weightsRight = new double[3];
                    
                    split(cpInOut, weightsInOut, 0.5, cpInOut, weightsInOut, cpRight, weightsRight);
                    // The right half is measured first and its length folded into len; the loop
                    // then continues on the left half now held in cpInOut.
                    len = calculateLengthImpl_(len, cpRight, weightsRight, eps, tol, intRef, depth + 1, trueDepth + 1);
                    depth++;
                    trueDepth++;
                }
                continue;

            }

            // Node counts double from 32 to 128, each result being compared with the previous one.
            // The 128-node value is returned whatever the comparison says.
            int gaussNodes3 = 32;
            intRef.value += gaussNodes3;
            double v3 = GaussLegendreQuadratureIntegral.integrate(func, 0., 1., gaussNodes3);
            boolean iterate = Math.abs(v2 - v3) > tol + eps * upper;

            if (!iterate) {
                return len + v3;
            }


            int gaussNodes4 = 64;
            intRef.value += gaussNodes4;
            double v4 = GaussLegendreQuadratureIntegral.integrate(func, 0., 1., gaussNodes4);
            iterate = Math.abs(v3 - v4) > tol + eps * upper;

            if (!iterate) {
                return len + v4;
            }
            
            int gaussNodes5 = 128;
            intRef.value += gaussNodes5;
            double v5 = GaussLegendreQuadratureIntegral.integrate(func, 0., 1., gaussNodes5);
            iterate = Math.abs(v4 - v5) > tol + eps * upper;
            
            assert !iterate;
            return len + v5;
    }


    /**
     * Length of the curve between t1 and t2. The control points are shifted so cp[0] is the
     * origin, which leaves the length unchanged and keeps coordinates small. The span is then cut
     * out as its own curve on [0, 1] and measured from depth 0. Equal parameters return 0 without
     * integrating.
     */
    static double calculateSubLengthInternal_(QuadraticRationalBezier arc,
        double t1, double t2, double eps, double tol) {
        if (t2 == t1)
            return 0;

        Point2D[] cp = new Point2D[]{
        		new Point2D(), new Point2D(), new Point2D()};
        double[] weights = new double[3];
        
        arc.queryControlPoints(cp);
        // cp[0] is subtracted from the other two points before it is zeroed; zeroing it first
        // would make these subtractions do nothing.
        cp[2].sub(cp[0]);
        cp[1].sub(cp[0]);
        cp[0].setCoords(0, 0);
        arc.queryWeights(weights);

        double[] weightsRes = new double[3];
        Point2D[] cpRes = new Point2D[]{
        		new Point2D(), new Point2D(), new Point2D()};
        
        // cut requires 0 ≤ t1 ≤ t2 ≤ 1.
        cut(cp, weights, t1, t2, cpRes, weightsRes);

        HelperDataStructures.IntRef count = new HelperDataStructures.IntRef();
        double len = calculateLengthImpl_(0, cpRes, weightsRes, eps, tol, count, 0, 0);
        assert count.value < 1024;
        return len;
    }

    /**
     * Arc length from parameter 0 to t. With linearExtension, parameters outside [0, 1] lie on
     * unit-speed lines past the ends. Example: t = -0.5 gives -0.5, and t = 1.5 with a full length
     * of 10 gives 10.5. Inside, the length is summed piece by piece between special points so each
     * integration covers an x- and y-monotone span.
     */
    static double calculateSubLength(QuadraticRationalBezier arc, double t,
        boolean linearExtension) {
        if (linearExtension) {
            if (t < 0)
                return t;
            if (t > 1) {
                {
                    return t - 1
                    + calculateSubLength(arc, 1, false);
                }
            }
        }

        if (arc.isDegenerate(0))
            return 0;

        // Only the full length (t == 1) is cached; partial lengths are integrated on every call.
        boolean cacheLength = t == 1;

        QuadraticRationalBezierCache cachedValue = (QuadraticRationalBezierCache)buildCache(arc);

        if (cacheLength) {
            try {
                mutexBuildCache.lock();

                if (!NumberUtils.isNaN(cachedValue.length))
                    return cachedValue.length;
            } finally {
               mutexBuildCache.unlock();
            }

        }

        // tol derives from the segment's upper length, and eps is that same tolerance expressed
        // relative to calculateUpperLength2D_().
        double tol = lengthTolerance(arc);
        double eps = tol / arc.calculateUpperLength2D_();

        double len = 0;

        double tPrev = 0;
        int n = cachedValue.specialPointsCount();
        // Example: special points [0, 0.4, 1] with t = 0.7 integrate [0, 0.4], then [0.4, 0.7],
        // then stop because 0.7 ≤ 1.
        for (int i = 1; i < n; i++) {
            double tNext = (double) cachedValue.specialPoints.get(i);
            double tt = Math.min(t, tNext);
            double l = calculateSubLengthInternal_(arc, tPrev, tt, eps, tol);
            len += l;

            if (t <= tNext) {
                break;
            }

            tPrev = tNext;
        }

        if (cacheLength) {
            try {
                mutexBuildCache.lock();
                // The write happens under the same lock as the read above.
                cachedValue.length = len;
            } finally {
                   mutexBuildCache.unlock();
            }

        }

        return len;
    }


    /**
     * Reads the segment's control points and weights and delegates to the array overload; derivs
     * needs deriv + 1 allocated points.
     */
    static void getDerivative_(QuadraticRationalBezier bezier, int deriv,
        double t, Point2D[] derivs) {
        Point2D[] cp = new Point2D[]{
        		new Point2D(), new Point2D(), new Point2D()};
        bezier.queryControlPoints(cp);

        double[] w = new double[3];
        bezier.queryWeights(w);

        getDerivative_(cp, w, deriv, t, derivs);
    }

    /**
     * Order-deriv derivative of the numerator N(t) = Σ wᵢPᵢBᵢ(t) in Float128. Order 0 is a de
     * Casteljau evaluation using lerpLo for t ≤ 0.5 and lerpHi otherwise; the same split is used
     * by getDenomDerivative_ and queryCoord2D. Order 1 is 2[(1-t)(Q1-Q0) + t(Q2-Q1)] and order 2
     * is 2(Q2 - 2Q1 + Q0), with Qi = wᵢPᵢ. Other orders throw GeometryException.
     */
    static Point2DF128 getNomDerivative_(Point2DF128[] cp,
        Float128[] weights, int deriv, Float128 t) {
        if (deriv == 0) {
            if (t.lte(0.5))
            {
            	Point2DF128 pt1 = new Point2DF128();
            	MathUtils.lerpLo(
            	   cp[0].mul(weights[0]),
            	   cp[1].mul(weights[1]),
            	   t, pt1);
            	Point2DF128 pt2 = new Point2DF128();
            	MathUtils.lerpLo(
            	  cp[1].mul(weights[1]),
            	  cp[2].mul(weights[2]),
            	  t, pt2);
            	Point2DF128 pt = new Point2DF128();
                MathUtils.lerpLo(pt1, pt2, t, pt);
                return pt;
            }
            else {
            	Point2DF128 pt1 = new Point2DF128();
            	MathUtils.lerpHi(
            	cp[0].mul(weights[0]),
            	cp[1].mul(weights[1]),
            	t, pt1);
            	Point2DF128 pt2 = new Point2DF128();
            	MathUtils.lerpHi(
            	cp[1].mul(weights[1]),
            	cp[2].mul(weights[2]),
            	t, pt2);
            	Point2DF128 pt = new Point2DF128();
                MathUtils.lerpHi(pt1, pt2, t, pt);
                return pt;
            }
        } else if (deriv == 1) {
        	Point2DF128 p = cp[1].mul(weights[1]);
        	Point2DF128 pt = p.sub(cp[0].mul(weights[0])).
                mulInPlace(Float128.one().subInPlace(t)).
                addInPlace(cp[2].
                mul(weights[2]).subInPlace(p).
                mulInPlace(t)
            	);
            pt.mulInPlace(2.0);
            return pt;
        } else if (deriv == 2) {
        	Point2DF128 p = cp[1].mul(weights[1]);
        	Point2DF128 pt = cp[2].mul(weights[2]).subInPlace(p).
                subInPlace(p.sub(cp[0].
                mul(weights[0])));
            pt.mulInPlace(2.0);
            return pt;
        } else
            throw new GeometryException("");
    }

    /**
     * Same construction for the denominator W(t) = Σ wᵢBᵢ(t): de Casteljau for order 0,
     * 2[(1-t)(w1-w0) + t(w2-w1)] for order 1 and 2(w2 - 2w1 + w0) for order 2.
     */
    static Float128 getDenomDerivative_(Float128[] weights, int deriv, Float128 t) {
        if (deriv == 0) {
            if (t.lte(0.5))
            {
            	Float128 w1 = Float128.lerpLo(weights[0], weights[1], t);
            	Float128 w2 = Float128.lerpLo(weights[1], weights[2], t);
            	Float128 w = Float128.lerpLo(w1, w2, t);
            	return w;
            }
            else {
            	Float128 w1 = Float128.lerpHi(weights[0], weights[1], t);
            	Float128 w2 = Float128.lerpHi(weights[1], weights[2], t);
            	Float128 w = Float128.lerpHi(w1, w2, t);
            	return w;
            }
        } else if (deriv == 1) {
        	Float128 d = Float128.one().subInPlace(t).
                    mulInPlace(weights[1].sub(weights[0])).
                    addInPlace(weights[2].sub(weights[1]).
                    mulInPlace(t)).
                    mulInPlace(2.0);
            return d;
        } else if (deriv == 2) {
        	Float128 d = weights[2].sub(weights[1]).
                    subInPlace(weights[1].sub(weights[0])).
                    mulInPlace(2.0);
            return d;
        } else
            throw new GeometryException("");
    }

    /**
     * Fills derivs[0..deriv] with the curve C = N/W and its derivatives, for deriv from 1 to 3;
     * larger orders raise an internal error after derivs[3] is set. Each order is derived from the
     * previous ones by differentiating C'·W² = M, where M is the first-derivative numerator.
     */
    static void getDerivativeImpl_(Point2DF128[] cp_, Float128[] weights, int deriv,
        Float128 t_, Point2DF128[] derivs) {
        GeometryException.releaseAssert(deriv > 0);


        Point2DF128[] cp = new Point2DF128[]{new Point2DF128(cp_[0]),
        		new Point2DF128(cp_[1]),
        		new Point2DF128(cp_[2])};


        // derivs[0] below is therefore the point measured from cp_[0], not in absolute
        // coordinates; the higher derivatives are unaffected by the shift.
        if (!(cp[0].isZero())) {
            for (int i = 1; i < 3; i++) {
                cp[i].subInPlace(cp[0]);
            }
            cp[0] = new Point2DF128(new Float128(0), new Float128(0)); // translation invariant
        }

        Point2DF128 nom0 = getNomDerivative_(cp, weights, 0, t_);
        Float128 denom0 = getDenomDerivative_(weights, 0, t_);
        Point2DF128 D0 = nom0.div(denom0);
        derivs[0] = D0;
        if (deriv == 0)
            return;

        // For a rational quadratic, C' = 2[w0w1(P1-P0)(1-t)² + w0w2(P2-P0)t(1-t) +
        // w1w2(P2-P1)t²]/W². The middle product is halved because the order-0 numerator multiplies
        // it by the Bernstein term 2t(1-t).
        Float128[] w1 = new Float128[]{new Float128(weights[1]).mulInPlace(weights[0]),
            new Float128(weights[2]).mulInPlace(weights[0]).
            mulInPlace(new Float128(0.5)),
            new Float128(weights[1]).mulInPlace(weights[2])};

        Point2DF128[] cp1 = new Point2DF128[]{
        		new Point2DF128(cp_[1]).subInPlace(cp_[0]),
                new Point2DF128(cp_[2]).subInPlace(cp_[0]),
                new Point2DF128(cp_[2]).subInPlace(cp_[1])};

        Point2DF128 nom1 = getNomDerivative_(cp1, w1, 0, t_).mulInPlace(new Float128(2.0));

        Float128 sqrDenom0 = denom0.mul(denom0);
        // First derivative: M / W².
        Point2DF128 D1 = nom1.div(sqrDenom0);
        derivs[1] = D1;
        if (deriv == 1)
            return;

        // Differentiating C'·W² = M gives C'' = (M' - C'·2WW') / W²; sqrDenom0_prime holds 2WW'.
        Float128 denom1 = getDenomDerivative_(weights, 1, t_);
        Point2DF128 nom2 = getNomDerivative_(cp1, w1, 1, t_).mulInPlace(new Float128(2.0));
        Float128 sqrDenom0_prime = new Float128(2.0).mulInPlace(denom0).mulInPlace(
                denom1);

        Point2DF128 D2 = nom2.sub(D1.mul(sqrDenom0_prime)).divInPlace(sqrDenom0);

        Point2DF128 nom2_ = getNomDerivative_(cp, weights, 2, t_);
        Float128 denom2_ = getDenomDerivative_(weights, 2, t_);

        Point2DF128 D2_ = nom2_.sub(D1.mul(denom1).mulInPlace(new Float128(2.0)))
                .subInPlace(D0.mul(denom2_));
        D2_.divInPlace(denom0);
        Float128 delta = D2.sub(D2_).length();
        delta = Float128.zero();
        derivs[2] = D2;
        if (deriv == 2)
            return;

        // Differentiating again gives C''' = (M'' - 2C''·(W²)' - C'·(W²)'') / W², where (W²)'' =
        // 2(W'² + W·W'').
        Point2DF128 nom3 = getNomDerivative_(cp1, w1, 2, t_).mulInPlace(new Float128(2.0));
        Float128 denom2 = getDenomDerivative_(weights, 2, t_);

        Float128 sqrDenom0_primePrime = new Float128(2.0).mul(denom1.mul(denom1)
            .addInPlace(denom0.mul(denom2)));

        Point2DF128 D3 = nom3.sub(D2.mul(sqrDenom0_prime).
                mulInPlace(new Float128(2.0))).
                subInPlace(D1.mul(sqrDenom0_primePrime)).
                divInPlace(sqrDenom0);
        Point2DF128 D3_ = D2.mul(denom1).addInPlace(D1.mul(denom2));
        D3_.divInPlace(denom0.mul(new Float128(-3.0)));

        Float128 delta1 = D3.sub(D3_).length();
        delta1 = Float128.zero();
        derivs[3] = D3;
        if (deriv == 3)
            return;

        GeometryException.throwInternalErrorException("");
    }


    /**
     * Double-precision entry point. It widens the inputs to Float128, computes derivs[0..deriv]
     * and rounds each one back into the caller's preallocated points. derivs[0] is relative to
     * cp[0], as set by getDerivativeImpl_.
     */
    static void getDerivative_(Point2D[] cp,
        double[] weights, int deriv, double t_, Point2D[] derivs) {
    	
    	Point2DF128[] c = new Point2DF128[]{
        		new Point2DF128(cp[0]),
        		new Point2DF128(cp[1]),
        		new Point2DF128(cp[2])};
    	
    	Float128[] ws = new Float128[] {
    		new Float128(weights[0]),
    		new Float128(weights[1]),
    		new Float128(weights[2])};
    	
    	Float128 t = new Float128(t_);
    	
    	Point2DF128[] d = new Point2DF128[4];
    	
    	
    	getDerivativeImpl_(c, ws, deriv, t, d);
    	for (int i = 0; i <= deriv; ++i)
    		derivs[i].setCoords(d[i].x.toDouble(), d[i].y.toDouble());
    	
    }

    void getDerivative_(QuadraticRationalBezier bezier, int deriv, ECoordinate t, EPoint2D[] derivs)
    {
        Point2D[] cp = new Point2D[]{
        		new Point2D(), new Point2D(), new Point2D()};
        bezier.queryControlPoints(cp);

        if (deriv > 0) {
            cp[1].sub(cp[0]);
            cp[2].sub(cp[0]);
            cp[0].setCoords(0, 0);
        }


        double[] w = new double[3];
        bezier.queryWeights(w);
        
        getDerivative_(cp, w, deriv, t, derivs);
    }


    static void getDerivative_(Point2D[] cp, double[] weights, int deriv, ECoordinate t, EPoint2D[] derivs)
    {
        EPoint2D[] cpE = new EPoint2D[]{
        		new EPoint2D(cp[0]), new EPoint2D(cp[1]), new EPoint2D(cp[2])};
        cpE[2].subInPlace(cpE[0]);
        cpE[1].subInPlace(cpE[0]);
        cpE[0].setCoords(0, 0);

        ECoordinate[] wE = new ECoordinate[]{new ECoordinate(weights[0]),
            new ECoordinate(weights[1]), new ECoordinate(weights[2])};

        throw new GeometryException("");
    }

    /**
     * Tangent direction, not normalized, at t clamped into [0, 1], taken from the first nonzero
     * derivative. If C' vanishes at t = 0, C'(t) ≈ C''·t points along +C''. At t = 1, C'(t) ≈
     * C''·(t-1) points along -C'', hence the negation. The third-derivative term (t-1)² has no
     * sign change, so it is not negated.
     */
    static Point2D getTangent(Point2D[] controlPoints, double[] weights, double t_)
    {

        Point2D d;
        
        double t = NumberUtils.snap(t_, 0, 1);

        
        Point2D[] d1 = new Point2D[] {
        		new Point2D(), new Point2D(), new Point2D(),new Point2D() };
        // Order 3 fills all four entries of d1, so the fallbacks below need no further calls.
        getDerivative_(controlPoints, weights, 3, t, d1);
        if (d1[1].isZero()) {
            if(d1[2].isZero())
                d = d1[3];
            else {
            	d = d1[2];
                if (t == 1)
                    d.negate();
            }            
        } else {
            d = d1[1];
        }
        return d;
    }


    /**
     * Inverse of calculateSubLength: returns the parameter at which the arc length from 0 reaches
     * len. With linearExtension, lengths outside [0, length] map through the unit-speed end lines.
     * Example: full length 10 and len = 12 give 3, and calculateSubLength(3) returns 2 + 10 = 12.
     * Otherwise an out-of-range len throws. In-range values are solved on [0, 1] starting from
     * 0.5, and anything other than exactly one root is an internal error.
     */
    static double calculateTFromLength(QuadraticRationalBezier arc,
        double len, boolean linearExtension) {
            double length= calculateSubLength(arc, 1, false);

            if (linearExtension) {
                if (len <= 0)
                    return len;
                if (len >= length)
                    return len - length + 1;
            } else if (len < 0 || len > length)
                throw new IllegalArgumentException(
                    "calculateT_from_length");

            T_finder func1 = new T_finder(arc, len, 0.5);
            double[] t = new double[1];
            int res = RootFinder.solve(func1, Envelope1D.unit(), 1, t);
            if (res != 1)
                GeometryException.throwInternalErrorException("");
            return t[0];
    }

    /**
     * Reads the segment's control points and weights and delegates to the array overload.
     */
    static double calculateArea2D_helper_(QuadraticRationalBezier bezier) {
        Point2D[] cp = new Point2D[]{
        		new Point2D(), new Point2D(), new Point2D()};
        double[] weights = new double[3];

        bezier.queryControlPoints(cp);
        bezier.queryWeights(weights);
        return calculateArea2D_helper_(cp, weights);
    }


    /**
     * Closed-form area quantity that depends only on the standard weight w = w1/√(w0w2) and on the
     * control points translated so cp[0] is the origin. w == 1 is delegated to the ordinary
     * quadratic Bezier helper and w == 0 gives 0. 0 < w < 1 scales the cross product of the two
     * legs by f(w); w > 1 uses atanh and log terms.
     */
    static double calculateArea2D_helper_(Point2D[] controlPoints,
        double[] weights) {
        double w = calculateStandardWeight(weights);

        double area;
        if (w == 1) {
            return QuadraticBezierHelper.calculateArea2DHelper_(controlPoints);

        } else if (w == 0) {
            return 0;
        }

        Point2D cp0cp1 = new Point2D();
        cp0cp1.sub(controlPoints[1], controlPoints[0]);
        Point2D cp0cp2 = new Point2D();
        cp0cp2.sub(controlPoints[2], controlPoints[0]);

        Point2D[] cp = new Point2D[]{new Point2D(0, 0), cp0cp1, cp0cp2};

        double cross = cp[1].crossProduct(cp[2]);

        if (w < 1) {
            GeometryException.releaseAssert(w > 0);
            double w1 = 1 - w;
            double f;
            // Near w = 1, w21 = (1-w)(1+w) approaches 0 and the closed form divides by it. A
            // polynomial in w1 = 1 - w is used below 0.01 instead, giving -1/3 at w1 = 0.
            if (w1 < 0.01)
                // Taylor series around 0.
                f = -0.3333333333333333 + w1
                    * (0.13333333333333333 + w1
                        * (0.08571428571428572 + w1
                            * (0.050793650793650794
                            + w1
                                * (0.02886002886002886
                                + w1 * (0.015984015984015984 + w1
                                    * 0.008702408702408702)))));

            else {
                // Example: w = 0.5 gives w21 = 0.75 and atn = atan2(√0.5, √1.5) = π/6. Then f =
                // 0.5·(0.25 - 0.6046)/0.75 ≈ -0.236, which the series above also reproduces when
                // evaluated at w1 = 0.5.
                double w21 = w1 * (1 + w);
                double atn = Math.atan2(Math.sqrt(w1), Math.sqrt(1 + w));
                f = w * (0.5 * w - MathUtils.rsqrt(w21) * atn) / w21;
            }

            area = cross * f;

        } else {
            assert(w > 1);
            // For w > 1, w21 = w² - 1 > 0, so the square roots, the 3/2 power and the atanh
            // argument √((w-1)/(w+1)) < 1 are all defined.
            double w21 = (w - 1) * (w + 1);
            area = 0.25
                * w
                / Math.pow(w21, 3 / 2.)
                * (-2
                    * w
                    * Math.sqrt(w21)
                    * cross
                    - 4
                    * cp[1].y
                    * cp[2].x
                    * MathUtils
                    .atanh(Math.sqrt((w - 1) / (w + 1)))
                    - cp[1].x
                    * cp[2].y
                    * Math.log(-1 + 2
                    * w
                    * (w - Math.sqrt(w21))));

        }

        return area;
    }


    /**
     * Reads the segment's control points and weights and delegates to the array overload.
     */
    static Point2D calculateCentroid2D_helper_(QuadraticRationalBezier bezier) {
        Point2D[] cp = new Point2D[]{
        		new Point2D(), new Point2D(), new Point2D()};
        double[] weights = new double[3];

        bezier.queryControlPoints(cp);
        bezier.queryWeights(weights);
        return calculateCentroid2D_helper_(cp, weights);
    }

    /**
     * Closed-form centroid vector, again chosen by standard weight; the result is not divided by
     * an area here. w == 1 uses the polynomial coefficients of the plain quadratic Bezier, and w
     * == 0 gives the origin. Other weights use legs p1 and p2 from cp[0], with a common factor
     * coef1 holding their cross product times w over (|1 - w²|)^{5/2}·12.
     */
    static Point2D calculateCentroid2D_helper_(Point2D[] controlPoints,
        double[] weights) {
        Point2D pt;
        double w = calculateStandardWeight(weights);

        if (w == 1) {
            Point2D[] coefs = new Point2D[]{
            		new Point2D(), new Point2D(), new Point2D()};
            QuadraticBezierHelper.getPolynomialCoefs(controlPoints, coefs);
        	Point2D a = coefs[2];
        	Point2D b = coefs[1];
        	pt = new Point2D();
               
            // cc is the cross product of coefficient vectors a and b, and it scales both
            // coordinates.
            double cc = (a.y * b.x - a.x * b.y);
            pt.x = -(4 * a.x + 5 * b.x)
                * cc / 60;
            pt.y = -(4 * a.y + 5 * b.y)
                * cc / 60;
            return pt;

        } else if (w == 0) {
            return new Point2D(0, 0);
        }

        GeometryException.releaseAssert(w > 0);

        Point2D p1 = new Point2D();
        p1.sub(controlPoints[1], controlPoints[0]);
        Point2D p2 = new Point2D();
        p2.sub(controlPoints[2], controlPoints[0]);
        if (w < 1.0) {
            double sqrtOneMinusW = Math.sqrt(1.0 - w);
            double sqrtOnePlusW = Math.sqrt(1.0 + w);
            double coef1 = (p1.y * p2.x - p1.x * p2.y) * w
                / Math.pow(sqrtOneMinusW * sqrtOnePlusW, 5)
                / (2.0 * 6.0);
            // atan form for w < 1; the w > 1 branch uses the matching atanh form with √(w-1) and
            // √(w+1).
            double atanVal = Math.atan2(sqrtOneMinusW, sqrtOnePlusW);
            double coef2 = w * sqrtOneMinusW * sqrtOnePlusW;
            double sqrW = w * w;
            pt = new Point2D();
            pt.x =
                 (coef2 * (
                		(p1.x * (2.0 + sqrW) * 2.0 + p2.x * (2.0 * sqrW - 5.0))
            	)
                + atanVal * (p2.x - p1.x * sqrW * 2.0) * 6.0 
            	) * coef1;
            		
            pt.y =
                (coef2 * (
                		(p1.y * (2.0 + sqrW) * 2.0
                			+ p2.y * (2.0 * sqrW - 5.0)) 
                			
                		) 
                  + atanVal * (p2.y - p1.y * sqrW * 2.0) * 6.0) * coef1;
            		
            return pt;
        } else {
            assert(w > 1.0);
            double sqrtW_minusOne = Math.sqrt(w - 1.0);
            double sqrtW_plusOne = Math.sqrt(w + 1.0);
            double coef1 = (p1.y * p2.x - p1.x * p2.y) * w
                / Math.pow(sqrtW_minusOne * sqrtW_plusOne, 5)
                / (2.0 * 6.0);

            double atanhVal = MathUtils.atanh(sqrtW_minusOne
                / sqrtW_plusOne);
            double coef2 = w * sqrtW_minusOne * sqrtW_plusOne;
            double sqrW = w * w;
            pt = new Point2D();
            pt.x = (coef2 *
            		(p1.x * 4.0
            		-p2.x * 5.0 + (p1.x + p2.x) * 2.0 * sqrW) +
            		atanhVal * (p2.x - p1.x * sqrW * 2.0) * 6.0 
            								)* coef1;
            					
            pt.y = (coef2 *
            		(p1.y * 4.0
            		 -p2.y * 5.0 + (p1.y + p2.y) * 2.0 * sqrW 
            	) +
            	atanhVal * (p2.y - p1.y * sqrW * 2.0) * 6.0) * coef1;

            return pt;
        }


    }


    /**
     * Tolerance derived from the segment's upper length estimate.
     */
    static double lengthTolerance(QuadraticRationalBezier b) {
        return SegmentHelper.lengthToleranceHelper(b.calculateUpperLength2D_());

    }

    /**
     * Same tolerance rule, but taken directly from the control-polygon length |P0P1| + |P1P2|.
     */
    static double lengthTolerance(Point2D[] cp) {
        double len = Point2D.distance(cp[0], cp[1]) + Point2D
            .distance(cp[1], cp[2]);
        return SegmentHelper.lengthToleranceHelper(len);
    }


    /**
     * A zero middle weight always counts as straight. Otherwise the curve looks like a line when
     * its upper length exceeds the chord by no more than a tolerance scaled from that upper
     * length.
     */
    static boolean looksLikeLine_(QuadraticRationalBezier b) {
        if (b.m_weights[1] == 0)
            return true;

        double d1 = Point2D.distance(b.getStartXY(), b.getEndXY());
        double d2 = b.calculateUpperLength2D_();
        double tol = SegmentHelper.looksLikeLineToleranceHelper(d2);

        return d2 - d1 <= tol;
    }


    /**
     * Stores the reference under the shared lock so readers in buildCache and getCacheNoBuild see
     * a consistent value.
     */
    static void setCachedValues(QuadraticRationalBezier b,
        QuadraticRationalBezierCache cached) {
        try {
            mutexBuildCache.lock();
            b.m_cachedValues = cached;
        } finally {
               mutexBuildCache.unlock();
        }

    }

    /**
     * May return null; it never triggers a build.
     */
    static QuadraticRationalBezierCache getCacheNoBuild(QuadraticRationalBezier b) {
        try {
            mutexBuildCache.lock();
            QuadraticRationalBezierCache v = b.m_cachedValues;
            return v;
        } finally {
               mutexBuildCache.unlock();
        }

    }

    /**
     * Nearest parameter on the segment to inputPoint, or NaN when no candidate lies within
     * maxDistance.
     */
    static double getClosestCoordinate(QuadraticRationalBezier bezier,
        Point2D inputPoint, Envelope1D interval, boolean bExtrapolate,
        double maxDistance) {
        Point2D[] cp = new Point2D[]{
        		new Point2D(), new Point2D(), new Point2D()};

        bezier.queryControlPoints(cp);

        double[] w = new double[3];
        bezier.queryWeights(w);
        double[] t = new double[1];
        int n = getClosestCoordinate(cp, w, inputPoint, interval,
            bExtrapolate, maxDistance, 1, t);
        return n == 1 ? t[0] : Double.NaN;

    }

    /**
     * Writes up to bufferSize parameters of the nearest points into tsOut and returns how many it
     * wrote. Each candidate is stored as a Point2D (x = parameter, y = distance). Candidates are
     * the interval ends, the interior roots of a quartic in the standard parameter, and, with
     * bExtrapolate, points on the straight extensions. The nearest candidate always comes first.
     * With room for more, all candidates within tol of the minimum are returned in increasing
     * parameter order, without exact duplicates.
     */
    static int getClosestCoordinate(Point2D[] controlPoints_,
        double[] weights, Point2D inputPoint_, Envelope1D interval,
        boolean bExtrapolate, double maxDistance, int bufferSize, double[] tsOut) {
        ExceptionHelpers.checkAndThrow(
            Envelope1D.unit().contains(interval) && bufferSize > 0, "");

        // A negative or NaN limit means no distance limit.
        if (maxDistance < 0|| NumberUtils.isNaN(maxDistance))
            maxDistance = NumberUtils.doubleMax();

        Point2D[] controlPoints = new Point2D[]{
        		new Point2D(), new Point2D(), new Point2D()};
        // Translating so inputPoint is the origin turns "distance to the point" into the length of
        // the curve point, which keeps the polynomial coefficients small.
        for (int i = 0; i < 3; i++) {
            controlPoints[i].sub(controlPoints_[i], inputPoint_);
        }

        Point2D inputPoint = new Point2D(0, 0);

        assert(!interval.isEmpty());

        final ArrayList<Point2D> heapResults = new ArrayList<Point2D>();
        Point2D pt = new Point2D();

        queryCoord2D(controlPoints, weights, interval.vmin, pt);
        double dd = Point2D.distance(pt, inputPoint);
        if (dd <= maxDistance)
            heapResults.add(new Point2D(interval.vmin, dd));

        // For a zero-width interval the single end is added once.
        if (interval.vmin != interval.vmax) {
            queryCoord2D(controlPoints, weights, interval.vmax, pt);
            dd = Point2D.distance(pt, inputPoint);
            if (dd <= maxDistance)
                heapResults.add(new Point2D(interval.vmax, dd));
        }
        if (interval.getWidth() > 0) {
            Point2D[] cp = new Point2D[]{
            		new Point2D(), new Point2D(), new Point2D()};
            double[] ws = new double[3];

            // Works on the sub-curve over interval, reparametrized to [0, 1]; cut supplies fresh
            // point objects, so cp may be both source and destination.
            QuadraticRationalBezierHelper.cut(controlPoints, weights,
                interval.vmin, interval.vmax, cp, ws);
            Envelope1D resultInterval = new Envelope1D(
                0, 1);
            if (!resultInterval.isEmpty()) {
                QuadraticRationalBezierHelper.cut(cp, ws,
                    resultInterval.vmin, resultInterval.vmax, cp, ws);

                // The quartic is built in the standard form, with end weights 1 and middle weight
                // w1. Its roots are standard parameters and are mapped back through
                // standardToNonStandard.
                double standardWeight = QuadraticRationalBezierHelper.calculateStandardWeight(ws);

                TPoint2D<MPValue> p0 = new TPoint2D<MPValue>(new MPValue(cp[0].x), new MPValue(cp[0].y));
                TPoint2D<MPValue> p1 = new TPoint2D<MPValue>(new MPValue(cp[1].x), new MPValue(cp[1].y));
                TPoint2D<MPValue> p2 = new TPoint2D<MPValue>(new MPValue(cp[2].x), new MPValue(cp[2].y));

                MPValue w1 = new MPValue(standardWeight);
                MPValue twoW1 = new MPValue(w1);
                twoW1.ldexpInPlace(1);

                MPValue e = p0.dotProduct(p1.sub(p0)).mulInPlace(w1);
                MPValue d = p1.sqrLength().mulInPlace(w1.mul(w1).ldexpInPlace(1))
                    .addInPlace(p0.sqrLength().mulInPlace(new MPValue(w1).ldexpInPlace(2).subInPlace(1)))
                    .addInPlace(p0.dotProduct(p2.sub(p1.mul(w1.mul(w1.add(2)).ldexpInPlace(1)))));
                MPValue c = (p1.mul(w1).subInPlace(p0).dotProduct(
                    p2.sub(p1.mul(twoW1)).addInPlace(p0.mul(twoW1.sub(1)))))
                    .mulInPlace(new MPValue(3));
                MPValue b = p2.sqrLength().addInPlace(p1.dotProduct(p2).mulInPlace(w1.sub(3).mulInPlace(w1)).ldexpInPlace(1))
                    .addInPlace(p1.sqrLength().mulInPlace((w1.mul(w1)).ldexpInPlace(2)))
                    .addInPlace(p0.sqrLength().mulInPlace(new MPValue(w1).ldexpInPlace(2).subInPlace(3)))
                    .addInPlace(p0.dotProduct(p2.sub(p1.mul(new MPValue(w1).mulInPlace(new MPValue(3)).subInPlace(1)).mulInPlace(w1))).ldexpInPlace(1));
                MPValue a = p2.sub(p0).dotProduct(p0.add(p2).subInPlace(p1.mul(twoW1))).mulInPlace(w1.sub(1));

                // When the sub-curve ends exactly at the input point, the squared distance reaches
                // zero at t = 1; the solver is told that this is a root.
                boolean rootAtOne = cp[2].isZero();

                MPValue[] roots = new MPValue[4];
                for (int i = 0; i < 4; i++) roots[i] = new MPValue();
                int n = MPPolynomialSolver.quarticRealRoots(a, b, c, d, e, 58,
                    Envelope1D.unit(), rootAtOne, roots);
                
                 for (int i = 0; i < n; i++) {
                        double t = roots[i].toDouble();

                        // Ends are excluded because they were already added as candidates above.
                        if (t <= 0 || t >= 1)
                            continue;

                        t = QuadraticRationalBezierHelper
                            .standardToNonStandard(ws, t);
                        // Maps the local parameter back through resultInterval, which spans [0,
                        // 1], and then through interval to the caller's parametrization.
                        double tOrg = MathUtils.lerp(
                            resultInterval.vmin,
                            resultInterval.vmax, t);
                        tOrg = MathUtils.lerp(interval.vmin,
                            interval.vmax, tOrg);
                        Point2D pt1 = new Point2D();
                        QuadraticRationalBezierHelper
                            .queryCoord2D(cp, ws, t, pt1);

                        dd= Point2D.distance(pt1, inputPoint);
                        if (dd <= maxDistance)
                            heapResults.add(new Point2D(tOrg, dd));
                    }
            }
        }
        if (bExtrapolate) {
            // Extension is only defined for the full unit interval.
            GeometryException.releaseAssert(interval.equals(Envelope1D.unit()));
            QuadraticRationalBezierHelper.queryCoord2D(controlPoints, weights,
                -1, pt, true);

            Point2D start = new Point2D();
            QuadraticRationalBezierHelper.queryCoord2D(controlPoints, weights,
                0, start);

            Line ln = new Line(pt, start);
            // The line runs from the point one unit before the start to the start, so a line
            // parameter tt corresponds to curve parameter tt - 1. Example: tt = 0.4 gives -0.6,
            // and only tt < 1 lies before the start.
            double tt = ln.getClosestCoordinate(inputPoint, true);
            if (tt < 1.0) {
                pt = ln.getCoord2D(tt);
                dd = Point2D.distance(pt, inputPoint);
                if (dd <= maxDistance)
                    heapResults.add(new Point2D(tt - 1.0, dd));
            }

            QuadraticRationalBezierHelper.queryCoord2D(controlPoints, weights,
                2, pt, true);

            Point2D end = new Point2D();
            QuadraticRationalBezierHelper.queryCoord2D(controlPoints, weights,
                interval.vmax, end);

            Line ln1 = new Line(end, pt);

            // This line runs from the end to one unit past it, so tt2 > 0 lies beyond the end and
            // maps to 1 + tt2.
            double tt2 = ln1.getClosestCoordinate(inputPoint, true);
            if (tt2 > 0.0) {
                pt = ln1.getCoord2D(tt2);
                dd = Point2D.distance(pt, inputPoint);
                if (dd <= maxDistance)
                    heapResults.add(new Point2D(1. + tt2, dd));
            }
        }

        if (heapResults.isEmpty())
            return 0;

        // Sorts by distance, breaking ties by smaller parameter, so the first entry is the
        // nearest.
        heapResults.sort(new Comparator<Point2D>() {
            public int compare(Point2D p1, Point2D p2) {
                if (p1.y < p2.y)
                    return -1;
                if (p1.y > p2.y)
                    return 1;
                return Double.compare(p1.x, p2.x);
            }

        });

        int count = 0;

        double minT = heapResults.get(0).x;
        tsOut[count++] = minT;

        // With bufferSize == 1 only the nearest parameter is returned.
        if (count < bufferSize) {
            double tol = InternalUtils.calculateToleranceFromPointsForOps(controlPoints, 4, false).total();

            double minD = heapResults.get(0).y;
            int n = heapResults.size();
            for (int i = 1; i < n; i++) {
                // Candidates are distance-sorted, so everything from the first one farther than
                // minD + tol onwards is dropped.
                if (heapResults.get(i).y > minD + tol) {
                    heapResults.subList(i, heapResults.size()).clear();
                    break;
                }
            }

            // Re-sorting by parameter places exact duplicates next to each other, so comparing
            // with the last written value removes them.
            heapResults.sort(new Comparator<Point2D>() {
                public int compare(Point2D p1, Point2D p2) {
                	return Double.compare(p1.x, p2.x);
                }
            });

            count = 0;
            tsOut[count++] = heapResults.get(0).x;

            n = heapResults.size();
            for (int i = 1; i < n; i++) {
                if (heapResults.get(i).x != tsOut[count - 1]
                    && count < bufferSize)
                    tsOut[count++] = heapResults.get(i).x;
            }
            return count;
        }
        return count;
    }


    /**
     * Makes the control polygon monotone in each axis (i = 0 for x, i = 1 for y) by clamping only
     * the middle point into the range between the ends. When the ends are equal on an axis, the
     * middle coordinate is set to that value. Example: x values 0, 12, 10 become 0, 10, 10.
     * Returns whether anything changed.
     */
    static boolean ensureXyMonotone_(Point2D[] cp) {
        boolean modified = false;
        for (int i = 0; i < 2; i++) {
            int globalDir = NumberUtils.compareNoNANs(cp[0].get(i), cp[2].get(i));
            if (globalDir > 0)
            {
                if (NumberUtils.compareNoNANs(cp[0].get(i), cp[1].get(i)) < 0) {
                    cp[1].set(i, cp[0].get(i));
                    modified = true;
                }
                if (NumberUtils.compareNoNANs(cp[1].get(i), cp[2].get(i)) < 0) {
                    cp[1].set(i, cp[2].get(i));
                    modified = true;
                }
            } else if (globalDir < 0) {
                if (NumberUtils.compareNoNANs(cp[0].get(i), cp[1].get(i)) > 0) {
                    cp[1].set(i, cp[0].get(i));
                    modified = true;
                }
                if (NumberUtils.compareNoNANs(cp[1].get(i), cp[2].get(i)) > 0) {
                    cp[1].set(i, cp[2].get(i));
                    modified = true;
                }
            } else if (cp[1].get(i) != cp[0].get(i)) {
                cp[1].set(i, cp[0].get(i));
                modified = true;
            }
        }

        assert(isXyMonotone_(cp));

        return modified;
    }

    /**
     * True when, in both x and y, the middle control point lies between the ends inclusive.
     * Example: y values 0, 5, 0 fail because the two steps have opposite signs.
     */
    static boolean isXyMonotone_(Point2D[] controlPoints) {
        int yd1 = NumberUtils.compareNoNANs(controlPoints[0].y, controlPoints[1].y);
        int yd2 = NumberUtils.compareNoNANs(controlPoints[1].y, controlPoints[2].y);
        if ((yd1 >= 0 && yd2 >= 0) || (yd1 <= 0 && yd2 <= 0)) {
            int xd1 = NumberUtils.compareNoNANs(controlPoints[0].x, controlPoints[1].x);
            int xd2 = NumberUtils.compareNoNANs(controlPoints[1].x, controlPoints[2].x);
            if ((xd1 >= 0 && xd2 >= 0) || (xd1 <= 0 && xd2 <= 0))
                return true;
        }
        return false;
    }


    /**
     * Only the middle control point can change, so only m_cp receives cp[1]; nothing is written
     * back when the polygon was already monotone.
     */
    static boolean ensureXyMonotone_(QuadraticRationalBezier bez) {
        Point2D[] cp = new Point2D[]{
        		new Point2D(), new Point2D(), new Point2D()};
        bez.queryControlPoints(cp);

        boolean modified = ensureXyMonotone_(cp);
        if (modified) {
            bez.m_cp.setCoords(cp[1]);
            bez.afterCompletedModification();
        }

        return modified;
    }


    /**
     * Integrates both axis moment functions over [t1, t2] with Romberg integration. The result is
     * relative to the start point, as set by QuadraticRationalBezierCentroidAxisIntegration.
     */
    static Point2D calculateSubWeightedCentroid2D_internal_(QuadraticRationalBezier b,
        double t1, double t2, double eps, double tol) {
            QuadraticRationalBezierCentroidAxisIntegration funcX = new QuadraticRationalBezierCentroidAxisIntegration(
                b, 'x');

            double vx = RombergIntegrator.integrateByRomberg(t1, t2, funcX,
                eps, tol, 5);
            QuadraticRationalBezierCentroidAxisIntegration funcY = new QuadraticRationalBezierCentroidAxisIntegration(
                b, 'y');

            double vy = RombergIntegrator.integrateByRomberg(t1, t2, funcY, eps,
                tol, 5);

            Point2D weightedCentroid = new Point2D(vx, vy);
            return weightedCentroid;
    }

    static Point2D calculateSubWeightedCentroid2D(QuadraticRationalBezier b,
        double t) {
        return calculateSubWeightedCentroid2D(b, 0, t);
    }

    /**
     * Length-weighted first moment ∫C ds over [t1, t2], not divided by the length. Parameters
     * outside [0, 1] give NaN, t1 > t2 throws, and equal parameters or a degenerate segment give
     * zero. It integrates piece by piece between special points, then adds start · length to turn
     * moments about the start into absolute ones.
     */
    static Point2D calculateSubWeightedCentroid2D(QuadraticRationalBezier b,
        double t1, double t2) {

        Point2D weightedCentroid = new Point2D();

        if (t1 < 0 || t2 > 1) {
        	weightedCentroid.setNaN();
            return weightedCentroid;
        }

        if (t1 > t2) {
            throw new IllegalArgumentException(
                "calculateSubWeightedCentroid");
        }

        if (t1 == t2 || b.isDegenerate(0)) {
        	weightedCentroid.setCoords(0, 0);
            return weightedCentroid;
        }


        QuadraticRationalBezierCache cachedValue = (QuadraticRationalBezierCache) buildCache(b);

        double tol = lengthTolerance(b);
        double eps = tol / b.calculateUpperLength2D_();
        double t = t1;
        int j = 0;
        int n = cachedValue.specialPointsCount();
        // Finds the special-point piece containing t1. Example: special points [0, 0.5, 1] with t1
        // = 0.2 give j = 0; with t2 = 0.7 the pieces [0.2, 0.5] and [0.5, 0.7] are integrated.
        for (int i = 1; i < n; i++) {
            if (t1 < cachedValue.specialPoints.get(i)) {
                j = i - 1;
                break;
            }
        }
        weightedCentroid.setCoords(0, 0);
        n = cachedValue.specialPointsCount();
        for (int i = j + 1; i < n; i++) {
            double tt = Math.min(cachedValue.specialPoints.get(i), t2);
            Point2D pt = calculateSubWeightedCentroid2D_internal_(b, t, tt, eps,
                tol);
            weightedCentroid.add(pt);

            t = tt;

            if (t2 <= cachedValue.specialPoints.get(i)) break;
        }

        Point2D startXY = b.getStartXY();
        // ∫(C - S) ds + S·L = ∫C ds, where L is the arc length between t1 and t2.
        startXY.scale(calculateSubLength(b, t2, false) - calculateSubLength(b, t1, false));
        weightedCentroid.add(startXY);

        return weightedCentroid;
    }



    /**
     * One de Casteljau step on the weights alone. Left gets (w0, lerp(w0, w1, t), W(t)) and right
     * gets (W(t), lerp(w1, w2, t), w2). Example: (1, 2, 1) at t = 0.5 gives left (1, 1.5, 1.5) and
     * right (1.5, 1.5, 1). The inputs are copied first, so an output may be the input array;
     * either output may be null.
     */
    static void splitWeights(double[] weights, double t, double[] weightsLeft,
        double[] weightsRight) {

        double[] w = new double[]{weights[0], weights[1], weights[2]};
        
        GeometryException.releaseAssert(t >= 0 && t <= 1 && weightsLeft != weightsRight);

        double w1 = MathUtils.lerp(w[0], w[1], t);
        double w2 = MathUtils.lerp(w[1], w[2], t);
        double wdiv = MathUtils.lerp(w1, w2, t);

        if (weightsLeft != null) {
            weightsLeft[0] = w[0];
            weightsLeft[1] = w1;
            weightsLeft[2] = wdiv;
        }
        if (weightsRight != null) {
            weightsRight[0] = wdiv;
            weightsRight[1] = w2;
            weightsRight[2] = w[2];
        }

    }

    /**
     * One de Casteljau step on homogeneous 3D control points at t. All three new points are
     * computed before any output is written, so either output array may be the parent array
     * itself, as cut relies on.
     */
    static void split3d(Point3D[] controlPointsParent,
        double t, Point3D[] controlPointsLeft, Point3D[] controlPointsRight) {
        GeometryException.releaseAssert(t >= 0 && t <= 1);

        Point3D pt1 = new Point3D();
        pt1.setCoords(controlPointsParent[0]);
        Point3D pt2 = new Point3D();
        pt2.setCoords(controlPointsParent[1]);
        Point3D pt3 = new Point3D();
        pt3.setCoords(controlPointsParent[2]);

        Point3D p1 = new Point3D();
        Point3D p2 = new Point3D();
        Point3D pdiv = new Point3D();
        MathUtils.lerp(controlPointsParent[0],
        	controlPointsParent[1], t, p1);
        MathUtils.lerp(controlPointsParent[1],
            controlPointsParent[2], t, p2);
        MathUtils.lerp(p1, p2, t, pdiv);
        // The end point is taken by reference; when the right output is the parent, writing it
        // sets the point to itself.
        Point3D pte = controlPointsParent[2];

        if (controlPointsLeft != null) {
            controlPointsLeft[0].setCoords(controlPointsParent[0]);
            controlPointsLeft[1].setCoords(p1);
            controlPointsLeft[2].setCoords(pdiv);
        }
        if (controlPointsRight != null) {
            controlPointsRight[0].setCoords(pdiv);
            controlPointsRight[1].setCoords(p2);
            controlPointsRight[2].setCoords(pte);
        }
    }


    /**
     * Splits at t into two sub-curves, each reparametrized to [0, 1]. Points are split in the
     * standard form at the mapped parameter s. Standardizing only reparametrizes the curve, so the
     * projected control points are the same; the weights come from splitting the original weights
     * at t. Both halves are clamped into the parent's bounding box and made monotone again if the
     * parent polygon was monotone, undoing rounding drift.
     */
    static void split(Point2D[] controlPointsParent, double[] weights,
        double t, Point2D[] controlPointsLeft, double[] weightsLeft,
        Point2D[] controlPointsRight, double[] weightsRight) {
        GeometryException.releaseAssert(t >= 0 && t <= 1 && controlPointsLeft != controlPointsRight && weightsLeft != weightsRight);
        // End weights must be positive and the middle weight non-negative; the standard weight and
        // parameter map take square roots of their ratios.
        GeometryException.releaseAssert(weights[0] > 0 && weights[2] > 0 && weights[1] >= 0);
        double[] standardWeights = new double[]{1., calculateStandardWeight(weights), 1};
        double s = nonStandardToStandard(weights, t);
        // Copies the parent so the left or right output may be the parent array itself.
        Point2D[] cpParent = new Point2D[]{new Point2D(
        	controlPointsParent[0]), new Point2D(
        	controlPointsParent[1]), new Point2D(
        	controlPointsParent[2])};

        Point3D[] cp3D = new Point3D[]{new Point3D(),new Point3D(), new Point3D()};
        get3DControlPoints(cpParent, standardWeights, cp3D);

        Point3D[] cpl3D = new Point3D[]{new Point3D(),new Point3D(), new Point3D()};
        Point3D[] cpr3D = new Point3D[]{new Point3D(),new Point3D(), new Point3D()};
        split3d(cp3D, s, controlPointsLeft != null ? cpl3D : null,
            controlPointsRight != null ? cpr3D : null);

        splitWeights(weights, t, weightsLeft, weightsRight);

        boolean mono = isXyMonotone_(cpParent);

        if (controlPointsLeft != null) {
            HelperDataStructures.DoubleRef dummy = new HelperDataStructures.DoubleRef();
            for (int i = 0; i < 3; i++) {
                point3DTo2D(cpl3D[i], controlPointsLeft[i],
                    dummy);
            }
            snap(cpParent, controlPointsLeft);
            if (mono)
                ensureXyMonotone_(controlPointsLeft);
        }

        if (controlPointsRight != null) {
            HelperDataStructures.DoubleRef dummy = new HelperDataStructures.DoubleRef();            
            for (int i = 0; i < 3; i++)
                point3DTo2D(cpr3D[i], controlPointsRight[i],
                    dummy);
            snap(cpParent, controlPointsRight);
            if (mono)
                ensureXyMonotone_(controlPointsRight);
        }
    }


    /**
     * Outside [0, 1] with linearExtension, points lie on straight lines through the ends along the
     * unit tangent. The parameter beyond an end therefore equals the distance, matching
     * calculateSubLength. Example: t = -2 lands two units behind the start.
     */
    static void queryCoord2D(Point2D[] controlPoints,
        double[] weights, double t, Point2D pt, boolean linearExtension) {
        assert(controlPoints[0] != pt && controlPoints[1] != pt && controlPoints[2] != pt);
        if (linearExtension) {
            if (t < 0) {
                Point2D toPt = new Point2D(controlPoints[0]);
                toPt.add(getTangent(controlPoints, weights, 0).getUnitVector());
                Line ln = new Line(controlPoints[0], toPt);
                LineHelper.queryCoord2D_(ln, t, pt);
                return;
            } else if (t > 1) {
                Point2D toPt = new Point2D(controlPoints[2]);
                toPt.add(getTangent(controlPoints, weights, 1).getUnitVector());
                Line ln = new Line(controlPoints[2], toPt);
                LineHelper.queryCoord2D_(ln, t - 1, pt);
                return;
            }
        }
        queryCoord2D(controlPoints, weights, t, pt);
    }

    /**
     * Clamps pt into the control points' bounding box, axis by axis. With positive weights the
     * curve stays inside the control triangle, so this only trims rounding error.
     */
    static void snap(Point2D[] cp, Point2D pt) {
        assert(cp[0] != pt && cp[1] != pt && cp[2] != pt);
        Envelope1D e = new Envelope1D();

        e.vmin = e.vmax = cp[0].x;
        e.mergeNE (cp[1].x);
        e.mergeNE (cp[2].x);

        pt.x = NumberUtils.snap(pt.x, e.vmin, e.vmax);

        e.vmin = e.vmax = cp[0].y;
        e.mergeNE (cp[1].y);
        e.mergeNE (cp[2].y);

        pt.y = NumberUtils.snap(pt.y, e.vmin, e.vmax);
    }

    /**
     * Array form of the clamp above, applied to all three points; the output array must not be cp.
     */
    static void snap(Point2D[] cp, Point2D[] pt) {
        assert(cp != pt);
        Envelope1D e = new Envelope1D();

        e.vmin = e.vmax = cp[0].x;
        e.mergeNE (cp[1].x);
        e.mergeNE (cp[2].x);

        pt[0].x = NumberUtils.snap(pt[0].x, e.vmin, e.vmax);
        pt[1].x = NumberUtils.snap(pt[1].x, e.vmin, e.vmax);
        pt[2].x = NumberUtils.snap(pt[2].x, e.vmin, e.vmax);

        e.vmin = e.vmax = cp[0].y;
        e.mergeNE (cp[1].y);
        e.mergeNE (cp[2].y);

        pt[0].y = NumberUtils.snap(pt[0].y, e.vmin, e.vmax);
        pt[1].y = NumberUtils.snap(pt[1].y, e.vmin, e.vmax);
        pt[2].y = NumberUtils.snap(pt[2].y, e.vmin, e.vmax);
    }

    /**
     * Homogeneous form (w·x, w·y, w) of each control point; point3DTo2D reverses it.
     */
    static void get3DControlPoints(Point2D[] cp, double[] weights,
        Point3D[] cp3D) {
        for (int i = 0; i < 3; i++)
            cp3D[i].setCoords(cp[i].x * weights[i], cp[i].y * weights[i],
                weights[i]);
    }

    static void queryCoord2D(Point2D[] cp,
        double[] weights, double t, Point2D pt) {
        queryCoord2D(cp, weights, t, pt, null);
    }



    /**
     * Point at t by de Casteljau on homogeneous x, y and weight in Float128, divided by the
     * interpolated weight and rounded to double. t == 0 and t == 1 return the end control points
     * exactly. The result is clamped into the control bounding box; w, when given, receives the
     * interpolated weight W(t).
     */
    static void queryCoord2D(Point2D[] cp, double[] weights,
        double t, Point2D pt, HelperDataStructures.DoubleRef w) {

        if (t == 0.0) {
            pt.setCoords(cp[0]);
            if (w != null) w.value = weights[0];
            return;
        } else if (t == 1.0) {
            pt.setCoords(cp[2]);
            if (w != null) w.value = weights[2];
            return;
        }

        Float128[] x = { new Float128(cp[0].x).mulInPlace(weights[0]),
            new Float128(cp[1].x).mulInPlace(weights[1]),
            new Float128(cp[2].x).mulInPlace(weights[2])
        };

        Float128[] y = {
            new Float128(cp[0].y).mulInPlace(weights[0]),
            new Float128(cp[1].y).mulInPlace(weights[1]),
            new Float128(cp[2].y).mulInPlace(weights[2])
        };

        Float128[] z = {
            new Float128(weights[0]),
            new Float128(weights[1]),
            new Float128(weights[2])
        };

        Float128 x3, y3, z3;
        Float128 t128 = new Float128(t);
        // The lerpLo/lerpHi choice by half of [0, 1] matches getNomDerivative_ and
        // getDenomDerivative_.
        if (t128.lte(0.5)) {
        	Float128 x1 = Float128.lerpLo(x[0], x[1], t128);
        	Float128 x2 = Float128.lerpLo(x[1], x[2], t128);
        	x3 = Float128.lerpLo(x1, x2, t128);

        	Float128 y1 = Float128.lerpLo(y[0], y[1], t128);
        	Float128 y2 = Float128.lerpLo(y[1], y[2], t128);
            y3 = Float128.lerpLo(y1, y2, t128);

        	Float128 z1 = Float128.lerpLo(z[0], z[1], t128);
        	Float128 z2 = Float128.lerpLo(z[1], z[2], t128);
            z3 = Float128.lerpLo(z1, z2, t128);
        }
        else {
        	Float128 x1 = Float128.lerpHi(x[0], x[1], t128);
        	Float128 x2 = Float128.lerpHi(x[1], x[2], t128);
        	x3 = Float128.lerpHi(x1, x2, t128);

        	Float128 y1 = Float128.lerpHi(y[0], y[1], t128);
        	Float128 y2 = Float128.lerpHi(y[1], y[2], t128);
            y3 = Float128.lerpHi(y1, y2, t128);

        	Float128 z1 = Float128.lerpHi(z[0], z[1], t128);
        	Float128 z2 = Float128.lerpHi(z[1], z[2], t128);
            z3 = Float128.lerpHi(z1, z2, t128);
        }

        x3.divInPlace(z3);
        y3.divInPlace(z3);
        pt.setCoords(x3.toDouble(), y3.toDouble());
        snap(cp, pt);

        if (w != null) w.value = z3.toDouble();
    }

    /**
     * Dividing by z projects back to the plane; z itself is the weight.
     */
    static void point3DTo2D(
        Point3D pt3D, Point2D pt,
        HelperDataStructures.DoubleRef weight) {
        pt.setCoords(pt3D.x / pt3D.z, pt3D.y / pt3D.z);
        weight.value = pt3D.z;
    }


    /**
     * Extracts [t1, t2] as its own curve on [0, 1]. Equal parameters give a degenerate curve whose
     * three points and weights are all the point and weight at t1, and the full range is copied
     * unchanged. Otherwise the standard-form points are split at s2 (keeping the left part) and
     * that part again at s1/s2 (keeping the right part). The weights get the same two splits at t2
     * and t1/t2 in the original parameter.
     */
    static void cut(Point2D[] controlPointsParent,
        double[] weights, double t1, double t2, Point2D[] controlPointsDst,
        double[] weightsDst) {
        GeometryException.releaseAssert(t1 >= 0 && t2 <= 1 && t1 <= t2);
        if (t1 == t2) {
            Point2D pt = new Point2D();
            HelperDataStructures.DoubleRef weight = new HelperDataStructures.DoubleRef();
            queryCoord2D(controlPointsParent, weights, t1, pt, weight);
            snap(controlPointsParent, pt);
            controlPointsDst[0].setCoords(pt);
            controlPointsDst[1].setCoords(pt);
            controlPointsDst[2].setCoords(pt);
            weightsDst[0] = weight.value;
            weightsDst[1] = weight.value;
            weightsDst[2] = weight.value;
            return;
        }

        if (t1 == 0 && t2 == 1) {
            controlPointsDst[0].setCoords(controlPointsParent[0]);
            controlPointsDst[1].setCoords(controlPointsParent[1]);
            controlPointsDst[2].setCoords(controlPointsParent[2]);
            weightsDst[0] = weights[0];
            weightsDst[1] = weights[1];
            weightsDst[2] = weights[2];
            return;
        }

        Point3D[] cp = new Point3D[]{
        		new Point3D(),new Point3D(), new Point3D()};
        
        double[] standardWeights = new double[]{1, calculateStandardWeight(weights), 1};
        double s1 = nonStandardToStandard(weights, t1);
        double s2 = nonStandardToStandard(weights, t2);

        get3DControlPoints(controlPointsParent, standardWeights, cp);
        split3d(cp, s2, cp, null);
        // Splitting at s2 rescales the kept part to [0, 1], so s1 becomes s1/s2. If rounding makes
        // s1 ≥ s2, 1 is used and the piece collapses to its end.
        double ss = s1 >= s2 ? 1 : s1 / s2;
        split3d(cp, ss, null, cp);

        double[] cutWeights = new double[3];
        splitWeights(weights, t2, cutWeights, null);
        splitWeights(cutWeights, t1 / t2, null, cutWeights);

        boolean mono = isXyMonotone_(controlPointsParent);


        Point2D[] p = new Point2D[]{
        		new Point2D(), new Point2D(), new Point2D()};

        HelperDataStructures.DoubleRef dummy = new HelperDataStructures.DoubleRef();        
        
        // Only the middle point comes from the split. The ends are evaluated directly at t1 and
        // t2, so they agree exactly with queryCoord2D at those parameters.
        point3DTo2D(cp[1], p[1], dummy);

        queryCoord2D(controlPointsParent, weights, t1, p[0]);
        queryCoord2D(controlPointsParent, weights, t2, p[2]);
        snap(controlPointsParent, p);

        for (int i = 0; i < 3; i++) {
            // The destination slots are replaced with new point objects rather than written into,
            // so the caller's earlier element references do not see the result.
            controlPointsDst[i] = p[i];
            weightsDst[i] = cutWeights[i];
        }


        if (mono)
            ensureXyMonotone_(controlPointsDst);
    }


    /**
     * Standard weight w1/√(w0·w2): 1 gives a parabola, below 1 an elliptic arc and above 1 a
     * hyperbolic arc. Example: weights (1, 2, 4) give 2/2 = 1.
     */
    static double calculateStandardWeight(double[] weights) {
        return weights[1] / Math.sqrt((weights[0] * weights[2]));
    }


    /**
     * Inverse of nonStandardToStandard: t = s / lerp(√(w2/w0), 1, s). Example: weights with w0 = 1
     * and w2 = 4 map s = 2/3 to (2/3)/(4/3) = 0.5.
     */
    static double standardToNonStandard(double[] nonStandardWeights, double s) {
        double p = Math.sqrt(nonStandardWeights[2] / nonStandardWeights[0]);
        double pp = MathUtils.lerp(p, 1.0, s);
        return s / pp;
    }


    /**
     * Maps a parameter of the curve with the given weights to the standard form's parameter: s = t
     * / lerp(√(w0/w2), 1, t). Ends stay fixed and equal end weights give s = t. Example: w0 = 1
     * and w2 = 4 map t = 0.5 to 0.5/0.75 ≈ 0.667.
     */
    static double nonStandardToStandard(double[] nonStandardWeights, double t) {
        double pInv = Math.sqrt(nonStandardWeights[0] / nonStandardWeights[2]);
        double ppInv = MathUtils.lerp(pInv, 1.0, t);
        return t / ppInv;

    }

}
