package com.esri.core.geometry;

final class ScanlineRasterizer {
	//
	// Inner classes and Interfaces
	//
	public static abstract class ScanCallback {
		/**
		 * pixels holds count triples (x0, x1, y). Only the first 3 * count entries are valid, and
		 * the array is overwritten after the call returns.
		 */
		public abstract void flush(int[] pixels, int count);
	}

	//
	// Edge list data
	//
	private AttributeStreamOfInt64 edgeX;
	private AttributeStreamOfInt64 edgeStep;
	/**
	 * Two ints per edge: prev at index 2*e, next at 2*e+1, with -1 meaning none.
	 */
	private AttributeStreamOfInt32 edgeLinks; // prev & next (8 bytes!)
	/**
	 * Bits 0-29 hold the remaining row count, and bit 30 holds the direction.
	 */
	private AttributeStreamOfInt32 edgeFlags; // shared by windingCount &
												// direction
	/**
	 * Buffer used for sorting new edges.
	 */
	private AttributeStreamOfInt32 sortBuffer;

	//
	// Scanline output (span) data.
	//
	private int[] spanBuffer;
	private int spanCount;
	private int edgeCount;

	//
	// Transformation & clipping
	//
	private Transformation2D transform;
	private Envelope2D clipBounds;
	private Envelope2D unclippedBounds; // clips vertically only

	/**
	 * Contains the indexes of the first inactive edge for each scanline.
	 */
	private int[] scanlineHeads; // sized at height

	/**
	 * Head of linked-list of active edges.
	 */
	private int activeHead;

	private int activeCount; // count of active edges

	private int minY;
	private int maxY;

	private int minX;
	private int maxX;

	/*
	 * Limit of the x coordinates, so they fit the fixed point representation.
	 */
	private int fixedLimit = ((1 << 27) - 1);
	private double fixedBound = fixedLimit;

	//
	// Metadata
	//
	private boolean buffersReady;
	private ScanCallback callback;
	private int width, height; // bound of the render target

	public ScanlineRasterizer() {
		minY = 0;
		maxY = 0;
		maxX = 0;
		minX = 0;
		width = 0;
		height = 0;
		activeHead = -1;
		buffersReady = false;
		spanCount = 0;
		unclippedBounds = new Envelope2D();
	}

	public void setRenderingSurface(int w, int h, ScanCallback callback) {
		width = w;
		height = h;
		this.callback = callback;
		// Pixel centres sit on integer coordinates, so the clip area extends half a pixel past
		// them on each side.
		clipBounds = new Envelope2D(-0.5, -0.5, width - 0.5, height - 0.5);
		// Vertical limits only. x is left unbounded here and handled separately in addSegment.
		unclippedBounds = new Envelope2D(NumberUtils.negativeInf(),
				clipBounds.ymin, NumberUtils.positiveInf(), clipBounds.ymax);
	}

	private void ensureBuffers() {
		if (scanlineHeads == null || scanlineHeads.length < height) {
			scanlineHeads = new int[height];
			for (int i = 0; i < height; i++)
				scanlineHeads[i] = -1;
		}

		// Initial capacity of the edge buffers.
		final int edgeCapacity = 256;
		if (!buffersReady) {
			buffersReady = true;
			edgeX = new AttributeStreamOfInt64(0);
			edgeX.reserve(edgeCapacity);
			edgeStep = new AttributeStreamOfInt64(0);
			edgeStep.reserve(edgeCapacity);
			edgeFlags = new AttributeStreamOfInt32(0);
			edgeFlags.reserve(edgeCapacity);
			edgeLinks = new AttributeStreamOfInt32(0);
			edgeLinks.reserve(edgeCapacity);
		}
	}

	//
	// Input edges and polygons
	//
	private void appendEdge(long x, long step, int prev, int next, int wc,
			boolean direction) {
		// After resetState sets edgeCount to 0, existing slots are overwritten, and the streams
		// grow only past their previous size.
		if (edgeX.size() == edgeCount) {
			edgeX.add(x);
			edgeStep.add(step);
			edgeLinks.add(prev);
			edgeLinks.add(next);
			edgeFlags.add(0);
			setEdgeFlags(edgeCount, wc, direction ? 1 : 0);
		} else {
			edgeX.write(edgeCount, x);
			edgeStep.write(edgeCount, step);
			edgeLinks.write(2 * edgeCount, prev);
			edgeLinks.write(2 * edgeCount + 1, next);
			setEdgeFlags(edgeCount, wc, direction ? 1 : 0);
		}
		++edgeCount;
	}

