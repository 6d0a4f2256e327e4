/*
 * Shows a modal color chooser in which four picker tabs and a preset panel are stacked in one
 * frame, with a preview row, an optional alpha slider and a header for switching between them. The
 * chosen color lives in the `color` field: a tab reports edits through onAction, which merges them
 * into `color` and pushes the result to the other tabs and the preview, while setColor pushes a
 * full color to every tab, the slider and the preview. Options must be set before buildLayout,
 * which creates the views, restores the saved style, tab and preview position from
 * SettingsDatabase, loads getInitialColor and shows the dialog. Accepting calls onColorSelected
 * with currentColor, so a subclass supplies only the start color and the result handler.
 */
package lib.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import clipboard.ClipboardHelper;
import app.database.SettingsDatabase;
import lib.exception.LException;
import logging.Logger;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.resources.ThemeColors;
import app.stringkeys.ResourceUtils;

public abstract class ColorPickerPanel implements PickerDialog, AbstractToolItem.ItemActionListener {
	// === Display Options (set before buildLayout) ===
	private boolean eyedropperEnabled = false;
	/**
	 * Read by showHexInput, currentColor, setColor and buildLayout; the alpha row's visibility is
	 * set only in buildLayout, so changing this afterwards does not show or hide the slider.
	 */
	private boolean alphaEnabled = true;
	/**
	 * When null, buildLayout uses a resource string as the header title.
	 */
	private String title;

	// === Tab Management ===
	private final ArrayList<AbstractToolItem> tabs = new ArrayList<>();
	/**
	 * Index into tabs of the last chosen picker style; it keeps its value while the preset panel
	 * is shown, so the header's tab button can return to it.
	 */
	private int tabIndex = 0;

	// === Layout Widgets ===
	private AlertDialogController dialog;
	/**
	 * Set by setColor, onAction and the alpha slider, so it always shows the full ARGB value held
	 * in color.
	 */
	private ColorChip colorPreview;
	private LinearLayout alphaRow;
	/**
	 * Range 0..255, mirroring the top byte of color.
	 */
	private LabeledSlider alphaSlider;

	// === Color State ===
	private int color;

	// === Custom Panel (preset colors) ===
	private ColorPresetsView customPanel;

	/**
	 * A negative index shows the preset panel and hides every tab; otherwise only the chosen tab
	 * is made visible and refreshed. An index past the end falls back to 0, e.g. 5 with four tabs
	 * shows tab 0. With savePref false, as during restoration in buildLayout, the stored tab
	 * setting is left as it is.
	 */
	private void selectTab( int index, final PickerHeader header, boolean savePref ) {
		if (index < 0) { // Custom panel
			for (var item : tabs) {
				item.setVisibility( View.INVISIBLE );
			}
			customPanel.setVisibility( View.VISIBLE );
			customPanel.refresh();
		} else {
			if (index >= tabs.size()) {
				index = 0;
			}
			int i = 0;
			for (var item : tabs) {
				if (i == index) {
					item.setVisibility( View.VISIBLE );
					item.refresh();
				} else {
					item.setVisibility( View.INVISIBLE );
				}
				++i;
			}
			customPanel.setVisibility( View.INVISIBLE );
		}
		// The second argument is true only in preset mode, and it marks the header's action button
		// as selected.
		header.setSelectedState( index == tabIndex, index < 0 );
		if (savePref) {
			// Only "preset" or an empty string is stored; buildLayout treats any value other than
			// "preset" as a picker tab.
			SettingsDatabase.getInstance().putString( "ColorPicker.Tab", index < 0 ? "preset" : "" );
		}
	}

