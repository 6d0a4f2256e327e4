/*
 * Builds the editing widgets for an image-metadata form. createEditor picks an editor for a
 * metadata field, or returns null when no case matches. Each editor wraps the field's
 * TextInputLayout, whose EditText holds the raw stored value, and listens to its text changes to
 * recolor it, show a friendlier display string or show a summary. ValidatingEditor, ReadOnlyEditor
 * and SwitchingEditor hold the shared watcher logic. Pickers opened by openEditor write results
 * either into that EditText, which fires the watchers again, or through the MetadataFieldGroup
 * passed in.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import clipboard.ClipboardHelper;
import app.core.CoreActivity;
import app.exif.DateTimeParser;
import app.exif.GpsInfo;
import app.exif.ImageMetadata;
import app.curve.ImageInfo;
import lib.exception.LException;
import lib.widget.AlertDialogController;
import lib.widget.ErrorReports;
import lib.widget.DateTimePickers;
import lib.widget.ViewUtils;
import app.filename.MapPicker;
import app.resources3.DrawableIds;
import app.resources3.ColorIds;
import app.stringkeys.ResourceUtils;

/**
 * BaseEditor 的创建工厂 | Factory for creating BaseEditor instances
 *
 * <p>根据字段类型创建对应的 BaseEditor 子类 | Creates the appropriate
 * BaseEditor subclass based on the field type</p>
 */
public abstract class FieldEditors
{
	/**
	 * 根据字段类型获取对应的 BaseEditor | Get the corresponding BaseEditor
	 * by field type
	 */
	public static BaseEditor createEditor(Context context, TextInputLayout layout, ImageMetadata.MetadataField field, ImageInfo img)
	{
		// Checks run in order and the first match wins, so a field that is both a text kind and
		// named "Gps" gets a DateEditor. A null image passes a timestamp of 0, which hides the
		// original-time button in the date dialog.
		if (field.isTextKind()) return new DateEditor(context, layout, img != null ? img.getModifiedTime() : 0);
		if (field.isOffsetKind()) return new TimeZoneEditor(context, layout);
		// Name comparisons are exact and case-sensitive, and calling equals on the literal means a
		// null name simply fails to match.
		if ("Gps".equals(field.getName())) return new GpsEditor(context, layout);
		if ("CopyrightStatus".equals(field.getName())) return new CopyrightStatusEditor(context, layout);
		if ("CopyrightUrl".equals(field.getName())) return new CopyrightUrlEditor(context, layout);
		if ("Rating".equals(field.getName())) return new RatingEditor(context, layout);
		return null;
	}

	// ==================== 内置 BaseEditor 实现 | Built-in BaseEditor implementations ====================

	/** 日期时间编辑器：TextInputLayout + 输入时验证 + 时间选择按钮
	 *  Date/time editor: TextInputLayout + validation + time picker button */
	static class DateEditor extends ValidatingEditor
	{
		/**
		 * Used only when greater than zero, to offer a button that restores this instant; 0 or a
		 * negative value hides that button.
		 */
		private final long timestamp;

		public DateEditor(Context ctx, TextInputLayout layout, long timestamp)
		{
			super(ctx, layout);
			this.timestamp = timestamp;
		}

		/**
		 * Empty text counts as valid so a cleared field is not shown in the error color; any other
		 * text must pass DateTimeParser.splitSubSeconds.
		 */
		@Override protected boolean isValid(String text)
		{
			return text.isEmpty() || DateTimeParser.splitSubSeconds(text, null);
		}

		/**
		 * Calendar.MONTH is zero-based, hence the +1: January (0) formats as "01". Locale.US keeps
		 * the digits ASCII whatever the device locale.
		 */
		final String formatDate(Calendar calendar)
		{
			return String.format(Locale.US, "%04d:%02d:%02d",
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH));
		}

		/**
		 * Turns the offset text into the label for the offset button, falling back to "--:--" when
		 * isValidOffset rejects it, for example when it is empty.
		 */
		final String formatTimeText(String text)
		{
			return DateTimeParser.isValidOffset(text) ? text : "--:--";
		}