	private void addSegment(Point2D p1, Point2D p2) {
		Point2D a = new Point2D(p1.x, p1.y);
		Point2D b = new Point2D(p2.x, p2.y);
		// Records whether the input points were swapped. emitSpans counts this direction bit as +1
		// and its absence as -1 when filling by winding.
		boolean regorder = false;
		if (a.y > b.y) {
			regorder = true;
			// swap
			double x = a.x;
			double y = a.y;
			a.setCoords(b.x, b.y);
			b.setCoords(x, y);
		}

		transform.a(a, a);
		transform.a(b, b);

		// Check for vertical clipping
		if (a.y < clipBounds.ymin) {
			if (b.y < clipBounds.ymin)
				return;
		} else if (a.y > clipBounds.ymax && b.y > clipBounds.ymax) {
			return;
		}

		if (unclippedBounds.a(a, b) == 0)
			return;

		// An edge wholly left or right of the surface is kept, pinned one pixel outside, so it
		// still counts in winding and even-odd parity. addSpan later limits spans to the surface.
		if (a.x < clipBounds.xmin && b.x < clipBounds.xmin) {
			a.x = clipBounds.xmin - 1.0;
			b.x = clipBounds.xmin - 1.0;
		} else if (a.x > clipBounds.xmax && b.x > clipBounds.xmax) {
			a.x = clipBounds.xmax + 1.0;
			b.x = clipBounds.xmax + 1.0;
		}

		// Keeps x within the fixed point range before conversion.
		a.x = NumberUtils.snap(a.x, -fixedBound, fixedBound);
		b.x = NumberUtils.snap(b.x, -fixedBound, fixedBound);

		long leftX = toFixed(a.x);
		toFixed(a.y);
		toFixed(b.x);
		toFixed(b.y);

		int ay = (int) Math.round(a.y);
		int by = (int) Math.round(b.y);

		// A segment that starts and ends on the same row covers no rows and would give a zero
		// count, so it is dropped.
		if (ay == by)
			return;

		// Ensure all arrays are big enough, etc.
		ensureBuffers();

		minY = Math.min(ay, minY);
		maxY = Math.max(by, maxY);

		minY = NumberUtils.a(minY, 0, height - 1);
		maxY = NumberUtils.a(maxY, 0, height - 1);

		minX = Math.min((int) Math.round(a.x), minX);
		minX = Math.min((int) Math.round(b.x), minX);
		maxX = Math.max((int) Math.round(a.x), maxX);
		maxX = Math.max((int) Math.round(b.x), maxX);

		// The per-row x increment, dx/dy, is in fixed point and is added once per row by
		// advanceEdgeX.
		long step = toFixed((b.x - a.x) / (b.y - a.y));
		// Starts the edge at its x on the centre of row ay.
		leftX = toFixed(a.x + (ay - a.y) * ((b.x - a.x) / (b.y - a.y)));

		// Add to the edge table
		int nPrev = -1;
		// The winding field holds the number of rows the edge covers. With ay = 2 and by = 5, it
		// is activated on row 2, decremented to 2 and 1 on rows 3 and 4, and reaches 0 on row 5,
		// where it is dropped. The edge therefore fills rows 2, 3 and 4.
		int winding = by - ay;
		int start = ay;
		// The edge is pushed on the front of its start row's list, and only next links are
		// followed there. ay must be in 0..height-1 because it indexes scanlineHeads.
		int nAroundOld = scanlineHeads[start];
		scanlineHeads[start] = this.edgeCount;
		if (nAroundOld < 0)
			nPrev = -1;
		else {
			nPrev = nAroundOld;
			setPrevEdge(nAroundOld, this.edgeCount);
		}

		appendEdge(leftX, step, -1, nPrev, winding, regorder);
	}

