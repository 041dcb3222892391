package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.Arrays;

class EllipticArcHelper {
	// guards the elliptic cached values
	static final SpinReentrantLock mutexBuildCache = new SpinReentrantLock();

	/**
	 * Per-shape values for arc-length queries: e2 = 1 - ratio^2, and the complete elliptic
	 * integral E for that e2.
	 */
	static class EllipseCachedValue {

		EllipseCachedValue() {

		}

		/**
		 * A null source leaves both values at 0.
		 */
		EllipseCachedValue(EllipseCachedValue other) {
			if (other != null) {
				e2 = other.e2;
				completeE = other.completeE;
			}
		}

		double e2 = 0;
		double completeE = 0;
	}


    
    static Point2D convertToCanonicCoordinateSystem(EllipticArc arc, Point2D ptSrc) {
        return arc.convertToCanonic(ptSrc);
    }
    
    static Point2D convertFromCanonicCoordinateSystem(EllipticArc arc, Point2D ptSrc) {
        return arc.convertFromCanonic(ptSrc);
    }
    
    /**
     * Maps both endpoints into the canonic frame with error-tracking coordinates. It returns true
     * unless both land on the unit circle, which means the centre, rotation or axes no longer pass
     * through the endpoints. A line (NaN centre) never needs adjustment.
     */
    static boolean checkAdjustmentNeeded_(EllipticArc arc) {
        if (arc.m_center.isNaN())
            return false;
        
        // if ellipse canonic transformation results in points beyond circular band for more
        // than 8 ULPs we break normalization - need to re-generate center, rotation or major/minor axes.
        final double epsFactor = 8.;
        EPoint2D fromCanonic = new EPoint2D();
        fromCanonic.setWithEps(arc.getStartXY(), epsFactor);
        fromCanonic.subInPlace(new EPoint2D().setWithEps(arc.m_center, epsFactor));//StartXY() - arc.m_center;

        ECoordinate rotation = new ECoordinate();
        rotation.setWithEps(arc.m_rotation, epsFactor);
        ECoordinate cosR = new ECoordinate();
        ECoordinate sinR = new ECoordinate();
        ECoordinate.cosAndSin(rotation, cosR, sinR);
        fromCanonic.rotateReverse(cosR, sinR);

        EPoint2D toCanonic = new EPoint2D();
        toCanonic.setWithEps(arc.getEndXY());
        toCanonic.subInPlace(new EPoint2D(arc.m_center));//EndXY() - arc.m_center;
        toCanonic.rotateReverse(cosR, sinR);

        ECoordinate axisX = new ECoordinate();
        axisX.setWithEps(arc.m_semiMajorAxis, epsFactor);
        ECoordinate axisY = new ECoordinate(axisX);
        
        ECoordinate ratio = new ECoordinate();
        ratio.setWithEps(arc.m_minorMajorRatio);
        axisY.mul(ratio);

        fromCanonic.x.div(axisX);
        fromCanonic.y.div(axisY);

        toCanonic.x.div(axisX);
        toCanonic.y.div(axisY);

        // distance of both canonic points from the unit circle
		ECoordinate delta1 = new ECoordinate(fromCanonic.x);
		delta1.sqr();
		ECoordinate fromCannoicYSqr = new ECoordinate(fromCanonic.y);
		fromCannoicYSqr.sqr();
		delta1.add(fromCannoicYSqr);
		delta1.sub(new ECoordinate(1.0));

		ECoordinate delta2 = new ECoordinate(toCanonic.x);
		delta2.sqr();
		ECoordinate toCanonicYSqr = new ECoordinate(toCanonic.y);
		toCanonicYSqr.sqr();
		delta2.add(toCanonicYSqr);
		delta2.sub(new ECoordinate(1.0));

        // isZero is evaluated on the error-tracked difference from 1, so an endpoint counts as on
        // the circle only when that difference tests as zero.
        boolean needsAdjustement = !(delta1.isZero() && delta2.isZero());

        return needsAdjustement;
    }

    /**
     * Bit 3 marks endpoints changed since the last normalization.
     */
    static boolean isEndPointModified(EllipticArc arc) {
        return (arc.m_bits &  8) != 0;
    }

    static void clearEndPointModified(EllipticArc arc) {
         arc.m_bits &= ~8;
    }
    
    static void resetCachedValues(EllipticArc arc) {
        arc.mCachedValues = null;
    }
    
    /// Minimized when start angle is correct
    static double startAngleMinimizer(double[] params, Object arcObj) {
        EllipticArc arc = (EllipticArc) arcObj;
        Point2D axes = arc.getSemiAxes();
        Point2D pt = new Point2D(axes.x * Math.cos(params[0]), 
            axes.y * Math.sin(params[0]));
        pt = arc.convertFromCanonic(pt);
        return Point2D.sqrDistance(pt, arc.getStartXY());        
    }
    
    /// Minimized when sweep angle is correct
    static double sweepAngleMinimizer(double[] params, Object arcObj) {
        EllipticArc arc = (EllipticArc) arcObj;
        Point2D axes = arc.getSemiAxes();
        // params[0] is the sweep and is measured from the start angle, so the start angle must
        // already be final.
        double a = params[0] + arc.getStartAngle();
        Point2D pt = new Point2D(axes.x * Math.cos(a), axes.y * Math.sin(a));
        pt = arc.convertFromCanonic(pt);
        return Point2D.sqrDistance(pt, arc.getEndXY());        
    }
    
    /**
     * Derives the start and sweep angles from the endpoints, the centre and the direction flag. If
     * no consistent arc comes out, it turns the arc into a line instead.
     */
    static void recalculateStartAndSweepAngles(EllipticArc arc) {
        if (arc.m_center.isNaN()) {
            arc.m_startAngle = 0;
            arc.m_sweepAngle = 0;
            return;
        }

        Point2D fromPoint = arc.getStartXY();
        Point2D toPoint = arc.getEndXY();
        boolean equalEndpoints = fromPoint.equals(toPoint);
        boolean bigArc = fMajor(arc);
        boolean isCcw = fCcw(arc);
        EllipticArc.ProjectionBehavior behavior = arc.projectionBehavior();

        // With equal endpoints the sweep is 0 for a minor arc and a full signed turn for a major
        // arc.
        if (equalEndpoints) {
            assert (!arc.m_center.isNaN());
            
            Point2D pt1 = arc.convertToCanonic(fromPoint);
            Point2D semiAxes = new Point2D(arc.m_semiMajorAxis, arc.m_semiMajorAxis * arc.m_minorMajorRatio);
            pt1.x /= semiAxes.x;
            pt1.y /= semiAxes.y;
            
            arc.m_startAngle = normalizeAngle(Math.atan2(pt1.y, pt1.x));
            
            if (!bigArc) {
                arc.m_sweepAngle = 0.;
            } else {
                arc.m_sweepAngle = isCcw ? NumberUtils.twoPI() : -NumberUtils.twoPI();
            }
        } else {
            //Calculate sweep angle
            Point2D pt1 = arc.convertToCanonic(fromPoint);
            Point2D semiAxes = new Point2D(arc.m_semiMajorAxis, arc.m_semiMajorAxis * arc.m_minorMajorRatio);
            pt1.x /= semiAxes.x;
            pt1.y /= semiAxes.y;
            
            Point2D pt2 = arc.convertToCanonic(toPoint);
            pt2.x /= semiAxes.x;
            pt2.y /= semiAxes.y;
            
            arc.m_startAngle = Math.atan2(pt1.y, pt1.x);
            arc.m_sweepAngle = Point2D.calculateAngle(pt1, pt2);
            
            // The sweep sign must follow the direction flag. For example, a clockwise arc with a
            // computed +PI/2 becomes -3PI/2.
            if (!isCcw) {
                if (arc.m_sweepAngle > 0.) {
                    arc.m_sweepAngle -= NumberUtils.twoPI();
                }
            } else if (arc.m_sweepAngle < 0.) {
                arc.m_sweepAngle += NumberUtils.twoPI();
            }
            
            arc.m_startAngle = EllipticArcHelper.normalizeAngle(arc.m_startAngle);

            double dist = EllipticArcHelper.startAngleMinimizer(new double[]{arc.m_startAngle}, arc);
            dist = Math.sqrt(dist);
            // Refine only when the start point rebuilt from the angle misses the stored start by
            // more than a quarter of the tolerance. The minimum is searched within +-1e-4 radians
            // of the current value.
            if (dist > .25 * SegmentHelper.minTolerance_(arc)) {
                double left = arc.m_startAngle - 0.0001;
                double right = arc.m_startAngle + 0.0001;
                double[] res = new double[1];
                RootFinder.findMinimum(EllipticArcHelper::startAngleMinimizer, arc, new double[]{arc.m_startAngle}, new double[]{left}, new double[]{right}, 1e-14, res);
                arc.m_startAngle = EllipticArcHelper.normalizeAngle(res[0]);
            }
            dist = EllipticArcHelper.sweepAngleMinimizer(new double[]{arc.m_sweepAngle}, arc);
            dist = Math.sqrt(dist);
            // The same refinement for the sweep. The minimizer adds the start angle, so the start
            // must be settled first.
            if (dist > .25 * SegmentHelper.minTolerance_(arc)) {
                double left = arc.m_sweepAngle - 0.0001;
                double right = arc.m_sweepAngle + 0.0001;
                double[] res = new double[1];
                RootFinder.findMinimum(EllipticArcHelper::sweepAngleMinimizer, arc, new double[]{arc.m_sweepAngle}, new double[]{left}, new double[]{right}, 1e-14, res);
                arc.m_sweepAngle = res[0];
            }
            
            // The major flag is taken again from the refined sweep, with strictly greater than PI
            // counting as major.
            double newAbsSweepAngle = Math.abs(arc.m_sweepAngle);
            boolean newBigArc = newAbsSweepAngle > NumberUtils.PI();
            fMajor(arc, newBigArc);
            // If we have an arc larger than the threshold (3PI/2) we create a
            // line, to
            // avoid computation problems.
            if (bigArc != newBigArc && !bigArc && Math.abs(arc.m_sweepAngle) > (NumberUtils.PI() * 1.5)) {
                constructLineEllipticArc_(arc, fromPoint, toPoint, behavior);

                return;
            }
            
            // In this case we could not get a consistent relation between
            // the start, sweeps
            // and center point. We keep our options open by constructing the
            // line.
            if (arc.m_sweepAngle == 0 || isCcw != (arc.m_sweepAngle > 0)) {
                constructLineEllipticArc_(arc, fromPoint, toPoint, behavior);
                return;
            }
        }
        
        assert (arc.m_sweepAngle == 0.0 || isCcw == arc.m_sweepAngle > 0);
    }

