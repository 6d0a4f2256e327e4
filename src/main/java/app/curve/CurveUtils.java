/*
 * Builds 256-entry lookup tables for two per-channel tone adjustments: levels (an input range, a
 * gamma and an output range) and curves (control points joined by cubic Bezier segments). Each
 * table maps a 0..255 input code to an output code. LevelAdjust and CurvePoints set a dirty flag
 * when their setters run, and getLookupTable rebuilds the table only when that flag is set.
 * Channel arrays are indexed in CHANNEL_NAMES order, while the binary buffers store channels as
 * rgb, red, green, blue. The loaders read either a stream, through parseCurves or parseLevels, or
 * a settings entry, and they put new objects into the caller's array rather than changing the
 * existing ones.
 */
package app.curve;

import android.content.Context;
import android.graphics.PointF;
import android.net.Uri;

import app.compat2.UriStreams;
import app.database.SettingsDatabase;
import app.fs.StreamUtils;
import logging.Logger;
import lib.exception.LException;
import lib.exception.LFileFormatException;

import java.io.InputStream;
import java.util.Arrays;
import java.util.TreeMap;

public abstract class CurveUtils {

	/**
	 * Index order for every four-channel array here and the keys used in settings entries;
	 * encodeCurves, encodeLevels and the parsers map the binary order onto it through the sequence
	 * {3, 0, 1, 2}.
	 */
	public static final String[] CHANNEL_NAMES = {"red", "green", "blue", "rgb"};

	/**
	 * Holds one channel's levels on a 0..255 scale, plus a cached table that is rebuilt after any
	 * setValue, reset or parseValues call.
	 */
	public static class LevelAdjust {

		private float gamma;
		private float lowInput;
		/**
		 * Derived from gamma by updateGammaLinear and turned back into gamma by setValue(1, ...),
		 * so the two must change together.
		 */
		private float gammaLinear; // mGamma Float position
		private float highInput;
		private float lowOutput;
		private float highOutput;
		/**
		 * Reused by every getValues call, so a caller holding an earlier result sees it
		 * overwritten.
		 */
		private final float[] values = new float[5];
		private final int[] lut = new int[256];
		/**
		 * getLookupTable copies lut into this array on each call, so every returned table is this
		 * same instance, and the next call overwrites it.
		 */
		private final int[] lutCopy = new int[256];
		private boolean dirty = false;

		public LevelAdjust() {
			reset();
		}

		/**
		 * Puts gamma on a log scale around the middle of the input range. With low 0 and high 255,
		 * center is 127.5: gamma 1 gives 127.5, gamma 10 gives 0, and gamma 0.1 gives 255.
		 */
		private void updateGammaLinear() {
			float center = (this.highInput - this.lowInput) / 2.0f;
			this.gammaLinear = this.lowInput + center + center * (float) Math.log10(1.0f / this.gamma);
		}

		/**
		 * Maps each code through the input range, the gamma curve and the output range. With the
		 * default ranges and gamma 2, code 64 gives 0.251, then 0.251^0.5 = 0.501, then 0.501 *
		 * 255 rounded = 128.
		 */
		public synchronized int[] getLookupTable() {
			if (dirty && isIdentity()) {
				dirty = false;
				for (int i = 0; i < 256; i++) lut[i] = i;
			}
			if (dirty) {
				dirty = false;
				float val;

				for (int i = 0; i < 256; i++) {
					val = i / 255f;
					// When both input ends are equal, no division by zero happens; the code is
					// only shifted, and the clamp on the next line reduces it to 0 or 1.
					val = highInput == lowInput ? (val * 255 - lowInput) : (val * 255 - lowInput) / (highInput - lowInput);
					val = Math.min(Math.max(val, 0), 1);
					// A gamma of 0, which parseValues gives for an unparseable field, skips the
					// exponent so 1/gamma is never taken.
					if (gamma != 0) {
						val = (float) Math.pow(val, 1 / gamma);
					}
					// Handles an inverted output range: when highOutput is below lowOutput, the
					// result runs from lowOutput down to highOutput.
					val = highOutput >= lowOutput ? val * (highOutput - lowOutput) + lowOutput : lowOutput - val * (lowOutput - highOutput);
					val = Math.min(Math.max((int) (val + .5f), 0), 255);
					lut[i] = (int) val;
				}
			}

			System.arraycopy(lut, 0, lutCopy, 0, lut.length);

			return lutCopy;
		}

		/**
		 * Returns every setting as a 0..1 fraction in setValue index order, with the gamma slider
		 * position at index 1 instead of gamma itself.
		 */
		public float[] getValues() {
			values[0] = lowInput / 255f;
			values[1] = gammaLinear / 255f;
			values[2] = highInput / 255f;
			values[3] = lowOutput / 255f;
			values[4] = highOutput / 255f;
			return values;
		}

