package rtos.openrtos.viewer.views;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.part.ViewPart;

import rtos.openrtos.viewer.controller.MIInterface;
import rtos.openrtos.viewer.controller.QueueStore;
import rtos.openrtos.viewer.model.RTOSQueue;

/**
 * View that lists the modelled queues, one row per queue, rebuilt whenever the debug session
 * suspends; columns are added one at a time by vAddQueueTableColumn.
 */
public class QueueTable extends ViewPart implements IDebugEventSetListener {
	
	/**
	 * Count of columns added so far; doubles as the index handed to each new column's label
	 * provider and sorter, so it must only grow by one per column and return to 0 when columns are
	 * disposed.
	 */
	private int iNextColumn = 0;
	
	private TableViewer viewer;

	public QueueStore xQueueStore = null;
	
	private boolean bActive = false;
	
    private Table xTable = null;
    
    /**
     * Set on the first SUSPEND and cleared on CREATE, RESUME or TERMINATE, so a burst of SUSPEND
     * events refreshes the table only once per stop.
     */
    private Boolean bIsSuspended = false;
    
    /**
     * The first instance constructed becomes the shared instance; later instances leave it
     * unchanged until dispose clears it.
     */
    private static QueueTable xQueueTable = null;
    
    /* The content provider for the table. */
	private class QueueTableContentProvider implements IStructuredContentProvider {
		
		@Override
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		@Override
		public void dispose() {
			// Disposing the content provider performs the same teardown as disposing the view,
			// including removing the debug listener.
			prvCleanUp(false);
		}

		@Override
		public Object[] getElements(Object parent) {
			// The parent input is ignored; rows always come straight from the queue store.
			return xQueueStore.getQueueArray();
		}
	}
	
	
	public QueueTable() {
		if (xQueueTable == null)
		{
			xQueueTable = this;
		}
	}
	
	/**
	 * Returns the number of columns in the table.
	 * 
	 * @return the number of columns in the table
	 */
	public int iGetColumnCount()
	{
		return iNextColumn;
	}
	
	/**
	 * Called when the debug session terminates or the view is disposed;
	 * cleans up all of the processed stored objects from the run just completed
	 * in prep for storing the next run.
	 * 
	 * @param bUpdate  true to clear the table rows and columns on the UI thread
	 *                 false to stop listening for debug events
	 */
	private void prvCleanUp(boolean bUpdate)
	{
		bActive = false;
		
		if (xQueueStore != null)
		{
			xQueueStore.CleanUp();
		}
		if (bUpdate)
		{
			// syncExec blocks the debug event thread until the table is cleared, so the next
			// session's columns are not created against stale ones.
			Display.getDefault().syncExec( new Runnable(){
				@Override
				public void run() {
					if (!viewer.getTable().isDisposed()){
						viewer.getTable().removeAll();
						TableColumn[] Columns = viewer.getTable().getColumns();
						for (int iIndex = 0;iIndex < Columns.length;iIndex++)
						{
							Columns[iIndex].dispose();
						}
						// Reset only after every column is disposed, so the next column added
						// starts again at index 0 and gets the left-aligned, default-sorted
						// column.
						iNextColumn = 0;
					}
				}
			 } );
		}
		else
		{
			// With bUpdate false the view is going away, so it stops listening instead of clearing
			// the widgets.
			DebugPlugin.getDefault().removeDebugEventListener(this);
		}
		
		if (MIInterface.getDefault() != null)
		{
			MIInterface.dispose();
		}
	}

	/**
	 * Returns the one and only instance of this class.
	 * 
	 * @return The one and only instance of this class.
	 */
	public static QueueTable getDefault() {
		return xQueueTable;
	}
	
	@Override
	public void dispose()
	{
		prvCleanUp(false);
		// Cleared so getDefault returns null once the view is closed, and the next view created
		// can register itself.
		xQueueTable = null;
		xTable = null;
		super.dispose();
	}
	