    /**
     * True when the start point and the end point, rebuilt from centre, axes, rotation and angles,
     * each lie within minTolerance_ of the stored ones. The end point is checked only if the start
     * point passes.
     */
    static boolean verifyEndpoints(EllipticArc arc) {
        boolean startPointDiff = false;
        {
            Point2D ptRes = new Point2D(arc.m_semiMajorAxis * Math.cos(arc.m_startAngle),
                arc.getSemiMinorAxis() * Math.sin(arc.m_startAngle));
            ptRes.rotateDirect(arc.m_cosr, arc.m_sinr);
            ptRes.add(arc.m_center);
            
            double d = Point2D.distance(arc.getStartXY(), ptRes);
            startPointDiff = d > SegmentHelper.minTolerance_(arc);
        }

        boolean endPointDiff = false;
        if (!startPointDiff) {
            Point2D ptRes1 = new Point2D(arc.m_semiMajorAxis * Math.cos(arc.m_startAngle + arc.m_sweepAngle),
                arc.getSemiMinorAxis() * Math.sin(arc.m_startAngle + arc.m_sweepAngle));
            ptRes1.rotateDirect(arc.m_cosr, arc.m_sinr);
            ptRes1.add(arc.m_center);
            
            double d1 = Point2D.distance(arc.getEndXY(), ptRes1);
            endPointDiff = d1 > SegmentHelper.minTolerance_(arc);
        }
        boolean good = !startPointDiff && !endPointDiff;

        return good;
    }

    static boolean normalizeShapeAfterEndpointChange_(EllipticArc arc, boolean ignoreCenter) {
        // The flag is cleared first. Every exit path below, including the line construction,
        // leaves the arc normalized.
        clearEndPointModified(arc);

        Point2D fromPoint = arc.getStartXY();
        Point2D toPoint = arc.getEndXY();
        boolean bAdjusted = false;

        boolean bigArc = fMajor(arc);
        boolean isCcw = fCcw(arc);
        EllipticArc.ProjectionBehavior behavior = arc.projectionBehavior();
        boolean equalEndpoints = fromPoint.equals(toPoint);
        // Zero-length axes cannot carry an arc. This is decided before the NaN-ratio rule below,
        // so a NaN ratio with a zero major axis still becomes a line.
        boolean constructLine = arc.m_minorMajorRatio == 0.0 || arc.m_semiMajorAxis == 0.0;

        if (NumberUtils.isNaN(arc.m_minorMajorRatio))
            if (arc.m_semiMajorAxis != 0.0)
                throw new GeometryException("NAN minor major ratio and non-zero major axis");
            else
                arc.m_minorMajorRatio = 1.0;
        
        assert (NumberUtils.isFinite(arc.m_minorMajorRatio));
        assert (NumberUtils.isFinite(arc.m_semiMajorAxis));
        assert (NumberUtils.isFinite(fromPoint.x) && NumberUtils.isFinite(fromPoint.y));
        assert (NumberUtils.isFinite(toPoint.x) && NumberUtils.isFinite(toPoint.y));

        // When the centre is to be derived, equal endpoints give no chord to derive it from. When
        // it is given, a NaN centre means there is nothing to build on.
        if (ignoreCenter) {
            constructLine |= equalEndpoints;
        } else {
            constructLine |= arc.m_center.isNaN();
        }
        
        if (constructLine) {
            constructLineEllipticArc_(arc, fromPoint, toPoint, behavior);
            return true;
        }
        
        arc.m_semiMajorAxis = Math.abs(arc.m_semiMajorAxis);
        arc.m_minorMajorRatio = Math.abs(arc.m_minorMajorRatio);

        // Keep the ratio at most 1 by swapping the roles of the axes. For example, a = 2 with
        // ratio 3 becomes a = 6 with ratio 1/3, and the minor axis is still 2.
        if (arc.m_minorMajorRatio > 1) {
            arc.m_semiMajorAxis *= arc.m_minorMajorRatio;
            arc.m_minorMajorRatio = 1. / arc.m_minorMajorRatio;
        }
        
        Point2D semiAxes = new Point2D(arc.m_semiMajorAxis, arc.m_semiMajorAxis * arc.m_minorMajorRatio);

        // A closed or point arc: the ellipse is scaled so that it passes exactly through the
        // single endpoint. L is the canonic radius of that point, so L = 2 doubles both axes.
        if (equalEndpoints) { // arc is a single point
            assert (!ignoreCenter);     // with this flag set, the points are not equal
            assert (!arc.m_center.isNaN());

            Point2D pt1 = arc.convertToCanonic(fromPoint);
            pt1.x /= semiAxes.x;
            pt1.y /= semiAxes.y;
            
            double L = Math.sqrt(MathUtils.sqr(pt1.x) + MathUtils.sqr(pt1.y));
            bAdjusted = L != 1.;
            arc.m_semiMajorAxis *= L;
            semiAxes.scale(L);
            arc.m_startAngle = EllipticArcHelper.normalizeAngle(Math.atan2(pt1.y, pt1.x));
            
            // A minor arc with equal endpoints is a zero-sweep point. It returns early with the
            // interior set to that point.
            if (!bigArc) {
                arc.m_interior = fromPoint;
                arc.m_sweepAngle = 0;

                arc.afterCompletedModification();

                return bAdjusted;
            }
            arc.m_sweepAngle = isCcw ? NumberUtils.twoPI() : -NumberUtils.twoPI();
        } else {
            // consider non-canonic ellipse as an error:
            {
                // The cheap path keeps the stored centre when the endpoints already lie on the
                // ellipse and the angles reproduce them.
                boolean bNeedAdjustment = arc.m_center.isNaN() || EllipticArcHelper.checkAdjustmentNeeded_(arc);
                if (!bNeedAdjustment) {
                    Point2D pt1 = arc.convertToCanonic(fromPoint);
                    pt1.x /= semiAxes.x;
                    pt1.y /= semiAxes.y;
                    
                    Point2D u = new Point2D(1, 0);
                    arc.m_startAngle = Point2D.calculateAngle(u, pt1);
                    
                    Point2D pt2 = arc.convertToCanonic(toPoint);
                    pt2.x /= semiAxes.x;
                    pt2.y /= semiAxes.y;
                    
                    arc.m_sweepAngle = Point2D.calculateAngle(pt1, pt2);
                    bNeedAdjustment = !EllipticArcHelper.verifyEndpoints(arc);
                }
                
                // Rebuild the centre from the two endpoints, the axes and the flags, working in
                // the ellipse frame. prime is half the chord rotated into that frame, with the
                // centre on the perpendicular bisector.
                if (bNeedAdjustment) {
                    bAdjusted = true;

                    Point2D prime = new Point2D();
                    prime.sub(fromPoint, toPoint);
                    prime.scale(.5);
                    prime.rotateReverse(arc.m_cosr, arc.m_sinr);
                    double L = MathUtils.sqr(prime.x / semiAxes.x) + MathUtils.sqr(prime.y / semiAxes.y);
                    // L > 1 means the axes are too short to span the chord. Scaling both axes by
                    // sqrt(L) makes the chord an exact diameter. After that d is 0 and the centre
                    // stays at the chord midpoint.
                    if (L > 1) {
                        L = Math.sqrt(L);
                        arc.m_semiMajorAxis *= L;
                        semiAxes.scale(L);
                    }

                    Point2D centerPrime = new Point2D(0, 0);
                    double rx2 = semiAxes.x * semiAxes.x;
                    double ry2 = semiAxes.y * semiAxes.y;
                    double z = rx2 * prime.y * prime.y + ry2 * prime.x * prime.x;
                    double d = rx2 * ry2 - z;
                    // With d <= 0 the centre offset stays (0,0), so the centre is the chord
                    // midpoint.
                    if (d > 0) {
                        double f = Math.sqrt(d / z);
                        centerPrime.setCoords(semiAxes.x * prime.y / semiAxes.y, -semiAxes.y * prime.x / semiAxes.x);
                        centerPrime.scale(f);

                        // Two centres fit the chord. The major flag and the direction flag
                        // together select the one on the correct side.
                        if (bigArc == isCcw)
                            centerPrime.negate();
                    }
                    
                    Point2D center1 = new Point2D(centerPrime);
                    center1.rotateDirect(arc.m_cosr, arc.m_sinr);
                    Point2D mid = new Point2D();
                    mid.add(fromPoint, toPoint);
                    mid.scale(.5);
                    center1.add(mid);

                    arc.m_center = center1;
                }

                // The angles are recomputed for the new centre. If the endpoints still cannot be
                // reproduced within tolerance, the arc degrades to a line rather than keep an
                // inconsistent shape.
                EllipticArcHelper.recalculateStartAndSweepAngles(arc);
                if (!EllipticArcHelper.verifyEndpoints(arc)) {
                    constructLineEllipticArc_(arc, fromPoint, toPoint, behavior);
                    return true;
                }
            }
        }

        EllipticArcHelper.recalculateInteriorPoint_(arc);

        arc.afterCompletedModification();
        
        // After normalization, both endpoints must lie on the canonic unit circle.
        assert(!EllipticArcHelper.checkAdjustmentNeeded_(arc));

        return bAdjusted;
    }

