/*
 * Models a quadratic rational Bezier segment: the start and end points live in the Segment2D base,
 * plus a middle control point m_cp and three weights (start, middle, end). Point, tangent,
 * derivative, length, closest-point, split and cut queries gather the three control points with
 * queryControlPoints and pass them with m_weights to QuadraticRationalBezierHelper. The helper
 * keeps a cache of special-point parameters that the exact envelope and the monotone splitting
 * read. Every change to points or weights must end with resetCachedValues, directly or through
 * afterCompletedModification, so the cache is never stale. Non-XY attributes are interpolated
 * between the endpoint values by arc-length ratio.
 */
package com.esri.core.geometry;

class QuadraticRationalBezier extends Segment2D {
	public static final Type type = Geometry.Type.RationalBezier2;

	// control point between start point and end point
	Point2D m_cp = new Point2D();
	/**
	 * Invariant enforced by every validating setter: the end weights are strictly positive and the
	 * middle weight is non-negative. A middle weight of 0 reduces the curve to the straight chord
	 * from start to end, because the control point's term drops out of both numerator and
	 * denominator.
	 */
	double[] m_weights = new double[3];// weights of start point, control point and end point

	/**
	 * Derived data kept by QuadraticRationalBezierHelper. The methods here reset it after each
	 * change to the control points or weights rather than updating it.
	 */
	QuadraticRationalBezierHelper.QuadraticRationalBezierCache m_cachedValues;

	QuadraticRationalBezier() {
		super(0, 0, 0, 0);
		m_cp.setCoords(0, 0);
		// The default weights {1, 0, 1} make an empty-coordinate curve equivalent to a straight
		// line at the origin, since the zero middle weight cancels the control point.
		m_weights[0] = 1.0;
		m_weights[1] = 0.0;
		m_weights[2] = 1.0;

		// Every constructor bumps this shared counter, so it counts curve objects created, not
		// curves currently alive.
		MultiPathImpl.stTotalCurveCount.incrementAndGet();
	}

	QuadraticRationalBezier(VertexDescription vd) {
		super(vd, 0, 0, 0, 0);
		m_cp.setCoords(0, 0);
		m_weights[0] = 1.0;
		m_weights[1] = 0.0;
		m_weights[2] = 1.0;

		MultiPathImpl.stTotalCurveCount.incrementAndGet();
	}

	QuadraticRationalBezier(Point2D from_point, Point2D controlPoint1,
			Point2D toPoint, double weight) {
		// Uses unit end weights and only the middle weight from the caller, e.g. weight 2 gives
		// weights {1, 2, 1}.
		this(from_point, controlPoint1, toPoint, 1.0, weight, 1.0);
	}

	QuadraticRationalBezier(Point2D from_point, Point2D controlPoint1,
			Point2D toPoint, double weight0, double weight1, double weight2) {
		super(from_point, toPoint);
		// The same rule as setCpsAndWeights_, e.g. {1, 0, 1} is accepted while {0, 1, 1} or {1,
		// -1, 1} throws.
		if (weight0 <= 0 || weight1 < 0 || weight2 <= 0)
			throw new IllegalArgumentException("weights");

		m_cp.setCoords(controlPoint1);
		m_weights[0] = weight0;
		m_weights[1] = weight1;
		m_weights[2] = weight2;

		MultiPathImpl.stTotalCurveCount.incrementAndGet();
	}

	QuadraticRationalBezier(Point2D[] points, double weight) {
		this(points[0], points[1], points[2], weight);
	}

	QuadraticRationalBezier(Point2D[] points, double[] weights) {
		this(points[0], points[1], points[2], weights[0], weights[1],
				weights[2]);
	}

	QuadraticRationalBezier(QuadraticRationalBezier src) {
		super(src);
		m_cp.setCoords(src.m_cp);
		m_weights[0] = src.m_weights[0];
		m_weights[1] = src.m_weights[1];
		m_weights[2] = src.m_weights[2];

		MultiPathImpl.stTotalCurveCount.incrementAndGet();
	}

	void setCpsAndWeights_(Point2D from_point, Point2D controlPoint1,
			Point2D toPoint, double weight0, double weight1, double weight2) {
		if (weight0 <= 0 || weight2 <= 0 || weight1 < 0)
			throw new IllegalArgumentException("weights");

		// Rejects NaN in any of the three points before anything is written, so a failed call
		// leaves the curve unchanged.
		if (from_point.isNaN() || controlPoint1.isNaN() || toPoint.isNaN())
			throw new IllegalArgumentException(
					"NAN control points in bezier are not supported");

		setStartXY(from_point);
		m_cp.setCoords(controlPoint1);
		m_weights[0] = weight0;
		m_weights[1] = weight1;
		m_weights[2] = weight2;
		setEndXY(toPoint);
	}

	void setCpsAndWeights_(Point2D[] cps, double[] weights) {
		setCpsAndWeights_(cps[0], cps[1], cps[2], weights[0], weights[1],
				weights[2]);
	}

