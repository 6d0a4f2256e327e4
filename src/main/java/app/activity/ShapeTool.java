/*
 * Crops each image of a batch in one of three modes: a rectangle of fixed size placed by X/Y or by
 * one of nine anchors, insets cut from the four edges, or the largest region of a given aspect
 * ratio placed by an anchor. Any of the three can then be trimmed to a centred circle. onRun
 * builds the option panel from the fields, getTitle reads the panel back into the fields and
 * validates them, and processBitmap uses the fields on each bitmap. processBitmap works out the
 * rectangle in original-image pixels and then scales it to the bitmap it receives. The four
 * setting callbacks copy fields to and from a preset: onSettingLoaded and onSettingReset move
 * every field, while onSettingRemoved and onSettingApplied move only the current mode's fields
 * plus the circle flag.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.google.android.material.textfield.TextInputLayout;

import app.database.SettingsDatabase;
import app.storage2.FormatUtils;
import app.storage2.TemplateFormatter;
import app.resources3.DrawableIds;
import app.resources3.ViewIds;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.widget.AlertDialogController;
import lib.widget.ViewUtils;
import app.stringkeys.ResourceUtils;
import app.shape.Alignment;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The fields for all three modes live side by side, so a mode switch in the panel keeps the other
 * modes' values, and the settings callbacks can store them all.
 */
public class ShapeTool extends BatchTask {

	// 矩形裁剪
	private int cropX = 0;

	private int cropY = 0;

	private int cropWidth = 0;

	private int cropHeight = 0;

	/**
	 * -1 means use cropX/cropY as given. Values 0..8 pick an anchor on a 3x3 grid read row by row
	 * (0 top-left, 4 centre, 8 bottom-right) that replaces X/Y in processBitmap. Any other value
	 * also keeps X/Y, because the Size switch has no default branch.
	 */
	private int cropPosition = -1;

	// 框裁剪
	private int cropLeft = 0;

	/**
	 * Together with cropLeft, these are distances trimmed inward from each edge of the original
	 * image, not coordinates; e.g. right 150 removes the last 150 columns.
	 */
	private int cropTop = 0;

	private int cropRight = 0;

	private int cropBottom = 0;

	// 宽高比裁剪
	private int ratioWidth = 1;

	/**
	 * In Ratio mode, processBitmap divides by both ratio fields, so they must be positive there;
	 * getTitle rejects zero or negative values typed into the panel.
	 */
	private int ratioHeight = 1;

	/**
	 * Uses the same 0..8 grid as cropPosition; any value outside it lands in processBitmap's
	 * default branch, which centres the region.
	 */
	private int ratioPosition = 4;

	/**
	 * Applies after any mode has found its rectangle: the longer side is trimmed to make a centred
	 * square, and a circle is drawn into it.
	 */
	private boolean circular = false;

	// 裁剪模式
	private String mode;

	/**
	 * Reused by every processBitmap call; the circle branch sets a shader and clears it again
	 * before returning.
	 */
	private final Paint paint;

	/**
	 * 创建类
	 *
	 * @param context 上下文
	 */
	public ShapeTool(Context context, String name, String ext) {
		super(context, name, ext);

		// 创建画笔
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setFilterBitmap(true);

		paint.setStyle(Paint.Style.FILL);

		// Opaque white keeps the paint's alpha at full, so the bitmap shader used for circles is
		// not faded.
		paint.setColor(0xFFFFFFFF);
	}

	/**
	 * The id set on the inner EditText is what getTitle later finds with findViewById.
	 * TYPE_CLASS_NUMBER without the signed flag accepts digits only. next chooses whether the
	 * keyboard action moves to the following field or finishes input.
	 */
	private TextInputLayout createNumberField(Context context, int id, int value, String label, boolean next) {
		TextInputLayout inputLayout = ViewUtils.createTextInputLayout(context);
		inputLayout.setHint(label);

		EditText editText = inputLayout.getEditText();
		Objects.requireNonNull(editText).setId(id);

		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		ViewUtils.setImeAction(editText, next ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);

		editText.setText(String.valueOf(value));
		ViewUtils.moveCursorToEndPosted(editText);

		return inputLayout;
	}

