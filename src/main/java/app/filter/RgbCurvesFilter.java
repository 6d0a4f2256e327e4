/*
 * Shifts each color channel through curve-based lookup tables controlled by three signed strength
 * parameters. Six 256-entry curves are computed once in the constructor. Each apply stores the
 * strengths as weights, buildChannelTables combines weights and curves into one lookup table per
 * channel, and the native color map applies the three tables. The weights and tables are fields
 * reused across calls.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import filter.ImageFilter;
import app.filterbase.IntParam;
import app.stringkeys.ResourceUtils;
import lib.image.filter.jni.LNativeFilter;

public class RgbCurvesFilter extends ImageFilter {
	
	/**
	 * Curve tables filled once by initCurves. buildChannelTables picks between pairs of them by
	 * the sign of the matching weight.
	 */
	private final float greenPositiveCurve[] = new float[256];
	private final float greenNegativeCurve[] = new float[256];
	private final float redPositiveCurve[] = new float[256];
	private final float blueNegativeCurve[] = new float[256];
	private final float greenNegativeCurveTable[] = new float[256];
	private final float redNegativeCurve[] = new float[256];
	
	/**
	 * Three weights per channel, one for each stage in buildChannelTables. All are zero after
	 * construction.
	 */
	private final float redCurveWeights[] = new float[3];
	private final float greenCurveWeights[] = new float[3];
	private final float blueCurveWeights[] = new float[3];
	
	/**
	 * Per-channel output tables, rebuilt on every apply.
	 */
	private final int redTable[] = new int[256];
	private final int greenTable[] = new int[256];
	
	private final int blueTable[] = new int[256];
	
	public RgbCurvesFilter(Context context, String parentCategoryName, String categoryName) {
		super(context, parentCategoryName, categoryName);
		
		initCurves();
		resetCurveWeights();
		
		// Values are stored as tenths: a stored 250 displays as 25.0 and becomes a weight of 25.0
		// in apply.
		IntParam.ValueFormatter formatter = new IntParam.ValueFormatter() {
			@Override
			public String format(int v) {
				return "" + (v / 10.0f);
			}
		};
		
		IntParam param = null;
		
		param = new IntParam("Red", ResourceUtils.getString(context, 99), -1000, 1000, 0);
		param.setFormatter(formatter);
		addParam(param);
		
		param = new IntParam("Green", ResourceUtils.getString(context, 100), -1000, 1000, 0);
		param.setFormatter(formatter);
		addParam(param);
		
		param = new IntParam("Blue", ResourceUtils.getString(context, 101), -1000, 1000, 0);
		param.setFormatter(formatter);
		addParam(param);
	}
	
	private void buildChannelTables() {
		float[][] selectedRedCurves = new float[3][];
		float[][] selectedGreenCurves = new float[3][];
		float[][] selectedBlueCurves = new float[3][];
		
		// For each stage, a positive weight picks the first curve; a zero or negative weight picks
		// the second.
		selectedRedCurves[0] = (redCurveWeights[0] > 0.0f) ? redPositiveCurve : redNegativeCurve;
		selectedRedCurves[1] = (redCurveWeights[1] > 0.0f) ? greenNegativeCurve : greenNegativeCurveTable;
		selectedRedCurves[2] = (redCurveWeights[2] > 0.0f) ? greenPositiveCurve : blueNegativeCurve;
		selectedGreenCurves[0] = (greenCurveWeights[0] > 0.0f) ? redPositiveCurve : redNegativeCurve;
		selectedGreenCurves[1] = (greenCurveWeights[1] > 0.0f) ? greenNegativeCurve : greenNegativeCurveTable;
		selectedGreenCurves[2] = (greenCurveWeights[2] > 0.0f) ? greenPositiveCurve : blueNegativeCurve;
		selectedBlueCurves[0] = (blueCurveWeights[0] > 0.0f) ? redPositiveCurve : redNegativeCurve;
		selectedBlueCurves[1] = (blueCurveWeights[1] > 0.0f) ? greenNegativeCurve : greenNegativeCurveTable;
		selectedBlueCurves[2] = (blueCurveWeights[2] > 0.0f) ? greenPositiveCurve : blueNegativeCurve;
		
		for (int i = 0; i < 256; i++) {
			int r = i;
			
			// Each stage adds weight times curve value, truncates toward zero and clamps to
			// 0..255. Stage 0 indexes the curve by i; later stages index it by the value from the
			// previous stage.
			r = (int) (r + (redCurveWeights[0] * selectedRedCurves[0][i]));
			r = Math.min(Math.max(r, 0), 255);
			
			// Example with weight 25 at i = 127 and a zero stage-0 weight: greenNegativeCurve[127]
			// is 0.667, so r = (int)(127 + 16.675) = 143. A weight of -25 picks
			// greenNegativeCurveTable, which holds the same values, and gives 110.
			r = (int) (r + (redCurveWeights[1] * selectedRedCurves[1][r]));
			r = Math.min(Math.max(r, 0), 255);
			
			r = (int) (r + (redCurveWeights[2] * selectedRedCurves[2][r]));
			r = Math.min(Math.max(r, 0), 255);
			
			int g = i;
			g = (int) (g + (greenCurveWeights[0] * selectedGreenCurves[0][i]));
			g = Math.min(Math.max(g, 0), 255);
			
			g = (int) (g + (greenCurveWeights[1] * selectedGreenCurves[1][g]));
			g = Math.min(Math.max(g, 0), 255);
			
			g = (int) (g + (greenCurveWeights[2] * selectedGreenCurves[2][g]));
			g = Math.min(Math.max(g, 0), 255);
			
			int b = i;
			
			b = (int) (b + (blueCurveWeights[0] * selectedBlueCurves[0][i]));
			b = Math.min(Math.max(b, 0), 255);
			
			b = (int) (b + (blueCurveWeights[1] * selectedBlueCurves[1][b]));
			b = Math.min(Math.max(b, 0), 255);
			
			b = (int) (b + (blueCurveWeights[2] * selectedBlueCurves[2][b]));
			b = Math.min(Math.max(b, 0), 255);
			
			redTable[i] = r;
			greenTable[i] = g;
			blueTable[i] = b;
		}
	}
	
	private void initCurves() {
		// Initializes pre-computed curve tables
		for (int i = 0; i < 256; i++) {
			float i_0 = i; // Promote to float
			
			// Rises from 0.075 at i = 0 to 0.575 at i = 16 and about 1.016 at i = 255.
			float redPosVal = 1.075f - 1.0f / ((i_0 / 16.0f) + 1.0f);
			
			float v = (i_0 - 127.0f) / 127.0f;
			// Parabola in v, which runs from -1 to just over 1. It is 0 at i = 0, peaks at 0.667
			// at i = 127 and dips slightly below 0 at i = 255.
			float bluePosVal = 0.667f * (1.0f - (v * v));
			
			redPositiveCurve[i] = redPosVal;
			// redNegativeCurve and greenPositiveCurve store the rising curve reversed, so their
			// large values sit at the low end.
			redNegativeCurve[255 - i] = redPosVal;
			greenNegativeCurve[i] = bluePosVal;
			greenNegativeCurveTable[i] = bluePosVal;
			greenPositiveCurve[255 - i] = redPosVal;
			blueNegativeCurve[i] = redPosVal;
		}
	}
	
	private void resetCurveWeights() {
		for (int i = 0; i <= 2; ++i) {
			redCurveWeights[i] = 0.0f;
			greenCurveWeights[i] = 0.0f;
			blueCurveWeights[i] = 0.0f;
		}
	}
	
	@Override
	public Rect apply(Bitmap src, Bitmap dst, boolean preview) {
		float redWeight;
		float greenWeight;
		float blueWeight;
		
		// The parameters range over plus or minus 1000, so each weight lies within plus or minus
		// 100.
		redWeight = ((IntParam) getParam(0)).getValue() / 10.f;
		greenWeight = ((IntParam) getParam(1)).getValue() / 10.f;
		blueWeight = ((IntParam) getParam(2)).getValue() / 10.f;
		
		// Previews always use a blue weight of 50, whatever the Blue parameter holds.
		if (preview)
			blueWeight = 50;
		
		// Only index 1 of each weight array is written here.
		redCurveWeights[1] = redWeight;
		greenCurveWeights[1] = greenWeight;
		blueCurveWeights[1] = blueWeight;
		
		buildChannelTables();
		
		LNativeFilter.applyColorMapRGB(src, dst, redTable, greenTable, blueTable);
		
		return null;
	}
	
	@Override
	public int getFlags() {
		return 6151;
	}
}
