package com.wn.retail.jpos113.dcal;

/**
 * Constraints of the WeightGridLayout: first cell (x,y), span (width,height) in cells and the
 * inner gaps in pixels. setIndividualConstraints() returns a fresh constraint for each add.
 */
public class WeightGridConstraints
{
	public int x, y, width = 1, height = 1;
	/** inner gap left/right and top/bottom in pixels */
	public int insetX, insetY;

	public WeightGridConstraints() {
	}

	private WeightGridConstraints(int x, int y, int width, int height, int insetX, int insetY) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.insetX = insetX;
		this.insetY = insetY;
	}

	/** the constraint for cells (x,y) spanning (w,h), with the inner gaps set last */
	public Object setIndividualConstraints(int x, int y, int w, int h) {
		return new WeightGridConstraints(x, y, w, h, insetX, insetY);
	}

	/** as above; sets the inner gaps (pixels) for this and all later constraints */
	public Object setIndividualConstraints(int x, int y, int w, int h, int insetX, int insetY) {
		this.insetX = insetX;
		this.insetY = insetY;
		return setIndividualConstraints(x, y, w, h);
	}
}