	/**
	 * Lists the preset ratios plus the saved ones in the stored order. A tap copies the chosen
	 * width and height into the two given text fields; nothing else changes until getTitle reads
	 * those fields.
	 */
	private void showRatioPicker(Context context, EditText editText1, EditText editText2) {
		// 添加宽高比
		ArrayList<CropRatio> ratioList = new ArrayList<>();
		ratioList.addAll(CropRatio.getPresets());

		// Taken before the saved ratios are appended, so it counts presets only.
		int presetCount = ratioList.size();
		ratioList.addAll(CropRatio.loadSavedRatios());

		int totalCount = ratioList.size();
		CropRatio[] ratios = ratioList.toArray(new CropRatio[totalCount]);
		CropRatio[] sortedRatios = new CropRatio[totalCount];

		// The stored order string, with empty as the default, is passed on with the preset count
		// so the ratios can be arranged into sortedRatios.
		String order = SettingsDatabase.getInstance().getString("Crop.CropRatioOrder", "");

		// presetCount 指示共包含多少预设比例
		CropRatio.showRatioSelector(order, ratios, sortedRatios, presetCount);

		// 创建对话对象
		AlertDialogController dialog = new AlertDialogController(context);
		dialog.setTitle2(getString(686));
		// Button 1 gets this label; its listener below only dismisses the dialog.
		dialog.setButtonText(1, ResourceUtils.getString(context, 52));

		// 添加宽高比选项, 只保留宽高均为正数的比例
		ArrayList<AlertDialogController.ListItem> items = new ArrayList<>();
		// Every slot of sortedRatios is read, so it must be filled for all totalCount entries.
		// Kept ratios are packed into the front of ratios with k, so list index which maps to
		// ratios[which]. k never passes i, and reads come from sortedRatios, so overwriting ratios
		// is harmless. Example: sorted 1:1, 0:3, 4:3 leaves ratios[0]=1:1 and ratios[1]=4:3.
		for (int i = 0, k = 0; i < totalCount; i++) {
			CropRatio ratio = sortedRatios[i];

			int width = ratio.getWidth();
			int height = ratio.getHeight();

			if (width <= 0 || height <= 0) {
				continue;
			}

			items.add(new AlertDialogController.ListItem(FormatUtils.formatRatioInt(width, height)));
			ratios[k++] = ratio;
		}

		// -1 leaves no item preselected.
		dialog.setSingleChoiceItems(items, -1);

		dialog.setItemListener(new AlertDialogController.OnItemClickListener() {

			@Override
			public void onItemClick(AlertDialogController dialog, int which) {
				dialog.dismiss();

				editText1.setText(String.valueOf(ratios[which].getWidth()));
				editText2.setText(String.valueOf(ratios[which].getHeight()));
			}
		});

		dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {

			@Override
			public void onClick2(AlertDialogController dialog, int which) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Anchor picker for Ratio mode. It writes ratioPosition directly, since getTitle does not read
	 * any anchor from the panel, and then refreshes the button label.
	 */
	private void showPositionPicker(Context context, Button button, LinearLayout layout) {
		// 创建对话项
		AlertDialogController dialog = new AlertDialogController(context);

		dialog.setButtonText(1, ResourceUtils.getString(context, 52));

		int[] positions = {0, 1, 2, 3, 4, 5, 6, 7, 8};
		ArrayList<AlertDialogController.ListItem> items = new ArrayList<>();

		// Stays 4, highlighting the centre, when ratioPosition is outside 0..8; this matches
		// processBitmap's default branch.
		int position = 4;

		// 锚点参照位置设置
		for (int i = 0; i < 9; i++) {
			items.add(new AlertDialogController.ListItem(Alignment.labelOf(context, positions[i])));

			if (positions[i] == ratioPosition) {
				position = i;
			}
		}

		dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {

			@Override
			public void onClick2(AlertDialogController dialog, int which) {
				dialog.dismiss();
			}
		});

		dialog.setSingleChoiceItems(items, position);

		dialog.setItemListener(new AlertDialogController.OnItemClickListener() {

			@Override
			public void onItemClick(AlertDialogController dialog, int which) {
				dialog.dismiss();

				ratioPosition = positions[which];
				updateButtonState(context, true, button, layout);
			}
		});

		dialog.show();
	}

	/**
	 * Anchor picker for Size mode. The list is one longer than positions: item 0 stands for
	 * explicit X/Y coordinates (cropPosition -1), and item i+1 is anchor i.
	 */
	private void showOffsetPicker(Context context, Button button, LinearLayout layout) {
		// 创建对话项
		AlertDialogController dialog = new AlertDialogController(context);

		dialog.setButtonText(1, ResourceUtils.getString(context, 52));

		int[] positions = {0, 1, 2, 3, 4, 5, 6, 7, 8};
		ArrayList<AlertDialogController.ListItem> items = new ArrayList<>();

		int position = 0;

		// 锚点参照位置设置
		items.add(new AlertDialogController.ListItem("(X, Y)"));

		for (int i = 0; i < 9; i++) {
			items.add(new AlertDialogController.ListItem(Alignment.labelOf(context, positions[i])));

			if (positions[i] == cropPosition) {
				// Shifted by one for the leading (X, Y) item, e.g. cropPosition 3 preselects item
				// 4; out-of-range values keep item 0.
				position = i + 1;
			}
		}

		dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {

			@Override
			public void onClick2(AlertDialogController dialog, int which) {
				dialog.dismiss();
			}
		});

		dialog.setSingleChoiceItems(items, position);

		dialog.setItemListener(new AlertDialogController.OnItemClickListener() {

			@Override
			public void onItemClick(AlertDialogController dialog, int which) {
				dialog.dismiss();

				// Item 0 maps back to -1; the others undo the shift, e.g. which 9 becomes anchor
				// 8.
				cropPosition = (which >= 1) ? positions[which - 1] : -1;
				updateButtonState(context, false, button, layout);
			}
		});

		dialog.show();
	}

