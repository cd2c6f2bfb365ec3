package rtos.openrtos.viewer.model;

import java.util.LinkedList;
import java.util.List;

/**
 * Defines the objects contained in the QueueRegistry array.  This is defined
 * within queue.c and is an array of structs define as follows:
 * 
 * typedef struct QUEUE_REGISTRY_ITEM
 *	{
 * 		const signed char *pcQueueName; // Just the name, not the full text.
 * 		xQueueHandle xHandle;
 *	} xQueueRegistryItem;
 *	
 *	Each registry item contains a name and a pointer to the queue structure.
 *	Reading the queue structure pointer can provide the pointer to a struct of
 *	type xQUEUE which contains the real queue's parameters.
 */
public class QueueRegistryItem extends TargetStruct
{
	/**
	 * Declared as a char pointer, so the name is read from the target separately.
	 */
	private DataItem pcQueueName;
	
	private DataItem xHandle;
	
	public RTOSQueue xQueue;
	
	/**
	 * Holds the indexes of members whose offset query failed, so later structure reads skip them.
	 * It is reset by CleanUp.
	 */
	static List<Integer> InvalidIndexes = new LinkedList<Integer>();
	
	/**
	 * Master QueueRegistryItem instance contains all possible variables.  This
	 * is used to gather data about the structure if a non-master instance has
	 * a data item that wasn't present during creation.
	 */
	private static QueueRegistryItem xQueueRegisterMaster = null;
	
	public QueueRegistryItem( )
	{
		pcQueueName = new DataItem( "pcQueueName", "Queue Name", DataItem.TYPE_STRING_POINTER );
		xHandle = new DataItem( "xHandle", "Queue Handle", DataItem.TYPE_HEX );
		
		xDataItems = new DataItem[2];
		xDataItems[0] = pcQueueName;
		xDataItems[1] = xHandle;
		
		sStructureSizeQueryString = "sizeof(xQueueRegistryItem)";
		// The offsets are measured against registry element 0, so they also apply to every
		// element.
		sStructureStartQueryString = "&(xQueueRegistry[0])";
		sStructureMemberQueryString = "&(xQueueRegistry[0])->";
		// Instances made after the master copy its offsets instead of querying the debugger again.
		// Instances made before the master exists keep offset -1.
		if( xQueueRegisterMaster != null )
		{
			for( int i = 0; i < xDataItems.length; ++i )
			{
				xDataItems[i].setOffset(xQueueRegisterMaster.getOffset(i));	
			}			
		}

	}
	
	public void setMemberValues( String sData )
	{
		// Dont read data if it is a repeat value - saves creating flicker
		if( sData.equals( sRawBytes ) == false )
		{
			sRawBytes = sData;
		
			for( int i = 0; i < xDataItems.length; ++i )
			{
				xDataItems[i].setValue( sData );
			}
		}
		
	}
	
	public static QueueRegistryItem getDefault()
	{
		if( xQueueRegisterMaster == null )
		{
			xQueueRegisterMaster = new QueueRegistryItem();
			// The master is the only instance that queries member offsets from the debugger.
			xQueueRegisterMaster.prvObtainStructure(InvalidIndexes);
		}
		
		return xQueueRegisterMaster;
	}
	
	public String getQueueName()
	{
		return pcQueueName.getValueToDisplay(false,false);
	}
	
	public String getQueueHandle()
	{
		return xHandle.getValueToDisplay(false,false);
	}

	/**
	 * Drops the cached offsets and failed indexes, for example when a new debug session uses a
	 * different build.
	 */
	public static void CleanUp() {
		xQueueRegisterMaster = null;
	    InvalidIndexes = new LinkedList<Integer>();
	}
}