    /**
     * Converts an elliptic arc to a single rational quadratic NURBS.
     *
     * Calculates the control points and weights of the quadratic NURBS segment,
     * from an elliptic control point positions.
     *
     * Note: the algorithm depends on the fact that the angle delta between the start
     * and end tangent is less than 180 degrees. If that is not the case (for example,
     * for a nearly circular figure), the implemented ellipse splitting in half
     * should be used.
     *
     * @param arc input arc to project
     * @param controlPoints Control points of the quadratic NURBS. Size is
     * 3.
     *
     * @return the weight of the corresponding rational quadratic NURBS
     * segment.
     */
    static double arcToNurbs2(EllipticArc arc, Point2D[] controlPoints) {
        // Near a sweep of PI the start and end tangents become parallel and their intersection
        // (det below) runs off to infinity. The bound keeps det away from zero.
        GeometryException.releaseAssert(Math.abs(arc.getSweepAngle()) < (NumberUtils.PI() * 15. / 16.));

        double ax = arc.getSemiMajorAxis();
        double ay = arc.getSemiMinorAxis();
        double weight = 0.0;
        
        // A zero major axis collapses the arc to its start point.
        if (ax == 0.0) {
            // x==0, line y
            controlPoints[0].setCoords(arc.getStartXY());
            controlPoints[1].setCoords(arc.getStartXY());
            controlPoints[2].setCoords(arc.getStartXY());
            weight = 1.0;
            return weight;
        }
        
        // A zero minor axis is a flat segment, written as a straight quadratic with the middle
        // point at the chord midpoint and weight 1.
        if (ay == 0.0) {
            // y==0, line x
            controlPoints[0].setCoords(arc.getStartXY());
            controlPoints[2].setCoords(arc.getEndXY());
            Point2D.lerp(controlPoints[0], controlPoints[2], .5, controlPoints[1]);
            weight = 1.0;
            return weight;
        }
        
        double da = arc.getSweepAngle();
        double startAngle = arc.getStartAngle();
        double endAngle = startAngle + da;

        Point2D v1 = new Point2D(-ax * Math.sin(startAngle), ay * Math.cos(startAngle));
        Point2D v2 = new Point2D(-ax * Math.sin(endAngle), ay * Math.cos(endAngle));
        v1.normalize();
        v2.normalize();
        v1.rotateDirect(arc.m_cosr, arc.m_sinr);
        v2.rotateDirect(arc.m_cosr, arc.m_sinr);

        controlPoints[0].setCoords(arc.getStartXY());
        controlPoints[2].setCoords(arc.getEndXY());

        controlPoints[1].sub(controlPoints[2], controlPoints[0]);
        // The middle control point is where the two tangent lines meet. Solving P0 + s*v1 = P2 +
        // u*v2 gives s = cross(P2 - P0, v2) / cross(v1, v2).
        double det = v1.crossProduct(v2);
        v1.scale(controlPoints[1].crossProduct(v2) / det);
        controlPoints[1].setCoords(v1);
        controlPoints[1].add(controlPoints[0]);

        // The weight is cos(sweep/2). For example, a quarter arc (sweep PI/2) gets about 0.7071.
        double cos05A = Math.cos(da * .5);
        assert(cos05A >= 0);
        weight = cos05A;

        return weight;
    }

    /**
     *
     * Converts special type of quadratic Nurbs curve to elliptic arc.
     * Pure arcs can be represented by a single rational quadratic NURBS
     * segment. mustBeCircular allows handling special cases: some ellipses that
     * have this property have to be circular arcs (bMustBeCircular is true,
     * sqrWeight is not close to .5) Nurbs curves of that kind can be converted
     * to ellipse pretty exact. Filling EllipticArc structure only, no precise
     * endpoints modification, and returns true if query points ellipse forms an
     * arc.
     *
     * mustBeCircular = true and sqrWeight = 0.5 is special case,this is
     * usually result of NURBS flatting operation. Center of ellipse coincides
     * with control point , shape is special degeneracy - line,or degenerates to
     * line, this case handles special (simple) way. Worst case ,half of control
     * point is lost.
     *
     * We allow to supply the ellipse center (optionalCenter).
     *
     *
     * @param controlPoints 3-element array of control points: start, control
     * and end
     * @param sqrWeight is square of weight , weight should be less than 1.
     * @param optionalCenter center can be optionally supplied if we happened to
     * know it.
     * @param mustBeCircular flag set when we want only circular arc as output.
     * Output center is forced to center and this allow to get precision result.
     * @param arc
     *
     *
     * @return true if arc parameters represent a valid elliptic arc and
     * false if NURBS segment is a line.
     *
     */
    static boolean nurbs2ToArc(Point2D[] controlPoints, double sqrWeight, Point2D optionalCenter, boolean mustBeCircular, EllipticArc arc) {
        if (mustBeCircular) {
            double t = .5;
            double weight = Math.sqrt(sqrWeight); //conver to non square value
            // Evaluates the rational quadratic at t = 0.5, giving (P0 + 2w*P1 + P2) / (2 + 2w).
            // The circle through both endpoints and this point is the result.
            double d = MathUtils.sqr(t) + 2.0 * weight * t * (1.0 - t) + MathUtils.sqr(1.0 - t);

            Point2D pt = new Point2D(controlPoints[0]);
            pt.scale(MathUtils.sqr(1.0 - t));
            pt.scaleAdd(2.0 * weight * t * (1.0 - t), controlPoints[1], pt);
            pt.scaleAdd(MathUtils.sqr(t), controlPoints[2], pt);
            pt.div(d);

            arc.constructCircularArc(controlPoints[0], controlPoints[2], pt);
            return true;
        } else {
            // NURBS segment center point
            {
                Point2D s = new Point2D();
                s.sub(controlPoints[0], controlPoints[1]);
                Point2D t = new Point2D();
                t.sub(controlPoints[2], controlPoints[1]);
                double stCross = s.crossProduct(t);
                double stDot = s.dotProduct(t);
                double wSqr = sqrWeight;
                // https://en.wikipedia.org/wiki/B%C3%A9zier_curve#Rational_B.C3.A9zier_curves
                // and
                // https://pomax.github.io/bezierinfo/#conicsections

                GeometryException.releaseAssert(wSqr <= 1.0); // for aesthetic/numerical
                GeometryException.releaseAssert(wSqr > 0); // reasons

                // epsilon = 0.5 / (1 - w^2) grows without bound as the weight approaches 1.
                double epsilon = .5 / (1.0 - wSqr);
                double alpha = s.sqrLength();
                double beta = stDot;
                double gamma = t.sqrLength();
                double delta = MathUtils.sqr(stCross);
                Point2D sMinusT = new Point2D();
                sMinusT.sub(s, t);
                double eta = sMinusT.sqrLength();

                assert(!mustBeCircular);
                // A zero cross product means the control polygon is straight, so the result is a
                // line.
                if (delta == 0.) {
                    constructLineEllipticArc_(arc, controlPoints[0], controlPoints[2], EllipticArc.ProjectionBehavior.Elliptic);
                    return false;
                }

                double sLen = Math.sqrt(alpha);
                double tLen = Math.sqrt(gamma);

                // s and t point in opposite directions, so P1 lies between P0 and P2.
                if (stDot <= -(sLen * tLen)) {// parallel vectors
                    constructLineEllipticArc_(arc, controlPoints[0], controlPoints[2], EllipticArc.ProjectionBehavior.Elliptic);
                    return false;
                }

                double[] lambda = new double[]{0., 0.};
                Envelope1D range = new Envelope1D();
                range.setInfinite();
                // The two roots give the semi axes through sqrt(epsilon / lambda). The assert
                // below expects lambda[0] to yield the larger axis.
                int n = RootFinder.quadraticRealRoots(2 * delta, -(eta / wSqr + 4 * beta), 2 * (1.0 - wSqr) / wSqr, range, false,
                    lambda); // do not narrow range
                if (n == 0) // just as a safety fuse in release
                {
                    constructLineEllipticArc_(arc, controlPoints[0], controlPoints[2], EllipticArc.ProjectionBehavior.Elliptic);
                    return false;
                }

                // A double root means equal axes, which is a circle.
                if (n == 1) {
                    lambda[1] = lambda[0];
                }

                double ax = Math.sqrt(epsilon / lambda[0]);
                double ay = Math.sqrt(epsilon / lambda[1]);

                assert(ax >= ay);
                double halfK = 0.5 / wSqr;
                double xm = halfK - gamma * lambda[0];
                double ym = halfK - alpha * lambda[0];
                if (Math.abs(xm) > Math.abs(ym)) {
                    ym = beta * lambda[0] - halfK + 1.0;
                } else {
                    xm = beta * lambda[0] - halfK + 1.0;
                }

                Point2D v = new Point2D();
                v.scaleAdd(xm, s, v);
                v.scaleAdd(ym, t, v);
                // If v is negligible against the major axis, its direction carries no information
                // and the rotation is taken as 0.
                double rotation = v.norm(1) < ax * 1.e-15 ? 0 : (Math.atan2(v.y, v.x) + NumberUtils.PI());

                // here try to establish the type of the arc

                // No option provided, use premise that center is correct.
                Point2D tmp = new Point2D();
                // The centre is P1 + epsilon * (s + t) unless the caller supplied one.
                tmp.add(s, t);
                Point2D center = new Point2D(tmp);
                center.scale(epsilon);
                center.add(controlPoints[1]);

                center = optionalCenter != null ? optionalCenter : center;
                Point2D v1 = new Point2D(controlPoints[0]);
                v1.sub(center);
                Point2D v2 = new Point2D(controlPoints[2]);
                v2.sub(center);

                // sign of the sweep from the cross product of the radius vectors
                double snSweep = v1.crossProduct(v2);
                boolean cw = snSweep < 0;

                boolean bigArc = false; // need some more creative technique here:
                // method is ambiguous for arcs greater than PI/2,because:
                //
                // "The points of a quadratic Bezier curve lie in the convex hull of the three points P0, P1 and P2"
                // https://en.wikipedia.org/wiki/B%C3%A9zier_curve#Quadratic_B.C3.A9zier_curves
                // we can cast 'epsilon' to pick point closer to P2

                EllipticArc helperArc = new EllipticArc();
                nurbs2ToArc128(controlPoints, sqrWeight, optionalCenter, false, helperArc); // tmp call 		

                boolean res = arc.constructEllipticArc(controlPoints[0], controlPoints[2], ax, ay / ax, rotation, bigArc, !cw, center);

                return res;
            }
        }
    }
    