	private void resetState() {
		// These start inverted so that a fill without edges leaves minY > maxY and scanRows visits
		// no rows.
		minY = height + 1;
		maxY = -1;
		minX = width + 1;
		maxX = -1;
		activeHead = -1;
		edgeCount = 0;
		activeCount = 0;
	}

	private void addFan(Point2D[] points, int len) {
		if (len < 3)
			return;

		resetState();

		Point2D start = points[0];
		Point2D prev = new Point2D(start.x, start.y);
		for (int i = 1; i < len; i++) {
			Point2D other = new Point2D(points[i].x, points[i].y);
			addSegment(prev, other);
			prev = other;
		}
		// Closes the ring from the last point back to the first.
		addSegment(prev, start);
	}

	private void addPath(MultiPathImpl path) {
		resetState();

		{
			SegmentIteratorImpl iter = path.querySegmentIterator();
			while (iter.nextPath()) {
				while (iter.hasNextSegment()) {
					Segment segment = iter.nextSegment();
					Geometry.Type type = segment.getType();
					// Only straight segments are accepted; any other segment type throws.
					if (type != Geometry.Type.LINE)
						throw new GeometryException("internal error");

					Point2D p1 = segment.a();
					Point2D p2 = segment.j();

					addSegment(p1, p2);
				}
			}
		}
	}

	//
	// Scan conversion
	//

	/**
	 * Walks through the active edge list and advances each edge to the next
	 * scanline. Dead edges are removed from the active edge list, updating the
	 * edge links and the head of the active edge chain.
	 * 
	 * @return true if the remaining active edges are no longer sorted by x.
	 */
	private boolean pruneEdges() {
		if (activeHead == -1)
			return false;

		boolean needsSort = false;
		int nextEdge = -1;
		int currentEdge = activeHead;
		while (currentEdge >= 0) {
			int prevEdge = getPrevEdge(currentEdge);
			nextEdge = getNextEdge(currentEdge);

			// If edge is dead, remove it
			if (!advanceIfAlive(currentEdge)) {
				// Remove from the active list
				if (prevEdge >= 0)
					setNextEdge(prevEdge, nextEdge);
				if (nextEdge >= 0)
					setPrevEdge(nextEdge, prevEdge);
				if (currentEdge == activeHead)
					activeHead = nextEdge;
				--activeCount;
			}
			// Flag a sort if the edges aren't sorted correctly.
			else if (prevEdge > -1 && getEdgeX(prevEdge) > getEdgeX(currentEdge)) {
				needsSort = true;
			}
			currentEdge = nextEdge;
		}
		return needsSort;
	}

	private void activateScanline(int scanline) {
		if (sortBuffer == null)
			sortBuffer = new AttributeStreamOfInt32(0);
		sortBuffer.a(false); // This is a temporary buffer.

		// Count the edges
		int ie = 0;
		int newEdgeCount = 0;
		int nextEdge = scanlineHeads[scanline];
		// Each visited head is reset here. scanRows covers every row from minY to maxY, so the
		// heads start empty for the next fill.
		scanlineHeads[scanline] = -1;
		while (nextEdge >= 0) {
			sortBuffer.add(nextEdge);
			++newEdgeCount;
			nextEdge = getNextEdge(nextEdge);
		}

		// Sort the edges
		sortBuffer.Sort(0, sortBuffer.size(), new ScanlineRasterizerEdgeComparer());

		int currentEdge = activeHead;
		if (currentEdge >= 0)
		{
			while (ie < newEdgeCount) {
				int newEdge = sortBuffer.read(ie);
				int cmp = compareEdgeX(newEdge, currentEdge);

				// Insert the new edge in front of the current edge, if it has
				// a smaller x.
				if (cmp < 0) {
					int prevCurrent = getPrevEdge(currentEdge);

					setPrevEdge(currentEdge, newEdge);
					setNextEdge(newEdge, currentEdge);
					setPrevEdge(newEdge, prevCurrent);

					// set the links for current edge
					if (prevCurrent == -1) // set the head if this is a new head...
						activeHead = newEdge;
					else
						setNextEdge(prevCurrent, newEdge);

					++ie;
				} else {
					int next = getNextEdge(currentEdge);
					if (next == -1)
						break;
					currentEdge = next;
				}
			}
		}

		// Dump any extra edges on to the end of the active edge linked list.
		while (ie < newEdgeCount) {
			int newEdge = sortBuffer.read(ie);
			if (currentEdge >= 0)
				setNextEdge(currentEdge, newEdge);
			else
				activeHead = newEdge;
			setPrevEdge(newEdge, currentEdge);
			setNextEdge(newEdge, -1);
			currentEdge = newEdge;
			++ie;
		}

		activeCount += newEdgeCount;

	}
	
