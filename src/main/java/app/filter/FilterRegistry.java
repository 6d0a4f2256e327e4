/*
 * Builds the fixed list of image filters the app offers, each with an internal name and a label
 * looked up through ResourceUtils. Every call to createFilters creates new filter objects bound to
 * the given context. getFilterCount reports the same number as the length of the array that
 * createFilters fills, so adding or removing a filter means changing both.
 */
package app.filter;

import android.content.Context;

import filter.ImageFilter;
import filterkit.CopyFilter;

import app.stringkeys.ResourceUtils;

/**
 * Abstract and holding only static members, so it is used through the class itself and cannot be
 * instantiated directly.
 */
public abstract class FilterRegistry {
    /**
     * Must equal the length of the array built by createFilters; both are 46.
     */
    public static int getFilterCount() {
        return 46;
    }

    /**
     * The array slot is the filter's position in the list; every slot from 0 to 45 is assigned, so
     * no entry is null.
     */
    public static ImageFilter[] createFilters(final Context context) {
        final ImageFilter[] filters = new ImageFilter[46];
        filters[0] = new CopyFilter(context, "CopyFilter", ResourceUtils.getString(context, 520));
        filters[1] = new GammaFilter(context, "GammaCorrectionFilter", ResourceUtils.getString(context, 521));
        filters[2] = new BrightnessFilter(context, "BrightnessFilter", ResourceUtils.getString(context, 481));
        filters[3] = new LevelsYFilter(context, "HistogramAutoContrastFilter", ResourceUtils.getString(context, 522));
        filters[4] = new LevelsRgbFilter(context, "HistogramAutoToneFilter", ResourceUtils.getString(context, 523));
        filters[5] = new ColorAdjustFilter(context, "ColorCorrectionFilter", ResourceUtils.getString(context, 524));
        filters[6] = new VibranceFilter(context, "VibranceFilter", ResourceUtils.getString(context, 525));
        filters[7] = new RgbCurvesFilter(context, "ColorBalanceFilter", ResourceUtils.getString(context, 526));
        // Its constructor adds one ChannelMixerOption per output channel, red, green and blue, as
        // parameters 0 to 2.
        filters[8] = new ChannelMixerFilter(context, "ChannelMixerFilter", ResourceUtils.getString(context, 527));
        filters[9] = new ColorSplashHueFilter2(context, "ColorSplashFilter", ResourceUtils.getString(context, 528));
        filters[10] = new ColorSplashBrushFilter(context, "ColorSplashBrushFilter", ResourceUtils.getString(context, 529));
        filters[11] = new ColorSplashPointFilter(context, "ColorReplaceFilter", ResourceUtils.getString(context, 530));
        filters[12] = new ColorSplashHueFilter(context, "ColorReplace2Filter", ResourceUtils.getString(context, 531));
        // Slots 13 and 14 reuse the labels of slots 11 and 12 with " (RGB)" appended to tell them
        // apart.
        filters[13] = new ColorSplashRgbFilter2(context, "ColorReplaceRgbFilter", ResourceUtils.getString(context, 530) + " (RGB)");
        filters[14] = new ColorSplashRgbFilter(context, "ColorReplaceRgb2Filter", ResourceUtils.getString(context, 531) + " (RGB)");
        // Registered as "BucketFillFilter"; its fills are replayed from a list of at most four
        // committed seeds.
        filters[15] = new FloodFillFilter(context, "BucketFillFilter", ResourceUtils.getString(context, 532));
        filters[16] = new GammaLutFilter(context, "ColorDodgeFilter", ResourceUtils.getString(context, 533));
        filters[17] = new ContrastLutFilter(context, "ColorBurnFilter", ResourceUtils.getString(context, 534));
        filters[18] = new ColorMapFilter(context, "ColorVividLightFilter", ResourceUtils.getString(context, 535));
        filters[19] = new ColorBlendFilter(context, "BlendColorFilter", ResourceUtils.getString(context, 536));
        filters[20] = new BlendModeFilter(context, "FillFilter", ResourceUtils.getString(context, 537));
        filters[21] = new BloomFilter(context, "BloomFilter", ResourceUtils.getString(context, 538));
        filters[22] = new DiffuseFilter(context, "DiffuseFilter", ResourceUtils.getString(context, 539));
        filters[23] = new SharpenFilter(context, "SharpenFilter", ResourceUtils.getString(context, 540));
        filters[24] = new UnsharpMaskFilter(context, "UnsharpMaskFilter", ResourceUtils.getString(context, 541));
        filters[25] = new BlurFilter(context, "BlurFilter", ResourceUtils.getString(context, 542));
        filters[26] = new SmartBlurFilter(context, "SmartBlurFilter", ResourceUtils.getString(context, 543));
        filters[27] = new ZoomBlurFilter(context, "ZoomBlurFilter", ResourceUtils.getString(context, 544));
        filters[28] = new SketchFilter(context, "SketchFilter", ResourceUtils.getString(context, 546));
        filters[29] = new OilPaintFilter(context, "OilPaintFilter", ResourceUtils.getString(context, 547));
        filters[30] = new CrossProcessFilter(context, "CrossProcessFilter", ResourceUtils.getString(context, 548));
        // Applies a sigmoid curve through a color map, then a vignette.
        filters[31] = new LomoFilter(context, "LomoFilter", ResourceUtils.getString(context, 549));
        // A DesaturateFilter registered under the name "SepiaFilter"; the name string each
        // constructor receives need not match its class.
        filters[32] = new DesaturateFilter(context, "SepiaFilter", ResourceUtils.getString(context, 550));
        // Scales a fixed color matrix by its Amount parameter.
        filters[33] = new LightFilter(context, "LightFilter", ResourceUtils.getString(context, 551));
        filters[34] = new ContrastFilter(context, "BlackAndWhiteHighContrastFilter", ResourceUtils.getString(context, 552));
        filters[35] = new LevelsFilter(context, "PosterizeFilter", ResourceUtils.getString(context, 553));
        filters[36] = new ColorFillFilter(context, "EraserFilter", ResourceUtils.getString(context, 149));
        filters[37] = new OpacityFilter(context, "OpcityFilter", ResourceUtils.getString(context, 554));
        filters[38] = new ImageOverlayFilter(context, "OverlayFilter", ResourceUtils.getString(context, 555));
        // Pixelates with a block size derived from the shorter image side.
        filters[39] = new MosaicFilter(context, "MosaicFilter", ResourceUtils.getString(context, 556));
        filters[40] = new SobelFilter(context, "EdgeFilter", ResourceUtils.getString(context, 557));
        filters[41] = new SobelColorFilter(context, "EdgeColorFilter", ResourceUtils.getString(context, 558));
        filters[42] = new ConvolutionFilter(context, "EmbossFilter", ResourceUtils.getString(context, 559));
        filters[43] = new DesaturateFilter2(context, "GrayFilter", ResourceUtils.getString(context, 560));
        filters[44] = new InvertFilter(context, "InvertFilter", ResourceUtils.getString(context, 561));
        filters[45] = new SwapFilter(context, "SwapFilter", ResourceUtils.getString(context, 562));
        return filters;
    }
}