    /**
     * The same fit as nurbs2ToArc, with the intermediate sums in Float128 to limit cancellation. A
     * control point equal to an endpoint is treated as a line and returns true.
     */
    static boolean nurbs2ToArc128(Point2D[] controlPoints, double sqrWeight, Point2D optionalCenter, boolean mustBeCircular, EllipticArc arc) {
        boolean degenerateToLine = false;
        degenerateToLine = controlPoints[0].equals(controlPoints[1]) || controlPoints[2].equals(controlPoints[1]);
        if (mustBeCircular) {
            if (degenerateToLine) {
                constructLineEllipticArc_(arc, controlPoints[0], controlPoints[2], EllipticArc.ProjectionBehavior.Circular);
                return true;
            }

            double t = 0.5;
            double weight = Math.sqrt(sqrWeight);// conver to non square value
            double d = MathUtils.sqr(t) + 2.0 * weight * t * (1.0 - t) + MathUtils.sqr(1.0 - t);
            // create a Bezier curve object using constraint points
            Point2D pt = new Point2D(controlPoints[0]);
            pt.scale(MathUtils.sqr(1.0 - t));
            pt.scaleAdd(2.0 * weight * t * (1.0 - t), controlPoints[1], pt);
            pt.scaleAdd(MathUtils.sqr(t), controlPoints[2], pt);
            pt.div(d);

            arc.constructCircularArc(controlPoints[0], controlPoints[2], pt);
            return true;
        } else {
            if (degenerateToLine) {
                constructLineEllipticArc_(arc, controlPoints[0], controlPoints[2], EllipticArc.ProjectionBehavior.Elliptic);
                return true;
            }

            GeometryException.releaseAssert(sqrWeight <= 1.0); // for aesthetic/numerical
            GeometryException.releaseAssert(sqrWeight > 0); // reasons
            Point2DF128[] controlPoints_128 = new Point2DF128[]{new Point2DF128(controlPoints[0]), new Point2DF128(controlPoints[1]), new Point2DF128(controlPoints[2])};
            Point2DF128 s = controlPoints_128[0].sub(controlPoints_128[1]);
            Point2DF128 t = controlPoints_128[2].sub(controlPoints_128[1]);
            // A weight^2 of exactly 1 is nudged below 1 so that epsilon = 0.5 / (1 - w^2) stays
            // finite.
            Float128 wSqr = new Float128((sqrWeight < 1.0) ? sqrWeight : 1.0 - NumberUtils.doubleEps());
            Float128 epsilon = Float128.half().divInPlace(Float128.one().subInPlace(wSqr));
            Float128 alpha = s.sqrLength();
            Float128 beta = s.dotProduct(t);
            Float128 gamma = t.sqrLength();
            Float128 delta = s.crossProduct(t).sqr();
            Float128 eta = s.sub(t).sqrLength();
            double[] lambda = new double[]{0., 0.};
            Envelope1D range = new Envelope1D();
            range.setInfinite();
            int n = RootFinder.quadraticRealRoots(delta.mul(Float128.two()).toDouble(),
                eta.div(wSqr).addInPlace(Float128.four().mulInPlace(beta)).negateInPlace().toDouble(),
                Float128.two().mulInPlace(Float128.one().subInPlace(wSqr)).divInPlace(wSqr).toDouble(), range, false, lambda); // do not narrow range

            assert(!mustBeCircular);
            if (n == 0) // just as a safety fuse in release
            {
                constructLineEllipticArc_(arc, controlPoints[0], controlPoints[2], EllipticArc.ProjectionBehavior.Elliptic);
                return false;
            }

            if (n == 1) {
                lambda[1] = lambda[0];
            }

            double depsilon = epsilon.toDouble();
            double ax = Math.sqrt(depsilon / lambda[0]);
            double ay = Math.sqrt(depsilon / lambda[1]);

            assert(ax >= ay);

            Float128 halfK = Float128.half().divInPlace(wSqr);
            double xm = halfK.sub(gamma.mul(lambda[0])).toDouble();
            double ym = halfK.sub(alpha.mul(lambda[0])).toDouble();

            if (Math.abs(xm) > Math.abs(ym)) {
                ym = beta.mul(lambda[0]).subInPlace(halfK).addInPlace(Float128.one()).toDouble();
            } else {
                xm = beta.mul(lambda[0]).subInPlace(halfK).addInPlace(Float128.one()).toDouble();
            }

            Point2D v = s.mul(xm).addInPlace(t.mul(ym)).toPoint2D();
            double rotation = v.norm(1) < ax * 1.e-15 ? 0 : (Math.atan2(v.y, v.x) + NumberUtils.PI());
            Point2DF128 tmp = s.add(t);
            Point2DF128 center = (optionalCenter != null) ? new Point2DF128(optionalCenter) : new Point2DF128(controlPoints_128[1]).addInPlace(tmp.mul(epsilon));

            Point2DF128 v1 = controlPoints_128[0].sub(center);
            Point2DF128 v2 = controlPoints_128[2].sub(center);
            Float128 snSweep = v1.crossProduct(v2);
            boolean cw = snSweep.lt(0.);
            boolean bigArc = false; // need some more creative technique here:
            return arc.constructEllipticArc(controlPoints[0], controlPoints[2], ax, ay / ax, rotation, bigArc, !cw, center.toPoint2D());
        }

    }
    
    /**
     * Checks that the major flag matches |sweep| > PI, that the sweep sign matches the direction,
     * and that both endpoints are reproduced within tolerance. Lines always pass.
     */
    static boolean dbgVerify(EllipticArc arc) {
        if (arc.m_center.isNaN())
            return true;
        
        // check number of sweeps
        if (arc.isMajor() ? !(Math.abs(arc.m_sweepAngle) > (NumberUtils.PI())) : !(Math.abs(arc.m_sweepAngle) <= (NumberUtils.PI()))) // major arc is larger
                                                                    // than 180'
                                                                    // deg
            return false;
		
        EllipticArcHelper.dbgVerifyHelper_(arc);

        // check clockwise
        if (arc.m_sweepAngle != 0.)
            if ((arc.m_sweepAngle < 0) != arc.isClockwise())
                return false;
		
        // check center
        double angle1 = tToParametricAngle_(arc, 0.);
        double angle2 = tToParametricAngle_(arc, 1.);

        Point2D ptRes1 = new Point2D(arc.m_semiMajorAxis * Math.cos(angle1),
            arc.getSemiMinorAxis() * Math.sin(angle1));
        ptRes1.rotateDirect(arc.m_cosr, arc.m_sinr);
        ptRes1.add(arc.m_center);
        
        Point2D ptRes2 = new Point2D(arc.m_semiMajorAxis * Math.cos(angle2),
                arc.getSemiMinorAxis() * Math.sin(angle2));
        ptRes2.rotateDirect(arc.m_cosr, arc.m_sinr);
        ptRes2.add(arc.m_center);
        
        double startD = Point2D.distance(ptRes1, arc.getStartXY());
        double endD = Point2D.distance(ptRes2, arc.getEndXY());
        double dr = SegmentHelper.minTolerance_(arc);
        if (startD < dr && endD < dr)
            return true;
		
        return false;
    }
    
    /**
     * The line form has a NaN centre, which is the sole test in isLine_. It also has ratio 0,
     * semi-major 1, zero angles and the interior at the chord midpoint. Resetting m_bits clears
     * the endpoint-modified flag too.
     */
    static void constructLineEllipticArc_(EllipticArc arc, Point2D fromPoint, Point2D toPoint, EllipticArc.ProjectionBehavior projBehavior) {
        arc.m_bits = 0;
        arc.m_rotation = 0d;
        SegmentHelper.setStartXYInternal_(arc, fromPoint);
        SegmentHelper.setEndXYInternal_(arc, toPoint);
        MathUtils.lerp(fromPoint, toPoint, .5, arc.m_interior);
        arc.m_startAngle = 0d;
        arc.m_sweepAngle = 0d;
        arc.m_cosr = 1d;
        arc.m_sinr = 0d;
        fMajor(arc, false);
        fCcw(arc, false);
        arc.m_center.setNaN();
        arc.m_semiMajorAxis = 1d;
        arc.m_minorMajorRatio = 0d;
        arc.setProjectionBehavior(projBehavior);

        arc.afterCompletedModification();
    }
    
    /**
     * Without optionalCenter the centre is derived from the endpoints during normalization.
     */
    static boolean constructEllipticArc_(EllipticArc arc, Point2D fromPoint, Point2D toPoint, double semiMajorAxis, 
        double minorMajorRatio, double axisXRotationRad, boolean bigArc, boolean isCcw, Point2D optionalCenter) {
        arc.m_bits = 0;
        arc.m_rotation = axisXRotationRad;
        SegmentHelper.setStartXYInternal_(arc, fromPoint);
        SegmentHelper.setEndXYInternal_(arc, toPoint);
        arc.m_cosr = Math.cos(axisXRotationRad);
        arc.m_sinr = Math.sin(axisXRotationRad);
        fMajor(arc, bigArc);
        fCcw(arc, isCcw);

        if (optionalCenter != null)
            arc.m_center = new Point2D(optionalCenter);
        else
            arc.m_center = Point2D.getNaN();

        arc.setProjectionBehavior(EllipticArc.ProjectionBehavior.Elliptic);

        arc.m_semiMajorAxis = semiMajorAxis;
        arc.m_minorMajorRatio = minorMajorRatio;

        return EllipticArcHelper.normalizeShapeAfterEndpointChange_(arc, optionalCenter == null);
    }

