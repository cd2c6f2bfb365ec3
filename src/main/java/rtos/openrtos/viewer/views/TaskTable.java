package rtos.openrtos.viewer.views;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.part.ViewPart;

import rtos.openrtos.viewer.controller.MIInterface;
import rtos.openrtos.viewer.controller.TaskStore;
import rtos.openrtos.viewer.model.TCB;

/**
 * View that lists the tasks, one row per TCB, rebuilt whenever the debug session suspends, with a
 * context menu to toggle stack checking.
 */
public class TaskTable extends ViewPart implements IDebugEventSetListener {
	
	/**
	 * Count of columns added so far; doubles as the index given to each new column's label
	 * provider and sorter, and returns to 0 when the columns are cleared.
	 */
	private int iNextColumn = 0;
	
	private TableViewer viewer;
	
	private Action actionStackCheck = null;
	
	public TaskStore xTaskStore = null;
	
	public TableItem xTempRow = null;
	
	private boolean bActive = false;
	
    private Table xTable = null;
    
    /**
     * Set on the first SUSPEND and cleared on CREATE, RESUME or TERMINATE, so repeated SUSPEND
     * events refresh the table once per stop.
     */
    private Boolean bIsSuspended = false;
    
    private static TaskTable xTaskTable = null;
    
    /* The content provider for the table. */
	private class TaskTableContentProvider implements IStructuredContentProvider {
		
		@Override
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		@Override
		public void dispose() {
			prvCleanUp(false);
		}