	/**
	 * Opens a small dialog where the color can be typed or pasted as hex; the text is parsed only
	 * when the accept button is pressed.
	 */
	private void showHexInput( final Context context ) {
		var layout = new LinearLayout( context );
		layout.setOrientation( LinearLayout.HORIZONTAL );
		var inputLayout = ViewUtils.createTextInputLayout( context );
		layout.addView( inputLayout, new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1 ) );
		EditText editText = inputLayout.getEditText();
		Objects.requireNonNull( editText );
		editText.setInputType( EditorInfo.TYPE_CLASS_TEXT );
		ViewUtils.setImeAction( editText, EditorInfo.IME_ACTION_DONE );
		editText.setSingleLine();
		if (alphaEnabled) {
			// Eight digits include alpha, e.g. 0x80FF0000 gives "#80FF0000".
			editText.setText( String.format( Locale.US, "#%08X", color ) );
		} else {
			// Without alpha only RGB is shown, e.g. 0x80FF0000 gives "#FF0000".
			editText.setText( String.format( Locale.US, "#%06X", color & 0xffffff ) );
		}
		ViewUtils.moveCursorToEndPosted( editText );
		var pasteButton = ViewUtils.createImageButton( context );
		pasteButton.setImageDrawable( ResourceUtils.getDrawable( context, DrawableIds.paste ) );
		ViewUtils.setTooltipText( pasteButton, ResourceUtils.getString( context, 332 ) );
		pasteButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				try {
					String clipboardText = ClipboardHelper.readText( context );
					// A null clipboard clears the field rather than leaving the old text.
					editText.setText( clipboardText == null ? "" : clipboardText );
				} catch (LException e) {
					ErrorReports.showError( context, 45, e, true );
				}
			}
		} );
		layout.addView( pasteButton );
		var hexDialog = new AlertDialogController( context );
		hexDialog.setButtonText( 1, ResourceUtils.getString( context, 52 ) );
		hexDialog.setButtonText( 0, ResourceUtils.getString( context, 54 ) );
		hexDialog.setButtonListener( new AlertDialogController.OnButtonClickListener() {
			@Override
			public void onClick2( AlertDialogController dialog, int index ) {
				// Button 0 is accept. A parse failure shows the expected format and returns
				// without dismissing, so the user can correct the text; any other button just
				// closes the dialog.
				if (index == 0) {
					try {
						// setColor makes the parsed value opaque when alpha is disabled.
						setColor( ColorUtils.parseColor( editText.getText().toString().trim() ) );
					} catch (Exception e) {
						Logger.error( e );
						inputLayout.setError( "#AARRGGBB / #RRGGBB" ); // $NON-NLS-1$
						return;
					}
				}
				dialog.dismiss3();
			}
		} );
		hexDialog.setCustomView( layout );
		hexDialog.setSize( 300, 0 );
		hexDialog.show();
	}

	private boolean isPreviewBottom() {
		// Any stored value other than "bottom", including the empty default, means the preview
		// sits on top.
		return "bottom".equals( SettingsDatabase.getInstance().getString( "ColorPicker.PreviewPosition", "" ) );
	}

	/**
	 * Lets the user move the preview row above or below the content frame and offers to copy the
	 * current hex value. The index is the preview's slot when on top: with buildLayout's 2, the
	 * layout is header, divider, preview, frame, alpha row; after removing the preview, insertion
	 * at 3 puts it after the frame and insertion at 2 puts it back before the frame.
	 */
	private void showPreviewPositionDialog( final Context context, final ViewGroup container,
			final View preview, final int index, final View topView ) {
		var previewDialog = new AlertDialogController( context );
		previewDialog.setButtonText( 1, ResourceUtils.getString( context, 53 ) );
		previewDialog.setButtonListener( new AlertDialogController.OnButtonClickListener() {
			@Override
			public void onClick2( AlertDialogController dialog, int which ) {
				dialog.dismiss3();
			}
		} );

		var layout = new LinearLayout( context );
		layout.setOrientation( LinearLayout.VERTICAL );
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		layoutParams.bottomMargin = ResourceUtils.dpToPx( context, 8 );
		var radioParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		radioParams.setMarginStart( ResourceUtils.dpToPx( context, 32 ) );
		TextView titleView = ViewUtils.createStartAlignedTextView( context );
		titleView.setText( ResourceUtils.getString( context, 117 ) );
		layout.addView( titleView, layoutParams );
		final var topRadio = ViewUtils.createRadioButton( context );
		topRadio.setText( ResourceUtils.getString( context, 112 ) );
		layout.addView( topRadio, radioParams );
		final var bottomRadio = ViewUtils.createRadioButton( context );
		bottomRadio.setText( ResourceUtils.getString( context, 114 ) );
		layout.addView( bottomRadio, radioParams );
		if (isPreviewBottom()) {
			topRadio.setChecked( false );
			bottomRadio.setChecked( true );
		} else {
			topRadio.setChecked( true );
			bottomRadio.setChecked( false );
		}

		View.OnClickListener radioListener = new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				previewDialog.dismiss3();
				// 1 means bottom and 0 means top.
				int newPos = v == bottomRadio ? 1 : 0;
				ViewUtils.removeFromParent( preview );
				if (newPos != 0) {
					container.addView( preview, index + 1 );
				} else {
					container.addView( preview, index );
				}
				// Persisted so that buildLayout restores the same position next time.
				SettingsDatabase.getInstance().putString( "ColorPicker.PreviewPosition",
						newPos != 0 ? "bottom" : "" );
			}
		};
		topRadio.setOnClickListener( radioListener );
		bottomRadio.setOnClickListener( radioListener );
		layout.addView( new Space( context ), new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ResourceUtils.dpToPx( context, 16 ) ) );

		var hexRow = new LinearLayout( context );
		hexRow.setOrientation( LinearLayout.HORIZONTAL );
		hexRow.setGravity( Gravity.CENTER_VERTICAL );
		layout.addView( hexRow, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
		var colorView = ViewUtils.createStartAlignedTextView( context );
		// Formatted the same way as in showHexInput and computed once, so the copy button copies
		// the color as it was when this dialog opened.
		final String hex = alphaEnabled ? String.format( Locale.US, "#%08X", color )
				: String.format( Locale.US, "#%06X", color & 0xffffff );
		colorView.setText( hex );
		hexRow.addView( colorView );
		var copyButton = ViewUtils.createPlainButton( context );
		copyButton.setText( ResourceUtils.getString( context, 330 ) );
		copyButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				previewDialog.dismiss3();
				WeakHostContext host = ColorPickerPanel.this.dialog.getBuilder();
				// Passes the preview when the bottom radio is checked, otherwise the view given as
				// topView (the alpha row from buildLayout), and then copies the hex text under the
				// label "color".
				host.forwardClick( bottomRadio.isChecked() ? preview : topView );
				ClipboardHelper.copyText( host, "color", hex ); // $NON-NLS-1$
			}
		} );
		LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1 );
		copyParams.setMarginStart( ResourceUtils.dpToPx( context, 8 ) );
		hexRow.addView( copyButton, copyParams );

		previewDialog.setCustomView( layout );
		previewDialog.show();
	}

	/**
	 * Drops down a list of every tab below the header's style button, at least as wide as the
	 * adjusted anchor width. Each row carries its tab index as the view tag, and a click makes
	 * that tab current, rebinds the header, shows the tab and saves both the tab mode and the
	 * style title.
	 */
	private void showStylePicker( final Context context, final PickerHeader header ) {
		final var popup = new DropdownPopup( context );
		int itemPadding = ResourceUtils.getDimensionPixelSize( context, DimenIds.itemPaddingHorizontal );
		var anchor = header.getPreviewView();

		var layout = new LinearLayout( context );
		layout.setOrientation( LinearLayout.VERTICAL );
		layout.setMinimumWidth( popup.adjustWidth( anchor.getWidth() ) );

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				popup.dismissWindow();
				Object tag = v.getTag();
				// Only rows built below carry an Integer tag, so other views are ignored.
				if (tag instanceof Integer) {
					tabIndex = (Integer) tag;
					var tab = tabs.get( tabIndex );
					header.bindTab( tab );
					selectTab( tabIndex, header, true );
					// The style is saved by title, and buildLayout restores it by matching the
					// titles.
					SettingsDatabase.getInstance().putString( "ColorPicker.Style", tab.getTitle() );
				}
			}
		};

		var itemParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ResourceUtils.getDimensionPixelSize( context, DimenIds.itemHeight ) );
		int i = 0;
		for (var tab : tabs) {
			var icon = tab.getIcon();
			// Rows show the tab's icon when it has one, else its subtitle, matching how
			// PickerHeader.bindTab shows the current tab.
			if (icon != null) {
				var itemView = ViewUtils.createImageView( context );
				itemView.setTag( i );
				itemView.setImageDrawable( icon );
				itemView.setScaleType( ImageView.ScaleType.CENTER );
				itemView.setBackgroundResource( DrawableIds.itemBackground );
				itemView.setPadding( itemPadding, 0, itemPadding, 0 );
				itemView.setOnClickListener( clickListener );
				layout.addView( itemView, itemParams );
			} else {
				var itemView = ViewUtils.createGravityTextView( context, Gravity.CENTER );
				itemView.setTag( i );
				itemView.setSingleLine();
				itemView.setText( tab.getSubtitle() );
				itemView.setBackgroundResource( DrawableIds.itemBackground );
				itemView.setPadding( itemPadding, 0, itemPadding, 0 );
				itemView.setOnClickListener( clickListener );
				layout.addView( itemView, itemParams );
			}
			++i;
		}
		popup.setContentView( layout );
		popup.showDropDown( anchor );
	}

	private int currentColor() {
		// With alpha disabled the result is forced opaque, e.g. 0x40123456 gives 0xFF123456.
		return alphaEnabled ? color : (0xff000000 | (0xffffff & color));
	}

	/**
	 * Applies a complete color to every tab, the alpha slider and the preview. With alpha disabled
	 * a translucent color is blended onto black and made opaque, e.g. 0x80FF0000 has alpha 128, so
	 * red becomes 255*128/255 = 128 and the result is 0xFF800000; integer division rounds down.
	 */
	private void setColor( int newColor ) {
		if (!alphaEnabled) {
			int alpha = Color.alpha( newColor );
			int red = Color.red( newColor );
			int green = Color.green( newColor );
			int blue = Color.blue( newColor );
			if (alpha != 255) {
				newColor = Color.argb( 255, red * alpha / 255, green * alpha / 255, blue * alpha / 255 );
			}
		}
		color = newColor;
		// The preset panel is not in tabs, so it is not updated here.
		for (var item : tabs) {
			item.updateState( color );
		}
		if (alphaEnabled) {
			// The slider exists only after buildLayout, so this method must not run earlier.
			alphaSlider.setProgress( 0xff & (color >> 24) );
		}
		colorPreview.setColor( color );
	}

	@Override
	public void onAction( int newColor, AbstractToolItem item ) {
		if (item == customPanel) {
			setColor( newColor );
		} else {
			// keep the current alpha, take the RGB part from the tab
			color = color & ~0xffffff | newColor & 0xffffff;
			for (var p : tabs) {
				if (item != p) {
					p.updateState( color );
				}
			}
			// Alpha is unchanged on this path, so the slider is not updated.
			colorPreview.setColor( color );
		}
	}

	/**
	 * Returns the first visible picker tab, or the preset panel when none is visible, because
	 * selectTab hides every tab in preset mode.
	 */
	private AbstractToolItem getSelectedTab() {
		for (var item : tabs) {
			if (item.getVisibility() == View.VISIBLE) {
				return item;
			}
		}
		return customPanel;
	}

	@Override
	public void dismiss() {
		dialog.dismiss3();
	}

	@Override
	public void setPickerColor( int newColor ) {
		// Used with collapseDialog: the eyedropper hides the dialog, and a picked color both
		// applies the color and shows the dialog again.
		setColor( newColor );
		expandDialog();
	}

	public void setEyedropperEnabled( boolean enabled ) {
		eyedropperEnabled = enabled;
	}

	public void setTitle( String t ) {
		title = t;
	}

	/**
	 * Builds and shows the dialog; the title and the eyedropper and alpha options must be set
	 * first. The four picker tabs are appended in a fixed order, so tabIndex 0..3 means
	 * ColorPicker, HsvColorPicker, RgbPanel and HsvSliderPanel.
	 */
	public void buildLayout( final Context context ) {
		dialog = new AlertDialogController( context );
		ColorStateList iconColors = ResourceUtils.getIconTint( context );

		// layout
		final var layout = new LinearLayout( context );
		layout.setOrientation( LinearLayout.VERTICAL );

		// top tab bar
		final PickerHeader header = new PickerHeader( context );
		var panelTitle = this.title != null ? this.title : ResourceUtils.getString( context, 141 );
		header.setHeaderTitle( panelTitle );
		layout.addView( header );

		header.setTabClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// While presets are shown, the tab button returns to the last picker style;
				// otherwise it opens the style dropdown.
				if (getSelectedTab() == customPanel) {
					// Toggle back to the last color picker tab
					selectTab( tabIndex, header, true );
				} else {
					showStylePicker( context, header );
				}
			}
		} );
		header.setActionListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Switch to the custom color panel
				selectTab( -1, header, true );
			}
		} );

		// line
		DividerView dividerView;
		dividerView = new DividerView( context );
		dividerView.setDividerColor( ResourceUtils.getColor( context, ThemeColors.dividerColor ) );
		dividerView.setPadding( 0, ResourceUtils.dpToPx( context, 4 ), 0, 0 );
		layout.addView( dividerView );

		int panelMargin = ResourceUtils.dpToPx( context, 8 );

		// picked color preview
		final var colorPreviewLayout = new LinearLayout( context );
		colorPreviewLayout.setOrientation( LinearLayout.HORIZONTAL );
		colorPreviewLayout.setPadding( 0, panelMargin, 0, 0 );
		layout.addView( colorPreviewLayout );
		colorPreview = new ColorChip( context );
		colorPreviewLayout.addView( colorPreview, new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.MATCH_PARENT, 1 ) );
		var marginParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT );
		marginParams.setMarginStart( ResourceUtils.dpToPx( context, 2 ) );

		var addToPresetsButton = ViewUtils.createImageButton( context );
		addToPresetsButton.setImageDrawable( ResourceUtils.getTintedDrawable( context, DrawableIds.addPreset, iconColors ) );
		addToPresetsButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// The preset panel is shown only when addColor returns true.
				if (customPanel.addColor( currentColor() )) {
					selectTab( -1, header, true );
				}
			}
		} );
		colorPreviewLayout.addView( addToPresetsButton, marginParams );

		var hexInputButton = ViewUtils.createImageButton( context );
		hexInputButton.setImageDrawable( ResourceUtils.getTintedDrawable( context, DrawableIds.hexInput, iconColors ) );
		hexInputButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				showHexInput( context );
			}
		} );
		colorPreviewLayout.addView( hexInputButton, marginParams );

		var eyedropperButton = ViewUtils.createImageButton( context );
		eyedropperButton.setImageDrawable( ResourceUtils.getTintedDrawable( context, DrawableIds.eyedropper, iconColors ) );
		eyedropperButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				collapseDialog();
			}
		} );
		colorPreviewLayout.addView( eyedropperButton, marginParams );
		// Visibility follows the flag as it is when buildLayout runs.
		eyedropperButton.setVisibility( eyedropperEnabled ? View.VISIBLE : View.GONE );

		var contentFrame = new FrameLayout( context );
		var paramsFrame = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
		// Weight 1 lets the frame take the height left over by the other rows.
		paramsFrame.weight = 1;
		paramsFrame.topMargin = panelMargin;
		layout.addView( contentFrame, paramsFrame );

		// Add color pickers as tabs
		var cp = new ColorPicker( context );
		// Every tab starts hidden; selectTab later shows the chosen one.
		cp.setVisibility( View.INVISIBLE );
		cp.setListener( this );
		tabs.add( cp );
		contentFrame.addView( cp );
		var hsv = new HsvColorPicker( context );
		hsv.setVisibility( View.INVISIBLE );
		hsv.setListener( this );
		tabs.add( hsv );
		contentFrame.addView( hsv );
		var rgb = new RgbPanel( context );
		rgb.setVisibility( View.INVISIBLE );
		rgb.setListener( this );
		tabs.add( rgb );
		contentFrame.addView( rgb );
		var hsvSlider = new HsvSliderPanel( context );
		hsvSlider.setVisibility( View.INVISIBLE );
		hsvSlider.setListener( this );
		tabs.add( hsvSlider );
		contentFrame.addView( hsvSlider );
		// Shares the frame with the tabs but is kept out of the tabs list, so loops over tabs skip
		// it and getSelectedTab falls back to it.
		customPanel = new ColorPresetsView( context );
		customPanel.setVisibility( View.INVISIBLE );
		customPanel.setListener( this );
		contentFrame.addView( customPanel );

		colorPreview.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// 2 is the preview row's slot when it sits on top, below header 0 and divider 1.
				showPreviewPositionDialog( context, layout, colorPreviewLayout, 2, alphaRow );
			}
		} );
		// Done before the alpha row is added, so the preview lands after the content frame and
		// above the alpha row.
		if (isPreviewBottom()) {
			ViewUtils.removeFromParent( colorPreviewLayout );
			layout.addView( colorPreviewLayout );
		}

		// alpha
		alphaRow = new LinearLayout( context );
		alphaRow.setOrientation( LinearLayout.HORIZONTAL );
		alphaRow.setGravity( Gravity.CENTER_VERTICAL );
		alphaRow.setPadding( 0, panelMargin, 0, 0 );
		layout.addView( alphaRow );
		alphaSlider = new LabeledSlider( context );
		alphaSlider.setRange( 0, 255 );
		alphaSlider.setOnSliderChangeListener( new LabeledSlider.OnSliderChangeListener() {
			@Override
			public void onSliderStart( LabeledSlider slider ) {
			}

			@Override
			public void onSliderStop( LabeledSlider slider ) {
			}

			@Override
			public String formatLabel( int value ) {
				return null;
			}

			@Override
			public void onProgressChanged3( LabeledSlider slider, int progress, boolean fromUser ) {
				// Replaces only the top byte, e.g. progress 128 with color 0xFF123456 gives
				// 0x80123456.
				color = (progress << 24) | (color & 0xffffff);
				colorPreview.setColor( color );
			}
		} );
		alphaSlider.addStepButton( ResourceUtils.getString( context, 103 ) );
		alphaRow.addView( alphaSlider, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1 ) );
		alphaRow.setVisibility( alphaEnabled ? View.VISIBLE : View.GONE );

		// restore the last used style
		String lastStyleTitle = SettingsDatabase.getInstance().getString( "ColorPicker.Style", "" );
		tabIndex = 0;
		for (int i = 1, size = tabs.size(); i < size; ++i) {
			if (tabs.get( i ).getTitle().equals( lastStyleTitle )) {
				tabIndex = i;
				break;
			}
		}

		// tab
		header.bindTab( tabs.get( tabIndex ) );
		// Restoration passes false so the stored setting is not rewritten.
		if ("preset".equals( SettingsDatabase.getInstance().getString( "ColorPicker.Tab", "" ) )) {
			selectTab( -1, header, false );
		} else {
			selectTab( tabIndex, header, false );
		}

		// color
		setColor( getInitialColor() );

		// dialog
		dialog.setButtonText( 1, ResourceUtils.getString( context, 52 ) );
		dialog.setButtonText( 0, ResourceUtils.getString( context, 49 ) );
		dialog.setButtonListener( new AlertDialogController.OnButtonClickListener() {
			@Override
			public void onClick2( AlertDialogController dialog, int which ) {
				dialog.dismiss3();
				// call back if the color was accepted
				if (which == 0) {
					onColorSelected( currentColor() );
				}
			}
		} );
		dialog.setCloseListener( new AlertDialogController.OnCloseListener() {
			@Override
			public void onClose( AlertDialogController dialog ) {
				// Presets are saved on every close, whichever button was pressed.
				customPanel.savePresets();
			}
		} );
		dialog.setCustomView( layout );
		dialog.setPercents( 100, 100 );
		dialog.show();
	}

	/**
	 * Return the initial color to be shown when the dialog is opened.
	 */
	abstract public int getInitialColor();

	/**
	 * Make the dialog invisible so that the user can pick a color on screen.
	 */
	public void collapseDialog() {
		// Hides the dialog without dismissing it, so expandDialog or setPickerColor can show it
		// again.
		dialog.setVisible( false );
	}

	/**
	 * Make the dialog visible.
	 */
	public void expandDialog() {
		dialog.setVisible( true );
	}

	/**
	 * Called when the user accepts the color.
	 */
	abstract public void onColorSelected( int newColor );

	/**
	 * Display transparency slider.
	 */
	public void setAlphaEnabled( boolean enabled ) {
		alphaEnabled = enabled;
	}

	/**
	 * Header row with a bold single-line title, a style button that shows the current tab as text
	 * or icon, and an action button that switches to presets.
	 */
	private static class PickerHeader extends LinearLayout {
		final TextView titleView;
		final FrameLayout previewContainer;
		final Button textButton;
		final ImageButton imageButton;
		final Button actionButton;

		public PickerHeader( Context context ) {
			super( context );
			setOrientation( LinearLayout.HORIZONTAL );

			titleView = ViewUtils.createGravityTextView( context, Gravity.CENTER );
			titleView.setSingleLine();
			titleView.setEllipsize( TextUtils.TruncateAt.END );
			titleView.setTypeface( Typeface.DEFAULT_BOLD );
			var titleParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
			titleParams.weight = 1;
			titleParams.gravity = Gravity.CENTER_VERTICAL;
			addView( titleView, titleParams );

			int minButtonWidth = ResourceUtils.dpToPx( context, 80 );
			// The text and image buttons are stacked in this frame, and bindTab shows one while
			// leaving the other INVISIBLE.
			previewContainer = new FrameLayout( context );
			addView( previewContainer );

			textButton = ViewUtils.createPlainButton( context );
			textButton.setMinimumWidth( minButtonWidth );
			previewContainer.addView( textButton );

			imageButton = ViewUtils.createImageButton( context );
			imageButton.setMinimumWidth( minButtonWidth );
			previewContainer.addView( imageButton );

			actionButton = ViewUtils.createPlainButton( context );
			actionButton.setText( ResourceUtils.getString( context, 695 ) );
			actionButton.setMinimumWidth( minButtonWidth );
			addView( actionButton );
		}

		public View getPreviewView() {
			return previewContainer;
		}

		public void setActionListener( View.OnClickListener listener ) {
			actionButton.setOnClickListener( listener );
		}

		public void setTabClickListener( View.OnClickListener listener ) {
			textButton.setOnClickListener( listener );
			imageButton.setOnClickListener( listener );
		}

		/**
		 * Shows the icon when the tab has one, otherwise the subtitle; the hidden button stays
		 * INVISIBLE rather than GONE.
		 */
		public void bindTab( AbstractToolItem tab ) {
			var icon = tab.getIcon();
			if (icon != null) {
				textButton.setVisibility( View.INVISIBLE );
				imageButton.setImageDrawable( icon );
				imageButton.setVisibility( View.VISIBLE );
			} else {
				textButton.setText( tab.getSubtitle() );
				textButton.setVisibility( View.VISIBLE );
				imageButton.setVisibility( View.INVISIBLE );
			}
		}

		public void setSelectedState( boolean isCustomPanel, boolean isPresetsMode ) {
			// Only the presets flag is applied: the action button stays selected while the preset
			// panel is shown.
			actionButton.setSelected( isPresetsMode );
		}

		public void setHeaderTitle( String title ) {
			titleView.setText( title );
		}
	}
}