		/**
		 * Input and output values are rounded to whole codes. Gamma is cut, not rounded, to two
		 * decimals: 1.239 shows as 1.23.
		 */
		public String getValueString(int index) {
			if (index == 0) return "" + (int) (lowInput + .5f);
			else if (index == 1) return "" + ((int) (gamma * 100)) / 100f; // remove tailing after 2 digital places.
			else if (index == 2) return "" + (int) (highInput + .5f);
			else if (index == 3) return "" + (int) (lowOutput + .5f);
			else if (index == 4) return "" + (int) (highOutput + .5f);
			else return "";
		}

		/**
		 * Checks exact float equality, so an almost-default setting still counts as non-identity
		 * and gets its table computed.
		 */
		public boolean isIdentity() {
			return gamma == 1.0f && lowInput == 0 && highInput == 255 && lowOutput == 0 && highOutput == 255;
		}

		/**
		 * The index follows getValues order, and value is clamped to 0..1 and then scaled to
		 * 0..255. Moving an input end also moves the gamma slider so that gamma stays fixed.
		 */
		public void setValue(int index, float value) {
			value = Math.min(Math.max(value, 0), 1);
			if (index == 0) {
				this.lowInput = value * 255;
				updateGammaLinear();
			} else if (index == 1) {
				this.gammaLinear = value * 255;
				float center = (this.highInput - this.lowInput) / 2.0f;
				// Below a half-code center, which includes an inverted input range, the slider
				// moves but gamma is not updated, which keeps the division by center stable.
				if (center >= 0.5) {
					// Inverts updateGammaLinear and rounds to two decimals. With center 127.5,
					// slider 191.25 gives (191.25 - 127.5) / 127.5 = 0.5, and 1 / 10^0.5 = 0.316
					// is stored as 0.32.
					this.gamma = (float) Math.floor((float) (1 / Math.pow(10, (this.gammaLinear - (this.lowInput + center)) / center)) * 100f + .5f) / 100f;
				}
			} else if (index == 2) {
				this.highInput = value * 255;
				updateGammaLinear();
			} else if (index == 3) {
				this.lowOutput = value * 255;
			} else if (index == 4) {
				this.highOutput = value * 255;
			}
			// Set even for an unknown index, so the next getLookupTable call rebuilds the table
			// anyway.
			dirty = true;
		}

		public void reset() {
			gamma = 1.0f;
			lowInput = 0;
			gammaLinear = 127.5f;
			highInput = 255;
			lowOutput = 0;
			highOutput = 255;

			dirty = true;
		}

		/**
		 * Expects gamma,lowInput,highInput,lowOutput,highOutput, the format that toValueString
		 * writes. A string without exactly five parts leaves all fields unchanged, so an empty
		 * setting keeps the constructor defaults.
		 */
		public void parseValues(String values) {
			String[] parts = values.split(",");
			if (parts.length == 5) {
				float[] vs = new float[parts.length];
				for (int i = 0; i < vs.length; i++)
					try {
						vs[i] = Float.parseFloat(parts[i]);
					} catch (Exception ignored) {
						// One bad field becomes 0 and the others are still applied.
						vs[i] = 0;
					}
				gamma = vs[0];
				lowInput = vs[1];
				highInput = vs[2];
				lowOutput = vs[3];
				highOutput = vs[4];
				updateGammaLinear();
			}
			// Outside the five-part branch, so a rejected string still forces a rebuild.
			dirty = true;
		}

		public String toValueString() {
			return gamma + "," + lowInput + "," + highInput + "," + lowOutput + "," + highOutput;
		}

		@Override
		public String toString() {
			return "LevelLine: "
					+ "mGamma=" + gamma
					+ ",mLowInput=" + lowInput
					+ ",mGammaLinear=" + gammaLinear
					+ ",mHighInput=" + highInput
					+ ",mLowOutput=" + lowOutput
					+ ",mHighOutput=" + highOutput;
		}
	}

	/**
	 * Holds one channel's curve: n points in x order and, for each of the n - 1 segments, two
	 * Bezier control points. y runs downward, so y = 1 means output 0.
	 */
	public static class CurvePoints {

		private final PointF[] points; // 曲线控制点
		private final PointF[] inControls; // 入点(inPoint)
		private final PointF[] outControls; // 点右的出点（outPoint）
		private final int[] lut = new int[256];
		private final int[] lutCopy = new int[256];
		private boolean dirty = false;

		/**
		 * Fewer than two points are raised to two. All points start at the origin until reset or
		 * setPoints fills them in.
		 */
		public CurvePoints(int pointCount) {
			this.dirty = false;
			int count = Math.max(pointCount, 2);
			int segments = count - 1;
			this.points = new PointF[count];
			this.inControls = new PointF[segments];
			this.outControls = new PointF[segments];

			int i;
			for (i = 0; i < count; i++) {
				this.points[i] = new PointF();
			}

			for (i = 0; i < segments; i++) {
				this.inControls[i] = new PointF();
				this.outControls[i] = new PointF();
			}

		}

