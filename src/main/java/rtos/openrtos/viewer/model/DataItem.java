package rtos.openrtos.viewer.model;

import org.eclipse.cdt.debug.mi.core.MIException;

import rtos.openrtos.viewer.controller.MIInterface;
import rtos.openrtos.viewer.controller.QueueStore;
import rtos.openrtos.viewer.views.TaskTable;

/**
 * DataItems are used to manage FreeRTOS data that is to be displayed in the
 * Task View table.  The values of variables displayed in the Task View must
 * be obtained by reading the correct memory bytes from the target
 * hardware.  The location where the value is stored is likely to vary between
 * builds, so each DataItem is required to know where it's data can be found.
 * 
 * This is achieved by querying the offset of the variable from the start of
 * the structure in which it is contained.  As only the address of the base
 * of the structure (TCB_t) is known at runtime, to determine the location
 * of where a variable contained within that structure is held simply
 * requires the offset to be added to the base address.
 * 
 * The DataItem produces a string value that is suitable for display in the
 * Task View.  This may mean only simple interpretation of a memory word,
 * for example converted a string of hex characters into a decimal value.
 * In other cases the interpretation can be more involved, for example
 * converting the address of a list to a state.
 * 
 * To achieve the interpretation of the strings various hints are received
 * as to how to interpret the data - such as this memory location contains
 * a string pointer, that one contains an unsigned long, etc.  This hint
 * must be set in the variable iType as defined below, and is used to
 * determine how string data is to be constructed.
 * 
 * The string read from the target (given as a hex string from the MI) is
 * interpreted by setValue once the offset into the structure is known.
 * The offset is generally set by the constructors of TCB and the other
 * Target Structures.  setValue reports whether the value changed so the
 * requesting agent can determine if the table needs updating.
 */
public class DataItem 
{

	/**
	 * Offset used when the member is not present in the structure
	 */
	private final int STRUCT_MEMBER_NOT_PRESENT = -1;
	
	/**
	 * Each word arrives as "0x" plus eight hex digits, so 10 characters, e.g. "0x12345678".
	 */
	static final int iValueStringLength = 10;
	
	/**
	 * Words in the MI list are separated by a single comma, so word n starts at n * 11.
	 */
	static final int iValueStringLengthIncludingComma = iValueStringLength+1;
	
	/**
	 * Two hex characters make one byte.
	 */
	static final int iAsciiCharsPerOctet = 2;
	
	/**
	 * Offsets into the structure are converted to word indexes by dividing by four bytes per word.
	 */
	static final int iOctetsPerValue = 4;
	
	/**
	 * Defines types of data item so types can set correct type of values to display
	 */
	public static final int TYPE_UNSIGNED_LONG = 0;
	public static final int TYPE_STRING = 1;
	public static final int TYPE_EVENT_LIST_ITEM = 2;
	public static final int TYPE_HEX = 3;
	public static final int TYPE_STATE_LIST_ITEM = 4;
	public static final int TYPE_HIGH_WATER_MARK = 5;
	public static final int TYPE_FIXED_STRING = 6; // The value is the supplied string itself, not read from the structure.
	public static final int TYPE_STRING_POINTER = 7;
	
	/**
	 * Parameters used by when the high water mark should be used to determine the minimum free stack space
	 */
    private int iStackCheckSize = 0;
    /**
     * A stack word holding this pattern is counted as never having been used.
     */
    private final String sUnusedStackString = "0xa5a5a5a5";
    /**
     * Bytes requested from the target when stack checking is turned on; deeper unused space is
     * reported as ">256".
     */
    private final int iStackCheckDepth = 256; // Only check this many bytes of the stack.
	
	/**
	 * Bytes read at a string pointer; a name with no terminator inside this many bytes runs past
	 * the end of the read data.
	 */
	private final int iUnknownStringLength = 100;
	
	/**
	 * A null pointer word as it appears in the MI hex list.
	 */
	private static final String sZeroString = "0x00000000";
	
	private String sItemName;
	
	private String sNameToDisplay;
	
	private String sValue;
	
	private String sValueBigEndian;
	