	private void sortActiveEdges()
	{
		int nextEdge = activeHead;

		// copy active edges to a buffer
		if (sortBuffer == null)
			sortBuffer = new AttributeStreamOfInt32(0);
		// The buffer is sized from activeCount, which must equal the active list length.
		sortBuffer.resize(getActiveCount()); 
		int count = 0;
		while(nextEdge >= 0)
		{
			sortBuffer.write(count++, nextEdge);
			nextEdge = getNextEdge(nextEdge);
		}
		
		// Sort active edges by x coordinate.
		sortBuffer.Sort(0, count, new ScanlineRasterizerEdgeComparer());

		// Rebuild the active edge linked list in sorted order, starting with
		// the new head.
		activeHead = sortBuffer.read(0);
		int prevEdge = activeHead;
		setPrevEdge(activeHead,-1);
		for (int i = 1; i < count; i++) {
			int e = sortBuffer.read(i);
			setPrevEdge(e, prevEdge);
			setNextEdge(prevEdge, e);
			prevEdge = e;
		}
		setNextEdge(prevEdge, -1);
	}

	private void flushSpans() {
		if (spanCount == 0)
			return;
		callback.flush(spanBuffer, spanCount);
		spanCount = 0;
	}

	private void addSpan(int x0, int x1, int y) {
		if (spanBuffer == null)
			spanBuffer = new int[150]; // 50 spans max...
		
		// Spans lying wholly outside the visible range are skipped.
		if (x1 < 0 || x0 > width - 1)
			return;

		// make sure the x0, and x1 spans don't exceed the visible range.
		x0 = NumberUtils.a(x0, 0, width-1);
		x1 = NumberUtils.a(x1, 0, width-1);

		spanBuffer[spanCount * 3] = x0;
		spanBuffer[spanCount * 3 + 1] = x1;
		spanBuffer[spanCount * 3 + 2] = y;
		++spanCount;
		if (spanCount * 3 == spanBuffer.length)
			flushSpans();
	}

	private void emitSpans(int scanline, boolean asWinding) {
		if (activeHead == -1)
			return;

		int count = 0;
		int firstX = -this.fixedLimit;
		boolean inSpan = false;
		int nextEdge = activeHead;
		while (nextEdge >= 0) {
			int x = toPixel(getEdgeX(nextEdge));
			// Winding counts edges by direction; even-odd toggles
			if (asWinding)
				count += (getDirectionBit(nextEdge) != 0) ? 1 : -1;
			else	
				count = count == 0 ? 1 : 0;

			if (count != 0) {
				if (!inSpan)
					firstX = x;
				inSpan = true;
			} else {
				if (inSpan) {
					// Make sure we don't "run backwards".
					if (firstX < x)
						addSpan(firstX, x, scanline);
				}
				inSpan = false;
			}
			nextEdge = getNextEdge(nextEdge);
		}
	}

	//
	// Callable interface
	//
	public void fillMultiPath(MultiPathImpl polygon, boolean bWinding) {
		spanCount = 0;
		edgeCount = 0;
		addPath(polygon);

		scanRows(bWinding);
	}

	private void scanRows(boolean asWinding) {
		for (int scanline = minY; scanline <= maxY; scanline++) {
			// Sort here if front edge is not sorted.
			if (pruneEdges())
				sortActiveEdges();

			if (scanlineHeads[scanline] >= 0)
				activateScanline(scanline);

			if (activeHead >= 0)
				emitSpans(scanline, asWinding);
		}

		// Sends spans left over from the final rows.
		flushSpans();
	}

	public void fillConvexPolygon(Point2D[] points, int len) {
		spanCount = 0;
		edgeCount = 0;
		addFan(points, len);

		scanRows(false);

	}