		/**
		 * Solves the tridiagonal system for spline control points: the first diagonal is 2, the
		 * inner diagonals are 4, the last is 3.5, and every off-diagonal is 1. It does a forward
		 * sweep and then back substitution. For one equation it returns rhs[0] / 2.
		 */
		private double[] solveTridiagonal(double[] rightHandSide) {
			int n = rightHandSide.length;
			double[] solutionSet = new double[n];
			double[] tempArray = new double[n];
			double value = rightHandSide[0] / 2.0;
			solutionSet[0] = value;

			// the divisor of each row depends on the one of the previous row
			double denominator = 2.0;
			int index;
			for (index = 1; index < n; ++index) {
				tempArray[index] = 1.0 / denominator;
				// Each pivot is the row's diagonal minus the multiplier left over from the row
				// above.
				denominator = (index < n - 1 ? 4.0 : 3.5) - tempArray[index];
				value = (rightHandSide[index] - solutionSet[index - 1]) / denominator;
				solutionSet[index] = value;
			}

			// Back substitution runs from the second-to-last row up to row 0, using the
			// multipliers saved in tempArray.
			for (index = 1; index < n; ++index) {
				solutionSet[n - index - 1] -= tempArray[n - index] * solutionSet[n - index];
			}

			return solutionSet;
		}

		/**
		 * Solves x and y separately so the curve is smooth where segments meet. Segment i's second
		 * control point is 2 * P[i+1] minus segment i+1's first control point.
		 */
		private void computeControlPoints() {
			int pointsOfCurve = this.points.length;
			double[] rightHandSide = new double[pointsOfCurve - 1];
			int index;
			PointF inPoint;
			double[] outPoint;
			// Two points give a straight line: the control points sit at one and two thirds, (2*p0
			// + p1)/3 and (p0 + 2*p1)/3. These are written into the existing objects.
			if (pointsOfCurve == 2) {
				inPoint = this.inControls[0];
				inPoint.x = (2.0F * this.points[0].x + this.points[1].x) / 3.0F;
				inPoint.y = (2.0F * this.points[0].y + this.points[1].y) / 3.0F;
				PointF outControl = this.outControls[0];
				outControl.x = 2.0F * inPoint.x - this.points[0].x;
				outControl.y = 2.0F * inPoint.y - this.points[0].y;
			} else {
				for (index = 1; index < pointsOfCurve - 1; ++index) {
					rightHandSide[index] = 4.0F * this.points[index].x + 2.0F * this.points[index + 1].x;
				}
				rightHandSide[0] = this.points[0].x + 2.0F * this.points[1].x;
				rightHandSide[pointsOfCurve - 2] = (8.0F * this.points[pointsOfCurve - 2].x + this.points[pointsOfCurve - 1].x) / 2.0f;
				outPoint = this.solveTridiagonal(rightHandSide);

				for (index = 1; index < pointsOfCurve - 1; ++index) {
					rightHandSide[index] = 4.0F * this.points[index].y + 2.0F * this.points[index + 1].y;
				}
				rightHandSide[0] = this.points[0].y + 2.0F * this.points[1].y;
				rightHandSide[pointsOfCurve - 2] = (8.0F * this.points[pointsOfCurve - 2].y + this.points[pointsOfCurve - 1].y) / 2.0f;
				double[] yControls = this.solveTridiagonal(rightHandSide);

				// With three or more points, every control entry is replaced with a new PointF, so
				// arrays returned earlier by getInControls or getOutControls still hold the old
				// points.
				for (index = 0; index < pointsOfCurve - 1; ++index) {
					this.inControls[index] = new PointF((float) outPoint[index], (float) yControls[index]);
					if (index < pointsOfCurve - 2) {
						this.outControls[index] = new PointF((float) (2.0F * this.points[index + 1].x - outPoint[index + 1]), (float) (2.0F * this.points[index + 1].y - yControls[index + 1]));
					} else {
						// The last segment's second control point is halfway between the last
						// point and that segment's first control point.
						this.outControls[index] = new PointF((float) (((double) this.points[pointsOfCurve - 1].x + outPoint[pointsOfCurve - 2]) / 2.0), (float) (((double) this.points[pointsOfCurve - 1].y + yControls[pointsOfCurve - 2]) / 2.0));
					}
				}
			}

		}

