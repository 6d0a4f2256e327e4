/*
 * Maps a placement choice onto a 3x3 grid of cells plus a "no alignment" entry at index 9, and
 * turns it into direction pairs, display labels and an object offset inside a container. The only
 * changing state is `position`, an index into `positionTable`; `parse`, `setFromDirection`,
 * `copyFrom` and the picker all set it, and `serialize` writes it back as "v2:" plus the index.
 * When `allowNone` is false, `parse` and `setFromDirection` replace index 9 with
 * `defaultPosition`, and the picker offers only indices 0 to 8.
 */
package app.shape;

import android.content.Context;
import android.graphics.PointF;
import android.widget.TextView;

import logging.Logger;
import app.stringkeys.ResourceUtils;
import lib.widget.AlertDialogController;

import java.util.ArrayList;

public final class Alignment {
	public interface AlignmentCallback {
	}

	// Each entry: horizontal label id, vertical label id, horizontal direction, vertical direction.
	// The last entry stands for no alignment.
	private static final int[][] positionTable = new int[][]{new int[]{109, 112, -1, -1}, new int[]{110, 112, 0, -1}, new int[]{111, 112, 1, -1}, new int[]{109, 113, -1, 0}, new int[]{110, 113, 0, 0}, new int[]{111, 113, 1, 0}, new int[]{109, 114, -1, 1}, new int[]{110, 114, 0, 1}, new int[]{111, 114, 1, 1}, new int[]{0, 0, 0, 0}};

	/**
	 * Starts at 9, the no-alignment entry; the constructor moves it to 4 when no alignment is not
	 * allowed.
	 */
	private int position = 9;
	/**
	 * Index 4 is the entry whose horizontal and vertical directions are both 0, which
	 * `computeOffset` centers on both axes.
	 */
	private int defaultPosition = 4;
	private boolean allowNone;

	public Alignment(boolean allowNone) {
		this.allowNone = allowNone;
		if (!allowNone) {
			position = 4;
		}
	}

	/**
	 * Yields -1, 0 or 1 from the table; index 9 also yields 0, so callers cannot tell centered
	 * from none by direction alone.
	 */
	public int getHorizontal() {
		return positionTable[position][2];
	}

	public int getVertical() {
		return positionTable[position][3];
	}

	/**
	 * An index outside 0..9 gives an empty string, and index 9 (label id 0) gives the single label
	 * 116. Any other index joins its horizontal and vertical labels, e.g. index 0 gives label 109
	 * + " - " + label 112.
	 */
	public static String labelOf(Context context, int position) {
		if (position < 0 || position > 9) {
			return "";
		}
		if (positionTable[position][0] == 0) {
			return ResourceUtils.getString(context, 116);
		}
		return ResourceUtils.getString(context, positionTable[position][0]) + " - " + ResourceUtils.getString(context, positionTable[position][1]);
	}

	public String getLabel(Context context) {
		return labelOf(context, position);
	}

	/**
	 * A null id throws a NullPointerException from `startsWith`, outside both try blocks. Any
	 * parse failure or out-of-range index falls back to 9 before the allowNone check below.
	 */
	public void parse(String id) {
		if (id.startsWith("v2:")) {
			try {
				position = Integer.parseInt(id.substring(3));
				if (position < 0 || position > 9) {
					position = 9;
				}
			} catch (Exception e) {
				Logger.error(e);
				position = 9;
			}
		} else {
			// Older format: comma-separated horizontal and vertical codes
			try {
				// h 0 picks the column of entries 0, 3 and 6, h 2 picks 2, 5 and 8, and any other
				// h picks 1 or 7. v 3 picks the -1 row and v 5 the +1 row. For example "2,5" gives
				// 8, while "1,4" gives 9, so the old format has no centered-centered cell.
				String[] parts = id.split(",");
				if (parts.length >= 2) {
					int h = Integer.parseInt(parts[0]);
					int v = Integer.parseInt(parts[1]);
					if (h == 0) {
						if (v == 3) {
							position = 0;
						} else if (v == 5) {
							position = 6;
						} else {
							position = 3;
						}
					} else if (h == 2) {
						if (v == 3) {
							position = 2;
						} else if (v == 5) {
							position = 8;
						} else {
							position = 5;
						}
					} else if (v == 3) {
						position = 1;
					} else if (v == 5) {
						position = 7;
					} else {
						position = 9;
					}
				} else {
					position = 9;
				}
			} catch (Exception e2) {
				position = 9;
			}
		}
		// Keeps a non-optional alignment from ending up as none.
		if (!allowNone && position == 9) {
			position = defaultPosition;
		}
	}