	public void fillPoints(MultiPointImpl mpt, double radius) {
		throw new GeometryException("internal error");
	}

	//
	// Low level Active Edge buffer access
	//
	private int getActiveCount() {
		return activeCount;
	}

	private long getEdgeX(int edge) {
		return edgeX.read(edge);
	}

	private void setEdgeX(int edge, long x) {
		edgeX.write(edge, x);
	}

	private void advanceEdgeX(int edge) {
		edgeX.write(edge, edgeX.read(edge) + edgeStep.read(edge));
	}

	private long getEdgeStep(int edge) {
		return edgeStep.read(edge);
	}

	private void setEdgeStep(int edge, long stepX) {
		edgeStep.write(edge, stepX);
	}

	private int getPrevEdge(int edge) {
		return edgeLinks.read(2 * edge);
	}

	private void setPrevEdge(int edge, int prev) {
		edgeLinks.write(2 * edge, prev);
	}

	private int getNextEdge(int edge) {
		return edgeLinks.read(2 * edge + 1);
	}

	private void setNextEdge(int edge, int next) {
		edgeLinks.write(2 * edge + 1, next);
	}

	private int getWindingCount(int edge) {
		return edgeFlags.read(edge) & 0x3fffffff;
	}

	private int getDirectionBit(int edge) {
		return edgeFlags.read(edge) & 0x40000000;
	}

	private void setEdgeFlags(int edge, int wC, int direction) {
		edgeFlags.write(edge, (wC | (direction << 30)));
	}

	/**
	 * Subtracts one from the <i>windingCount</i> word for the edge.
	 * 
	 * @return If the result is zero, returns false.
	 */
	private boolean releaseEdge(int edge) {
		int v = edgeFlags.read(edge);
		int direction = v & 0x40000000;
		int windingCount = v & 0x3fffffff;
		windingCount -= 1; // Retire the edge
		if (windingCount == 0)
			return false;
		edgeFlags.write(edge, direction | windingCount);
		return true;
	}

	/**
	 * Subtracts one from the <i>windingCount</i> field. If the windingCount
	 * goes to zero, this returns false. Otherwise, it advances the X value by
	 * <i>stepX</i> and returns true.
	 * @param edge Edge index to advance.
	 * 
	 * @return If the result is zero, returns false.
	 */
	private boolean advanceIfAlive(int edge) {
		if (releaseEdge(edge)) {
			advanceEdgeX(edge);
			return true;
		}
		// else edge is dead, advancing does not matter
		return false;
	}

	/**
	 * Converts to fixed point with 31 fractional bits.
	 */
	private long toFixed(double v) {
		// Fixed point with 31 fractional bits, so 1.5 becomes 3 * 2^30 = 3221225472, and
		// fixedLimit 2^27 - 1 keeps |x| * 2^31 below 2^58, well inside a long.
		double radix = 1L << 31;
		return Math.round(radix * v);
	}

	/**
	 * Converts from fixed point with 31 fractional bits. Rounds fractional
	 * values.
	 */
	private int toPixel(long v) {
		// Adding half a unit before the arithmetic shift rounds half up: 1.5 gives 2, and -1.5
		// gives -1, because the shift floors negative values.
		return (int) ((v + (1L << 30)) >> 31);
	}

	public void setTransform(Transformation2D mul) {
		this.transform = mul;
	}

	/**
	 * Integer edge comparator.
	 * 
	 * @param ai
	 * @param bi
	 * @return 0 if equal, 1 if ai > bi, -1 if ai < bi
	 */
	int compareEdgeX(int ai, int bi) {
		long aj = this.edgeX.read(ai);
		long bj = edgeX.read(bi);
		return (aj < bj ? -1 : (aj > bj ? 1 : 0));
	}

	//
	// End of Main API
	//

	class ScanlineRasterizerEdgeComparer extends AttributeStreamOfInt32.IntComparator {
		@Override
		public int compare(int ai, int bi) {
			long aj = edgeX.read(ai);
			long bj = edgeX.read(bi);
			return (aj < bj ? -1 : (aj > bj ? 1 : 0));
		}
	}

}