		final String formatTime(Calendar calendar)
		{
			return String.format(Locale.US, "%02d:%02d:%02d",
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND));
		}

		@Override
		public boolean opensPicker()
		{
			return true;
		}

		@Override
		public void openEditor(Context context, MetadataFieldGroup group, int index)
		{
			// Gets the shown value and an offset from the group, lets the user change date, time
			// and offset in a dialog, then writes the result to one field or to all of them.
			layout.requestFocus();
			// Unparsable or empty field text falls back to the current time, so the dialog always
			// starts from a real instant.
			Date date = DateTimeParser.parseDate(layout.getEditText().getText().toString(), null);
			if (date == null) date = new Date();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);

			// texts is a shared mutable holder: index 0 is the date, 1 the time, 2 the offset. The
			// listeners below update it, and the copy buttons read it when clicked.
			final String[] texts = { formatDate(calendar), formatTime(calendar), group.getCompanionText(index) };

			final AlertDialogController dialog = new AlertDialogController(context);

			final LinearLayout customView = new LinearLayout(context);
			customView.setOrientation(LinearLayout.VERTICAL);

			LinearLayout timeLayout = new LinearLayout(context);
			timeLayout.setOrientation(LinearLayout.HORIZONTAL);
			customView.addView(timeLayout);

			LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

			final Button dateButton = ViewUtils.createPlainButton(context);
			dateButton.setSingleLine(true);
			dateButton.setText(texts[0]);
			final Button timeButton = ViewUtils.createPlainButton(context);
			timeButton.setSingleLine(true);
			timeButton.setText(texts[1]);
			final Button valueButton = ViewUtils.createPlainButton(context);
			valueButton.setSingleLine(true);
			valueButton.setText(formatTimeText(texts[2]));

			dateButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					DateTimePickers.showDatePicker(CoreActivity.requireCoreActivity(context), new DateTimePickers.OnDateSetListener()
					{
						@Override
						public void onDateSet(int y, int m, int d)
						{
							// Picker values are written back unchanged, and the picker was seeded
							// with the raw zero-based Calendar.MONTH, so both directions use the
							// same month numbering.
							calendar.set(Calendar.YEAR, y);
							calendar.set(Calendar.MONTH, m);
							calendar.set(Calendar.DAY_OF_MONTH, d);
							texts[0] = formatDate(calendar);
							dateButton.setText(texts[0]);
						}
					}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				}
			});
			timeLayout.addView(dateButton, weightParams);

			timeButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					DateTimePickers.showTimePicker(CoreActivity.requireCoreActivity(context), new DateTimePickers.OnTimeSetListener()
					{
						@Override
						public void onTimeSet(int h, int min, int s)
						{
							calendar.set(Calendar.HOUR_OF_DAY, h);
							calendar.set(Calendar.MINUTE, min);
							calendar.set(Calendar.SECOND, s);
							texts[1] = formatTime(calendar);
							timeButton.setText(texts[1]);
						}
					}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
				}
			});
			timeLayout.addView(timeButton, weightParams);

			valueButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The offset picker gets the calendar's current instant as a reference, so it
					// sees any date or time changes made earlier in this dialog.
					DateTimeParser.showPicker(context, new DateTimeParser.DateCallback()
					{
						@Override public void onValueSet(String value)
						{
							texts[2] = value;
							valueButton.setText(formatTimeText(value));
						}
					}, calendar.getTime(), texts[2]);
				}
			});
			timeLayout.addView(valueButton, weightParams);

			Button nowButton = ViewUtils.createPlainButton(context);
			nowButton.setText(ResourceUtils.getString(context, 472));
			nowButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Resets all three parts together, taking the offset from the calendar's own
					// time zone through getOffsetString, so date, time and offset stay consistent
					// with one another.
					calendar.setTime(new Date());
					texts[0] = formatDate(calendar);
					texts[1] = formatTime(calendar);
					texts[2] = DateTimeParser.getOffsetString(calendar);
					dateButton.setText(texts[0]);
					timeButton.setText(texts[1]);
					valueButton.setText(formatTimeText(texts[2]));
				}
			});
			customView.addView(nowButton);

			// Only shown when a modification time was supplied; clicking it loads that
			// epoch-millisecond value into the calendar the same way the now button does.
			if (timestamp > 0)
			{
				Button origButton = ViewUtils.createPlainButton(context);
				origButton.setText(ResourceUtils.getString(context, 473));
				origButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						calendar.setTimeInMillis(timestamp);
						texts[0] = formatDate(calendar);
						texts[1] = formatTime(calendar);
						texts[2] = DateTimeParser.getOffsetString(calendar);
						dateButton.setText(texts[0]);
						timeButton.setText(texts[1]);
						valueButton.setText(formatTimeText(texts[2]));
					}
				});
				customView.addView(origButton);
			}

			LinearLayout buttonLayout = new LinearLayout(context);
			buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
			buttonLayout.setPadding(0, ResourceUtils.dpToPx(context, 8), 0, 0);
			customView.addView(buttonLayout);

			Button copyAllButton = ViewUtils.createPlainButton(context);
			copyAllButton.setText(ResourceUtils.getString(context, 55));
			copyAllButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
					// The stored value is date and time joined by one space, in the form
					// "yyyy:MM:dd HH:mm:ss", with the offset passed separately; this button
					// applies the pair to every field in the group.
					group.setValuesAll(texts[0] + " " + texts[1], texts[2]);
				}
			});
			buttonLayout.addView(copyAllButton, weightParams);

			Button copyButton = ViewUtils.createPlainButton(context);
			copyButton.setText(ResourceUtils.getString(context, 54));
			copyButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
					// Applies the same pair only to the field at index. The dialog is dismissed
					// before the group is updated.
					group.setValueAt(index, texts[0] + " " + texts[1], texts[2]);
				}
			});
			buttonLayout.addView(copyButton, weightParams);

			dialog.setButtonText(1, ResourceUtils.getString(context, 52));
			dialog.setButtonListener(new AlertDialogController.OnButtonClickListener()
			{
				@Override public void onClick2(AlertDialogController dialog, int which)
				{
					dialog.dismiss();
				}
			});
			dialog.setCustomView(customView);
			dialog.setSize(420, 0);
			dialog.show();
		}
	}

	/** 时区编辑器：偏移有效时显示 GMT 偏移，否则显示 hint
	 *  Timezone editor: shows the GMT offset when valid, otherwise the hint */
	private static class TimeZoneEditor extends SwitchingEditor
	{
		public TimeZoneEditor(Context ctx, TextInputLayout layout)
		{
			super(ctx, layout);
		}

		@Override
		public boolean opensPicker()
		{
			return true;
		}

		@Override
		public void openEditor(Context context, MetadataFieldGroup group, int index)
		{
			// The paired field's date is passed as the reference for the offset picker; it is null
			// when that text does not parse.
			Date date = DateTimeParser.parseDate(group.getPairedText(index), null);
			DateTimeParser.showPicker(context, new DateTimeParser.DateCallback()
			{
				@Override public void onValueSet(String value)
				{
					group.setFieldText(index, value);
				}
			}, date, layout.getEditText().getText().toString().trim());
		}

		/**
		 * A valid offset is shown with a "GMT" prefix in the value view. Anything else, including
		 * empty text, blanks the value and shows the hint.
		 */
		@Override protected void onValueChanged(String text)
		{
			if (DateTimeParser.isValidOffset(text))
			{
				valueView.setText("GMT" + text);
				showHint(false);
			}
			else
			{
				valueView.setText("");
				showHint(true);
			}
		}
	}

	/**
	 * GPS 坐标编辑器 | GPS coordinate editor.
	 * 添加粘贴按钮，显示解析后的坐标摘要，并实时验证。
	 * Adds a paste button, shows a summary of the parsed coordinates,
	 * and validates input in real time.
	 */
	private static class GpsEditor extends BaseEditor implements TextWatcher
	{
		private final LinearLayout row;
		private final LinearLayout panel;
		private final TextView summaryView;
		private final ColorStateList normalColor;
		private final ColorStateList errorColor;
		/**
		 * Starts at -1 so the first updateView call always applies a text color and strike-through
		 * state; after that they change only when validity flips.
		 */
		private int lastState = -1;

		public GpsEditor(Context context, TextInputLayout layout)
		{
			super(context, layout);

			// 在 layout 外面加一行，右边加一个粘贴按钮
			row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);

			// Moves the field's TextInputLayout into this row with weight 1, so the paste button
			// takes only its own width. The layout must have no parent yet, because Android
			// refuses to add a view that already has one.
			row.addView(layout, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));

			androidx.appcompat.widget.AppCompatImageButton addButton = ViewUtils.createImageButton(context);
			addButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.GPS_ICON));
			ViewUtils.setTooltipText(addButton, ResourceUtils.getString(context, 332));
			addButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					try
					{
						// A null clipboard clears the field. setText fires onTextChanged, so the
						// summary and the colors refresh right away. Read failures are reported
						// instead of thrown.
						String text = ClipboardHelper.readText(context);
						layout.getEditText().setText(text==null?"":text);
					}
					catch (LException ex)
					{
						ErrorReports.showError(context, 45, ex, true);
					}
				}
			});
			row.addView(addButton);

			EditText editText = layout.getEditText();

			// 添加 label view
			panel = new LinearLayout(context);
			panel.setOrientation(LinearLayout.VERTICAL);
			summaryView = ViewUtils.createStartAlignedTextView(context);
			ViewUtils.setTextSizePx(summaryView, ResourceUtils.getTextSize(context));
			summaryView.setSingleLine(true);
			summaryView.setEllipsize(TextUtils.TruncateAt.END);
			summaryView.setPaddingRelative(
				editText.getPaddingStart(), summaryView.getPaddingTop(),
				summaryView.getSelectionEnd(), summaryView.getPaddingBottom());
			panel.addView(summaryView);

			// 添加转换逻辑

			editText.addTextChangedListener(this);

			// 设置有效性检查
			normalColor = editText.getTextColors();
			errorColor = ColorStateList.valueOf(ResourceUtils.getColor(context, ColorIds.errorColor));
			// Shows the correct summary and validity state for the initial text, since the watcher
			// only fires on later edits.
			updateView(editText.getText().toString().trim());
		}

		/**
		 * Empty text is valid with no summary. Unparsable text is echoed in the summary, struck
		 * through, and the input turns to the error color. Parsable text shows the coordinates in
		 * degrees, minutes and seconds.
		 */
		private void updateView(String text)
		{
			String message;
			boolean valid;
			if (text.isEmpty())
			{
				message = "";
				valid = true;
			}
			else
			{
				GpsInfo gps = GpsInfo.parse(text);
				if (gps == null)
				{
					message = text;
					valid = false;
				}
				else
				{
					message = gps.toDmsString();
					valid = true;
				}
			}
			summaryView.setText(message);

			// Encodes validity as 0 (valid) or 1 (invalid) so that restyling is skipped while the
			// state stays the same across keystrokes.
			int state = valid ? 0 : 1;
			if (state != lastState)
			{
				lastState = state;
				layout.getEditText().setTextColor(lastState == 1 ? errorColor : normalColor);
				ViewUtils.setStrikeThrough(summaryView, lastState == 1);
			}
		}

		// 内容被更改时
		@Override public void onTextChanged(CharSequence s, int start, int before, int count)
		{ updateView(s.toString().trim()); }

		// 接口需要
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void afterTextChanged(Editable s) {}

		// 接口原始方法
		@Override public View getPrimaryView(){ return row; }
		@Override public View getSecondaryView(){ return panel; }
		@Override public boolean opensPicker() { return true; }
		@Override public void openEditor(Context ctx, MetadataFieldGroup group, int index)
		{
			final EditText editor = layout.getEditText();
			// Parse failure gives null, so the map picker is then opened without a starting
			// position.
			final GpsInfo gps = GpsInfo.parse(editor.getText().toString());
			MapPicker.showMapPicker(ctx, gps, new MapPicker.LocationCallback(){
				@Override public void onLocationPicked(GpsInfo info)
				{
					// The chosen point is stored in decimal form, and a null result clears the
					// field. Either way the text watcher then updates the summary.
					editor.setText(info != null ? info.toDecimalString() : "");
				}
			});
		}
	}

	/** 版权状态编辑器：TextView（点击只读） | Copyright status: TextView (read-only, tap to edit) */
	private static class CopyrightStatusEditor extends ReadOnlyEditor
	{
		/**
		 * 1 for "true", 0 for "false", -1 otherwise. It has no initializer on purpose:
		 * onValueChanged sets it during the ReadOnlyEditor constructor, before this class's field
		 * initializers would run, so an initializer would overwrite that value.
		 */
		private int selectedIndex;
		public CopyrightStatusEditor(Context context, TextInputLayout layout)
		{
			super(context, layout);
		}

		@Override public boolean opensPicker() { return true; }
		@Override public void openEditor(Context context, MetadataFieldGroup ui, int index)
		{
			AlertDialogController dialog = new AlertDialogController(context);
			String[] items = new String[]{
				ResourceUtils.getString(context, 457),
				ResourceUtils.getString(context, 458),
				ResourceUtils.getString(context, 459)
			};
			// Maps the stored state to a dialog row: true (1) to row 0, false (0) to row 1, and
			// anything else to row 2, the empty choice.
			dialog.setItems(items, selectedIndex == 1 ? 0 : (selectedIndex == 0 ? 1 : 2));
			dialog.setItemListener(new AlertDialogController.OnItemClickListener()
			{
				@Override
				public void onItemClick(AlertDialogController dialog, int which)
				{
					dialog.dismiss();
					// Writing the raw value into the hidden EditText fires onValueChanged, which
					// updates both selectedIndex and the displayed label.
					if (which == 0) setEditorText("True");
					else if (which == 1) setEditorText("False");
					else setEditorText("");
				}
			});
			dialog.setButtonText(1, ResourceUtils.getString(context, 52));
			dialog.setButtonListener(new AlertDialogController.OnButtonClickListener()
			{
				@Override
				public void onClick2(AlertDialogController dialog, int button)
				{
					dialog.dismiss();
				}
			});
			dialog.show();
		}

		/**
		 * Matching ignores case, so "TRUE" and "True" both select the first label; any other text
		 * blanks the display.
		 */
		@Override protected void onValueChanged(String text)
		{
			String message;
			text = text.toLowerCase(Locale.US);
			if ("true".equals(text)) { message = ResourceUtils.getString(context, 457); selectedIndex = 1; }
			else if ("false".equals(text)) { message = ResourceUtils.getString(context, 458); selectedIndex = 0; }
			else { message = ""; selectedIndex = -1; }
			textLayout.getEditText().setText(message);
		}
	}

	/** 版权 URL 编辑器：TextInputLayout + 输入时验证 | Copyright URL: TextInputLayout + validation */
	private static class CopyrightUrlEditor extends ValidatingEditor
	{
		public CopyrightUrlEditor(Context ctx, TextInputLayout layout)
		{
			super(ctx, layout);
		}
		@Override public boolean opensPicker() { return false; }
		@Override public void openEditor(Context context, MetadataFieldGroup ui, int index) {}
		@Override protected boolean isValid(String text)
		{
			return text.isEmpty() || text.startsWith("http://") || text.startsWith("https://");
		}
	}

	/** 星级编辑器：TextView（点击只读） | Rating editor: TextView (read-only, tap to edit) */
	private static class RatingEditor extends ReadOnlyEditor
	{
		/**
		 * Holds -1 or 1 to 5, and 0 for anything else. Like selectedIndex, it has no initializer
		 * because the super constructor already sets it through onValueChanged.
		 */
		private int rating;
		public RatingEditor(Context context, TextInputLayout layout)
		{
			super(context, layout);
		}

		@Override public boolean opensPicker() { return true; }
		@Override public void openEditor(Context context, MetadataFieldGroup ui, int index)
		{
			AlertDialogController dialog = new AlertDialogController(context);
			String[] items = new String[]{
				ResourceUtils.getString(this.context, 460),
				ResourceUtils.getString(this.context, 461),
				"★", "★★", "★★★", "★★★★", "★★★★★"
			};
			// Row 0 is the -1 choice, row 1 is the empty choice and rows 2 to 6 are one to five
			// stars. For example, a rating of 3 selects row 4; a rating of 0 selects row 1.
			dialog.setItems(items, rating >= 1 && rating <= 5 ? rating + 1 : (rating == -1 ? 0 : 1));
			dialog.setItemListener(new AlertDialogController.OnItemClickListener()
			{
				@Override
				public void onItemClick(AlertDialogController dialog, int which)
				{
					dialog.dismiss();
					// The reverse of the row mapping: row 4 writes "3", row 0 writes "-1" and row
					// 1 clears the value.
					if (which >= 2 && which <= 6) setEditorText( "" + (which-1));
					else if (which == 0) setEditorText("-1");
					else setEditorText("");
				}
			});
			dialog.setButtonText(1, ResourceUtils.getString(context, 52));
			dialog.setButtonListener(new AlertDialogController.OnButtonClickListener()
			{
				@Override
				public void onClick2(AlertDialogController dialog, int button)
				{
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		@Override protected void onValueChanged(String text)
		{
			try
			{
				// Non-numeric or empty text falls back to 0. A number outside -1 and 1 to 5, such
				// as "7", is reset to 0 by the default case and shows nothing.
				rating = Integer.parseInt(text);
			}
			catch (Exception ex)
			{
				rating = 0;
			}
			String message;
			switch (rating)
			{
			case -1: message = ResourceUtils.getString(context, 460); break;
			case 1: message = "★"; break;
			case 2: message = "★★"; break;
			case 3: message = "★★★"; break;
			case 4: message = "★★★★"; break;
			case 5: message = "★★★★★"; break;
			default: rating=0; message = ""; break;
			}
			textLayout.getEditText().setText(message);
		}
	}

	// ==================== BaseEditor 基类 | BaseEditor base class ====================

	/**
	 * BaseEditor —— 字段编辑界面的抽象基类，一个字段的所有 UI 封装在这里。
	 * BaseEditor —— Abstract base class for field editor UI; all UI components
	 * for a single field are encapsulated here.
	 */
	public static abstract class BaseEditor
	{
		/** Activity 引用 | Activity reference */
		protected final Context context;
		/** TextInputLayout 组件 | TextInputLayout component */
		protected final TextInputLayout layout;
		/** 锚点视图 | Anchor view */
		protected View anchorView;

		public BaseEditor(Context context, TextInputLayout layout)
		{
			this.context = context;
			this.layout = layout;
		}

		/**
		 * Only ReadOnlyEditor reads this anchor; taps on its display field are forwarded to it
		 * through callOnClick. Nothing happens while it is null.
		 */
		public void setAnchorView(View view)
		{
			this.anchorView = view;
		}

		/**
		 * Writes to the real field's EditText, not to a display view, so every watcher on it runs
		 * and refreshes the display.
		 */
		protected void setEditorText(String value)
		{
			layout.getEditText().setText(value);
		}

		/**
		 * 界面布局构建 | Build the UI layout
		 *
		 * @return 布局容器，含 TextInputLayout 及可能的按钮行
		 */
		public abstract View getPrimaryView();

		/**
		 * Optional extra view placed outside the primary view; only GpsEditor returns one, its
		 * summary panel.
		 */
		public View getSecondaryView(){ return null; }

		/** 是否可打开编辑器 | Whether the editor can be opened */
		public abstract boolean opensPicker();

		/**
		 * 打开编辑器 | Open editor
		 *
		 * @param ctx       Activity 上下文 | Activity context
		 * @param ui        MetadataFieldGroup 实例 | Instance
		 * @param position  当前字段位置 | Current field position
		 */
		public abstract void openEditor(Context ctx, MetadataFieldGroup ui, int position);
	}

	/** 基于 TextWatcher 的单行校验编辑器基类 | Base class for TextWatcher-based single-line validation editors */
	private static abstract class ValidatingEditor
		extends BaseEditor implements TextWatcher
	{
		private final ColorStateList normalColors;
		private final ColorStateList errorColors;
		/**
		 * Starts at -1 so the constructor's first updateValidity call always sets a color.
		 */
		private int lastState = -1;

		public ValidatingEditor(Context ctx, TextInputLayout layout)
		{
			super(ctx, layout);
			EditText editor = layout.getEditText();
			normalColors = editor.getTextColors();
			errorColors = ColorStateList.valueOf(ResourceUtils.getColor(ctx, ColorIds.errorColor));
			editor.addTextChangedListener(this);
			// Sets the initial color for text already present, because the watcher only reports
			// later changes.
			updateValidity(editor.getText().toString());
		}

		private void updateValidity(String text)
		{
			// The trim happens here rather than in onTextChanged, so isValid always sees text
			// without leading or trailing whitespace.
			int state = isValid(text.trim())?0:1;
			if (state != lastState)
			{
				lastState = state;
				layout.getEditText().setTextColor(lastState == 1 ? errorColors : normalColors);
			}
		}

		protected abstract boolean isValid(String text);

		@Override public void onTextChanged(CharSequence s, int start, int before, int count)
		{ updateValidity(s.toString()); }

		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void afterTextChanged(Editable s) {}
		@Override public final View getPrimaryView(){ return layout; }
	}

	/** 只读文字展示编辑器基类 | Base class for read-only text display editors */
	private static abstract class ReadOnlyEditor
		extends BaseEditor implements TextWatcher
	{
		protected final TextInputLayout textLayout;

		public ReadOnlyEditor(Context ctx, TextInputLayout layout)
		{
			super(ctx, layout);

			// The field shown to the user is a separate TextInputLayout that copies the original
			// hint; the original field's EditText still holds the raw value and is watched for
			// changes.
			textLayout = ViewUtils.createTextInputLayout(ctx);
			textLayout.setHint(layout.getHint());

			EditText editText = textLayout.getEditText();
			editText.setSingleLine(true);
			// Removing the key listener and focus makes the display field non-typable; taps still
			// arrive through the click listener below.
			editText.setKeyListener(null);
			editText.setFocusable(false);
			editText.setLongClickable(false);
			editText.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (anchorView != null) anchorView.callOnClick();
				}
			});

			// Listens to the real value field, not the display field, so values written by
			// setEditorText or by other code refresh the label.
			EditText editor = layout.getEditText();
			editor.addTextChangedListener(this);
			// Must run after textLayout is assigned, because subclasses write their label into it.
			onValueChanged(editor.getText().toString().trim());
		}

		protected abstract void onValueChanged(String text);

		@Override public void onTextChanged(CharSequence s, int start, int before, int count)
		{ onValueChanged(s.toString().trim()); }

		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void afterTextChanged(Editable s) {}
		@Override public final View getPrimaryView(){ return textLayout; }
	}

	/** 切换显示编辑器基类：显示 hint 或值 | Base class for switching editors: shows either the hint or the value */
	private static abstract class SwitchingEditor
		extends BaseEditor implements TextWatcher
	{
		private final FrameLayout frame;
		private final TextView hintView;
		protected final TextView valueView;

		public SwitchingEditor(Context ctx, TextInputLayout layout)
		{
			super(ctx, layout);

			// hint 与值叠放在同一个 FrameLayout 中
			frame = new FrameLayout(ctx);
			FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams
				(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

			// 配置 hintView
			hintView = ViewUtils.createTextView(ctx);
			hintView.setSingleLine(true);
			hintView.setFocusable(false);
			hintView.setClickable(false);
			hintView.setText(layout.getHint());
			ViewUtils.setRtlGravity(hintView, Gravity.END | Gravity.CENTER_VERTICAL);
			// hintView and valueView are stacked in the same frame, so showHint can swap them with
			// INVISIBLE and the space they take stays constant.
			frame.addView(hintView, frameParams);

			// 配置 valueView
			valueView = ViewUtils.createGravityTextView(ctx, Gravity.END | Gravity.CENTER_VERTICAL);
			valueView.setSingleLine(true);
			valueView.setFocusable(false);
			valueView.setClickable(false);
			frame.addView(valueView, frameParams);

			// 启动时显示 hint
			showHint(true);

			EditText editor = layout.getEditText();
			editor.addTextChangedListener(this);
			// Runs after both text views exist, because subclasses write into valueView and call
			// showHint, and it may override the hint shown by default just above.
			onValueChanged(editor.getText().toString().trim());
			// Copies the editor's horizontal padding so the hint and value line up with where the
			// field's text would sit.
			frame.setPadding(editor.getPaddingLeft(), 0, editor.getPaddingRight(), 0);
		}

		/**
		 * Exactly one of the two views is visible at a time.
		 */
		protected final void showHint(boolean show)
		{
			if (show)
			{
				hintView.setVisibility(View.VISIBLE);
				valueView.setVisibility(View.INVISIBLE);
			}
			else
			{
				hintView.setVisibility(View.INVISIBLE);
				valueView.setVisibility(View.VISIBLE);
			}
		}

		protected abstract void onValueChanged(String text);

		@Override public void onTextChanged(CharSequence s, int start, int before, int count)
		{ onValueChanged(s.toString().trim()); }

		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void afterTextChanged(Editable s) {}
		@Override public final View getPrimaryView(){ return frame; }
	}
}
