package com.dallator.cnArcher.features.workorder;

import java.util.Comparator;

/**
 * Sort the list of completed work orders on the basis of the completed time stamp
 */
public class HistoryComparator implements Comparator<WorkOrder> {

	@Override
	public int compare(WorkOrder lhs, WorkOrder rhs) {
		// Newest completion comes first: a later timestamp sorts before an earlier one.
		if (lhs.getCompletedTimeStamp() < rhs.getCompletedTimeStamp()) {
			return 1;
		} else if (lhs.getCompletedTimeStamp() > rhs.getCompletedTimeStamp()) {
			return -1;
		} else {
			return 0;
		}
	}
}