	/**
	 * For Ratio mode it only relabels the button with ratioPosition's anchor. Otherwise it
	 * relabels from cropPosition and toggles every child of layout, which onRun passes as the X/Y
	 * row.
	 */
	private void updateButtonState(Context context, boolean isRatio, Button button, LinearLayout layout) {
		int position = ratioPosition;
		int childCount;

		if (isRatio) {
			button.setText(Alignment.labelOf(context, position));

			return;
		}

		position = cropPosition;

		// 检查是否有效的定位模式
		if (position >= 0 && position <= 8) {
			// An anchor replaces the typed X/Y in processBitmap, so both fields and the separator
			// between them are greyed out.
			childCount = layout.getChildCount();

			for (int i = 0; i < childCount; i++) {
				layout.getChildAt(i).setEnabled(false);
			}

			button.setText(Alignment.labelOf(context, cropPosition));
		} else {
			// With no anchor (any value outside 0..8), the X/Y row is enabled again because those
			// numbers decide the position.
			childCount = layout.getChildCount();

			for (int i = 0; i < childCount; i++) {
				layout.getChildAt(i).setEnabled(true);
			}

			button.setText("(X, Y)");
		}
	}

	/**
	 * 处理图片方法
	 *
	 * @return 处理后的图片, 出错时为 null
	 */
	@Override
	protected Bitmap processBitmap(Context context, EffectResult result, Bitmap source) {
		// 获取图片宽高
		int inputWidth = source.getWidth();
		// source can be smaller than the original image whose size result carries. All crop
		// geometry below is worked out in original pixels and scaled to source afterwards.
		int inputHeight = source.getHeight();

		// 获取原图宽高
		int originalWidth = result.width;
		int originalHeight = result.height;

		// 创建坐标与宽高变量
		int left;
		int top;
		int outputWidth;
		int outputHeight;

		// 框模式
		if ("Offset".equals(mode)) {
			// 获取原始坐标和宽高
			left = cropLeft;
			top = cropTop;

			// Example: 800 wide with left 100 and right 150 gives 550. Insets that add up past the
			// width give zero or less, which is then raised to 1.
			outputWidth = originalWidth - cropRight - left;
			outputHeight = originalHeight - cropBottom - top;

			if (outputWidth <= 0) {
				outputWidth = 1;
			}

			if (outputHeight <= 0) {
				outputHeight = 1;
			}
		} else if ("Ratio".equals(mode)) {
			// Compares the image's shape with the ratio by cross-multiplying integers. True means
			// the image is narrower than the ratio, so width limits the region. Example: 1000x2000
			// at 16:9 gives 9000 < 32000, so outputHeight = 9000/16 = 562.
			if (originalWidth * ratioHeight < originalHeight * ratioWidth) {
				outputHeight = originalWidth * ratioHeight / ratioWidth;

				// 判断宽高比是增是减
				if (ratioWidth > ratioHeight) {
					// Recomputed from the rounded height, so it can be a pixel short of the full
					// width: 562*16/9 = 999, giving 999x562.
					outputWidth = outputHeight * ratioWidth / ratioHeight;
				} else {
					outputWidth = originalWidth;
				}
			} else {
				// Here height limits the region. Example: 2000x1000 at 1:1 gives outputWidth 1000
				// and outputHeight 1000; the centre anchor then puts left at 500, top at 0.
				outputWidth = originalHeight * ratioWidth / ratioHeight;

				// 判断宽高比是增是减
				if (ratioHeight > ratioWidth) {
					outputHeight = outputWidth * ratioHeight / ratioWidth;
				} else {
					outputHeight = originalHeight;
				}
			}

			// Integer division can reach 0 for extreme ratios. Example: a 500x500 image at 1000:1
			// gives height 500/1000 = 0, then width 0*1000 = 0, so both clamp and the result is
			// 1x1.
			if (outputWidth <= 0) {
				outputWidth = 1;
			}

			if (outputHeight <= 0) {
				outputHeight = 1;
			}

			// 根据定位模式, 计算坐标
			switch (ratioPosition) {
				// The column (position % 3) selects left edge, centred, or right edge for left.
				// The row (position / 3) does the same for top. Centring uses integer division, so
				// odd leftovers lean toward the top-left.
				case 0: {
					left = 0;
					top = 0;

					break;
				}

				case 1: {
					left = (originalWidth - outputWidth) / 2;
					top = 0;

					break;
				}

				case 2: {
					left = originalWidth - outputWidth;
					top = 0;

					break;
				}

				case 3: {
					left = 0;
					top = (originalHeight - outputHeight) / 2;

					break;
				}

				// Shares the default branch, so any ratioPosition outside 0..8 centres the region.
				case 4:
				default: {
					left = (originalWidth - outputWidth) / 2;
					top = (originalHeight - outputHeight) / 2;

					break;
				}

				case 5: {
					left = originalWidth - outputWidth;
					top = (originalHeight - outputHeight) / 2;

					break;
				}

				case 6: {
					left = 0;
					top = originalHeight - outputHeight;

					break;
				}

				case 7: {
					left = (originalWidth - outputWidth) / 2;
					top = originalHeight - outputHeight;

					break;
				}

				case 8: {
					left = originalWidth - outputWidth;
					top = originalHeight - outputHeight;

					break;
				}
			}
		} else {
			// 获取原始坐标和宽高
			left = cropX;
			top = cropY;

			// The typed size is used as is and can exceed the image. An anchor then gives a
			// negative left or top, e.g. width 1200 centred on a 1000-wide image gives left -100.
			outputWidth = cropWidth;
			outputHeight = cropHeight;

			// 根据定位模式, 计算坐标
			switch (cropPosition) {
				// No default branch: -1 or any other value outside 0..8 keeps cropX and cropY.
				case 0: {
					left = 0;
					top = 0;

					break;
				}

				case 1: {
					left = (originalWidth - outputWidth) / 2;
					top = 0;

					break;
				}

				case 2: {
					left = originalWidth - outputWidth;
					top = 0;

					break;
				}

				case 3: {
					left = 0;
					top = (originalHeight - outputHeight) / 2;

					break;
				}

				case 4: {
					left = (originalWidth - outputWidth) / 2;
					top = (originalHeight - outputHeight) / 2;

					break;
				}

				case 5: {
					left = originalWidth - outputWidth;
					top = (originalHeight - outputHeight) / 2;

					break;
				}

				case 6: {
					left = 0;
					top = originalHeight - outputHeight;

					break;
				}

				case 7: {
					left = (originalWidth - outputWidth) / 2;
					top = originalHeight - outputHeight;

					break;
				}

				case 8: {
					left = originalWidth - outputWidth;
					top = originalHeight - outputHeight;

					break;
				}
			}
		}

		// 检查原始尺寸是否大于输入值, 根据需要转换坐标和宽高
		if (originalWidth > inputWidth || originalHeight > inputHeight) {
			// Example: original 4000x3000, source 1000x750, both ratios 0.25. left 400 becomes
			// 100, and width 2000 becomes 500. Truncation by the int casts can shift the edge by
			// up to one pixel.
			float ratioX = (float) inputWidth / originalWidth;
			float ratioY = (float) inputHeight / originalHeight;

			// 根据需要转换坐标和宽高, 宽高均按横向比例缩放
			left = (int) (left * ratioX);
			top = (int) (top * ratioY);

			// Math.max keeps each side at least 1 even when a tiny crop scales below one pixel.
			outputWidth = (int) Math.max(outputWidth * ratioX, 1.0);
			outputHeight = (int) Math.max(outputHeight * ratioX, 1.0);
		}

		// 圆形
		if (circular) {
			// Example: 300x200 becomes 200x200 with left moved 50 to the right, so the square
			// stays centred inside the earlier rectangle.
			if (outputWidth < outputHeight) {
				// 宽度小于高度, 进行裁剪
				top += (outputHeight - outputWidth) / 2;

				outputHeight = outputWidth;
			} else if (outputWidth > outputHeight) {
				// 宽度大于高度, 进行裁剪
				left += (outputWidth - outputHeight) / 2;

				outputWidth = outputHeight;
			}
		}

		// 创建图片
		Bitmap output;

		try {
			output = BitmapUtils.createBitmap(outputWidth, outputHeight, source.getConfig());
		} catch (LException e) {
			setError(e, null);

			return null;
		}

		// 绘制图片
		Canvas canvas = new Canvas(output);

		// 圆心裁剪
		if (circular) {
			// The shader samples source in its own pixel coordinates; CLAMP repeats edge pixels
			// wherever the circle reaches past the source.
			paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

			float radius = Math.min(outputWidth, outputHeight) * 0.5f;

			Path path = new Path();
			// The circle is placed in source coordinates, and the translate maps it onto the
			// output. Example: left 50, top 0, size 200 puts the centre at (150, 100) in source,
			// which is (100, 100) in the output.
			path.addCircle(left + outputWidth * 0.5f, top + outputHeight * 0.5f, radius, Path.Direction.CW);

			canvas.translate(-left, -top);
			canvas.drawPath(path, paint);

			// Cleared because the paint is shared; a later rectangular crop would otherwise still
			// draw through this shader.
			paint.setShader(null);
		} else {
			// The negative offset moves the crop's corner to the output's origin; whatever falls
			// outside the output's bounds is not drawn.
			BitmapUtils.drawBitmapAntiAlias(canvas, source, -left, -top, paint, false);
		}

		BitmapUtils.releaseCanvas(canvas);

		// 保存宽高信息
		result.targetWidth = output.getWidth();
		result.targetHeight = output.getHeight();

		return output;
	}