    /**
     * Bring provided angle to the range defined by (-PI, PI].
     */
    static double normalizeAngle(double angleRadians)
    {
        double angle = angleRadians;
        boolean snap = false;
        if (angle <= ((-1.0) * (NumberUtils.PI()))) {
            angle += NumberUtils.twoPI();
            snap = true;
        } else if (angle > (NumberUtils.PI())) {
            angle -= NumberUtils.twoPI();
            snap = true;
        }
        // A single shift by 2PI is not enough for angles more than one turn out. FMod reduces
        // them, and one more shift follows.
        if (angle <= ((-1.0) * (NumberUtils.PI()))) {
            angle = MathUtils.FMod(angle, NumberUtils.twoPI());
            if (angle <= ((-1.0) * (NumberUtils.PI()))) // another snap
            {
                angle += NumberUtils.twoPI();
            }

            snap = true;
        } else if (angle > (NumberUtils.PI())) {
            angle = MathUtils.FMod(angle, NumberUtils.twoPI());
            if (angle > (NumberUtils.PI())) // another snap
            {
                angle -= NumberUtils.twoPI();
            }

            snap = true;
        }

        // If rounding leaves a snapped value just outside the range, it is pinned to PI.
        if (snap && (angle > (NumberUtils.PI()) || angle <= ((-1.0) * (NumberUtils.PI())))) {
            angle = (NumberUtils.PI());

        }

        assert((-1.0) * (NumberUtils.PI()) < angle && angle <= (NumberUtils.PI()));

        return angle;
    }

    /**
     * Shifts the angle by multiples of 2*PI so that it falls into the arc's
     * interval of angles, or, if it doesn't fit, next to the closer end of
     * the interval.
     *
     * Applicable to Elliptic and Circular arcs only
     */
    static double normalizeParametricAngle_(EllipticArc arc, double fiIn) {
        // the interval prepared by caller is used to answer angle query.
        Envelope1D interval = new Envelope1D(arc.getStartAngle(), arc.getEndAngle());
        interval.normalize();
        
        double twoPi = NumberUtils.twoPI();
        double f = MathUtils.FMod(fiIn, twoPi);
        if (f < interval.vmin) {
            double f2 = f + twoPi;
            while (f2 < interval.vmin) {
                f2 += twoPi;
            }

            if (interval.contains(f2)) {
                return f2;
            }

            if (interval.vmin - f < f2 - interval.vmax) {
                return f;
            }

            return f2;
        }

        if (f > interval.vmax) {
            double f1 = f - twoPi;
            while (f1 > interval.vmax) {
                f1 -= twoPi;
            }

            if (interval.contains(f1)) {
                return f1;
            }

            if (interval.vmin - f1 < f - interval.vmax) {
                return f1;
            }

            return f;
        }

        // f is within range
        return f;
    }

    /**
     * Reports if given fi fits into the interval.
     *
     * Applicable to Elliptic and Circular arcs only
     */
    static boolean parametricAngleInside_(EllipticArc arc, double fiIn) {
        Envelope1D interval = new Envelope1D(arc.getStartAngle(), arc.getEndAngle());
        interval.normalize();

        final double twoPi = 2.0 * NumberUtils.PI();
        // Java % keeps the sign of the dividend, so one shift by 2PI is enough to reach the
        // interval.
        double f = fiIn % twoPi; // f is in the interval -twoPi..twoPi

        // Shift f by one period towards the interval
        if (f < interval.vmin) {
            f += twoPi;
        } else if (f > interval.vmax) {
            f -= twoPi;
        }

        return interval.contains(f);
    }

    /**
     * Maps angle to the natural parameter of the ellipse. Provided angle must
     * fit into arc interval (zero sweep circles and full ellipses considered to
     * have out-of-bounds sub-intervals). Arcs that are circles return
     * correctly.
     *
     * Applicable to Elliptic and Circular arcs only.
     */
    static double parametricAngleToT_(EllipticArc arc, double fiIn) {
        assert(!isLine_(arc));

        assert(!isLine_(arc));

        double f = normalizeParametricAngle_(arc, fiIn);
        double t = (f - arc.getStartAngle()) / (arc.getSweepAngle());

        return t;
    }

    /**
     * Maps natural parameter of the ellipse into the corresponding angle.
     *
     * Applicable to Elliptic and Circular arcs only.
     */
    static double tToParametricAngle_(EllipticArc arc, double t) {
        return arc.m_startAngle + t * arc.m_sweepAngle;
    }

    /**
     * Maps natural parameter of the ellipse into the corresponding angle.
     *
     * Applicable to Elliptic and Circular arcs only.
     */
    static void tToParametricAngle_(EllipticArc arc, ECoordinate t, ECoordinate angle) {
        angle.set(arc.m_sweepAngle);
        angle.mul(t);
        angle.add(arc.m_startAngle);
    }

    /**
     * Converts an ellipse given in the implicit form to canonic form. Returns
     * the rotation angle of the first eigenvector and writes the semi axes.
     *
     * Implicit conic form of the ellipse is as follows: Ax^2 + Bxy + Cy^2 + Dx
     * + Ey + F = 0
     */
    static double implicitToCanonic_(Float128[] coef, Point2D axes) {
        FPMatrix2x2 m = new FPMatrix2x2();
        m.a11 = coef[0];
        m.a12 = coef[1];
        // The symmetric matrix holds B/2 off the diagonal.
        m.a12.mulByPowerOf2(0.5);
        m.a21 = new Float128(m.a12);
        m.a22 = coef[2];

        Point2D[] v = new Point2D[]{new Point2D(), new Point2D()};

        Float128[] lambda = new Float128[]{new Float128(), new Float128()};

        m.eigenSymmetric(lambda, v);

        double rc3 = -coef[3].toDouble();
        axes.x = rc3 / lambda[0].toDouble();
        axes.y = rc3 / lambda[1].toDouble();

        axes.x = Math.sqrt(axes.x);
        axes.y = Math.sqrt(axes.y);

        double rotation = Math.atan2(v[0].y, v[0].x);
        		
        return rotation;
    }
    
    /**
     * Stores a copy, so later changes to cached do not reach the arc.
     */
    static void setCachedValues(EllipticArc arc, EllipseCachedValue cached) {
        mutexBuildCache.lock();
        arc.mCachedValues = new EllipseCachedValue(cached);
        mutexBuildCache.unlock();
    }
    
    static EllipseCachedValue getCacheNoBuild(EllipticArc arc) {
        mutexBuildCache.lock();
        EllipseCachedValue v = arc.mCachedValues;
        mutexBuildCache.unlock();
        return v;
    }

    /**
     * Build cached data, pre-requisite for function Cache()
     */
    static EllipseCachedValue buildArcCache(EllipticArc arc) {
        mutexBuildCache.lock();
        try {
            if (arc.mCachedValues != null) {
                return arc.mCachedValues;
            }

            EllipseCachedValue cachedV = (EllipseCachedValue) CurveDataCache2D.getInstance().findValue(arc);
            if (cachedV != null) {
                // setCachedValues takes the same lock again while it is held, so the lock must be
                // reentrant.
                setCachedValues(arc, cachedV);
                return cachedV;
            }
            // The cache depends on the normalized shape, so the endpoints must not have pending
            // changes.
            assert(!isEndPointModified(arc));

            EllipseCachedValue value = new EllipseCachedValue();

            value.e2 = getE2_(arc);
            // e2 = 1 - ratio^2. For example, ratio 0.6 gives 0.64.
            value.completeE = MathUtils.completeEllipticE(value.e2);

            cachedV = (EllipseCachedValue) CurveDataCache2D.getInstance().addValue(arc, value);
            setCachedValues(arc, cachedV);

            return cachedV;
        } finally {
            mutexBuildCache.unlock();
        }
    }

    static double calculateArcStartE(EllipticArc arc) {
        EllipseCachedValue value = buildArcCache(arc);

        // The arc-length element a*sqrt(1 - e2*cos^2(f)) becomes the standard sin^2 form after the
        // shift f + PI/2.
        double startE = MathUtils.ellipticE(arc.getStartAngle() + NumberUtils.halfPI(), value.e2, value.completeE);
        return startE;
    }

    /**
     * Returns length of the sub-arc.
     *
     * @param t The t parameter of the sub-arc.
     *
     * @return the length of the sub-arc from the beginning of the base arc to
     * the point defined by the parameter 't'.
     */
    static double calculateSubLength(EllipticArc arc, double t) {
        assert(!isLine_(arc));
        assert(arc.m_minorMajorRatio < 1.);

        assert(t >= 0 && t <= 1.0);
        if (t == 0) {
            return 0.0;
        }

        EllipseCachedValue value = buildArcCache(arc);
        double a = tToParametricAngle_(arc, t);
        double halfPi = (NumberUtils.halfPI());
        double startE = calculateArcStartE(arc);
        double E = MathUtils.ellipticE(a + halfPi, value.e2, value.completeE);
        // The length is a * (E(end) - E(start)). It is taken as an absolute value because the sign
        // of E follows the sweep.
        double len = arc.m_semiMajorAxis * (E - startE);
        return Math.abs(len);
    }

