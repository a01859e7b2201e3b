/*
 * Immutable width and height pair with no checks on sign or range.
 */
package geometry;

public class Size {
	private final float width;
	private final float height;

	public Size(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public float getHeight() {
		return height;
	}

	public float getWidth() {
		return width;
	}

}