	/**
	 * Reads every field regardless of mode, with defaults for missing keys: Size mode, a 100x100
	 * rectangle at 0,0 with no anchor, insets of 100, ratio 1:1 centred, no circle.
	 */
	@Override
	public void onSettingLoaded(SettingsDatabase.PresetEntry preset) {
		// 读取裁剪框信息
		mode = preset.getString("CropMode", "Size");

		cropX = preset.getInt("CropX", 0);
		cropY = preset.getInt("CropY", 0);
		cropWidth = preset.getInt("CropWidth", 100);
		cropHeight = preset.getInt("CropHeight", 100);
		cropPosition = preset.getInt("CropPosition", -1);

		// 读取裁剪框信息
		cropLeft = preset.getInt("CropLeft", 100);
		cropTop = preset.getInt("CropTop", 100);
		cropRight = preset.getInt("CropRight", 100);
		cropBottom = preset.getInt("CropBottom", 100);

		// 读取宽高比信息
		ratioWidth = preset.getInt("CropRatioWidth", 1);
		ratioHeight = preset.getInt("CropRatioHeight", 1);
		ratioPosition = preset.getInt("CropRatioPosition", 4);

		// 图片剪切为圆
		circular = preset.getBoolean("CropCircular", false);
	}

	/**
	 * The mode read first decides the branch: only that mode's fields and the circle flag are
	 * reloaded, and the other modes' fields keep their current values.
	 */
	@Override
	public void onSettingRemoved(SettingsDatabase.PresetEntry preset) {
		mode = preset.getString("CropMode", "Size");

		// 框模式
		if ("Offset".equals(mode)) {
			// 读取裁剪框信息
			cropLeft = preset.getInt("CropLeft", 100);
			cropTop = preset.getInt("CropTop", 100);
			cropRight = preset.getInt("CropRight", 100);
			cropBottom = preset.getInt("CropBottom", 100);
		} else if ("Ratio".equals(mode)) {
			// 读取宽高比
			ratioWidth = preset.getInt("CropRatioWidth", 1);
			ratioHeight = preset.getInt("CropRatioHeight", 1);
			ratioPosition = preset.getInt("CropRatioPosition", 4);
		} else {
			// 读取裁剪框信息
			cropX = preset.getInt("CropX", 0);
			cropY = preset.getInt("CropY", 0);
			cropWidth = preset.getInt("CropWidth", 100);
			cropHeight = preset.getInt("CropHeight", 100);
			cropPosition = preset.getInt("CropPosition", -1);
		}

		// 图片剪切为圆
		circular = preset.getBoolean("CropCircular", false);
	}

