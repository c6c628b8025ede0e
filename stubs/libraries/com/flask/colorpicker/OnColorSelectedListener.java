// Stand-in for the colour picker library's selection callback, as SuperColorPickerActivity uses
// it; not the real library.
package com.flask.colorpicker;

public interface OnColorSelectedListener {

	/** selectedColor is an opaque ARGB colour. */
	void onColorSelected( int selectedColor );
}
