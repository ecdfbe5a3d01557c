package com.wn.retail.jpos113base.comm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Layout manager that divides the container into a grid of cols x rows cells of equal size
 * and places each component over the cells named by its constraint string, e.g.
 * <code>"x=2 y=1 xs=2 ys=3 ia=2"</code>: x/y = first cell, xs/ys = number of cells spanned,
 * ia = inner gap in pixels kept free around the component.
 */
public class WeightGridLayoutS implements LayoutManager {

	private final int cols;
	private final int rows;
	/** per component: x, y, xs, ys, ia (horizontal), ia (vertical) */
	private final Map<Component, int[]> places = new HashMap<Component, int[]>();

	public WeightGridLayoutS(int cols, int rows) {
		this.cols = cols;
		this.rows = rows;
	}

	/** remembers the place of a component: cell (x,y), span (xs,ys), inner gaps ix (left/right) and iy (top/bottom) */
	protected void setPlace(Component comp, int x, int y, int xs, int ys, int ix, int iy) {
		synchronized (places) {
			places.put(comp, new int[] { x, y, xs, ys, ix, iy });
		}
	}

	public void addLayoutComponent(String name, Component comp) {
		int x = 0, y = 0, xs = 1, ys = 1, ia = 0;
		StringTokenizer st = new StringTokenizer(name == null ? "" : name, " \t,;");
		while (st.hasMoreTokens()) {
			String t = st.nextToken();
			int eq = t.indexOf('=');
			if (eq < 0)
				continue;
			String key = t.substring(0, eq).trim().toLowerCase();
			int val = Integer.parseInt(t.substring(eq + 1).trim());
			if (key.equals("x")) x = val;
			else if (key.equals("y")) y = val;
			else if (key.equals("xs")) xs = val;
			else if (key.equals("ys")) ys = val;
			else if (key.equals("ia")) ia = val;
		}
		setPlace(comp, x, y, xs, ys, ia, ia);
	}

	public void removeLayoutComponent(Component comp) {
		synchronized (places) {
			places.remove(comp);
		}
	}

	public Dimension preferredLayoutSize(Container parent) {
		return layoutSize(parent, true);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return layoutSize(parent, false);
	}

	/** the grid size at which every component gets at least its preferred (minimum) size */
	private Dimension layoutSize(Container parent, boolean preferred) {
		int cw = 0, ch = 0;
		synchronized (places) {
			for (Component c : parent.getComponents()) {
				int[] p = places.get(c);
				if (p == null || !c.isVisible())
					continue;
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				cw = Math.max(cw, (d.width + 2 * p[4] + p[2] - 1) / Math.max(1, p[2]));
				ch = Math.max(ch, (d.height + 2 * p[5] + p[3] - 1) / Math.max(1, p[3]));
			}
		}
		Insets in = parent.getInsets();
		return new Dimension(cw * cols + in.left + in.right, ch * rows + in.top + in.bottom);
	}

	public void layoutContainer(Container parent) {
		Insets in = parent.getInsets();
		int w = parent.getWidth() - in.left - in.right;
		int h = parent.getHeight() - in.top - in.bottom;
		synchronized (places) {
			for (Component c : parent.getComponents()) {
				int[] p = places.get(c);
				if (p == null)
					continue;
				int x0 = in.left + p[0] * w / cols, x1 = in.left + (p[0] + p[2]) * w / cols;
				int y0 = in.top + p[1] * h / rows, y1 = in.top + (p[1] + p[3]) * h / rows;
				c.setBounds(x0 + p[4], y0 + p[5], Math.max(0, x1 - x0 - 2 * p[4]), Math.max(0, y1 - y0 - 2 * p[5]));
			}
		}
	}
}