	private int iOffsetIntoStruct;
	
	private int iType;
	
	private boolean bUpdateRequired = true;
	
	/**
	 * Constructor
	 * @param sCName The name of the data item as it appears in the TaskStruct
	 * @param sDisplayName The name of the data item as it will be displayed
	 * in the column header of the view.
	 * @param iDataType One of the TYPE_ values, defining how the data is interpreted.
	 */
	public DataItem( String sCName, String sDisplayName, int iDataType )
	{
		sItemName = sCName;
		sNameToDisplay = sDisplayName;
		// Stays at -1 until setOffset is called, and items left at -1 get no column in the task
		// table.
		iOffsetIntoStruct = STRUCT_MEMBER_NOT_PRESENT;
		iType = iDataType;
		// The empty string marks a value that has not been read yet; the string types test for it
		// to read only once.
		sValue = "";
		sValueBigEndian = "";
	}
	
	/**
	 * Decodes a NUL-terminated string from a comma-separated list of 32-bit hex words, taking each
	 * word's bytes from least to most significant. For example, "0x454c4449,0x00000000" yields
	 * "IDLE". The list must hold a zero byte, or the read runs past the end of the input.
	 */
	public static String sReadStringFromBuffer( String sValueList )
	{
		String sReturn = "";
		// Sized to the input length, which is always more than the number of bytes decoded.
		byte cChars[] = new byte[ sValueList.length() ];
		int i = 0, k, iWordIndex = 0;
		boolean done = false;
		
		// Read the 32 bit words - each string "word" is separated by a ","
		do
		{
			// Read single word into a string
			String sWord = sValueList.substring( iWordIndex, iWordIndex + iValueStringLength );
			
			// Read out the string in little endian format - ascii characters are laid out in the opposite order
			// to the format that they are stored in memory.  The leading "0x" is skipped.
			for( k = 8; k > 1; k = k-2 )
			{
				String sTemp = sWord.substring( k, k+ iAsciiCharsPerOctet);

				try
				{
					 cChars[ i ] = (byte)Integer.parseInt( sTemp, 16 );
					 i++;
				}
				catch ( NumberFormatException e)
				{
					System.err.println( "sReadStringFromBuffer: " + e.getMessage() );
					// An unparsable pair is treated as the terminator, so decoding stops.
					sTemp = "00";
				}
				
				if( sTemp.equals("00") )
				{
					// End of string character - no more to do
					done = true;
					break;
				}
			}
			
			iWordIndex += iValueStringLengthIncludingComma;
			
		}while ( !done );
		
		sReturn = new String( cChars );
		
		// i indexed one character beyond end of string - reduce here...
		sReturn = sReturn.substring( 0, i-1 );
		
		// The idle task name is used as a known sample: if it decodes correctly in this byte
		// order, the target is recorded as little endian.
		if( (sReturn.equals( "IDLE" )) && (MIInterface.getDefault() != null) )
		{
			MIInterface.getDefault().setLittleEndian( true );
		}
		
		return sReturn;
	}
	
	/**
	 * Same as sReadStringFromBuffer, but takes the bytes of each word from most to least
	 * significant.
	 */
	public static String sReadStringFromBufferBigEndian( String sValueList )
	{
		String sReturn = "";
		byte cChars[] = new byte[ sValueList.length() ];
		int i = 0, k, iWordIndex = 0;
		boolean done = false;
		
		// Read the 32 bit words - each string "word" is separated by a ","
		do
		{
			// Read single word into a string
			String sWord = sValueList.substring( iWordIndex, iWordIndex + iValueStringLength );
			
			// Now read out the string in big endian format, skipping the leading "0x".
			for( k = 2; k < iValueStringLength; k += 2 )
			{
				String sTemp = sWord.substring( k, k+ iAsciiCharsPerOctet);

				try
				{
					 cChars[ i ] = (byte)Integer.parseInt( sTemp, 16 );
					 i++;
				}
				catch ( NumberFormatException e )
				{
					System.err.println( "sReadStringFromBufferBigEndian: " + e.getMessage() );
					sTemp = "00";
				}
				
				if( sTemp.equals("00") )
				{
					// End of string character - no more to do
					done = true;
					break;
				}
			}
			
			iWordIndex += iValueStringLengthIncludingComma;
			
		}while ( !done );
		
		sReturn = new String( cChars );
		
		// i indexed one character beyond end of string - reduce here...
		sReturn = sReturn.substring( 0, i-1 );
		
		// Decoding "IDLE" in this order marks the target as big endian. The view shows whichever
		// decoding matches the recorded order.
		if( (sReturn.equals( "IDLE" )) && (MIInterface.getDefault() != null) )
		{
			MIInterface.getDefault().setLittleEndian( false );
		}
		
		return sReturn;
	}
	