	/**
	 * Writes every field, whatever the current mode, so the preset gets a full snapshot.
	 */
	@Override
	public void onSettingReset(SettingsDatabase.PresetEntry preset) {
		// 设置裁剪信息
		preset.putString("CropMode", mode);

		// 设置裁剪框信息
		preset.putInt("CropX", cropX);
		preset.putInt("CropY", cropY);
		preset.putInt("CropWidth", cropWidth);
		preset.putInt("CropHeight", cropHeight);
		preset.putInt("CropPosition", cropPosition);

		// 设置裁剪框信息
		preset.putInt("CropLeft", cropLeft);
		preset.putInt("CropTop", cropTop);
		preset.putInt("CropRight", cropRight);
		preset.putInt("CropBottom", cropBottom);

		// 设置宽高比信息
		preset.putInt("CropRatioWidth", ratioWidth);
		preset.putInt("CropRatioHeight", ratioHeight);
		preset.putInt("CropRatioPosition", ratioPosition);

		// 图片剪切为圆
		preset.putBoolean("CropCircular", circular);
	}

	/**
	 * Writes the mode, only that mode's fields, and the circle flag; the other modes' stored keys
	 * are left as they were.
	 */
	@Override
	public void onSettingApplied(SettingsDatabase.PresetEntry preset) {
		// 设置裁剪信息
		preset.putString("CropMode", mode);

		// 框模式
		if ("Offset".equals(mode)) {
			// 设置裁剪框信息
			preset.putInt("CropLeft", cropLeft);
			preset.putInt("CropTop", cropTop);
			preset.putInt("CropRight", cropRight);
			preset.putInt("CropBottom", cropBottom);
		} else if ("Ratio".equals(mode)) {
			// 设置宽高比信息
			preset.putInt("CropRatioWidth", ratioWidth);
			preset.putInt("CropRatioHeight", ratioHeight);
			preset.putInt("CropRatioPosition", ratioPosition);
		} else {
			// 设置裁剪框信息
			preset.putInt("CropX", cropX);
			preset.putInt("CropY", cropY);
			preset.putInt("CropWidth", cropWidth);
			preset.putInt("CropHeight", cropHeight);
			preset.putInt("CropPosition", cropPosition);
		}

		// 图片剪切为圆
		preset.putBoolean("CropCircular", circular);
	}