		@Override
		public Object[] getElements(Object parent) {
			// Reads the store's shared instance rather than xTaskStore, so rows are returned even
			// before createPartControl assigns the field.
			return TaskStore.getDefault().getTCBArray();
		}
	}
    
	
	public TaskTable() {
		if (xTaskTable == null){
			xTaskTable = this;
		}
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
		
		if (xTaskStore != null)
		{
			xTaskStore.CleanUp();
		}
		if (bUpdate)
		{
			// Runs synchronously on the UI thread so the table is empty before the debug thread
			// continues with the next session.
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
						// Reset after disposing all columns so the next column added is again
						// index 0, left aligned and the default sort.
						iNextColumn = 0;
					}
				}
			 } );
		}
		else
		{
			// With bUpdate false the view is closing, so it only unregisters from debug events.
			DebugPlugin.getDefault().removeDebugEventListener(this);
		}
		
		if (MIInterface.getDefault() != null) {
			MIInterface.dispose();
		}
	}
	
	@Override
	public void dispose(){
		prvCleanUp(false);
		// Cleared so getDefault returns null after close and a new view can take the slot.
		xTaskTable = null;
		xTable = null;
		super.dispose();
	}
	
	/**
	 * Returns the one and only instance of this class.
	 * 
	 * @return The one and only instance of this class.
	 */
	public static TaskTable getDefault() {
		return xTaskTable;
	}
	
	public void createPartControl(Composite parent) {
		
		viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL| SWT.V_SCROLL);
		viewer.setContentProvider(new TaskTableContentProvider());
		
		// Created once per view instance so recreating the controls reuses the same action.
		if (actionStackCheck == null) {
			actionStackCheck = new Action() {
				public void run() {
					if (xTaskStore != null) {
						xTaskStore.vToggleStackChecking();
						// Refreshes at once, but only if the target is currently suspended;
						// otherwise the toggle shows at the next stop.
						vHandleSuspendThenUpdate();
					}
				}
			};
			actionStackCheck.setText("Toggle Stack Checking");
			actionStackCheck.setToolTipText("Turns the stack high water mark checking feature on and off.");
		}
		hookContextMenu();
		
		// Listener registration is tied to the first store lookup so it happens once per instance.
		if (xTaskStore == null) {
			xTaskStore = TaskStore.getDefault();
			DebugPlugin.getDefault().addDebugEventListener(this);
		}
		
		if (xTable == null) {
			xTable = viewer.getTable();
			xTable.setHeaderVisible(true);
			xTable.setLinesVisible(true); 
		}
		
		bActive = true;
	}
	
	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied each time it opens and refilled by fillContextMenu.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registering the menu with the site lets other plug-ins add entries at the "additions"
		// separator.
		getSite().registerContextMenu(menuMgr, viewer);
	}

	private void fillContextMenu(IMenuManager manager) {
		manager.add(actionStackCheck);
		// Other plug-ins can contribute their actions here
		manager.add(new Separator("additions"));
	}
	
	
	public void setFocus() {
		viewer.getControl().setFocus();
	}
	
	/**
	 * Has the Task Store process the suspend event
	 * and updates the view.
	 */
	private void vHandleSuspendThenUpdate() {
		// The store rebuilds the task list only while an MI interface exists, the view is active
		// and the target is stopped.
		if ((MIInterface.getDefault() != null) && (bActive) && (xTaskStore != null) && bIsSuspended)
		{
			// Create the list from the returned data.
			xTaskStore.vHandleSuspendEvent();
			//update viewer - if it is still there at this point
			Display.getDefault().syncExec( new Runnable(){
				@Override
				public void run() {
					if (!viewer.getTable().isDisposed()){
						viewer.refresh();
					}
				}
				 } );
		}
	}
	
	@Override
	public void handleDebugEvents (DebugEvent[] events) {
		
		// Creates the MI interface lazily on the first batch of events.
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
	public void vAddTaskTableColumn(String sHeading)
	{
		// Ignores empty headings and calls made before the table is built.
		if (!"".equals(sHeading) && xTable != null)
		{
			Display.getDefault().syncExec( new TaskDisplayCreateColumn(sHeading) );
		}
	}
	
	/**
	 * Causes the table to rebuild the rows based on the current
	 * task list in the Task Store.
	 */
	public void xTaskTableCreateRows() {
		if (xTable != null)
		{
			Display.getDefault().syncExec( new TaskDisplayCreateRows() );
		}
	}
	
	/**
	 * Class used to create the rows in the table based on the currently
	 * configured tasks.
	 */
	private class TaskDisplayCreateRows implements Runnable 
	  {
	     @Override
	    public void run() {
	      if (!viewer.getTable().isDisposed()) {
	    	  // setInput makes the viewer fetch the current TCB array from the store.
	    	  viewer.setInput(xTaskStore.getTCBArray());
	      }
	     }
	  }
    
	/**
	 * Class used to create the columns in the table.
	 */
    private class TaskDisplayCreateColumn implements Runnable 
	  {
    	String sHeading;
    	
    	public TaskDisplayCreateColumn(String sHdr)
    	{
    		sHeading = sHdr;
    	}

	     @Override
	    public void run() {
	    	 
	    	TableColumn col = null;
	    	TableViewerColumn xViewerColumn = null;
	    	
		      if (!viewer.getTable().isDisposed()) {
		    	  // Column 0 is left aligned and is the initial sort column; the rest are centred.
		    	  if (iNextColumn == 0 ) {
		    		  xViewerColumn = new TableViewerColumn(viewer, SWT.LEFT );
		    	  }
			      else {
			    	  xViewerColumn = new TableViewerColumn(viewer, SWT.CENTER );
			      }
		    	  xViewerColumn.setLabelProvider(new ColumnLabelProvider() {
					
			    	  // Index captured at creation so the column keeps showing the same field
			    	  // after iNextColumn moves on.
			    	  final int iColumn = iNextColumn;
			    	  
					@Override
					public String getText(Object element) {
						return ((TCB)element).getColumnText(iColumn);
					}
					
					/*
					 * This function will change the line color of the line in the taskTable
					 * based on the state of a task.
					 * 
					 * Currently - if a task is currently on the CPU, the row color will be changed
					 *             to green.
					 */
					@Override
					public Color getBackground(Object element){
						// The TCB running on the CPU is highlighted green; every other row is
						// drawn white.
						if(((TCB)element).isCurrentTCB()) {
							return Display.getCurrent().getSystemColor(SWT.COLOR_GREEN);
						}
						else {	
							return Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
						}
					}
				
					/*
					 * This function will change the text color of the line in the taskTable
					 * based on the state of a task.
					 * Currently, if the task is marked as modified,
					 *             the row text color will be changed to red.
					 */
					@Override
					public Color getForeground(Object element){
						if(((TCB)element).isModified()) {
							return Display.getCurrent().getSystemColor(SWT.COLOR_RED);
						}
						else {							
							return Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
						}
					}
					
		    	  });
		    	  
		    	  ColumnViewerSorter cSorter = new ColumnViewerSorter(viewer, xViewerColumn) {
		    		  // The sorter captures the same index as the label provider, so it sorts by
		    		  // the displayed text.
		    		  final int iColumn = iNextColumn;
		    		  
		    		  @Override
		    		  protected int doCompare(Viewer viewer, Object e1, Object e2) {
		    			  
		    			  int iResult;
		    			  String x1Value, x2Value;
		    			  TCB x1 = (TCB) e1;
		    			  TCB x2 = (TCB) e2;
		    			  x1Value = x1.getColumnText(iColumn);
		    			  x2Value = x2.getColumnText(iColumn);
		    			  
		    			  // Strip the leading ">" so the value can be compared as a number.
		    			  if (x1Value.contains(">")) {
		    				  x1Value = x1Value.substring(1);
		    			  }
		    			  if (x2Value.contains(">")) {
		    				  x2Value = x2Value.substring(1);
		    			  }
		    			  
		    			  /* Some values are numbers in string form, but some values are things
		    			   * like "Ready", so those are compared as strings instead.
		    			   */
		    			  try {
		    				  // decode handles decimal, "0x" hex and leading-zero octal; when
		    				  // either side is not a number, such as "Ready", both fall back to
		    				  // string order.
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
		    	  if (iNextColumn == 0) {
		    		  // The first column starts out sorted ascending (direction 1).
		    		  cSorter.setSorter(cSorter, 1);
		    	  }
		    	  col = xViewerColumn.getColumn();
		    	  col.setText(sHeading);
		    	  col.pack();
			      // Incremented after the column is fully set up, so the captured index matches
			      // its position.
			      iNextColumn = iNextColumn + 1;
		      }
	     }
	  }
}