		/**
		 * Samples every segment into lut, using -1 to mark codes not hit yet, then fills the gaps.
		 * The returned array is the shared lutCopy, as in LevelAdjust.
		 */
		public synchronized int[] getLookupTable() {
			if (dirty && isIdentity()) {
				dirty = false;
				for (int i = 0; i < 256; i++) lut[i] = i;
			}

			if (dirty) {
				dirty = false;

				int pointNum = this.points.length;

				// Marks codes so that the gap filling below can tell which codes were never set by
				// sampling.
				for (int i = 0; i < 256; i++) lut[i] = -1;

				// build look-up table
				float t;
				float[] inPoints;
				float[] outPoints;
				int steps;
				float c0;
				float c1;
				float c2;
				float c3;
				int code;
				for (int i = 1; i < pointNum; i++) {
					// The segment is sampled at about two steps per output code, so every x code
					// between its ends is normally hit. If both ends share an x, steps is 0 and
					// only the start of the segment is sampled.
					steps = (int) ((this.points[i].x * 255 - this.points[i - 1].x * 255) * 2);

					inPoints = new float[]{this.points[i - 1].x, this.points[i].x, this.points[i - 1].y, this.points[i].y};
					outPoints = new float[]{this.inControls[i - 1].x, this.outControls[i - 1].x, this.inControls[i - 1].y, this.outControls[i - 1].y};

					for (int j = 0; j <= steps; j++) {
						t = steps == 0 ? 0 : (float) j / steps;
						c0 = (1 - t) * (1 - t) * (1 - t);
						// Together with the other lines this is the cubic Bernstein basis,
						// 3(1-t)^2 t for the first control point.
						c1 = (1 - t) * (3 * (1 - t)) * t;
						c2 = 3 * (1 - t) * t * t;
						c3 = t * t * t;
						int x = (int) ((c0 * inPoints[0] + c1 * outPoints[0] + c2 * outPoints[1] + c3 * inPoints[1]) * 255 + .5f);
						x = Math.min(Math.max(x, 0), 255);
						int y = (int) ((c0 * inPoints[2] + c1 * outPoints[2] + c2 * outPoints[3] + c3 * inPoints[3]) * 255 + .5f);
						y = Math.min(Math.max(y, 0), 255);
						// Flips y back, so a point with y = 0.2 stores output 204. If two samples
						// round to the same x, the later one wins.
						lut[x] = 255 - y;
					}
				}

				// Fills gaps between the first and last point. If the first code is unset, it
				// takes the next set value, or 0 if none is set. Later gaps repeat the value on
				// their left.
				code = Math.min(Math.max((int) (this.points[0].x * 255 + 0.5f), 0), 255);
				int tailCode = Math.min(Math.max((int) (this.points[pointNum - 1].x * 255 + 0.5f), 0), 255);
				// 边线插值

				if (this.lut[code] == -1) {
					int i;
					for (i = code + 1; i <= tailCode && this.lut[i] == -1; i++) {
					}
					if (i > tailCode) {
						this.lut[code] = 0;
					} else {
						this.lut[code] = this.lut[i];
					}
				}

				for (int i = code + 1; i <= tailCode; i++) {
					if (this.lut[i] == -1) {
						this.lut[i] = this.lut[i - 1];
					}
				}

				// Codes below the first point become all-white or all-black, depending on whether
				// the first point's output is above 128.
				c1 = this.lut[code] > 128 ? 255 : 0;

				for (int i = code - 1; i >= 0; i--) {
					this.lut[i] = (int) c1;
				}

				// Codes above the last point follow the same rule, based on the last point's
				// output.
				c2 = this.lut[tailCode] > 128 ? 255 : 0;

				for (int i = tailCode + 1; i < 256; i++) {
					this.lut[i] = (int) c2;
				}
			}

			System.arraycopy(lut, 0, lutCopy, 0, lut.length);

			return lutCopy;
		}

		/**
		 * These getters return the live arrays, so a caller that changes a point must call
		 * updateCurve before the new table is valid.
		 */
		public PointF[] getInControls() {
			return this.inControls;
		}

		public PointF[] getPoints() {
			return this.points;
		}

		public PointF[] getOutControls() {
			return this.outControls;
		}