	/**
	 * Reinitializes the curve in place: it drops the extra attributes, validates and sets the
	 * points with weights {1, weight, 1}, then resets the cache so no derived data from the
	 * previous shape survives.
	 */
	void construct(Point2D from_point, Point2D controlPoint1, Point2D toPoint,
			double weight) {
		dropAllAttributes();
		setCpsAndWeights_(from_point, controlPoint1, toPoint, 1.0, weight, 1.0);// must
																				// call
																				// after
																				// drop
																				// all
																				// attributes
		QuadraticRationalBezierHelper.resetCachedValues(this);
	}

	void construct(Point2D from_point, Point2D controlPoint1, Point2D toPoint,
			double weight0, double weight1, double weight2) {
		dropAllAttributes();
		setCpsAndWeights_(from_point, controlPoint1, toPoint, weight0, weight1,
				weight2);// must call after drop all attributes
		QuadraticRationalBezierHelper.resetCachedValues(this);
	}

	void construct(Point2D[] points, double weight) {
		construct(points[0], points[1], points[2], weight);
	}

	void construct(Point2D[] points, double[] weights) {
		dropAllAttributes();
		setCpsAndWeights_(points, weights);// must call after drop all
											// attributes
		QuadraticRationalBezierHelper.resetCachedValues(this);
	}

	/**
	 * Swaps only the curve-specific state, exchanging the control-point and weight-array
	 * references and the helper caches, so both objects keep consistent caches without
	 * recomputation.
	 */
	void swapImpl_(Segment other) {
		assert (other.getType() == Type.RationalBezier2);
		QuadraticRationalBezier bezier = (QuadraticRationalBezier) other;
		Point2D temp = m_cp;
		m_cp = bezier.m_cp;
		bezier.m_cp = temp;

		double[] tempWeights = m_weights;
		m_weights = bezier.m_weights;
		bezier.m_weights = tempWeights;

		QuadraticRationalBezierHelper.swapCachedValues(this, bezier);
	}

	/**
	 * Elements 0 and 2 are replaced by what getStartXY and getEndXY return, while element 1 is
	 * overwritten in place. Callers must therefore pass a length-3 array whose element 1 is
	 * non-null, which is why every caller here fills the array with new points first.
	 */
	void queryControlPoints(Point2D[] points) {
		points[0] = getStartXY();
		points[1].setCoords(m_cp);
		points[2] = getEndXY();
	}

	/**
	 * Validates like setCpsAndWeights_ and then resets the cache, so this is the entry point for
	 * an existing curve whose derived data may already be built.
	 */
	void setControlPointsAndWeights(Point2D[] points, double[] weights) {
		setCpsAndWeights_(points, weights);
		afterCompletedModification();
	}

	@Override
	public void queryEnvelope(Envelope env) {
		env.setEmpty();
		env.assignVertexDescription(m_description);

		// Handle X, and Y
		Envelope2D env2D = new Envelope2D();
		queryEnvelope2D(env2D);
		env.setEnvelope2D(env2D);

		// Handle Z, M, etc.
		int n = m_description.getAttributeCount();
		// Starts at 1 because XY were set just above from the exact 2D box; each further attribute
		// gets one interval per ordinate from queryInterval, which spans only the endpoint values.
		for (int i = 1; i < n; i++) {
			int semantics = m_description.getSemantics(i);
			int iord = 0;
			for (int nord = VertexDescription.getComponentCount(semantics); iord < nord; iord++) {
				Envelope1D interval = this.queryInterval(semantics, iord);
				env.setInterval(semantics, iord, interval);
			}
		}
	}

	@Override
	public void queryEnvelope2D(Envelope2D env) {
		env.setCoords(getStartXY());
		env.mergeNE(getEndXY());

		// With non-negative weights the curve stays inside the convex hull of its control points.
		// So if the control point is inside the endpoints' box, that box already bounds the curve.
		if (env.contains(m_cp))
			return;

		QuadraticRationalBezierHelper.QuadraticRationalBezierCache cache = QuadraticRationalBezierHelper
				.getCacheNoBuild(this);
		// Reuses the cached special-point parameters when the cache is already built. Otherwise
		// the fallback below computes them into a local stream without filling the cache.
		if (cache != null) {
			Point2D pt = new Point2D();

			for (int i = 0; i < cache.specialPoints.size(); i++) {
				queryCoord2D(cache.specialPoints.get(i), pt);
				env.mergeNE(pt);
			}
			return;
		}

		AttributeStreamOfDbl specialPoints = new AttributeStreamOfDbl(0);
		Point2D[] cps = { new Point2D(), new Point2D(), new Point2D() };
		queryControlPoints(cps);
		QuadraticRationalBezierHelper.buildSpecialPoints_(cps, m_weights,
				specialPoints);

		Point2D pt = new Point2D();

		for (int i = 0; i < specialPoints.size(); i++) {
			queryCoord2D(specialPoints.get(i), pt);
			env.mergeNE(pt);
		}

	}

