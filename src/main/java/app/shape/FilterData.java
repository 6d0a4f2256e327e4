/*
 * Holds a filter as a name and data pair, serialized as "name|data". The pair counts as valid only
 * when both are set and the name is non-empty. parse and set clear both parts rather than keep an
 * empty name.
 */
package app.shape;

public class FilterData {
	private String name;
	private String data;

	public FilterData() {
	}

	public FilterData(String colorFilterData) {
		parse(colorFilterData);
	}

	public void copyFrom(FilterData gcf) {
		name = gcf.name;
		data = gcf.data;
	}

	public String getData() {
		return data;
	}

	public String getName() {
		return name;
	}

	public boolean differsFrom(FilterData gcf) {
		// Two invalid filters count as equal; gcf must not be null.
		if (isValid()) {
			return !gcf.isValid()
			|| !name.equals(gcf.name)
			|| !data.equals(gcf.data)
			;
		} else {
			return gcf.isValid();
		}
	}

	public boolean differsFromString(String other) {
		return differsFrom(new FilterData(other));
	}

	public boolean isValid() {
		return name != null && data != null;
	}

	public void parse(String colorFilterData) {
		int pos;
		// Splits at the first '|', so data may hold more: "blur|3|x" gives name blur and data
		// "3|x".
		if (colorFilterData == null || (pos = colorFilterData.indexOf('|')) < 0) {
			name = null;
			data = null;
		} else {
			name = colorFilterData.substring(0, pos);
			data = colorFilterData.substring(pos + 1);
			if (name.isEmpty()) {
				name = null;
				data = null;
			}
		}
	}

	public void clear() {
		name = null;
		data = null;
	}

	public String serialize() {
		if (isValid()) {
			return name + "|" + data;
		}
		// An invalid filter serializes to null, which parse reads back as invalid.
		return null;
	}

	public void set(String name, String data) {
		if (name != null && !name.isEmpty() && data != null) {
			this.name = name;
			this.data = data;
		} else {
			this.name = null;
			this.data = null;
		}
	}

	@Override
	public String toString() {
		return "LGraphicBitmapFilterData(mName=" + name + ",mData=" + data + ")";
	}
}