    /**
     * Inverse of calculateSubLength. Lines and circles scale linearly. For example, for a circle
     * of radius 2 with sweep PI/2 the length is PI, so len = PI/2 gives t = 0.5.
     */
    static double calculateTFromLength(EllipticArc arc, double len) {
        // N.B. This code assumes the caller has chosen the t in [0,1] such that 
        // len/(total length) = f(t).
        if (isLine_(arc)) {
            double d = Point2D.distance(arc.getStartXY(), arc.getEndXY());
            if (d == 0.0) {
                return 0.0;
            }

            return len / d;
        }

        if (arc.m_minorMajorRatio == 1) {
            double d = Math.abs(arc.getSweepAngle() * arc.m_semiMajorAxis);
            if (d == 0.0) {
                return 0.0;
            }

            return len / d;
        }

        if (len == 0.0) {
            return 0.0;
        }

        double sweepAngle = arc.getSweepAngle();
        if (sweepAngle == 0.0) {
            // An ellipse arc with zero sweep has no length, so 0.5 is returned for any non-zero
            // length.
            return 0.5;
        }

        EllipseCachedValue value = buildArcCache(arc);
        double halfPi = (NumberUtils.halfPI());
        double startE = calculateArcStartE(arc);
        if (sweepAngle < 0.0) {
            // With a negative sweep, E decreases along the arc, so the target is measured
            // backwards.
            len = -len;
        }

        double e = len / arc.m_semiMajorAxis + startE;
        double f = MathUtils.inverseEllipticE(e, value.e2, value.completeE);
        f -= halfPi;
        f -= arc.getStartAngle();
        double t = f / sweepAngle;

        return t;
    }

    /**
     * Returns length between tFrom and tTo.
     */
    static double calculateLength(EllipticArc arc, double tFrom, double tTo) {
        if (isLine_(arc)) {
            return (tTo - tFrom) * Point2D.distance(arc.getStartXY(), arc.getEndXY());
        }

        if (arc.m_minorMajorRatio == 1) {
            return Math.abs(arc.getSweepAngle() * (tFrom - tTo)) * arc.m_semiMajorAxis;
        }

        double d1 = calculateSubLength(arc, tFrom);
        double d2 = calculateSubLength(arc, tTo);

        return d2 - d1;
    }

    /**
     * Implicit ellipse equation: A*x^2+B*x*y+C*y^2+D*x+E*y+F = 0
     *
     * Implementation is set up to avoid floating point singularities even if
     * the quadric is degenerate.
     */
    static void getImplicitEquationCoefficientsAtOrigin_(EllipticArc arc, ECoordinate[] coef) {
        assert(!isLine_(arc));

        // rotate and scale
        ECoordinate cosr2 = new ECoordinate(arc.m_cosr);// m_cosr * m_cosr;
        cosr2.sqr();
        ECoordinate sinr2 = new ECoordinate(arc.m_sinr);// m_sinr * m_sinr;
        sinr2.sqr();

        ECoordinate bA = new ECoordinate(arc.m_minorMajorRatio);
        ECoordinate aB = new ECoordinate(1.0 / arc.m_minorMajorRatio);

        ECoordinate A = ECoordinate.mulCopy(bA, cosr2);
        A.add(ECoordinate.mulCopy(aB, sinr2));
        ECoordinate B = ECoordinate.subCopy(bA, aB);
        B.mul(new ECoordinate(2.0 * arc.m_cosr * arc.m_sinr));
        ECoordinate C = ECoordinate.mulCopy(bA, sinr2);//m_minorMajorRatio * sinr2
        C.add(ECoordinate.mulCopy(aB, cosr2));// + 1 / m_minorMajorRatio * cosr2

        coef[0] = A;
        coef[1] = B;
        coef[2] = C;
        // F = -a*b, written as -a^2 * ratio.
        coef[3] = new ECoordinate(-arc.m_semiMajorAxis * arc.m_semiMajorAxis * arc.m_minorMajorRatio);
    }

    /**
     * Same as above but with Float128 inputs.
     *
     * Implicit ellipse equation: A*x^2+B*x*y+C*y^2+D*x+E*y+F = 0
     *
     * Implementation is set up to avoid floating point singularities even if
     * the quadric is degenerate.
     */
    static void getImplicitEquationCoefficientsAtOrigin_(EllipticArc arc, Float128[] coef) {
        assert(!isLine_(arc));

        // rotate and scale
        Float128 cosr2 = new Float128(arc.m_cosr);//cosr2 = m_cosr * m_cosr;
        Float128 sinr2 = new Float128(arc.m_sinr);//sinr2 = m_sinr * m_sinr;
        // sin2A is built from the unsquared cos and sin, so it must come before they are squared
        // in place below.
        Float128 sin2A = new Float128(cosr2);//sin2A = 2.0 * sinr * cosr // sin 2 Angle;
        sin2A.mulInPlace(sinr2);
        sin2A.mulByPowerOf2(2.0);
        // Calculate powers as squares of sin/cos instead of
        // using Math.Pow
        cosr2.mulInPlace(cosr2);
        sinr2.mulInPlace(sinr2);
        Float128 a = new Float128(arc.m_semiMajorAxis);
        Float128 b = new Float128(arc.m_semiMajorAxis * arc.m_minorMajorRatio);

        Float128 bA = new Float128(a);
        bA.invertInPlace();
        bA.mulInPlace(b); // b / a
        Float128 aB = new Float128(bA);
        aB.invertInPlace();

        Float128 A = bA.mul(cosr2).addInPlace(aB.mul(sinr2));// b/a * cosr2 + a/b * sinr2
        Float128 B = bA.sub(aB).mulInPlace(sin2A);// (b/a - a/b) * sin2A
        Float128 C = bA.mul(sinr2).addInPlace(aB.mul(cosr2));// b/a * sinr2 + a/b * cosr2

        coef[0] = A;
        coef[1] = B;
        coef[2] = C;
        coef[3] = a.negateInPlace().mulInPlace(b);
    }
    
    /**
     * Bit 0 of m_bits is the counterclockwise flag, bit 1 is the major flag and bit 3 is the
     * endpoint-modified flag.
     */
    static void fCcw(EllipticArc arc, boolean b) {
        arc.m_bits = (arc.m_bits & ~1) | ((b ? 1 : 0));
    }

    static boolean fCcw(EllipticArc arc) {
        return (arc.m_bits & 1) != 0;
    }

    static void fMajor(EllipticArc arc, boolean b) { // Is major arc
        arc.m_bits = (arc.m_bits & ~2) | (((b ? 1 : 0)) << 1);
    }


    static boolean fMajor(EllipticArc arc) {
        return (arc.m_bits & 2) != 0;
    }
    
    static double getE2_(EllipticArc arc) {
        return 1.0 - MathUtils.sqr(arc.m_minorMajorRatio);
    }
    
    static double calculateArea2DHelper_(EllipticArc arc) //width of ellipse along X axis, height along Y axis
    {
        // Lines and degenerate arcs contribute no area.
        if (isLine_(arc))
            return 0.0;

        if (arc.isDegenerate(0.0))
            return 0.0;

        double a = arc.m_semiMajorAxis;//width (along X axis)
        double b = arc.getSemiMinorAxis(); //m_semiMajorAxis * m_minorMajorRatio; //height (along Y axis)
        double aabbab = a * a + b * b;

        double n = arc.getStartAngle();
        double m = arc.getEndAngle();
        double Y = arc.m_center.y - arc.m_yStart;
        double cosr = arc.m_cosr;
        double sinr = arc.m_sinr;

        double cos2r = 1.0;
        double sin2r = 0.0;

        if (arc.m_rotation != 0.0) {
            cos2r = (cosr - sinr) * (cosr + sinr); //== cos(2 * rotation);
            sin2r = 2 * cosr * sinr; //== sin(2 * rotation);
        }

        // Differences such as sin 2m - sin 2n are written in product form, so nearly equal angles
        // give small values without cancellation.
        double deltaSin2mn = 2 * Math.cos(m + n) * Math.sin(m - n);
        double v1 = (-0.5) * (m - n) + 0.25 * cos2r * deltaSin2mn; //m is endAngle, n is startAngle

        // part that does not depend on rotation
        double deltaCosmn = -2 * Math.sin((m + n) * .5) * Math.sin((m - n) * .5);
        double area1 = a * (v1 * b + deltaCosmn * cosr * Y) / aabbab;

        // part that applies to rotated ellipses only
        double area2 = 0.0;
        if (arc.m_rotation != 0.0) {
            double deltaCos2mn = -2 * Math.sin(m + n) * Math.sin(m - n);
            double deltaSinmn = 2 * Math.cos((m + n) * .5) * Math.sin((m - n) * .5);
            double bYAabbab = b * Y / aabbab;
            area2 = 0.125 * deltaCos2mn * sin2r - bYAabbab * deltaSinmn * sinr;
        }

        double area5 = -0.5 * (arc.m_xEnd - arc.m_xStart) * (arc.m_yEnd - arc.m_yStart);
        double area = aabbab * (area1 + area2) + area5;
        return area;
    }
    
    static void recalculateInteriorPoint_(EllipticArc arc)
    {
        arc.queryCoord2D_(.5, arc.m_interior);
    }
    
    static int intersectArcLine_(boolean callForCracking, EllipticArc arc, Line line, ArrayList<Point2D> intersectionPoints, AttributeStreamOfDbl params1, AttributeStreamOfDbl params2, double tolerance, boolean bExcludeExactEndpoints, boolean breakEarly, boolean sortBySecond) {
        //TODO: implement algorithm using EllipticArc specific properties
        throw new GeometryException("Not implemented");
    }
    