	/**
	 * Sets the dataitems value - the character string contains a list of bytes as a hex string.
	 * From this string the correct 4 bytes must be read depending upon where the DataItem's
	 * variable is known to be located.  The character string received from memory is formatted
	 * differently depending upon what the data is supposed to represent - e.g. an unsigned
	 * long will be different to a string, so the method must understand how the data was
	 * created to be able to present it in the correct format.  The variable iType is set to
	 * one of the DataItem::TYPE_ variables so that the correct format is used when determining
	 * the value to update.
	 * 
	 * @param sValueList The values of the four bytes
	 */
	public boolean setValue( String sValueList )
	{
		String sOriginal = sValue;
		String sOriginalBigEndian = sValueBigEndian;
		
		boolean bModified = false;
		
		// Assumes the offset is word aligned. For example, an offset of 12 is word 3, which starts
		// at character 33 of the list.
		int iValueLocation = (iOffsetIntoStruct / iOctetsPerValue );
		iValueLocation = iValueLocation * iValueStringLengthIncludingComma;
		
		switch( iType )
		{
			case TYPE_STRING:
					// Only set the value if its an empty string - no need to set every time
					// the function is called.
					if( sValue == "" )
					{
						sValue = DataItem.sReadStringFromBuffer( sValueList.substring( iValueLocation ) );
						sValueBigEndian = DataItem.sReadStringFromBufferBigEndian( sValueList.substring( iValueLocation ) );
					}
				break;	
				
			case TYPE_STRING_POINTER:
					if( sValue == "" )
					{
						String sStringMemory = null;
						
						try
						{
							// A null char pointer is not followed, so the value stays "".
							if( ! sValueList.substring( iValueLocation, iValueLocation + iValueStringLength ).equals( sZeroString ) )
							{
								 // Reads the target memory the pointer refers to and decodes it
								 // the same way as an inline string.
								 sStringMemory = MIInterface.getDefault().sGetMemory( Long.decode( sValueList.substring( iValueLocation, iValueLocation + iValueStringLength ) ), iUnknownStringLength );
							}
						}
						catch ( NumberFormatException e)
						{
							System.err.println( "DataItem: Failed to parse char * address.\n" + e.getMessage() );
							sStringMemory = null;
						} 
						catch (MIException e)
						{
							System.err.println( "DataItem: Failed to load char * address.\n" + e.getMessage() );
							sStringMemory = null;
						}
						if( sStringMemory != null )
						{
							sValue = DataItem.sReadStringFromBuffer( sStringMemory );
							sValueBigEndian = DataItem.sReadStringFromBufferBigEndian( sStringMemory );
						}
						else
						{
							sValue = "";
							sValueBigEndian = "";
						}
					}
				break;				
				
			case TYPE_EVENT_LIST_ITEM:
					sValue = sValueList.substring( iValueLocation, iValueLocation + iValueStringLength );
					if( !sValue.equals( sZeroString ) )
					{
						/* The address of the list is stored at sValue, but don't leave it
						 * like that as that is not very intuitive.  Look in the Registry
						 * of known Queues to find if the value is present there.  If so,
						 * use the new value that it maps to.
						 */
						sValue = QueueStore.getDefault().sGetNameFromQueueAddress( sValue );
					}
					
					// Change null values to a more intuitive string
					if( sValue.equalsIgnoreCase( sZeroString ) )
					{
						sValue = "None";
					}
				break;
				
			case TYPE_HIGH_WATER_MARK:
					// The pxStack word is stored first, because prvGetStackHighWaterMark reads the
					// stack starting from the address held in sValue.
					sValue = sValueList.substring( iValueLocation, iValueLocation + iValueStringLength );
					sValue = prvGetStackHighWaterMark();
				break;
			
			case TYPE_FIXED_STRING:
				// The supplied string is the value itself - no need to query anything else - or read any more memory!
				if( sValue == "" )
				{
					// This sets the value only once, which is what lets the constructors pass a
					// name or address in directly.
					sValue = sValueList;
					sValueBigEndian = sValueList;
				}
				break;
				
			default:
					sValue = sValueList.substring( iValueLocation, iValueLocation + iValueStringLength );
				break;
		}
		
		// The return value is true only if one of the two decodings changed, which lets callers
		// skip redrawing.
		bModified = ! ( sOriginal.equals( sValue ) && sOriginalBigEndian.equals( sValueBigEndian ) );
		
		return bModified;
	}
	