	@Override
	public void queryEnvelope3D(Envelope3D env) {
		Envelope2D env2D = new Envelope2D();
		queryEnvelope2D(env2D);

		// The third range comes from the endpoint values of semantics 1, ordinate 0, with the
		// start value as the lower bound and the end value as the upper bound. It is not
		// interpolated along the curve.
		env.setCoords(env2D.xmin, env2D.ymin, SegmentHelper
				.getAttributeAsDbl_(this, 0, 1, 0), env2D.xmax, env2D.ymax,
				SegmentHelper.getAttributeAsDbl_(this, 1, 1, 0));
	}

	/**
	 * A cheaper box than queryEnvelope2D: the box of the three control points always contains the
	 * curve by the convex-hull property, but it may be larger, e.g. start (0,0), control (5,10),
	 * end (10,0) gives height 10 while the curve rises less.
	 */
	@Override
	public void queryLooseEnvelope2D(Envelope2D env) {
		env.setCoords(getStartXY());
		env.mergeNE(m_cp);
		env.mergeNE(getEndXY());
	}

	@Override
	public void queryLooseEnvelope3D(Envelope3D env) {
		Envelope2D env2D = new Envelope2D();
		queryLooseEnvelope2D(env2D);

		env.setCoords(env2D.xmin, env2D.ymin, SegmentHelper
				.getAttributeAsDbl_(this, 0, 1, 0), env2D.xmax, env2D.ymax,
				SegmentHelper.getAttributeAsDbl_(this, 1, 1, 0));
	}

	@Override
	void queryLooseEnvelopeOnInterval(Envelope1D interval, Envelope2D env) {
		Point2D[] cp = { new Point2D(), new Point2D(), new Point2D() };
		queryControlPoints(cp);

		double[] w = new double[3];

		// Cuts the curve down to [vmin, vmax] in place on the copied control points. The box of
		// the sub-curve's three control points then bounds just that stretch.
		QuadraticRationalBezierHelper.cut(cp, m_weights, interval.vmin,
				interval.vmax, cp, w);

		env.setFromPoints(cp, 3);
	}

	@Override
	public void applyTransformation(Transformation2D transform) {
		Point2D[] points = { new Point2D(), new Point2D(), new Point2D() };
		queryControlPoints(points);
		// Only the control points are transformed and the weights are kept, which reproduces the
		// transformed curve for affine maps. The array is transformed into itself before being
		// written back.
		transform.transform(points, 3, points);
		setStartXY(points[0]);
		m_cp.setCoords(points[1]);
		setEndXY(points[2]);

		afterCompletedModification();
	}

	@Override
	public void applyTransformation(Transformation3D transform) {
		throw new GeometryException("");
	}

	@Override
	public Geometry createInstance() {
		return new QuadraticRationalBezier(m_description);
	}

	@Override
	public double tToLength(double t) {
		// Both conversions run through the helper with the flag set to true, while
		// calculateLength2D passes false for the full length.
		return QuadraticRationalBezierHelper.calculateSubLength(this, t, true);
	}

	@Override
	public double lengthToT(double len) {
		double t = QuadraticRationalBezierHelper.calculateTFromLength(this,
				len, true);
		return t;
	}

	Point2D calculateWeightedAreaCentroid2D_(Point2D firstPoint) {
		Point2D weightedCentroid = QuadraticRationalBezierHelper
				.calculateCentroid2D_helper_(this);
		double area = QuadraticRationalBezierHelper
				.calculateArea2D_helper_(this);
		// Adds area times the offset of the start point from firstPoint to the helper's moment,
		// e.g. area 2, start (3,1), firstPoint (1,1) adds (4, 0).
		weightedCentroid.x += (getStartX() - firstPoint.x) * area;
		weightedCentroid.y += (getStartY() - firstPoint.y) * area;
		return weightedCentroid;
	}

	@Override
	void calculateWeightedCentroid2D(Point2D weightedCentroid) {
		// A zero-length curve contributes nothing, so its moment is set to the origin.
		if (isDegenerate(0)) {
			weightedCentroid.setCoords(0, 0);
			return;
		}

		// A nearly straight curve is handled as a line: the midpoint at t = 0.5 scaled by the
		// length gives the length-weighted moment, e.g. a chord of length 4 with midpoint (1,2)
		// gives (4,8).
		if (QuadraticRationalBezierHelper.looksLikeLine_(this)) {
			weightedCentroid.setCoords(getCoord2D(0.5));
			weightedCentroid.scale(calculateLength2D());
		} else
			weightedCentroid
					.setCoords(QuadraticRationalBezierHelper
							.calculateSubWeightedCentroid2D(this, 1.0));

	}

	@Override
	Point2D _getTangent(double t_) {
		Point2D[] cp = { new Point2D(), new Point2D(), new Point2D() };
		queryControlPoints(cp);
		return QuadraticRationalBezierHelper.getTangent(cp, m_weights, t_);
	}

	Point2D getDerivative(double t_) {
		// Clamps t into [0, 1] first, so derivatives are never taken on the linear extension. Slot
		// 1 of the order-1 result holds the first derivative.
		double t = NumberUtils.snap(t_, 0.0, 1.0);
		Point2D[] d1 = { new Point2D(), new Point2D(), new Point2D(),
				new Point2D() };
		QuadraticRationalBezierHelper.getDerivative_(this, 1, t, d1);
		return d1[1];
	}