    /**
     * The envelope starts from the interval endpoints. Axis-aligned extremes are added only where
     * they fall strictly inside the interval.
     */
    static void queryEnvelope(EllipticArc arc, Envelope1D interval, Envelope2D env) {
        env.setCoords(arc.getCoord2D(interval.vmin));
        env.mergeNE(arc.getCoord2D(interval.vmax));

        if (isLine_(arc)) {
            return;
        }

        Point2D semiAxes = arc.getSemiAxes();
        double[] ts = new double[4];

        // x(f) = a cos f cosr - b sin f sinr is extreme where tan f = -b sinr / (a cosr). y(f) is
        // extreme where tan f = b cosr / (a sinr). The opposite extreme is PI away.
        double fx1 = Math.atan2(-semiAxes.y * arc.m_sinr, semiAxes.x * arc.m_cosr);
        double fx2 = fx1 + NumberUtils.PI();
        double fy1 = Math.atan2(semiAxes.y * arc.m_cosr, semiAxes.x * arc.m_sinr);
        double fy2 = fy1 + NumberUtils.PI();

        ts[0] = parametricAngleToT_(arc, fx1);
        ts[1] = parametricAngleToT_(arc, fx2);
        ts[2] = parametricAngleToT_(arc, fy1);
        ts[3] = parametricAngleToT_(arc, fy2);

        Point2D pt = new Point2D();

        for (int i = 0; i < 4; i++) {
            double t = ts[i];
            if (interval.containsExclusive(t)) // check if we have a
            // new extremum point
            {
                arc.queryCoord2D_(t, pt);

                env.mergeNE(pt);
            }
        }
    }
    
    static double absNorm(EllipticArc arc) {
        double n = arc.getStartXY().norm(1);
        n += arc.getEndXY().norm(1);
        if (!arc.isDegenerateToLine()) {
            n += arc.m_center.norm(1);
            n += arc.m_semiMajorAxis;
        }
        return n;
    }
    
    /**
     * The derivative with respect to t is sweep * (-a sin f, b cos f), rotated into place. For a
     * line it is end - start.
     */
    static void queryDerivative(EllipticArc arc, ECoordinate t, EPoint2D tangent) {
        if (isLine_(arc)) {
            tangent.setCoords(arc.getEndXY());
            tangent.subInPlace(arc.getStartXY());
        } else {
            ECoordinate f = new ECoordinate();
            tToParametricAngle_(arc, t, f);

            EPoint2D pt = new EPoint2D();
            ECoordinate x = new ECoordinate(arc.m_semiMajorAxis);
            ECoordinate sinf = new ECoordinate();
            sinf.sin(f);
            x.mul(sinf);
            x.negateInPlace();
            ECoordinate y = new ECoordinate(arc.getSemiMinorAxis());
            ECoordinate cosf = new ECoordinate();
            cosf.cos(f);
            y.mul(cosf);

            pt.setCoords(x, y);

            if (arc.m_rotation > 0.) {
                ECoordinate r = new ECoordinate(arc.m_rotation);
                ECoordinate cosr = new ECoordinate();
                cosr.cos(r);
                
                ECoordinate sinr = new ECoordinate();
                sinr.sin(r);
                
                pt.rotateDirect(cosr, sinr);
            }

            ECoordinate dt = new ECoordinate(arc.getSweepAngle());
            pt.scaleInPlace(dt);

            tangent.setCoords(pt);
        }
    }
    
    /**
     * Returns the t in the interval closest to inputPoint. Extrapolation is allowed only for lines
     * and circles, and only over the full [0, 1] interval.
     */
    static double getClosestCoordinate(EllipticArc arc, Point2D inputPoint, Envelope1D interval, boolean bExtrapolate, double maxDistance) {
        assert(!isEndPointModified(arc));
        assert(!bExtrapolate || interval.equals(0.0, 1.0));

        // A zero major axis has no extent, so the interval start is returned.
        if (arc.m_semiMajorAxis == 0)
            return interval.vmin; // has no real length

        Point2D start = new Point2D();
        arc.queryCoord2D(interval.vmin, start);
        Point2D end = new Point2D();
        arc.queryCoord2D(interval.vmax, end);

        if (EllipticArcHelper.isLine_(arc)) {
            Line ln = new Line(start, end);
            return ln.getClosestCoordinate(inputPoint, bExtrapolate);
        }

        Point2D p = EllipticArcHelper.convertToCanonicCoordinateSystem(arc, inputPoint);
        start = EllipticArcHelper.convertToCanonicCoordinateSystem(arc, start);
        end = EllipticArcHelper.convertToCanonicCoordinateSystem(arc, end);
        if (arc.m_minorMajorRatio == 1.) {
            // From the centre every point is equally near, so the interval start is returned.
            if (p.isEqual(0., 0.)) // point is located at the center
            {
                return interval.vmin;
            }

            // Simple circular case. Using simple parametric method
            double angle = Math.atan2(p.y, p.x);

            double t = EllipticArcHelper.parametricAngleToT_(arc, angle);

            if (!bExtrapolate) {
                // handle closed arcs 
                // with sweep of (2*PI)*N, for integer N.
                if (!interval.contains(t)) {
                    double dS = Point2D.distance(p, start);
                    double dE = Point2D.distance(p, end);
                    return dS <= dE ? interval.vmin : interval.vmax;
                } else {
                    return t;
                }
            } else {
                // Extrapolate has been requested, the method returns value 
                // "as is", may be outside of [0,1] range.
                return t;
            }
        }

        /*
         * For the ellipse, we use a generic solving method described in
         * https://www.geometrictools.com/Documentation/DistancePointEllipse.pdf
         * using quartic equation solver
         *
         * x^2/a^2 + y^2/b^2 = 1
         * distance(t) = sqrt((x-p.x)^2 + (y-p.y)^2) =
         *   sqrt((a cos(t) - p.x)^2 + (b sin(t) - p.y)^2)
         */

        Float128 a = new Float128(arc.getSemiMajorAxis());
        Float128 b = new Float128(arc.getSemiMinorAxis());
        Float128 a2B2 = a.sub(b).mul(a.add(b));
        Float128 sqrA2B2 = a2B2.sqr();

        Float128 x0 = new Float128(p.x);
        Float128 y0 = new Float128(p.y);

        Float128 q0 = b.mul(y0).sqr();
        Float128 q1 = b.mul(a2B2).mul(y0).ldexpInPlace(1);
        Float128[] quartic
            = {
                q0,
                q1,
                sqrA2B2.sub(a.mul(x0).sqr()).sub(q0),
                q1.negate(),
                sqrA2B2.negate()
            };
        ECoordinate[] rootsOut = new ECoordinate[]{new ECoordinate(), new ECoordinate(), new ECoordinate(), new ECoordinate()};

        // The roots are sines of the parametric angles of foot points, so the search is limited to
        // [-1, 1].
        int count = PolynomialSolver.nthDegreeRealRoots(quartic, 4, new Envelope1D(-1.0, 1.0), rootsOut);

        double minT = interval.vmin;
        double minD = Point2D.sqrDistance(p, start);
        double dE = Point2D.sqrDistance(p, end);

        if (dE < minD) {
            minT = interval.vmax;
            minD = dE;
        }

        GeometryException.releaseAssert(!bExtrapolate);

        double[] ts = new double[8];
        // Each sine gives two candidate angles, with cos positive and negative, so up to 8
        // candidates in total.
        for (int i = 0; i < count; ++i) {
            double sn = rootsOut[i].value();
            double cs = Math.sqrt(1 - sn * sn);
            double a1 = Math.atan2(sn, cs);
            double a2 = Math.atan2(sn, -cs);
            ts[i * 2] = parametricAngleToT_(arc, a1);
            ts[i * 2 + 1] = parametricAngleToT_(arc, a2);
        }

        Arrays.sort(ts, 0, count * 2);

        for (int i = 0, n = 2 * count; i < n; ++i) {
            // Endpoints are already covered by minD, so only strictly interior candidates are
            // compared.
            if (ts[i] > interval.vmin && ts[i] < interval.vmax) {
                double dist = Point2D.sqrDistance(inputPoint, arc.getCoord2D(ts[i]));
                if (minD > dist)
                    // we have smaller distance to the segment than to direct vertex
                {
                    minD = dist;
                    minT = ts[i];
                }
            }
        }

        return minT;
    }
    
    static boolean confirmExactOverlap_(EllipticArc arc1, EllipticArc arc2, boolean reversed) {
        assert(!reversed && arc1.getStartXY() == arc2.getStartXY() && arc1.getEndXY() == arc2.getEndXY() || reversed && arc1.getStartXY() == arc2.getEndXY() && arc1.getEndXY() == arc2.getStartXY());

        if (arc1.m_semiMajorAxis != arc2.m_semiMajorAxis) {
            return false;
        }

        if ((arc1.isMajor() == arc2.isMajor())) {
            return false;
        }

        if (!(arc1.m_center.equals(arc2.m_center))) {
            return false;
        }

        if (arc1.m_sinr != arc2.m_sinr) {
            return false;
        }

        if (arc1.m_cosr != arc2.m_cosr) {
            return false;
        }

        if (arc1.m_minorMajorRatio != arc2.m_minorMajorRatio) {
            return false;
        }

        if (!reversed) {
            return arc1.isClockwise() == arc2.isClockwise();
        } else {
            return arc1.isClockwise() != arc2.isClockwise();
        }
    }
    