	/**
	 * Copies the panel's fields into the members, sets mode from the checked radio button, and
	 * returns a formatted message naming the first invalid field, or null. mode is set even when
	 * validation then fails. The anchors are not read here, since the pickers already stored them.
	 */
	@Override
	public String getTitle(ToolPanel panel) {
		View view;

		// 读取矩形信息
		view = panel.createView(2);

		// Index 2 is the start block, holding the X/Y and left/top fields. Text that cannot be
		// read as a number falls back to the 0 passed in.
		cropX = ViewUtils.getIntText((EditText) view.findViewById(ViewIds.cropX), 0);
		cropY = ViewUtils.getIntText((EditText) view.findViewById(ViewIds.cropY), 0);

		// 读取裁剪框信息
		cropLeft = ViewUtils.getIntText((EditText) view.findViewById(ViewIds.cropLeft), 0);
		cropTop = ViewUtils.getIntText((EditText) view.findViewById(ViewIds.cropTop), 0);

		// 读取宽高信息
		view = panel.createView(3);

		// Index 3 is the end block, holding the size, right/bottom and ratio fields.
		cropWidth = ViewUtils.getIntText((EditText) view.findViewById(ViewIds.cropWidth), 0);
		cropHeight = ViewUtils.getIntText((EditText) view.findViewById(ViewIds.cropHeight), 0);

		// 读取裁剪框信息
		cropRight = ViewUtils.getIntText((EditText) view.findViewById(ViewIds.cropRight), 0);
		cropBottom = ViewUtils.getIntText((EditText) view.findViewById(ViewIds.cropBottom), 0);

		// 读取宽高比信息
		ratioWidth = ViewUtils.getIntText((EditText) view.findViewById(ViewIds.ratioWidth), 0);
		ratioHeight = ViewUtils.getIntText((EditText) view.findViewById(ViewIds.ratioHeight), 0);

		// 圆心裁剪
		CheckBox checkBox = (CheckBox) panel.createView(4);
		circular = checkBox.isChecked();

		// 数值校验
		view = panel.createView(0);

		// The ratio button is never looked up: anything that is neither Size nor Offset counts as
		// Ratio.
		RadioButton sizeButton = (RadioButton) view.findViewById(ViewIds.modeSize);
		RadioButton offsetButton = (RadioButton) view.findViewById(ViewIds.modeOffset);

		if (sizeButton.isChecked()) {
			mode = "Size";

			// 检查裁剪宽度是否有效
			if (cropWidth < 1) {
				TemplateFormatter formatter = new TemplateFormatter(getString(261));
				formatter.set("name", getString(104));

				return formatter.format();
			}

			// 检查裁剪高度是否有效
			if (cropHeight < 1) {
				TemplateFormatter formatter = new TemplateFormatter(getString(261));
				formatter.set("name", getString(105));

				return formatter.format();
			}
		} else if (offsetButton.isChecked()) {
			// Rejected only when all four insets are zero or less; one positive inset is enough,
			// e.g. left 10 with the rest 0.
			mode = "Offset";

			// 检查裁剪框是否有效
			if (cropLeft <= 0 && cropTop <= 0 && cropRight <= 0 && cropBottom <= 0) {
				TemplateFormatter formatter = new TemplateFormatter(getString(261));
				formatter.set("name", getString(109) + "/" + getString(112) + "/" + getString(111) + "/" + getString(114));

				return formatter.format();
			}
		} else {
			// Both terms must be positive because processBitmap divides by each in Ratio mode.
			mode = "Ratio";

			// 检查宽高比是否有效
			if (ratioWidth <= 0 || ratioHeight <= 0) {
				TemplateFormatter formatter = new TemplateFormatter(getString(261));
				formatter.set("name", getString(153));

				return formatter.format();
			}
		}

		// null means every value for the chosen mode passed.
		return null;
	}