		/**
		 * Identity means evenly spaced points on the falling diagonal; for 3 points that is (0,1),
		 * (0.5,0.5), (1,0).
		 */
		public boolean isIdentity() {
			int len = this.points.length;
			for (int i = 0; i < len; i++) {
				if (!(this.points[i].x == i / (float) (len - 1) && this.points[i].y == (len - 1 - i) / (float) (len - 1))) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Control points are recomputed before dirty is set, so the next table build uses the
		 * current points.
		 */
		public synchronized void updateCurve() {
			this.computeControlPoints(); // 计算贝塞尔曲线的控制点
			dirty = true;
		}

		public void reset() {
			for (int i = 0; i < this.points.length; i++) {
				// Spreads the points evenly along the identity diagonal, which is the layout
				// isIdentity checks for.
				this.points[i].set(i / ((float) this.points.length - 1), (this.points.length - 1 - i) / ((float) this.points.length - 1));
			}

			updateCurve();
		}

		/**
		 * Copies values into the existing point objects. The input must not be longer than the
		 * curve, and any extra curve points keep their old values.
		 */
		public void setPoints(PointF[] points) {
			for (int i = 0; i < points.length; i++) {
				this.points[i].set(points[i]);
			}

			updateCurve();
		}
	}


	/**
	 * index counts shorts, not bytes, and values are stored big-endian; 300 is written as bytes 1
	 * and 44.
	 */
	private static void writeShort(byte[] bytes, int index, int val) {
		bytes[(index *= 2)] = (byte) (val >> 8 & 255);
		bytes[index + 1] = (byte) (val & 255);
	}

	private static int readShort(byte[] bytes, int index) {
		index *= 2;
		return (bytes[index] & 255) << 8 | bytes[index + 1] & 255;
	}


	/**
	 * Writes 21 shorts (42 bytes): header 2, then five values per channel. The levels array must
	 * hold four entries.
	 */
	public static byte[] encodeLevels(LevelAdjust[] levels) {
		byte[] bytes = new byte[42];
		int index = 0;
		int[] sequence = new int[]{3, 0, 1, 2};
		writeShort(bytes, index++, 2);

		for (int n = 0; n < 4; n++) {
			int m = sequence[n];
			LevelAdjust level = levels[m];
			writeShort(bytes, index++, Math.min(Math.max(0, Math.round(level.lowInput)), 255));
			writeShort(bytes, index++, Math.min(Math.max(0, Math.round(level.highInput)), 255));
			writeShort(bytes, index++, Math.min(Math.max(0, Math.round(level.lowOutput)), 255));
			writeShort(bytes, index++, Math.min(Math.max(0, Math.round(level.highOutput)), 255));
			// Gamma is stored as hundredths clamped to 10..999, so 1.5 is written as 150 and 0.05
			// as 10.
			writeShort(bytes, index++, Math.min(Math.max(10, Math.round(level.gamma * 100.0F)), 999));
		}

		return bytes;
	}

	/**
	 * Sized for two header shorts plus four channels of a count and up to 20 point pairs: 2 + 4 *
	 * 41 = 166 shorts.
	 */
	public static byte[] encodeCurves(CurvePoints[] curves) {
		byte[] bytes = new byte[332];

		int index = 0;
		// parseCurves requires the first header value to equal 4 and the second to be at least 4.
		writeShort(bytes, index++, 4);
		writeShort(bytes, index++, 4);

		int[] sequeue = new int[]{3, 0, 1, 2};
		for (int n = 0; n < 4; n++) {
			int m = sequeue[n];
			PointF[] pts = curves[m].getPoints();
			writeShort(bytes, index++, pts.length);
			// each point is stored as output (inverted y) followed by input (x)
			for (PointF pt : pts) {
				int value = Math.round(255 - pt.y * 255);
				value = Math.min(Math.max(0, value), 255);
				writeShort(bytes, index++, value);
				value = Math.round(pt.x * 255);
				value = Math.min(Math.max(0, value), 255);
				writeShort(bytes, index++, value);
			}
		}

		// Trims to the bytes written; four 5-point channels give 2 + 4 * 11 = 46 shorts, or 92
		// bytes.
		bytes = Arrays.copyOf(bytes, index * 2);
		return bytes;
	}

	/**
	 * Fills newPoints with the existing points plus or minus some. The two ends are kept, and kept
	 * points are shared by reference, not copied.
	 */
	private static void resamplePoints(PointF[] points, PointF[] newPoints) {
		int orgSize = points.length;
		int newSize = newPoints.length;

		int index;
		if (newSize < orgSize) {
			PointF[] tempPoints = new PointF[orgSize];

			for (index = 0; index < orgSize; ++index) {
				tempPoints[index] = points[index];
			}

			// Each round removes the inner point whose neighbours are closest in x, which keeps
			// the curve's spread. The spacing sum is at most 2, so the start value of 2 is always
			// beaten.
			for (int count = orgSize; count > newSize; --count) {
				float minDistance = 2.0F;
				int removeIndex = 1;

				for (int index2 = 1; index2 < count - 1; ++index2) {
					float test = Math.abs(tempPoints[index2 - 1].x - tempPoints[index2].x) + Math.abs(tempPoints[index2 + 1].x - tempPoints[index2].x);
					if (test < minDistance) {
						removeIndex = index2;
						minDistance = test;
					}
				}

				for (index = removeIndex; index < count - 1; ++index) {
					tempPoints[index] = tempPoints[index + 1];
				}
			}

			for (index = 0; index < newSize; ++index) {
				newPoints[index] = tempPoints[index];
			}
		} else if (newSize > orgSize) {
			// Growing inserts midpoints, one at a time, into the widest x gap. For x 0, 0.5, 1 the
			// first gap wins the tie, so 0.25 is inserted.
			for (index = 0; index < orgSize; ++index) {
				newPoints[index] = points[index];
			}

			while (orgSize < newSize) {
				float maxdx = 0.0F;
				int maxdxIndex = 1;

				int preIndex;
				for (preIndex = 1; preIndex < orgSize; ++preIndex) {
					float dx = Math.abs(newPoints[preIndex - 1].x - newPoints[preIndex].x);
					if (dx > maxdx) {
						maxdxIndex = preIndex;
						maxdx = dx;
					}
				}

				preIndex = maxdxIndex - 1;
				PointF insertPoint = new PointF((newPoints[maxdxIndex].x + newPoints[preIndex].x) / 2.0F, (newPoints[maxdxIndex].y + newPoints[preIndex].y) / 2.0F);

				// Shifts the tail right one place to open the slot; newPoints has room because
				// orgSize is still below newSize.
				for (int j = orgSize; j > maxdxIndex; --j) {
					newPoints[j] = newPoints[j - 1];
				}

				newPoints[maxdxIndex] = insertPoint;
				++orgSize;
			}
		}

	}

	public static int getDefaultPointCount() {
		return 5;
	}

	/**
	 * Validates all four channels before building any of them, so on a false result the caller's
	 * array is unchanged. At least 44 bytes are needed: a 2-short header plus four 2-point
	 * channels.
	 */
	private static boolean parseCurves(CurvePoints[] points, byte[] buffer) {
		if (buffer == null) {
			return false;
		}
		int len = buffer.length;
		if (len % 2 != 0 || len < 44) {
			return false;
		}
		len /= 2;
		int position = 0;
		// len is now counted in shorts, to match readShort's index.
		if (readShort(buffer, position++) != 4) {
			return false;
		}
		if (readShort(buffer, position++) < 4) {
			return false;
		}

		int[] posArray = new int[]{3, 0, 1, 2};
		int[] position_array = new int[4];
		int[] counts_array = new int[4];

		int n, numP;

		// The first pass records where each channel's count sits and checks that its 2..20 points
		// fit in the buffer.
		for (int i = 0; i < 4; i++) {
			n = posArray[i];
			if (position >= len) {
				return false;
			}

			numP = readShort(buffer, position++);
			if (numP < 2 || numP > 20) {
				return false;
			}

			// position of the point count of this channel
			position_array[n] = position - 1;
			counts_array[n] = numP;

			position += numP * 2;
			if (position > len) {
				return false;
			}
		}

		for (int i = 0; i < 4; i++) {
			n = posArray[i];
			int startPos = position_array[n];
			int numPnts = counts_array[n];

			startPos += 1;
			PointF[] results = new PointF[numPnts];
			for (int ii = 0; ii < numPnts; ii++) {
				int inner_pos = ii * 2 + startPos;
				float x = readShort(buffer, inner_pos + 1);
				x = Math.min(Math.max(0, (int) x), 255);
				// Each pair is stored as output then input; the output is flipped to the downward
				// y that CurvePoints uses.
				float y = 255 - readShort(buffer, inner_pos);
				y = Math.min(Math.max(0, (int) y), 255);

				results[ii] = new PointF(x / 255.0f, y / 255.0f);
			}

			points[n] = new CurvePoints(numPnts);
			points[n].setPoints(results);
		}

		return true;
	}

	/**
	 * Only the first read of up to 1024 bytes is parsed, which is more than the 332 bytes of the
	 * largest encoded curve set. A buffer that parseCurves rejects raises a format error.
	 */
	public static void loadCurves(CurvePoints[] mCurve, Context context, Uri uri) throws LException {
		InputStream inputStream = null;
		try {
			inputStream = UriStreams.openInputStream2(context, uri);
			byte[] buffer = new byte[1024];
			int len = inputStream.read(buffer);
			if (len > 0) {
				byte[] tempBuffer = new byte[len];
				System.arraycopy(buffer, 0, tempBuffer, 0, len);
				if (parseCurves(mCurve, tempBuffer)) {
					return;
				}
			}

			throw new LFileFormatException("ACV", uri.toString());
		} catch (Exception | OutOfMemoryError e) {
			Logger.error(e);
			throw LException.wrap(e);
		} finally {
			// Closes the stream on success and on every failure path.
			if (inputStream != null) StreamUtils.closeQuietly(inputStream);
		}
	}

	// 从config中加载curve
	public static void loadCurvesFromConfig(CurvePoints[] curves, SettingsDatabase.PresetEntry config) {
		// Each value is a comma-separated list of x:y pairs, as curvesToConfig writes them. Values
		// made only of commas split into nothing, and that channel's entry is left as it was.
		int index = 0;
		while (index < 4) {
			// A missing key gives an empty string, which splits into one empty element; that
			// channel gets an identity curve.
			String[] str = config.getString(CHANNEL_NAMES[index], "").split(",");

			if (str.length == 1 && str[0].isEmpty()) {
				curves[index] = new CurvePoints(2);
				curves[index].reset();
			} else if (str.length > 0) {
				PointF[] points = new PointF[str.length];

				int pointIndex = 0;
				while (pointIndex < points.length) {
					String[] point = str[pointIndex].split(":");
					float x = .0f, y = .0f;
					// An entry without a colon, or with an unparseable number, becomes 0. A single
					// pair still gives a 2-point curve whose second point stays at the origin.
					if (point.length >= 2) {
						try {
							x = Float.parseFloat(point[0]);
						} catch (Exception ignored) {
							x = 0;
						}
						try {
							y = Float.parseFloat(point[1]);
						} catch (Exception ignored) {
							y = 0;
						}
					}
					points[pointIndex] = new PointF(x, y);
					++pointIndex;
				}

				// Clamps points to the unit square and makes x non-decreasing: in
				// 0:1,0.6:0.4,0.5:0 the third x becomes 0.6.
				pointIndex = 0;
				while (pointIndex < points.length) {
					points[pointIndex].x = Math.min(1f, Math.max(0f, points[pointIndex].x));
					points[pointIndex].y = Math.min(1f, Math.max(0f, points[pointIndex].y));
					if (pointIndex > 0) {
						if (points[pointIndex].x < points[pointIndex - 1].x) {
							points[pointIndex].x = points[pointIndex - 1].x;
						}
					}
					++pointIndex;
				}

				curves[index] = new CurvePoints(points.length);
				curves[index].setPoints(points);
			}
			++index;
		}
	}

	/**
	 * Accepts channel 0..3 and 2..20 points, and returns false when nothing changes. The channel
	 * gets a new CurvePoints object, so references to the old one keep the old curve.
	 */
	public static boolean resampleCurve(CurvePoints[] mCurves, int n, int points) {
		if (n >= 0 && n < 4 && points >= 2 && points <= 20) {
			PointF[] curveOfPoints = mCurves[n].getPoints();
			if (points == curveOfPoints.length) {
				return false;
			} else {
				PointF[] newPoints = new PointF[points];
				resamplePoints(curveOfPoints, newPoints);
				mCurves[n] = new CurvePoints(points);

				mCurves[n].setPoints(newPoints);

				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * value is either one integer for all channels, or name=count pairs joined by &; counts not
	 * given stay at the default 5. A lone red=5 has no &, fails as an integer, and leaves all
	 * counts at 5.
	 */
	public static void applyPointCounts(CurvePoints[] curves, String value) {
		int[] params = new int[4];

		for (int i = 0; i < params.length; i++) params[i] = getDefaultPointCount();

		if (value != null) {
			String[] p = value.split("&");

			if (p.length == 1) {
				try {
					int pos = Integer.parseInt(p[0]);
					for (int i = 0; i < params.length; i++) params[i] = pos;
				} catch (Exception ignored) {
				}
			} else if (p.length > 1) {
				TreeMap<String, String> configTree = new TreeMap<>();
				int equalPosition;
				for (String s : p) {
					// Splits at the first =, and skips blank entries and entries that start with
					// =.
					if ((s = s.trim()).length() > 0 && (equalPosition = s.indexOf("=")) > 0) {
						configTree.put(s.substring(0, equalPosition).trim(), s.substring(equalPosition + 1).trim());
					}
				}

				for (int i = 0; i < params.length; i++) {
					value = configTree.get(CHANNEL_NAMES[i]);
					if (value != null) {
						try {
							params[i] = Integer.parseInt(value);
						} catch (Exception ex) {
							Logger.error(ex);
						}
					}
				}
			}
		}

		// Counts outside 2..20 are ignored by resampleCurve. params holds four entries, so curves
		// must not hold more.
		for (int i = 0; i < curves.length; i++) {
			resampleCurve(curves, i, params[i]);
		}
	}

	/**
	 * Only the header value 2 and the 42-byte minimum are checked; each field is clamped instead
	 * of rejected. Every channel is replaced by a new LevelAdjust.
	 */
	public static boolean parseLevels(LevelAdjust[] levels, byte[] buffer) {
		if (buffer == null) {
			return false;
		} else if (buffer.length < 42) {
			return false;
		} else {
			int position = 0;
			if (readShort(buffer, position++) != 2) {
				return false;
			} else {
				int[] channel_array = new int[]{3, 0, 1, 2};
				for (int i = 0; i < 4; i++) {
					int channel = channel_array[i];
					int lowInput = readShort(buffer, position++);
					lowInput = Math.min(Math.max(0, lowInput), 255);
					int highInput = readShort(buffer, position++);
					highInput = Math.min(Math.max(0, highInput), 255);
					int lowOutput = readShort(buffer, position++);
					lowOutput = Math.min(Math.max(0, lowOutput), 255);
					int highOutput = readShort(buffer, position++);
					highOutput = Math.min(Math.max(0, highOutput), 255);
					// Gamma is stored in hundredths, so 150 is read as 1.5, then clamped to
					// 0.10..9.99.
					float gamma = readShort(buffer, position++);
					gamma = gamma / 100f;
					gamma = Math.min(Math.max(.10f, gamma), 9.99f);

					levels[channel] = new LevelAdjust();
					// Goes through parseValues so that gammaLinear and the dirty flag are set up
					// the same way as for settings strings.
					levels[channel].parseValues(gamma + "," + lowInput + "," + highInput + "," + lowOutput + "," + highOutput);
				}

				return true;
			}
		}
	}

	/**
	 * Reads like loadCurves; 1024 bytes is more than the 42 that parseLevels needs.
	 */
	public static void loadLevels(LevelAdjust[] levels, Context context, Uri uri) throws LException {
		InputStream inputStream = null;
		try {
			inputStream = UriStreams.openInputStream2(context, uri);
			byte[] buffer = new byte[1024];
			int len = inputStream.read(buffer);
			if (len > 0) {
				byte[] tempBuffer = new byte[len];
				System.arraycopy(buffer, 0, tempBuffer, 0, len);
				if (parseLevels(levels, tempBuffer)) {
					return;
				}
			}

			throw new LFileFormatException("ALV", uri.toString());
		} catch (Exception | OutOfMemoryError e) {
			Logger.error(e);
			throw LException.wrap(e);
		} finally {
			if (inputStream != null) StreamUtils.closeQuietly(inputStream);
		}

	}

	/**
	 * A missing key gives an empty string, which parseValues rejects, so that channel keeps the
	 * identity defaults.
	 */
	public static void loadLevelsFromConfig(LevelAdjust[] levels, SettingsDatabase.PresetEntry config) {
		for (int i = 0; i < 4; i++) {
			levels[i] = new LevelAdjust();
			levels[i].parseValues(config.getString(CHANNEL_NAMES[i], ""));
		}
	}

	/**
	 * Writes pairs such as red=5&green=5&blue=5&rgb=5, the multi-channel form that
	 * applyPointCounts reads.
	 */
	public static String formatPointCounts(CurvePoints[] curves) {
		String result = "";

		for (int i = 0; i < curves.length; i++)
			result += (i > 0 ? "&" : "") + CHANNEL_NAMES[i] + "=" + curves[i].getPoints().length;

		return result;
	}

	/**
	 * Stores each channel as x:y pairs in the form loadCurvesFromConfig parses.
	 */
	public static SettingsDatabase.PresetEntry curvesToConfig(CurvePoints[] curves) {
		SettingsDatabase.PresetEntry result = new SettingsDatabase.PresetEntry();

		for (int i = 0; i < 4; i++) {
			PointF[] pointfs = curves[i].getPoints();
			String pointsS = "";
			for (int j = 0; j < pointfs.length; j++) {
				pointsS += (j > 0 ? "," : "") + pointfs[j].x + ":" + pointfs[j].y;
			}
			result.putString(CHANNEL_NAMES[i], pointsS);
		}

		return result;
	}

	/**
	 * Each value is the five-field string that parseValues reads back.
	 */
	public static SettingsDatabase.PresetEntry levelsToConfig(LevelAdjust[] levels) {
		SettingsDatabase.PresetEntry config = new SettingsDatabase.PresetEntry();

		for (int i = 0; i < 4; i++) {
			config.putString(CHANNEL_NAMES[i], levels[i].toValueString());
		}

		return config;
	}

	/**
	 * Builds new curves from the entry, so each returned table belongs to its own object and is
	 * not shared with other callers.
	 */
	public static int[][] buildCurveTables(SettingsDatabase.PresetEntry config) {

		CurvePoints[] mCurve = new CurvePoints[4];

		CurveUtils.loadCurvesFromConfig(mCurve, config);
		int[][] maps = new int[4][];
		for (int i = 0; i < 4; i++) {
			maps[i] = mCurve[i].getLookupTable();
		}
		return maps;
	}

	/**
	 * Uses the same per-channel parsing as loadLevelsFromConfig; channels with missing or
	 * malformed values give identity tables.
	 */
	public static int[][] buildLevelTables(SettingsDatabase.PresetEntry config) {
		LevelAdjust[] mLevel = new LevelAdjust[4];

		for (int i = 0; i < mLevel.length; i++) {
			mLevel[i] = new LevelAdjust();
			mLevel[i].parseValues(config.getString(CHANNEL_NAMES[i], ""));
		}

		int[][] maps = new int[4][];
		for (int i = 0; i < 4; i++) {
			maps[i] = mLevel[i].getLookupTable();
		}
		return maps;
	}
}