	public String getNameToDisplay()
	{
		return sNameToDisplay;
	}
	
	/**
	 * Counts the 0xa5a5a5a5 words from the start of the stack until the first other word, and
	 * returns the unused bytes as text. For example, 10 matching words gives "40". It returns
	 * "Off" when checking is disabled, and "0" when the read or parse fails.
	 */
	private String prvGetStackHighWaterMark()
	{
		int iUnusedSpace = 0;
		String sReturn;
		
		// The size must be larger than one word, so a size of 0 means stack checking is disabled.
		if( (iStackCheckSize > iOctetsPerValue) && (sValue != null) && ( !sValue.equals( "Off" ) ) )
		{
			try
			{
				String sMemoryBlock = MIInterface.getDefault().sGetMemory(Long.decode(sValue), iStackCheckSize );
				int iMax = sMemoryBlock.length(), i = 0;

				for( i = 0; i < iMax; i += iValueStringLengthIncludingComma )
				{
					String sSubString = sMemoryBlock.substring( i, i + iValueStringLength );
					
					if( sSubString.equals( sUnusedStackString ) )
					{
						 iUnusedSpace += iOctetsPerValue;
					}
					else
					{
						break;
					}
				}
				
				// If no used word was found within the checked block, the true figure is larger
				// than the block.
				if( i >= iMax )
				{
					// The stack appears filled with unused values - assume that the 
					// stack high water mark has grown beyond the end of the block.
					sReturn = ">" + Integer.toString( iStackCheckSize );
				}
				else
				{
					// Here, the high water mark has been fully found so return it. This time convert to a String
					sReturn = Integer.toString( iUnusedSpace );
				}
				
			}
			catch ( MIException e )
			{
				System.err.println( "prvGetStackHighWaterMark: " + e.getMessage() );
				iUnusedSpace = 0;
				sReturn = Integer.toString( iUnusedSpace );
			}
			catch( NumberFormatException e )
			{
				System.err.println( "prvGetStackHighWaterMark: " + e.getMessage() );
				iUnusedSpace = 0;
				sReturn = Integer.toString( iUnusedSpace );
			}
			
		}
		else
		{
			sReturn = "Off";
		}
		
		return sReturn;
	}