	/**
	 * Signed curvature: the cross product of the first and second derivatives divided by |first
	 * derivative| cubed. Unlike getDerivative, t is not clamped here.
	 */
	double getCurvature(double t) {

		Point2D[] deriv = { new Point2D(), new Point2D(), new Point2D(),
				new Point2D() };
		QuadraticRationalBezierHelper.getDerivative_(this, 2, t, deriv);

		// Return NaN because the curvature is undefined where the first
		// derivative vanishes.
		double l2 = deriv[1].sqrLength();

		if (l2 == 0) {
			return Double.NaN;
		}

		// Dividing by the length once and then by l2 yields the cube, e.g. d1 = (2,0), d2 = (0,4):
		// l2 = 4, the unit d1 is (1,0), cross = 4, k = 4 / 4 = 1. The result is positive for a
		// counter-clockwise turn.
		deriv[1].div(Math.sqrt(l2));
		double c = deriv[1].crossProduct(deriv[2]);

		double k = c / l2;
		return k;
	}

	@Override
	public void getCoord2D(double t, Point2D dst) {
		queryCoord2D_(t, dst);
	}

	double getCoordX(double t) {
		return getCoordX_(t);
	}

	double getCoordY(double t) {
		return getCoordY_(t);
	}

	double getCoordX_(double t) {
		Point2D pt = new Point2D();
		// Always uses the linear extension, so X and Y outside [0, 1] follow the end tangents
		// rather than the rational formula.
		queryCoord2D_(t, pt, true);
		return pt.x;
	}

	double getCoordY_(double t) {
		Point2D pt = new Point2D();
		queryCoord2D_(t, pt, true);
		return pt.y;
	}

	// Input: t -- any real number.
	// Output: the curve point at param t. If it is beyond the range [0, 1],
	// then the method reports a point on the linear extension of the
	// Bezier curve, calculated with linear interpolation.
	@Override
	void queryCoord2D(double t, Point2D pt) {
		queryCoord2D_(t, pt, true);
	}

	void queryCoord2D_(double t, Point2D pt, boolean linearExtension) {
		if (linearExtension) {
			// Builds a line of unit length from the start along the start tangent, so the line
			// parameter t moves |t| coordinate units backwards. For example, t = -0.5 lands half a
			// unit behind the start.
			if (t < 0) {
				Point2D toPt = getStartXY();
				toPt.add(_getTangent(0).getUnitVector());
				Line ln = new Line(getStartXY(), toPt);
				LineHelper.queryCoord2D_(ln, t, pt);
				return;
			} else if (t > 1) {
				Point2D toPt = getEndXY();
				toPt.add(_getTangent(1).getUnitVector());
				Line ln = new Line(getEndXY(), toPt);
				LineHelper.queryCoord2D_(ln, t - 1, pt);
				return;
			}
		}

		Point2D[] cp = { new Point2D(), new Point2D(), new Point2D() };
		queryControlPoints(cp);

		QuadraticRationalBezierHelper.queryCoord2D(cp, m_weights, t, pt);
	}

	@Override
	public Segment cut(double t1, double t2) {
		return cut(t1, t2, false);
	}

	Segment cut(double t1, double t2, boolean ignoreAttributes) {
		SegmentBuffer segmentBuffer = new SegmentBuffer();
		cut(t1, t2, segmentBuffer, ignoreAttributes);
		return segmentBuffer.get();
	}

	/**
	 * Splits at t into left and right halves without touching attributes; either output may be
	 * null to skip that half. The curve itself is refused as an output, and the control points are
	 * read before either half is written.
	 */
	void splitBezierIgnoreAttributes(double t,
			QuadraticRationalBezier left,
			QuadraticRationalBezier right) {
		assert (t >= 0 && t <= 1);
		if (this == left || this == right)
			throw new IllegalArgumentException("splitBezierIgnoreAttributes");

		Point2D[] cp = { new Point2D(), new Point2D(), new Point2D() };
		queryControlPoints(cp);

		Point2D[] cpr = { new Point2D(), new Point2D(), new Point2D() };

		double[] wl = new double[3];
		double[] wr = new double[3];

		QuadraticRationalBezierHelper.split(cp, m_weights, t, cp, wl,// left
																		// part
				cpr, wr);// right part

		if (left != null)
			left.setControlPointsAndWeights(cp, wl);

		if (right != null)
			right.setControlPointsAndWeights(cpr, wr);

	}

	void cutBezierIgnoreAttributes(double t1, double t2,
			QuadraticRationalBezier result) {

		assert (this != result);
		// Requires 0 <= t1 <= t2 <= 1. For example, (0.2, 0.1) or (-0.1, 0.5) throws, while t1 ==
		// t2 is allowed.
		if (t1 < 0 || t2 > 1 || t1 > t2)
			throw new IllegalArgumentException("cutBezierIgnoreAttributes");

		Point2D[] cp = { new Point2D(), new Point2D(), new Point2D() };
		queryControlPoints(cp);
		double[] w = new double[3];
		QuadraticRationalBezierHelper.cut(cp, m_weights, t1, t2, cp, w);
		result.setControlPointsAndWeights(cp, w);
	}

