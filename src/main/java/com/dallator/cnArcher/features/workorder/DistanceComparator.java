package com.dallator.cnArcher.features.workorder;

import java.util.Comparator;

/**
 * Sorts work orders by distance. Work orders without a distance (zero) are placed last.
 */
public class DistanceComparator implements Comparator<WorkOrder> {
	private static final float ZERO = 0f;

	@Override
	public int compare(WorkOrder lhs, WorkOrder rhs) {
		float left = lhs.getDistance();
		float right = rhs.getDistance();

		// When both distances are known, the order is ascending. The distances are compared
		// as floats, so 2.4 sorts before 2.9.
		if ((left != ZERO) && (right != ZERO)) {
			return Float.compare(left, right);
		} else {
			if (left == right) {
				return 0;
			} else {
				// Exactly one distance is zero, and that work order sorts after the other.
				return ((left == ZERO) ? 1 : -1);
			}
		}
	}
}