	/**
	 * Returns the value to display - the value is generally the value held in the
	 * member, but can be interpreted to be more meaningful if required.  For example
	 * the state of the task is actually stored in a List Item, and the actual state
	 * is only determined by checking the address of the list as the address of the
	 * list might be gathered by configuring data item, but then searching to see if 
	 * the list matches any of those that are known provide an interpreted values.
	 */
	public String getValueToDisplay( boolean bCurrentStruct, boolean bBlockedOnObject )
	{
		String sReturn;
		
		switch( iType )
		{
			case TYPE_UNSIGNED_LONG:
					if( sValue.equalsIgnoreCase("") )
					{
						sReturn = "Not known";
					}
					else
					{
						try
						{
							// Long.decode accepts the "0x" hex word and produces its decimal text.
							sReturn = "" + Long.decode( sValue );
						}
						catch ( NumberFormatException e )
						{
							sReturn = "";
							System.err.println( "getValueToDisplay: " + e.getMessage() );
						}
					}
				break;
				
			case TYPE_HEX:
				sReturn = sValue;
				break;	
				
			case TYPE_STATE_LIST_ITEM:
				// State can be a special case - two tasks might have the same state
				// and it is determined by looking at the tasks pvContainer and
				// sometimes the Event list object, so just display "RUNNING" for
				// the task in the running state as it will be displayed like this anyway.
				if( bCurrentStruct )
				{
					sReturn = "RUNNING";
				}
				else if( sValue.equalsIgnoreCase("") )
				{
					sReturn = "Not known";
				}
				else
				{
					if( TaskTable.getDefault() != null )
					{
						sReturn = TaskTable.getDefault().xTaskStore.sGetStateFromListAddress( Long.decode( sValue ) );
						
						// This is a reference comparison with the literals returned by the task
						// store. A task in the suspended list that is waiting on an object is
						// shown as BLOCKED, and a task in the blocked list that is not waiting on
						// an object is shown as DELAYING.
						if( (sReturn == "SUSPENDED") && (bBlockedOnObject == true) )
						{
							sReturn = "BLOCKED";
						}
						else if( (sReturn == "BLOCKED") && (bBlockedOnObject == false) )
						{
							sReturn = "DELAYING";
						}
					}
					else
					{
						sReturn = "Not known";
					}
				}
				break;
				
			case TYPE_HIGH_WATER_MARK:
				sReturn = sValue;
				break;
				
			case TYPE_STRING:
			case TYPE_STRING_POINTER:
			case TYPE_FIXED_STRING:
				// Without an MI session the byte order is unknown, so no string can be chosen.
				if( MIInterface.getDefault() != null )
				{
					if( MIInterface.getDefault().isLittleEndian() == true )
					{
						sReturn = sValue;
					}
					else
					{
						sReturn = sValueBigEndian;
					}
				}	
				else
				{
					sReturn = "None";
				}
				break;
				
			default:
					sReturn = sValue;
				break;
		}
		return sReturn;
	}
	
	/**
	 * Once the data item's offset has been calulated the offset can be set so
	 * that only one evaluation per data item is required.  This is done by
	 * the containing structure, which must know the offset of the structure as
	 * well as the offet of any of the data items into the struct, which makes
	 * it better to perform that calculation from the contact.
	 * 
	 * @param iOffset The offset into the Structure of the associated data item
	 */
	public void setOffset( int iOffset )
	{
		iOffsetIntoStruct = iOffset;
	}
	
	/**
	 * Returns the name of the data item as it corresponds to the name within
	 * the structure - for example uxPriority.
	 */
	public String getDataItemName( )
	{
		return sItemName;
	}

	public int getOffsetIntoStruct()
	{
		return iOffsetIntoStruct;
	}
	
	public int getType()
	{
		return iType;
	}
	
	/**
	 * Toggles whether stack checking should be performed or not.  Calling this
	 * function must be quick as it will generally be called from the GUI.
	 */
	public void vToggleStackChecking()
	{
		// Flips between off (0) and the fixed check depth.
		if( iStackCheckSize  == 0 )
		{
			iStackCheckSize = iStackCheckDepth;
		}
		else
		{
			iStackCheckSize = 0;
		}
		
		// Forces the next TCB update to re-read the value, so the change shows even when the raw
		// bytes are unchanged.
		bUpdateRequired = true;
	}
	
	/**
	 * Determines if an update is required.  bUpdateRequired must be set when
	 * variables that effect the updates are changed to ensure that algorithms
	 * that check if the data has been modified will not decide that this
	 * particular data item cannot have been modified when a variable that
	 * means the value of this Data Item might have changed.
	 * 
	 */
	public boolean updateRequired()
	{
		// The flag is cleared once reported, but only while checking is off. While checking is on,
		// every call returns true, so the high water mark is refreshed on every update.
		boolean bUpdate = bUpdateRequired;
		
		if( iStackCheckSize == 0 )
			bUpdateRequired = false;
		
		return bUpdate;
	}
}