	@Override
	public void cut(double t1, double t2, SegmentBuffer subSegmentBuffer) {
		cut(t1, t2, subSegmentBuffer, false);
	}

	void cut(double t1, double t2, SegmentBuffer subSegmentBuffer,
			boolean ignoreAttributes) {
		QuadraticRationalBezier subSegment = subSegmentBuffer
				.createQuadraticRationalBezier();
		// Geometry first, so the piece's XY come from the cut control points. The loops below skip
		// attribute index 0 for the same reason.
		cutBezierIgnoreAttributes(t1, t2, subSegment);

		if (ignoreAttributes)
			return;

		subSegment.assignVertexDescription(m_description);

		double value1, value2;

		int nattr = m_description.getAttributeCount();
		if (nattr > 1) {
			for (int iattr = 1; iattr < nattr; iattr++) {
				int semantics = m_description.getSemantics(iattr);
				int ncomps = VertexDescription.getComponentCount(semantics);

				for (int ordinate = 0; ordinate < ncomps; ordinate++) {
					// The piece's start attributes are sampled at t1 and its end attributes at t2
					// of this curve, each through the arc-length interpolation in
					// getAttributeAsDbl.
					value1 = getAttributeAsDbl(t1, semantics, ordinate);
					subSegment.setStartAttribute(semantics, ordinate, value1);
				}
			}

			for (int iattr = 1; iattr < nattr; iattr++) {
				int semantics = m_description.getSemantics(iattr);
				int ncomps = VertexDescription.getComponentCount(semantics);

				for (int ordinate = 0; ordinate < ncomps; ordinate++) {
					value2 = getAttributeAsDbl(t2, semantics, ordinate);
					subSegment.setEndAttribute(semantics, ordinate, value2);
				}
			}
		}// if
	}

	@Override
	public double getAttributeAsDbl(double t, int semantics, int ordinate) {
		if (semantics == VertexDescription.Semantics.POSITION) {

			// For position, ordinate 0 yields X and any other ordinate yields Y, both with the
			// linear extension outside [0, 1].
			return ordinate == 0 ? getCoordX_(t) : getCoordY_(t);
		}

		double length = calculateLength2D();
		// Attributes follow arc length, not t, e.g. length 10 with tToLength(t) = 2.5 gives ratio
		// 0.25. A zero-length curve uses ratio 0, the start side.
		double ratio = length > 0 ? (tToLength(t) / length) : 0;

		int interpolation = VertexDescription.getInterpolation(semantics);

		double s = getStartAttributeAsDbl(semantics, ordinate);
		double e = getEndAttributeAsDbl(semantics, ordinate);

		// Only the three interpolation kinds listed are accepted; any other value throws.
		switch (interpolation) {
		case VertexDescription.Interpolation.NONE:
			return MathUtils.interpolate(semantics,
					VertexDescription.Interpolation.NONE, s, e, ratio);
		case VertexDescription.Interpolation.LINEAR:
			return MathUtils.interpolate(semantics, interpolation, s, e, ratio);
		case 2:
			return MathUtils.interpolate(semantics, interpolation, s, e, ratio);
		default:
			throw new GeometryException("");
		}
	}

	@Override
	public void queryAttributeAsDbl(double t, int semantics, double[] coord) {
		int ncomps = VertexDescription.getComponentCount(semantics);

		// The output must hold at least the semantics' component count. The endpoint buffers are
		// sized to the maximum component count, so any semantics fits.
		if (coord.length < ncomps)
			throw new IllegalArgumentException("queryAttributeAsDbl");

		if (semantics == VertexDescription.Semantics.POSITION) {
			coord[0] = getCoordX_(t);
			coord[1] = getCoordY_(t);
			return;
		}

		double length = calculateLength2D();
		double ratio = length > 0 ? (tToLength(t) / length) : 0;

		int interpolation = VertexDescription.getInterpolation(semantics);

		double[] vert1 = new double[VertexDescription.maxComponentCount()];
		SegmentHelper.queryOrds_(this, 0, semantics, vert1,
				VertexDescription.maxComponentCount());

		double[] vert2 = new double[VertexDescription.maxComponentCount()];
		SegmentHelper.queryOrds_(this, 1, semantics, vert2,
				VertexDescription.maxComponentCount());

		switch (interpolation) {
		case VertexDescription.Interpolation.NONE:
			MathUtils.interpolate(semantics,
					interpolation, vert1, vert2, ratio, coord, ncomps);
			return;
		case VertexDescription.Interpolation.LINEAR:
			MathUtils.interpolate(semantics, interpolation, vert1, vert2, ratio,
					coord, ncomps);
			return;
		case 2:
			MathUtils.interpolate(semantics, interpolation, vert1, vert2, ratio,
					coord, ncomps);
			return;
		default:
			throw new GeometryException("");
		}
	}