    static void applyTransformation(EllipticArc arc, Transformation2D transform, boolean knownUniform) {
        // Endpoints must be normalized before the shape is transformed.
        GeometryException.releaseAssert(!isEndPointModified(arc));

        if (transform.isIdentity())
            return;

        // The cached elliptic values depend on the axis ratio, which the transform may change.
        resetCachedValues(arc);

        Point2D ptStart = new Point2D();
        ptStart.x = arc.m_xStart;
        ptStart.y = arc.m_yStart;
        transform.transform(ptStart);

        Point2D ptEnd = new Point2D();
        ptEnd.x = arc.m_xEnd;
        ptEnd.y = arc.m_yEnd;
        transform.transform(ptEnd);

        // A line has only endpoints to move. Its centre stays NaN.
        if (isLine_(arc)) {
            arc.m_xStart = ptStart.x;
            arc.m_yStart = ptStart.y;
            arc.m_xEnd = ptEnd.x;
            arc.m_yEnd = ptEnd.y;
            return;
        }

        Point2D ptCenter = new Point2D(arc.m_center);
        transform.transform(ptCenter);

        if (!knownUniform && !transform.isUniformNoRotation()) {
            // a non-uniform transform is involved, which might result in a non-elliptic arc
            // Use algorithm with direct solution if possible, else use numeric conversion with nurbs2ToArc

            // Get the ellipse coefficients
            Float128[] coefs = new Float128[]{new Float128(), new Float128(), new Float128(), new Float128()};
            // The implicit coefficients describe the ellipse centred at the origin and scaled by
            // a*b, so only A, B, C and F are non-zero. Transforming the quadratic form needs only
            // the linear part of the transform, and the centre is moved separately as ptCenter.
            EllipticArcHelper.getImplicitEquationCoefficientsAtOrigin_(arc, coefs);

            // note: the matrix that multiplies the input coordinate vector in the quadratic form is symmetric :
            // ((a, b/2) , (b/2, c))
            // it is (a11, a12 , a12, a22), not (a11, a12 , a21, a22)
            FPMatrix2x2 Q = new FPMatrix2x2();
            // set up of array is: A[0], B[1], C[2]. Since
            // Q is symmetric: Q.a11 = A[0]; Q.a12 = Q.a21 = 0.5 * B[1]; Q.a22 = C[2];
            Q.a11 = coefs[0];
            Q.a12 = coefs[1];
            Q.a12.mulByPowerOf2(0.5);
            Q.a21.set(Q.a12);
            Q.a22 = coefs[2];

            Float128 qDet = Q.det();

            // find an inverse of transform
            boolean bInvertible = false;
            if (!qDet.isZero()) {
                // the ellipse is not degenerate - can track the state
                FPMatrix2x2 Inv = new FPMatrix2x2();
                Inv.a11.set(transform.xx);
                Inv.a12.set(transform.xy);
                Inv.a21.set(transform.yx);
                Inv.a22.set(transform.yy);

                bInvertible = Inv.invert();
                if (bInvertible) {
                    FPMatrix2x2 InvT = new FPMatrix2x2(Inv);
                    InvT.transpose();

                    FPMatrix2x2 newQ = new FPMatrix2x2(Q);
                    // Substituting x = Inv * x' into x^T Q x gives the new form Inv^T * Q * Inv.
                    // The right multiply must come before the left multiply by the transpose. F is
                    // left unchanged because the linear part of the transform does not affect the
                    // constant term.
                    newQ.mulInPlace(Inv);
                    newQ.mulLeftInPlace(InvT);

                    Float128 newQDet = newQ.det();
                    // note :here we have to test only for singular (degenerate) scenarios - line / point
                    // we want to make the best out of regular ellipse solution...
                    if (!newQDet.isZero()) {
                        Float128[] c
                            = {
                                new Float128(),
                                new Float128(),
                                new Float128(),
                                new Float128()
                            };

                        c[0].set(newQ.a11);
                        c[1].set(newQ.a12);
                        // The off-diagonal entry holds B/2, so it is doubled back to B before
                        // implicitToCanonic_ halves it again.
                        c[1].mulByPowerOf2(2.0);
                        c[2].set(newQ.a22);
                        c[3].set(coefs[3]);

                        Point2D semiAxes = new Point2D();
                        double rotation = implicitToCanonic_(c, semiAxes);
                        boolean ccw1 = fCcw(arc);
                        // A reflection reverses orientation, so the direction flag must flip to
                        // keep tracing the same points.
                        if (transform.isReflective()) {
                            ccw1 = !ccw1;
                        }
                        arc.constructEllipticArc(ptStart, ptEnd, semiAxes.x, semiAxes.y / semiAxes.x, rotation, arc.isMajor(), ccw1, ptCenter);

                        return;
                    }
                }
            }

            // here we failed to solve the task directly - fall back to numeric methods
            Point2D[] controlPoints = new Point2D[]{new Point2D(), new Point2D(), new Point2D()};

            // do conversion to a rational curve
            // get the points
            controlPoints[0].setCoords(arc.getSemiMajorAxis(), 0.0);
            controlPoints[0].rotateDirect(arc.m_cosr, arc.m_sinr);
            controlPoints[1].setCoords(arc.getSemiMajorAxis(), arc.getSemiMinorAxis());
            controlPoints[1].rotateDirect(arc.m_cosr, arc.m_sinr);
            controlPoints[2].setCoords(0.0, arc.getSemiMinorAxis());
            controlPoints[2].rotateDirect(arc.m_cosr, arc.m_sinr);

            boolean cw = arc.isClockwise();
            if (cw) {
                // For a clockwise arc the quarter is traversed from (0,b) to (a,0), so the sign of
                // the cross product in nurbs2ToArc matches the arc direction.
                Point2D temp = controlPoints[0];
                controlPoints[0] = controlPoints[2];
                controlPoints[2] = temp;
            }

            double sqrWeight = 0.5;

            // apply transformation
            transform.transformWithoutTranslate(controlPoints, 3, controlPoints);
            if (transform.isReflective()) {
                cw = !cw;
            }

            Point2D zero = new Point2D();
            EllipticArc arcHelper = new EllipticArc();
            // The refit uses the origin as the known centre, because translation was not applied
            // to the control points.
            nurbs2ToArc(controlPoints, sqrWeight, zero, false, arcHelper); // tmp call 
            arc.constructEllipticArc(ptStart, ptEnd, arcHelper.getSemiMajorAxis(), arcHelper.getMinorMajorRatio(), arcHelper.getAxisXRotation(), arc.isMajor(), !cw, ptCenter);
        } else {
            boolean ccw = fCcw(arc);

            if (transform.isReflective()) {
                ccw = !ccw;
            }

            boolean projectAsCircular = arc.projectionBehavior() == EllipticArc.ProjectionBehavior.Circular;
            if (projectAsCircular) {
                if (!ptStart.equals(ptEnd)) {
                    Point2D ptInterior = arc.m_interior;
                    // This transforms arc.m_interior in place, before the circle is rebuilt
                    // through it.
                    transform.transform(ptInterior);
                    arc.constructCircularArc(ptStart, ptEnd, ptInterior);
                } else {
                    // Equal endpoints leave no chord, so a circle through three points cannot be
                    // used. The transformed centre and the direction are used instead.
                    CurveSegmentHelper.constructCircularArcHelperForOldFormat(arc, ptStart, ptEnd, ptCenter, ccw, false);
                }
            } else {
                // With a uniform, rotation-free linear part, the axis direction vector and the
                // semi-axes vector map directly to the new rotation and axes.
                Point2D rotVec = new Point2D(arc.m_cosr, arc.m_sinr);
                transform.transformWithoutTranslate(rotVec);
                double rotation = Math.atan2(rotVec.y, rotVec.x);
                Point2D semiAxes = arc.getSemiAxes();
                transform.transformWithoutTranslate(semiAxes);
                Point2D center = new Point2D(arc.m_center);
                transform.transform(center);

                arc.constructEllipticArc(ptStart, ptEnd, semiAxes.x, semiAxes.y / semiAxes.x, rotation, arc.isMajor(), ccw, center);
            }
        }
    }

    void setCoordsForIntersector(EllipticArc arc, Point2D start, Point2D end, boolean preserveMonotonic) {
        // intentionally empty
    }

    // get line tangent that also crosses our arc
    static int getTAtTangent(EllipticArc arc, Point2D tangent, /*[out]*/ double[] tOut) {
        GeometryException.releaseAssert(!SegmentHelper.isLine_(arc));

        Transformation2D trans = new Transformation2D();
        trans.setRotate(-arc.getAxisXRotation());
		
        Point2D normTg = new Point2D();
        trans.transform(tangent, normTg);

        // parametric angles for tangent points (where both derivatives of ellips component over tangent vector are zeroes:
        double angle1 = Math.atan2(-normTg.x * arc.getMinorMajorRatio(), normTg.y);
        double angle2 = angle1 + NumberUtils.PI();

        double t1 = EllipticArcHelper.parametricAngleToT_(arc, angle1);
        double t2 = EllipticArcHelper.parametricAngleToT_(arc, angle2);
        if (t2 < t1) {
            double temp = t1;
            t1 = t2;
            t2 = temp;
        }

        int k = 0;
        if (t1 >= 0 && t1 <= 1.0) {
            tOut[k++] = t1;
        }
        if (t2 >= 0 && t2 <= 1.0) {
            tOut[k++] = t2;
        }

        return k;
    }
    
    static void dbgVerifyHelper_(EllipticArc arc) {
        // do nothing
    }
    
    /**
     * Centre and interior are assigned by reference, so both arcs share those Point2D objects
     * until one of them is reassigned.
     */
    static void copyIgnoreAttributes(EllipticArc arc, EllipticArc dst) {
        assert(arc != dst);
        assert(!isEndPointModified(arc));
        dst.m_xStart = arc.m_xStart;
        dst.m_yStart = arc.m_yStart;
        dst.m_xEnd = arc.m_xEnd;
        dst.m_yEnd = arc.m_yEnd;
        dst.m_center = arc.m_center;
        dst.m_semiMajorAxis = arc.m_semiMajorAxis;
        dst.m_minorMajorRatio = arc.m_minorMajorRatio;
        dst.m_interior = arc.m_interior;
        dst.m_rotation = arc.m_rotation;
        dst.m_cosr = arc.m_cosr;
        dst.m_sinr = arc.m_sinr;
        dst.m_sweepAngle = arc.m_sweepAngle;
        dst.m_startAngle = arc.m_startAngle;
        dst.m_bits = arc.m_bits;
        resetCachedValues(dst);
    }

    static void constructEnclosingCircle(EllipticArc arc, Point2D[] points, int count, boolean isCounterclockwise) {
        throw new GeometryException("not implemented");
    }
    
    /**
     * Returns true if arc is degenerated to a line segment.
     *
     */
    static boolean isLine_(EllipticArc arc) {
        return arc.m_center.isNaN();
    }
}