	@Override
	public void onRun(ToolPanel panel, Context context, boolean next) {
		// Weight 1 on each number field makes the two fields in a row split its width evenly
		// around the separator text.
		LinearLayout.LayoutParams linearParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		RadioGroup radioGroup = new RadioGroup(context);

		radioGroup.setOrientation(LinearLayout.HORIZONTAL);
		RadioGroup.LayoutParams groupParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

		// 创建按钮
		RadioButton sizeButton = ViewUtils.createRadioButton(context);
		sizeButton.setId(ViewIds.modeSize);
		sizeButton.setText(getString(152));

		radioGroup.addView(sizeButton, groupParams);

		RadioButton offsetButton = ViewUtils.createRadioButton(context);
		offsetButton.setId(ViewIds.modeOffset);
		offsetButton.setText(getString(167));

		radioGroup.addView(offsetButton, groupParams);

		AppCompatRadioButton ratioButton = ViewUtils.createRadioButton(context);
		ratioButton.setId(ViewIds.modeRatio);
		ratioButton.setText(getString(153));

		radioGroup.addView(ratioButton, groupParams);
		// getTitle reads views back with panel.createView indices 0, 2, 3 and 4, which match the
		// order these views are attached: radio group, button layout, start block, end block,
		// check box. Reordering the attach calls changes what getTitle reads.
		panel.attachToView(radioGroup);

		// 添加相对锚点按钮
		LinearLayout buttonLayout = new LinearLayout(context);

		buttonLayout.setOrientation(LinearLayout.VERTICAL);

		// 添加切换定位方式按钮
		Button button = ViewUtils.createPlainButton(context);
		buttonLayout.addView(button);
		panel.attachToView(buttonLayout);

		// 裁剪起始信息
		LinearLayout startLayout = new LinearLayout(context);
		startLayout.setOrientation(LinearLayout.VERTICAL);

		// 添加裁剪起始坐标
		LinearLayout positionLayout = new LinearLayout(context);

		positionLayout.setOrientation(LinearLayout.HORIZONTAL);
		startLayout.addView(positionLayout);

		// Each row's fields are created from the current member values, so the panel opens showing
		// the last loaded or entered settings.
		TextInputLayout textInputLayout = createNumberField(context, ViewIds.cropX, cropX, "X", true);
		positionLayout.addView(textInputLayout, linearParams1);

		TextView textView = ViewUtils.createStartAlignedTextView(context);
		textView.setText(" × ");
		positionLayout.addView(textView);

		textInputLayout = createNumberField(context, ViewIds.cropY, cropY, "Y", true);
		positionLayout.addView(textInputLayout, linearParams1);

		// 裁剪框开始位置
		LinearLayout offsetStartLayout = new LinearLayout(context);
		offsetStartLayout.setOrientation(LinearLayout.HORIZONTAL);

		// 添加裁剪框开始位置
		startLayout.addView(offsetStartLayout);
		textInputLayout = createNumberField(context, ViewIds.cropLeft, cropLeft, ResourceUtils.getString(context, 109), true);
		offsetStartLayout.addView(textInputLayout, linearParams1);

		textView = ViewUtils.createStartAlignedTextView(context);
		textView.setText(" × ");
		offsetStartLayout.addView(textView);

		textInputLayout = createNumberField(context, ViewIds.cropTop, cropTop, ResourceUtils.getString(context, 112), true);
		offsetStartLayout.addView(textInputLayout, linearParams1);

		panel.attachToView(startLayout);

		// 矩形信息
		LinearLayout endLayout = new LinearLayout(context);
		endLayout.setOrientation(LinearLayout.VERTICAL);

		// 添加裁剪框宽高
		LinearLayout sizeLayout = new LinearLayout(context);
		sizeLayout.setOrientation(LinearLayout.HORIZONTAL);

		// 添加裁剪框宽高
		endLayout.addView(sizeLayout);

		textInputLayout = createNumberField(context, ViewIds.cropWidth, cropWidth, ResourceUtils.getString(context, 104), true);
		sizeLayout.addView(textInputLayout, linearParams1);

		textView = ViewUtils.createStartAlignedTextView(context);
		textView.setText(" × ");
		sizeLayout.addView(textView);

		// The last field of each row takes the caller's next flag; the earlier fields always move
		// on to the following field.
		textInputLayout = createNumberField(context, ViewIds.cropHeight, cropHeight, ResourceUtils.getString(context, 105), next);
		sizeLayout.addView(textInputLayout, linearParams1);

		// 裁剪框结束位置
		LinearLayout offsetEndLayout = new LinearLayout(context);
		offsetEndLayout.setOrientation(LinearLayout.HORIZONTAL);

		// 添加裁剪框结束位置
		endLayout.addView(offsetEndLayout);
		textInputLayout = createNumberField(context, ViewIds.cropRight, cropRight, ResourceUtils.getString(context, 111), true);
		offsetEndLayout.addView(textInputLayout, linearParams1);

		textView = ViewUtils.createStartAlignedTextView(context);
		textView.setText(" × ");
		offsetEndLayout.addView(textView);

		textInputLayout = createNumberField(context, ViewIds.cropBottom, cropBottom, ResourceUtils.getString(context, 114), next);
		offsetEndLayout.addView(textInputLayout, linearParams1);

		// 添加宽高比
		LinearLayout ratioLayout = new LinearLayout(context);
		ratioLayout.setOrientation(LinearLayout.HORIZONTAL);

		// 添加宽高比
		endLayout.addView(ratioLayout);

		TextInputLayout ratioWidthInput = createNumberField(context, ViewIds.ratioWidth, ratioWidth, ResourceUtils.getString(context, 104), true);
		ratioLayout.addView(ratioWidthInput, linearParams1);

		textView = ViewUtils.createStartAlignedTextView(context);
		textView.setText(" : ");

		ratioLayout.addView(textView);
		TextInputLayout ratioHeightInput = createNumberField(context, ViewIds.ratioHeight, ratioHeight, ResourceUtils.getString(context, 105), next);

		ratioLayout.addView(ratioHeightInput, linearParams1);
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		linearParams.gravity = Gravity.CENTER_VERTICAL;

		androidx.appcompat.widget.AppCompatImageButton imageButton = ViewUtils.createImageButton(context);
		imageButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.swap));

		imageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The width text is held first, because the next line replaces the width field's
				// content with the height's.
				Editable editable = ratioWidthInput.getEditText().getText();

				// 交换宽高比
				ratioWidthInput.getEditText().setText(ratioHeightInput.getEditText().getText());
				ratioHeightInput.getEditText().setText(editable);
			}
		});

		ratioLayout.addView(imageButton, linearParams);

		imageButton = ViewUtils.createImageButton(context);
		imageButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ratioList));
		imageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The picker fills these two fields; the values reach ratioWidth and ratioHeight
				// only when getTitle runs.
				showRatioPicker(context, ratioWidthInput.getEditText(), ratioHeightInput.getEditText());
			}
		});

		ratioLayout.addView(imageButton, linearParams);
		panel.attachToView(endLayout);

		// 添加圆形裁剪
		AppCompatCheckBox checkBox = ViewUtils.createCheckBox(context);
		checkBox.setText(ResourceUtils.getString(context, 702));
		checkBox.setChecked(circular);

		panel.attachToView(checkBox);

		// 点击定位方式按钮
		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// In Size mode the button opens the X/Y-or-anchor picker; otherwise it opens the
				// ratio anchor picker. The button is hidden in Offset mode, so the else branch
				// only runs in Ratio mode.
				if (sizeButton.isChecked()) {
					showOffsetPicker(context, button, positionLayout);
				} else {
					showPositionPicker(context, button, positionLayout);
				}
			}
		};

		button.setOnClickListener(onClickListener);

		// 更新定位方式界面
		updateButtonState(context, "Ratio".equals(mode), button, positionLayout);

		// Shows only the rows for the checked mode. It does not change mode: getTitle works the
		// mode out again from the radio buttons.
		View.OnClickListener onClickListener3 = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (sizeButton.isChecked()) {
					button.setVisibility(View.VISIBLE);
					updateButtonState(context, false, button, positionLayout);

					positionLayout.setVisibility(View.VISIBLE);
					offsetStartLayout.setVisibility(View.GONE);
					sizeLayout.setVisibility(View.VISIBLE);
					offsetEndLayout.setVisibility(View.GONE);
					ratioLayout.setVisibility(View.GONE);
				} else if (offsetButton.isChecked()) {
					button.setVisibility(View.GONE);
					positionLayout.setVisibility(View.GONE);
					offsetStartLayout.setVisibility(View.VISIBLE);
					sizeLayout.setVisibility(View.GONE);
					offsetEndLayout.setVisibility(View.VISIBLE);
					ratioLayout.setVisibility(View.GONE);
				} else {
					button.setVisibility(View.VISIBLE);
					updateButtonState(context, true, button, positionLayout);

					positionLayout.setVisibility(View.GONE);
					offsetStartLayout.setVisibility(View.GONE);
					sizeLayout.setVisibility(View.GONE);
					offsetEndLayout.setVisibility(View.GONE);
					ratioLayout.setVisibility(View.VISIBLE);
				}
			}
		};

		sizeButton.setOnClickListener(onClickListener3);
		offsetButton.setOnClickListener(onClickListener3);
		ratioButton.setOnClickListener(onClickListener3);

		// 设置单选按钮选中状态
		if ("Offset".equals(mode)) {
			// setChecked does not run OnClickListener, so the listener is called by hand to set
			// the starting visibility.
			offsetButton.setChecked(true);

			onClickListener3.onClick(offsetButton);
		} else if ("Ratio".equals(mode)) {
			ratioButton.setChecked(true);

			onClickListener3.onClick(ratioButton);
		} else {
			// Any other value, including null before settings load, is treated as Size and stored
			// so.
			mode = "Size";
			sizeButton.setChecked(true);

			onClickListener3.onClick(sizeButton);
		}
	}
}