	@Override
	public double getClosestCoordinate(Point2D inputPoint, boolean bExtrapolate) {
		// Searches the whole [0, 1] range with extrapolation as requested; the interval version
		// never extrapolates and passes the caller's distance limit.
		return QuadraticRationalBezierHelper.getClosestCoordinate(this,
				inputPoint, Envelope1D.unit(), bExtrapolate, -1);
	}

	@Override
	public double getClosestCoordinateOnInterval(Point2D inputPoint,
			Envelope1D interval, double maxDistance) {
		return QuadraticRationalBezierHelper.getClosestCoordinate(this,
				inputPoint, interval, false, maxDistance);
	}

	@Override
	boolean isCloserThanDistance(Point2D inputPoint, Envelope1D interval,
			double distance) {
		throw new GeometryException("Not implemented yet");
	}

	@Override
	protected int _intersect(Point2D point2D, double[] param_this, double tolerance) {
		throw new GeometryException("Not implemented yet");
	}

	@Override
	public void queryInterval(int semantics, int ordinate, Envelope1D env) {
		// Position ranges come from the exact 2D envelope, X for ordinate 0 and Y otherwise. Other
		// attributes span only their two endpoint values, matching the attribute interpolation
		// between them.
		if (semantics == VertexDescription.Semantics.POSITION) {
			Envelope2D env2D = new Envelope2D();
			queryEnvelope2D(env2D);

			if (ordinate == 0)
				env2D.queryIntervalX(env);
			else
				env2D.queryIntervalY(env);
		} else {
			env.vmin = env.vmax = getStartAttributeAsDbl(semantics, ordinate);
			env.mergeNE(getEndAttributeAsDbl(semantics, ordinate));
		}
	}

	@Override
	public int intersectionWithAxis2D(boolean bAxisX, double ordinate,
			double[] resultOrdinates, double[] parameters) {
		throw new GeometryException("Not implemented yet");
	}

	@Override
	double intersectionOfYMonotonicWithAxisX(double y, double xParallel) {
		// A horizontal chord on a y-monotone curve means the curve is flat, so it meets the line y
		// only when y equals the chord's y. The caller's xParallel is returned then, and NaN
		// otherwise.
		if (m_yStart == m_yEnd) {
			assert (QuadraticRationalBezierHelper.looksLikeLine_(this));
			if (y == m_yStart)
				return xParallel;

			return Double.NaN;
		} else {
			// Exact endpoint matches return the stored endpoint X directly, avoiding a numeric
			// solve at the ends.
			if (y == m_yStart)
				return m_xStart;
			else if (y == m_yEnd)
				return m_xEnd;
			else {
				double[] resultOrdinates = new double[2];
				int res = intersectionWithAxis2D(true, y, resultOrdinates, null);
				// A y-monotone curve can cross a horizontal line at most once, so two results
				// would break the caller's assumption. A result of -1 falls back to xParallel.
				GeometryException.releaseAssert(res != 2);
				if (res == -1)
					return xParallel;

				return resultOrdinates[0];
			}
		}
	}

	@Override
	boolean _isIntersectingPoint(Point2D pt, double tolerance,
			boolean bExcludeExactEndpoints) {

		assert (tolerance >= 0);

		if (bExcludeExactEndpoints
				&& (pt.isEqual(getStartXY()) || pt.isEqual(getEndXY())))
			return false;

		Envelope2D looseEnv = new Envelope2D();
		// Quick rejection: the control-point box, grown by the tolerance, contains every curve
		// point within tolerance of the curve. Points outside it cannot match, which avoids the
		// closest-point search.
		queryLooseEnvelope2D(looseEnv);
		looseEnv.inflate(tolerance, tolerance);

		if (!looseEnv.contains(pt))
			return false;

		// Searches only [0, 1] without extrapolation, so points near the tangent extensions beyond
		// the ends are not matched.
		double t = getClosestCoordinate(pt, false);
		Point2D pointOnArc = new Point2D();
		queryCoord2D_(t, pointOnArc);
		double dist = Point2D.distance(pointOnArc, pt);
		return (dist <= tolerance);
	}

	void orientBottom_up_() {
		// Flips the curve so it runs upward, or left to right when the ends have equal y; for
		// example, start (0,5) and end (0,1) are swapped. The middle control point stays, but the
		// end weights and attributes swap with the ends.
		if (m_yEnd < m_yStart ||
				(m_yEnd == m_yStart && m_xEnd < m_xStart)) {

			double temp;
			temp = m_xStart;
			m_xStart = m_xEnd;
			m_xEnd = temp;

			temp = m_yStart;
			m_yStart = m_yEnd;
			m_yEnd = temp;

			temp = m_weights[0];
			m_weights[0] = m_weights[2];
			m_weights[2] = temp;

			// The attribute array holds the start's non-XY components followed by the end's, n
			// each, where n excludes the two XY components. Swapping index i with i + n exchanges
			// the two halves.
			int n = m_description.getTotalComponentCount() - 2;
			for (int i = 0; i < n; i++) {
				temp = m_attributes[i];
				m_attributes[i] = m_attributes[i + n];
				m_attributes[i + n] = temp;
			}

			QuadraticRationalBezierHelper.resetCachedValues(this);
		}
	}