	/**
	 * For example index 4 becomes "v2:4", which `parse` reads back through its "v2:" branch.
	 */
	public String serialize() {
		return "v2:" + position;
	}

	/**
	 * At index 9 the given offsets pass through unchanged. Otherwise each axis snaps: -1 to 0, +1
	 * to the container size minus the object size, and 0 to half the free space. For example, a
	 * container 100 wide with an object 30 wide and h 0 gives 35.
	 */
	public PointF computeOffset(int containerWidth, int containerHeight, float offsetX, float offsetY, float objectWidth, float objectHeight) {
		if (position != 9) {
			int h = getHorizontal();
			int v = getVertical();
			if (h < 0) {
				offsetX = 0.0f;
			} else if (h > 0) {
				offsetX = ((float) containerWidth) - objectWidth;
			} else {
				offsetX = (((float) containerWidth) - objectWidth) / 2f;
			}
			if (v < 0) {
				offsetY = 0.0f;
			} else if (v > 0) {
				offsetY = ((float) containerHeight) - objectHeight;
			} else {
				offsetY = (((float) containerHeight) - objectHeight) / 2f;
			}
		}
		return new PointF(offsetX, offsetY);
	}

	/**
	 * Signs are clamped to -1, 0 or +1 and the first matching entry wins. (0,0) matches entry 4
	 * before the all-zero entry 9 is reached.
	 */
	public void setFromDirection(int dirX, int dirY) {
		if (dirX < 0) {
			dirX = -1;
		} else if (dirX > 0) {
			dirX = 1;
		}
		if (dirY < 0) {
			dirY = -1;
		} else if (dirY > 0) {
			dirY = 1;
		}
		position = 9;
		int i = 0;
		while (i < positionTable.length) {
			if (positionTable[i][2] == dirX && positionTable[i][3] == dirY) {
				position = i;
				break;
			}
			i++;
		}
		if (!allowNone && position == 9) {
			position = defaultPosition;
		}
	}

	public void copyFrom(Alignment value) {
		position = value.position;
		defaultPosition = value.defaultPosition;
		allowNone = value.allowNone;
	}

	/**
	 * The rows are built in table order, so the clicked row index is stored directly as
	 * `position`, and the current index is preselected. Picking a row closes the dialog and
	 * refreshes `label`; button 1 only closes it.
	 */
	public void showPicker(Context context, String title, TextView label) {
		final AlertDialogController dialog = new AlertDialogController(context);
		dialog.setTitle2(title);
		dialog.setButtonText(1, ResourceUtils.getString(context, 52));
		ArrayList<AlertDialogController.ListItem> items = new ArrayList<>();
		int max = this.allowNone ? 9 : 8;
		for (int i = 0; i <= max; i++) {
			items.add(new AlertDialogController.ListItem(labelOf(context, i)));
		}
		dialog.setSingleChoiceItems(items, position);
		dialog.setItemListener(new AlertDialogController.OnItemClickListener() {

			@Override
			public void onItemClick(AlertDialogController c, int which) {
				c.dismiss3();
				Alignment.this.position = which;
				label.setText(Alignment.this.getLabel(context));
			}
		});
		dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
			@Override
			public void onClick2(AlertDialogController c, int bid) {
				c.dismiss3();
			}
		});
		dialog.show();
	}
}
