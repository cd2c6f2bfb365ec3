/*
 * Models one kernel queue structure on the target for the queue table. A master instance, built
 * once by getMasterQueue, asks the debugger for each member's offset. Every queue built afterwards
 * copies those offsets and looks up the addresses of its two waiting-task lists. setMemberValues
 * hands the raw hex dump of the queue to each DataItem, and the heading and column methods skip
 * the same items, so their indexes line up. CleanUp drops the master and the failed-index list, so
 * the next master is measured afresh.
 */
package rtos.openrtos.viewer.model;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.cdt.debug.mi.core.MIException;

import rtos.openrtos.viewer.controller.MIInterface;
import rtos.openrtos.viewer.views.QueueTable;

public class RTOSQueue extends TargetStruct {
    private DataItem uxMessagesWaiting;
    private DataItem uxLength;
    private DataItem uxItemSize;
    private DataItem xQueueName;
    private DataItem xAddress;
    private DataItem xWaitingTx;
    private DataItem xWaitingRx;
    private String sTasksWaitingToSendListAddress;
    private String sTasksWaitingToReceiveListAddress;
    private boolean bIsModified = false;
    /**
     * Shared by every queue: the indexes of members whose offset lookup failed, so later master
     * builds skip querying them.
     */
    static List<Integer> InvalidIndexes = new LinkedList<>();
    static RTOSQueue xMasterQueue = null;
    private static final String sZeroString = "0x00000000";

    /* Constructor */
    public RTOSQueue(String sName, String sAddressIn) 
    {
        uxMessagesWaiting = new DataItem( "uxMessagesWaiting", "Current Length", DataItem.TYPE_UNSIGNED_LONG );
        uxLength = new DataItem( "uxLength", "Max Length", DataItem.TYPE_UNSIGNED_LONG );
        uxItemSize = new DataItem("uxItemSize", "Item Size", DataItem.TYPE_UNSIGNED_LONG);
        xQueueName = new DataItem("", "Name                    ", DataItem.TYPE_FIXED_STRING);
        xAddress = new DataItem("", "Address           ", DataItem.TYPE_FIXED_STRING);
        xWaitingTx = new DataItem( "xTasksWaitingToSend.uxNumberOfItems", "# Waiting Tx", DataItem.TYPE_UNSIGNED_LONG );
        xWaitingRx = new DataItem( "xTasksWaitingToReceive.uxNumberOfItems", "# Waiting Rx", DataItem.TYPE_UNSIGNED_LONG );

        // Array order fixes column order: name, address, max length, item size, current length,
        // then the two waiting counts.
        xDataItems = new DataItem[7];
        xDataItems[0] = xQueueName;
        xDataItems[1] = xAddress;
        xDataItems[2] = uxLength;
        xDataItems[3] = uxItemSize;
        xDataItems[4] = uxMessagesWaiting;
        xDataItems[5] = xWaitingTx;
        xDataItems[6] = xWaitingRx;

        // Fixed-string items keep the first value they are given, so the name and address are set
        // once here and later raw dumps leave them unchanged.
        xQueueName.setValue( sName );
        xAddress.setValue( sAddressIn );

        /* Set the address of the queue */
        lAddress = Long.decode( sAddressIn );
        
        bValid = true;
        
        // These strings serve only offset measurement: the member address minus the start address
        // gives the offset, so the pointer cast here cancels out.
        sStructureSizeQueryString = "sizeof(xQUEUE)";
        sStructureStartQueryString = "((xQUEUE*)pxCurrentTCB)";
        sStructureMemberQueryString = "&(((xQUEUE*)pxCurrentTCB)->";
        // The master is built while xMasterQueue is still null, so it skips this block; a queue
        // built before any master keeps offsets of -1 and shows only its fixed columns.
        if( xMasterQueue != null )
        {
            for( int i = 0; i < xDataItems.length; ++i )
            {
                xDataItems[i].setOffset(xMasterQueue.getOffset(i));	
            }
            // In addition to the master queue, the sub-lists to which the queue is connected
            // must also be known.
            prvGetListAddresses();
        }            
    }

    /********************** Static Functions ********************/
    public static RTOSQueue getMasterQueue()
    {
        if( xMasterQueue == null )
        {
            xMasterQueue = new RTOSQueue("Master Queue", sZeroString);
            xMasterQueue.prvObtainStructure(InvalidIndexes);
        }
        return xMasterQueue;
    }

    /*********************** Local Functions*********************/
    private void prvGetListAddresses()
    {
        try
        {
            if( MIInterface.getDefault() != null )
            {
                // lAddress is concatenated in decimal and cast to xQUEUE*; on an MI error the list
                // addresses stay null.
                sTasksWaitingToSendListAddress = MIInterface.getDefault().sEvaluateExpression("(&((((xQUEUE*)" + lAddress + ")->xTasksWaitingToSend)))");
                sTasksWaitingToReceiveListAddress = MIInterface.getDefault().sEvaluateExpression("(&((((xQUEUE*)" + lAddress + ")->xTasksWaitingToReceive)))");
            }
        } 
        catch (MIException e)
        {
            System.err.println("prvGetListAddresses: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /********************** Public Functions ********************/
    public void setMemberValues( String sData, int iCurrentTCB )
    {
        /* Ensure returned value changes to false by default */
        bIsModified = false;

        // Dont read data if it is a repeat value - saves creating flicker
        if( sData.equals( sRawBytes ) == false )
        {
            sRawBytes = sData;

            for( int i = 0; i < xDataItems.length; ++i )
            {
                // setValue is called before the OR so that every item is updated; with bIsModified
                // first, the OR would skip the remaining items once one had changed.
                bIsModified = xDataItems[i].setValue( sData ) || bIsModified;
            }
        }
    }

    public void vPopulateQueueTableHeadings()
    {
        if( QueueTable.getDefault() != null )
        {
            for( int i = 0; i < xDataItems.length; ++i )
            {
                if( prvHasColumn( xDataItems[i] ) )
                {
                    QueueTable.getDefault().vAddQueueTableColumn(xDataItems[i].getNameToDisplay());
                }
            }            
        }
    }

    /**
     * Fixed string items have no offset but always get a column; the other items get one only
     * when the member is present in this build.
     */
    private boolean prvHasColumn( DataItem xItem )
    {
        return (xItem.getOffsetIntoStruct() >= 0) || (xItem.getType() == DataItem.TYPE_FIXED_STRING);
    }

    public String getTxQueueAddress()
    {
        return sTasksWaitingToSendListAddress;
    }

    public String getRxQueueAddress()
    {
        return sTasksWaitingToReceiveListAddress;
    }

    public String getColumnText(int iColumn) 
    {
        String sReturn = "Not Known";
        // Columns skip the members that are missing from this build, as the headings do.
        int iColumnMapping = -1;

        // Example: if uxItemSize has no offset, columns 0, 1 and 2 map to name, address and
        // uxLength, and column 3 skips index 3 to reach uxMessagesWaiting.
        for( int i = 0; i < xDataItems.length; ++i )
        {
            if( prvHasColumn( xDataItems[i] ) )
            {
                ++iColumnMapping;

                if( iColumnMapping == iColumn )
                {
                    sReturn = xDataItems[i].getValueToDisplay(false, false );
                    break;
                }
            }
        }
        // A column index outside the shown columns yields "Not Known".
        return sReturn;
    }

    public boolean isModified()
    {
        return bIsModified;
    }
    
    public static void CleanUp() {
        xMasterQueue = null;
        InvalidIndexes = new LinkedList<>();
    }

}
