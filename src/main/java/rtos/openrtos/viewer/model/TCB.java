package rtos.openrtos.viewer.model;

import java.util.LinkedList;
import java.util.List;

import rtos.openrtos.viewer.views.TaskTable;

public class TCB extends TargetStruct
{
	private DataItem xTaskName;
	private DataItem xStartOfStack;
	private DataItem xTopOfStack;
	private DataItem xPriority;
	private DataItem xBasePriority;
	private DataItem xGenericListItem;
	private DataItem xEventListItem;
	private DataItem xTCBNumber;
	private DataItem xHighWaterMark;
	
	static List<Integer> InvalidIndexes = new LinkedList<Integer>();
	
	private boolean bIsCurrentTCB = false;
	
    private boolean bIsModified = false;
    
    private boolean bIsBlockedOnObject = false;
    
    /**
	 * Master TCB instance contains all possible variables.  This
	 * is used to gather data about the structure if a real TCB instance has
	 * a data item that wasn't present during creation.
	 */
	private static TCB xMasterTCB = null;
	
	/**
	 * Called with pointer to TCB_t - provides the address that the struct was
	 * taken from and allows all readable values to be obtained from the target
	 */
	public TCB( Long lAddressIn, boolean bStackCheckingOn )
	{
		xTaskName = new DataItem( "pcTaskName", "Task Name         ", DataItem.TYPE_STRING );
		xPriority = new DataItem( "uxPriority", "Priority/actual", DataItem.TYPE_UNSIGNED_LONG );
		xBasePriority = new DataItem( "uxBasePriority", "Priority/base", DataItem.TYPE_UNSIGNED_LONG );
		xStartOfStack = new DataItem( "pxStack", "Start of Stack", DataItem.TYPE_HEX );
		xTopOfStack = new DataItem( "pxTopOfStack", "Top of Stack", DataItem.TYPE_HEX );
	
		xGenericListItem = new DataItem( "xGenericListItem.pvContainer", "State        ", DataItem.TYPE_STATE_LIST_ITEM );
		xEventListItem = new DataItem( "xEventListItem.pvContainer", "Event Object", DataItem.TYPE_EVENT_LIST_ITEM );
		xTCBNumber = new DataItem( "uxTCBNumber", "Task Number", DataItem.TYPE_UNSIGNED_LONG );
		// pxStack again, but read as the stack base for the high water mark scan.
		xHighWaterMark = new DataItem( "pxStack", "Min Free Stack", DataItem.TYPE_HIGH_WATER_MARK );
		
		// The order must match the master TCB's order, because offsets are copied by index, and it
		// also sets the column order.
		xDataItems = new DataItem[9];
		xDataItems[0] = xTaskName;
		xDataItems[1] = xTCBNumber;
		xDataItems[2] = xPriority;
		xDataItems[3] = xBasePriority;
		xDataItems[4] = xStartOfStack;
		xDataItems[5] = xTopOfStack;
		xDataItems[6] = xGenericListItem;
		xDataItems[7] = xEventListItem;
		xDataItems[8] = xHighWaterMark;
				
		lAddress = lAddressIn;
		bValid = true;
		
		sStructureSizeQueryString = "sizeof(*pxCurrentTCB)";
		sStructureStartQueryString = "pxCurrentTCB";
		sStructureMemberQueryString = "&(pxCurrentTCB->";
		if( xMasterTCB != null )
		{
			for( int i = 0; i < xDataItems.length; ++i )
			{
				xDataItems[i].setOffset(xMasterTCB.getOffset(i));	
			}			
		}
		
		// The master is created with checking off, so it never scans the stack.
		if( bStackCheckingOn == true )
		{
			xHighWaterMark.vToggleStackChecking();
		}
	}

	public static TCB getMasterTCB()
	{
		if( xMasterTCB == null )
		{
			// An address of 0 is used because the master only serves to discover offsets.
			xMasterTCB = new TCB( (long) 0, false );
			xMasterTCB.prvObtainStructure(InvalidIndexes);
		}
		
		return xMasterTCB;
	}
	
	/**
	 * Returns column value for the column specified by iColumn.
	 * A column is only expected if the corresponding DataItem was
	 * found in the target structure.
	 */
	public String getColumnText( int iColumn )
	{
		// Columns skip the members that are missing from this build, so the column number is
		// mapped to the n-th present item.
		int iColumnMapping = -1;
		String sReturn = "Unknown";
		
        for( int i = 0; i < xDataItems.length; ++i )
        {
        	// Only DataItems present in the structure have a column
        	if( xDataItems[i].getOffsetIntoStruct() >= 0 )
			{
				++iColumnMapping;

				if( iColumnMapping == iColumn )
				{
					sReturn = xDataItems[i].getValueToDisplay( bIsCurrentTCB, bIsBlockedOnObject );
					break;
				}
			}
			
        }
		
		return sReturn;
	}
	
	/**
	 * Set the values of the DataItems, which are responsible for reading the members
	 * of the struct.
	 * 
	 * Also store the compared value and compare it with the currently running task to 
	 * determine if this task is the current task.  The address of the current task should
	 * be found by reading the variable pxCurrentTCB and then comparing the address to the
	 * structure's address.  sData must be updated to indicate that pxCurrentTCB has changed
	 * before providing the parameter to this function.
	 * 
	 * @param sData The actual data to use to set the member values
	 */
	public void setMemberValues( String sData, long lCurrentTCB )
	{
    	bIsModified = false;
    	bIsCurrentTCB = false;
		
    	// Dont read data if it is a repeat value - saves creating flicker
		if( sData.equals( sRawBytes ) == false || (lCurrentTCB == lAddress ) || (xHighWaterMark.updateRequired() == true) )
		{
			sRawBytes = sData;
			
			for( int i = 0; i < xDataItems.length; ++i )
			{
				if( xDataItems[i].getOffsetIntoStruct() >= 0 )
				{
					bIsModified = xDataItems[i].setValue( sData ) || bIsModified;
				}
			}

			if( lCurrentTCB == lAddress )
			{
				bIsCurrentTCB = true;
				// Alter the stored raw bytes so the next update is not treated as a repeat value.
				sRawBytes  = sRawBytes + ",";
			}
			else
			{
				bIsCurrentTCB = false;
			}
			
			// The event item shows "None" in place of a zero address: the task waits on nothing.
			if( xEventListItem.getValueToDisplay( false, false ).equals( "None" ) )
			{
				bIsBlockedOnObject = false;
			}
			else
			{
				bIsBlockedOnObject = true;
			}
		}
	}
	
	public void vPopulateTaskTableHeadings()
	{
		if( TaskTable.getDefault() != null )
		{
        	for( int i = 0; i < xDataItems.length; ++i )
        	{
        		// The same rule as getColumnText, so that headings and cells stay aligned.
        		if( xDataItems[i].getOffsetIntoStruct() >= 0 )
        		{
        			TaskTable.getDefault().vAddTaskTableColumn( xDataItems[i].getNameToDisplay() );
        		}
        	}
		}
	}
	
	public Boolean isCurrentTCB()
	{
		return bIsCurrentTCB;
	}
	
	public Boolean isModified()
	{
		return bIsModified;
	}
	
	/**
	 * Toggles whether stack checking is on or off.  If it was off
	 * then it will be turned on, and vice versa
	 */
	public void vToggleStackChecking()
	{
		xHighWaterMark.vToggleStackChecking();
	}
	
	public static void CleanUp()
	{
		// The next session's build may hold members that this one lacked.
		xMasterTCB = null;
		InvalidIndexes = new LinkedList<Integer>();
	}
}