	@Override
	public double calculateLength2D() {
		return QuadraticRationalBezierHelper.calculateSubLength(this, 1.0,
				false);
	}

	/**
	 * Upper bound on the arc length: with a positive middle weight the curve lies in the control
	 * triangle, so the control polygon bounds it, e.g. start (0,0), control (3,4), end (6,0) gives
	 * 5 + 5 = 10. A zero middle weight makes the curve the chord itself.
	 */
	double calculateUpperLength2D_() {
		if (m_weights[1] > 0) {
			double d2 = Point2D.distance(getStartXY(), m_cp)
					+ Point2D.distance(getEndXY(), m_cp);
			return d2;
		} else
			return Point2D.distance(getStartXY(), getEndXY());
	}

	@Override
	double calculateLowerLength2D() {
		return Point2D.distance(getStartXY(), getEndXY());
	}

	@Override
	double calculateUpperLength2D() {
		return calculateUpperLength2D_();
	}

	// Copies the parameters of the special points into paramsDst and returns
	// their count; with a null paramsDst only the count is returned.
	int getMonotonicPartParams(int bufferSize, double[] paramsDst) {
		// Builds the cache if needed, so this is the method that fills it, unlike getCacheNoBuild.
		// A null paramsDst returns the count only, so callers can size the buffer first.
		QuadraticRationalBezierHelper.QuadraticRationalBezierCache cachedValues = QuadraticRationalBezierHelper
				.buildCache(this);
		int n = cachedValues.specialPointsCount();

		if (paramsDst == null) {
			return cachedValues.specialPointsCount();
		}
		if (bufferSize < n)
			throw new IllegalArgumentException("");

		for (int i = 0; i < n; i++)
			paramsDst[i] = cachedValues.specialPoints.get(i);

		return n;
	}

	int getMonotonicParts(SegmentBuffer[] segBuffer,
			boolean ignoreAttributes) {

		if ((segBuffer.length < 2))
			throw new IllegalArgumentException("");
		QuadraticRationalBezierHelper.QuadraticRationalBezierCache cachedValues = QuadraticRationalBezierHelper
				.buildCache(this);

		int partCount = 0;

		// Returns 0 rather than 1 for an already monotone curve, and the buffers are left
		// untouched. Callers must then use the original curve.
		if (cachedValues.specialPointsCount() == 2) {// curve is already xy
														// monotonic
			return 0;
		}

		GeometryException
				.releaseAssert(segBuffer.length >= (cachedValues.specialPointsCount() - 1));

		int n = cachedValues.specialPointsCount();
		// Each part runs between consecutive special-point parameters, so n parameters give n - 1
		// parts, e.g. 4 parameters give 3 parts in buffers 0 to 2.
		for (int i = 1; i < n; i++) {
			cut(cachedValues.specialPoints.get(i - 1),
					cachedValues.specialPoints.get(i),
					segBuffer[partCount],
					ignoreAttributes);
			partCount++;
		}

		// make each part xy monotone
		for (int i = 0; i < partCount; i++) {
			QuadraticRationalBezier bezierPart = (QuadraticRationalBezier) segBuffer[i]
					.get();
			QuadraticRationalBezierHelper.ensureXyMonotone_(bezierPart);
		}

		return partCount;
	}

	@Override
	int getYMonotonicParts(SegmentBuffer[] segBuffer) {
		return getMonotonicParts(segBuffer, false);
	}

	@Override
	boolean isDegenerate(double tolerance) {
		return SegmentHelper.isDegenerate(this, tolerance);
	}

	/**
	 * Degenerate in 3D only if the curve is degenerate in XY and, when Z is present, the two
	 * endpoint Z values agree within zTolerance.
	 */
	boolean isDegenerate3D(double xyTolerance, double zTolerance) {
		if (!isDegenerate(xyTolerance))
			return false;

		if (m_description.hasZ()) {
			return NumberUtils.isEqualNonIEEE(SegmentHelper.getZ_(this, 0),
					SegmentHelper.getZ_(this, 1),
					zTolerance);
		}
		return true;
	}

	@Override
	void _copyToImpl(Segment s) {

		QuadraticRationalBezier copy = (QuadraticRationalBezier)s;
		copy.m_cp.setCoords(m_cp);
		copy.m_weights[0] = m_weights[0];
		copy.m_weights[1] = m_weights[1];
		copy.m_weights[2] = m_weights[2];

		// Hands this curve's current cache, which may be absent, to the copy without building one.
		QuadraticRationalBezierHelper.setCachedValues(copy,
				QuadraticRationalBezierHelper.getCacheNoBuild(this));
	}

	@Override
	public long estimateMemorySize() {
		assert (false);
		throw new GeometryException("not implemented");
	}

	/**
	 * Reversing keeps the middle control point and middle weight in place, so only the two end
	 * weights are exchanged here.
	 */
	void reverseImpl_() {
		double tempX = m_weights[0];
		m_weights[0] = m_weights[2];
		m_weights[2] = tempX;
	}

