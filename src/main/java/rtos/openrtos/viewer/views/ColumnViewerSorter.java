package rtos.openrtos.viewer.views;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Sorts a table by one of its columns: a click on the column's header sorts the rows by that
 * column ascending, a second click reverses them. Subclasses compare two rows in doCompare.
 */
public abstract class ColumnViewerSorter extends ViewerComparator {

	private final TableViewer viewer;

	private final TableViewerColumn xColumn;

	/**
	 * 1 for ascending, -1 for descending.
	 */
	private int iDirection = 1;

	public ColumnViewerSorter(TableViewer xViewer, TableViewerColumn xViewerColumn) {
		viewer = xViewer;
		xColumn = xViewerColumn;
		xColumn.getColumn().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A click on the active column reverses it; a first click on another column sorts
				// it ascending.
				if (viewer.getComparator() == ColumnViewerSorter.this) {
					setSorter(ColumnViewerSorter.this, -iDirection);
				} else {
					setSorter(ColumnViewerSorter.this, 1);
				}
			}
		});
	}

	/**
	 * Sorts the rows with the sorter in the direction, 1 ascending and -1 descending, and shows
	 * the direction on the sorter's column header.
	 */
	public void setSorter(ColumnViewerSorter xSorter, int iNewDirection) {
		// The new direction goes on xSorter, which may belong to another column; the table is
		// always this sorter's viewer.
		xSorter.iDirection = iNewDirection;
		viewer.getTable().setSortColumn(xSorter.xColumn.getColumn());
		// Any value other than 1 shows as descending.
		viewer.getTable().setSortDirection(iNewDirection == 1 ? SWT.UP : SWT.DOWN);
		// When the comparator stays the same, only a refresh applies the new direction.
		if (viewer.getComparator() == xSorter) {
			viewer.refresh();
		} else {
			viewer.setComparator(xSorter);
		}
	}

	@Override
	public int compare(Viewer xViewer, Object e1, Object e2) {
		// iDirection must be 1 or -1; -1 flips the sign of doCompare and so reverses the order.
		return iDirection * doCompare(xViewer, e1, e2);
	}

	protected abstract int doCompare(Viewer xViewer, Object e1, Object e2);
}