	public void createPartControl(Composite parent) {
		
		viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL| SWT.V_SCROLL);
		viewer.setContentProvider(new QueueTableContentProvider());
		
		// The store is fetched and the listener registered only once, so recreating the controls
		// does not add a second listener.
		if (xQueueStore == null) {
			xQueueStore = QueueStore.getDefault();
			DebugPlugin.getDefault().addDebugEventListener(this);
		}
		
		if (xTable == null) {
			xTable = viewer.getTable();
			xTable.setHeaderVisible(true);
			xTable.setLinesVisible(true); 
		}
		
		bActive = true;
		
	}
	
	public void setFocus() {
		viewer.getControl().setFocus();
	}
	
	/**
	 * Has the Queue Store process the suspend event
	 * and updates the view.
	 */
	private void vHandleSuspendThenUpdate()
	{
		// The store is asked to model the queues only when an MI interface exists, the view is
		// live and the target is stopped.
		if ((MIInterface.getDefault() != null) && (bActive) && (xQueueStore != null) && bIsSuspended)
		{
			// Perform the needed operations in the Queue Store to setup the
			// modeled queue data.
			xQueueStore.vHandleSuspendEvent();
			//update viewer - if it is still there at this point
			Display.getDefault().syncExec( new Runnable(){
				@Override
				public void run() {
					if (!viewer.getTable().isDisposed())
					{
						viewer.refresh();
					}
				}
				 } );
		}
	}
	
	@Override
	public void handleDebugEvents (DebugEvent[] events) {
		
		// Ensures an MI interface exists before any event handling, since the suspend handling
		// requires one.
		if (MIInterface.getDefault() == null) {
			new MIInterface();
		}

		for (int i = 0;i < events.length; i++) {
			// Events whose source reports as "0" are ignored.
			if (!events[i].getSource().toString().equals("0")) {
				if (events[i].getKind() == DebugEvent.SUSPEND) {
					if (!bIsSuspended) {
						bIsSuspended = true;
						vHandleSuspendThenUpdate();
					}
				}
				else if (events[i].getKind() == DebugEvent.TERMINATE) {             
					prvCleanUp(true);
					bIsSuspended = false;
				}
				else if (events[i].getKind() == DebugEvent.RESUME) {
					bIsSuspended = false;
				}
				else if (events[i].getKind() == DebugEvent.CREATE) {
					// A new launch reactivates the view only once its table exists; its first SUSPEND,
					// with or without a RESUME before it, reads the target.
					if (xTable != null)
					{
						bActive = true;
					}
					bIsSuspended = false;
				}
			}
		}		
	}
	
	/**
	 * This function adds a new column to the table.
	 * 
	 * @param sHeading - string containing the column title String    	  
	 */
	public void vAddQueueTableColumn(String sHeading) {
		
		// Empty headings are skipped, as are calls made before the table exists.
		if (!"".equals(sHeading) && xTable != null) {
			Display.getDefault().syncExec( new QueueDisplayCreateColumn(sHeading) );
		}
	}
	
	/**
	 * Causes the table to rebuild the rows based on the current
	 * queue list in the Queue Store.
	 */
	public void xQueueTableCreateRows() {
		
		if (xTable != null) {
			Display.getDefault().syncExec( new QueueDisplayCreateRows() );
		}
	}
	
	/**
	 * Class used to create the rows in the table based on the currently
	 * configured queues.
	 */
    private class QueueDisplayCreateRows implements Runnable 
	  {
	     @Override
	    public void run() {
	      if (!viewer.getTable().isDisposed()){
	    	  // Setting the input, rather than refreshing, makes the viewer fetch the store's
	    	  // current array.
	    	  viewer.setInput(xQueueStore.getQueueArray());
	      }
	     }
	  }
    
    /**
     * Class used to create the columns in the table.
     */
    private class QueueDisplayCreateColumn implements Runnable 
	  {
    	String sHeading;
    	
    	public QueueDisplayCreateColumn(String sHdr)
    	{
    		sHeading = sHdr;
    	}

	     @Override
	    public void run() {
	    	 
	        TableColumn col = null;
	        TableViewerColumn xViewerColumn = null;
	        
		      if (!viewer.getTable().isDisposed()) {
		    	  // The first column is left aligned and becomes the default sort column; all
		    	  // later ones are centred.
		    	  if (iNextColumn == 0 ) {
		    		  xViewerColumn = new TableViewerColumn(viewer, SWT.LEFT );
		    	  }
			      else {
			    	  xViewerColumn = new TableViewerColumn(viewer, SWT.CENTER );
			      }
		    	  xViewerColumn.setLabelProvider(new ColumnLabelProvider() {
					
			    	  // The column index is captured when the column is created, so later
			    	  // increments of iNextColumn do not shift which text this column shows.
			    	  final int iColumn = iNextColumn;
			    	  
					@Override
					public String getText(Object element) {
						return ((RTOSQueue)element).getColumnText(iColumn);
					}
					
					/*
					 * This function will change the text color of the line in the queue table
					 * based on the state of a queue.
					 * 
					 * Currently - if a queue is marked as modified, the row text color will be
					 *             changed to red.
					 */
					@Override
					public Color getForeground(Object element){

						if(((RTOSQueue)element).isModified())
						{
							return Display.getCurrent().getSystemColor(SWT.COLOR_RED);
						}
						else
						{
							return Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
						}
					}
		    	  });
		    	  
		    	  // Same captured index as the label provider, so sorting uses the text shown in
		    	  // this column.
		    	  ColumnViewerSorter cSorter = new ColumnViewerSorter(viewer, xViewerColumn) {
		    		  final int iColumn = iNextColumn;
		    		  
		    		  @Override
		    		  protected int doCompare(Viewer viewer, Object e1, Object e2){
		    			  
		    			  int iResult;
		    			  String x1Value, x2Value;
		    			  RTOSQueue x1 = (RTOSQueue) e1;
		    			  RTOSQueue x2 = (RTOSQueue) e2;
		    			  x1Value = x1.getColumnText(iColumn);
		    			  x2Value = x2.getColumnText(iColumn);
		    			  
		    			  // Strip the leading ">" so the value can be compared as a number.
		    			  if (x1Value.contains(">")) {
		    				  x1Value = x1Value.substring(1);
		    			  }
		    			  if (x2Value.contains(">")) {
		    				  x2Value = x2Value.substring(1);
		    			  }
		    			  
		    			  // Compare numerically where possible, otherwise as strings.
		    			  try {
		    				  // Integer.decode accepts decimal, "0x" hex and leading-zero octal,
		    				  // so "0x10" sorts above "9"; if either value fails to parse, both
		    				  // are compared as strings.
		    				  if (Integer.decode(x1Value) < Integer.decode(x2Value)) {
		    					  iResult = -1;
		    				  }
			    			  else if (Integer.decode(x1Value) > Integer.decode(x2Value)) {
			    				  iResult = 1;
			    			  }
		    				  else {
		    					  iResult = 0;
		    				  }
		    			  } 
		    			  catch (NumberFormatException e) {
		    				  iResult = x1Value.compareTo(x2Value);
		    			  }
		    			  return iResult;
		    		  }

						};
		    	  // The first column is sorted ascending (direction 1) as soon as it exists.
		    	  if (iNextColumn == 0) {
		    		  cSorter.setSorter(cSorter, 1);
		    	  }
		    	  
		    	  col = xViewerColumn.getColumn();
		    	  col.setText(sHeading);
		    	  col.pack();
		    	  // Incremented last so the captured indices above equal this column's position.
		    	  iNextColumn = iNextColumn + 1;
		      }
	     }
	  }
}