	@Override
	boolean _equalsImpl(Segment other, double tol) {
		boolean reversed = false;

		QuadraticRationalBezier otherBezier = (QuadraticRationalBezier) other;

		// A cheap first test on the middle control point before comparing the weighted points.
		if (!m_cp.isEqual(otherBezier.m_cp, tol)) {
			return false;
		}

		Point2D[] cp1 = { new Point2D(), new Point2D(), new Point2D() };
		queryControlPoints(cp1);
		Point2D[] cp2 = { new Point2D(), new Point2D(), new Point2D() };
		otherBezier.queryControlPoints(cp2);

		double[] weights2 = { otherBezier.m_weights[0], otherBezier.m_weights[1], otherBezier.m_weights[2] };

		Point3D p1 = new Point3D();
		Point3D p2 = new Point3D();

		// Compares homogeneous forms (x*w, y*w, w) of each control point within tol, e.g. point
		// (2,3) with weight 2 becomes (4,6,2).
		for (int i = 0; i < 3; i++) {
			p1.setCoords(cp1[i].x * m_weights[i],
					cp1[i].y * m_weights[i],
					m_weights[i]);
			p2.setCoords(cp2[i].x * weights2[i],
					cp2[i].y * weights2[i],
					weights2[i]);
			if (!p1.isEqual(p2, tol)) {
				return false;
			}
		}

		return true;
	}

	@Override
	boolean _equalsImpl(Segment other) {
		boolean reversed = false;

		QuadraticRationalBezier otherBezier = (QuadraticRationalBezier) other;
		if (!m_cp.equals(otherBezier.m_cp)) {
			return false;
		}

		// This exact check compares only the middle control point and the weights, the same fields
		// that getHashCodeImpl_ mixes.
		for (int i = 0; i < 3; i++) {
			if (m_weights[i] != otherBezier.m_weights[i]) {
				return false;
			}
		}
		return true;
	}

	int getHashCodeImpl_() {
		// Seeds with 13 and folds in the control point's x and y, then the three weights in order,
		// so curves equal under the exact check hash alike.
		int hashCode = NumberUtils.hash(13, m_cp.x);
		hashCode = NumberUtils.hash(hashCode, m_cp.y);

		for (int i = 0; i < 3; i++) {
			hashCode = NumberUtils.hash(hashCode, m_weights[i]);
		}
		return hashCode;
	}

	boolean isMonotoneQuickAndDirty() {
		Point2D[] controlPoints = { new Point2D(), new Point2D(), new Point2D() };
		queryControlPoints(controlPoints);
		// Looks at the control points alone, ignoring the weights. It is a cheap test of the
		// control polygon, not of the exact curve.
		return QuadraticRationalBezierHelper.isXyMonotone_(controlPoints);
	}

	/**
	 * The single reset point after edits. Skipping it leaves stale special points behind, which
	 * the envelope and monotone splitting would then read.
	 */
	void afterCompletedModification() {
		QuadraticRationalBezierHelper.resetCachedValues(this);
	}

	@Override
	void endPointModified() {
		QuadraticRationalBezierHelper.resetCachedValues(this);
	}

	/**
	 * Sets the control point without the NaN or weight checks of setCpsAndWeights_, and then
	 * resets the cache.
	 */
	void setControlPoint1(Point2D cp) {
		m_cp.setCoords(cp);
		afterCompletedModification();
	}


	@Override
	double _calculateArea2DHelper(double xorg, double yorg) {
		throw new GeometryException("Not implemented yet");
	}

	@Override
	public Type getType() {
		return type;
	}

	// the coordinates of the control points are not affected
	void setWeights(double[] weights) {
		// Checks every weight before writing any of them, so a rejected array leaves the curve
		// unchanged.
		ExceptionHelpers.checkAndThrow(weights[1] >= 0 &&
				weights[0] > 0 && weights[2] > 0, "weights");

		for (int i = 0; i < 3; i++)
			m_weights[i] = weights[i];

		afterCompletedModification();
	}

	void queryWeights(double[] weights) {
		for (int i = 0; i < 3; i++)
			weights[i] = m_weights[i];
	}

	@Override
	public boolean normalizeAfterEndpointChange() {
		return false;
	}

	@Override
	public boolean isCurve() {
		return true;
	}

	void changeEndPoints(Point2D startPt, Point2D endPt) {
		// Returns early when both new endpoints equal the current ones, keeping the cache intact.
		if (startPt.isEqual(m_xStart, m_yStart)
				&& endPt.isEqual(m_xEnd, m_yEnd))
			return;

		// Checked against the old ends before they change. A control point sitting on an old
		// endpoint moves with it, and the start is checked first when both ends coincide.
		boolean cp0start = m_cp.isEqual(m_xStart, m_yStart);
		boolean cp0end = m_cp.isEqual(m_xEnd, m_yEnd);

		setStartXY(startPt);
		setEndXY(endPt);

		if (cp0start)
			m_cp.setCoords(startPt);
		else if (cp0end)
			m_cp.setCoords(endPt);

		// The call returns false for this curve type and its result is not used.
		normalizeAfterEndpointChange();
	}
}
