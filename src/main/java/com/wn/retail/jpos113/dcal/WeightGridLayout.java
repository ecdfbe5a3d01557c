package com.wn.retail.jpos113.dcal;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;

import com.wn.retail.jpos113base.comm.WeightGridLayoutS;

/**
 * Layout manager of DCALTestMain: a grid of cols x rows equal cells; each component is placed
 * over the cells named by its WeightGridConstraints (or a constraint string as in WeightGridLayoutS).
 */
public class WeightGridLayout extends WeightGridLayoutS implements LayoutManager2
{
	public WeightGridLayout(int cols, int rows) {
		super(cols, rows);
	}

	public void addLayoutComponent(Component comp, Object constraints) {
		if (constraints instanceof WeightGridConstraints) {
			WeightGridConstraints c = (WeightGridConstraints) constraints;
			setPlace(comp, c.x, c.y, c.width, c.height, c.insetX, c.insetY);
		}
		else
			addLayoutComponent((String) constraints, comp);
	}

	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	public void invalidateLayout(Container target) {
	}
}
