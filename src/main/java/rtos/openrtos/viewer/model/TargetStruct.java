package rtos.openrtos.viewer.model;

import java.util.List;

import org.eclipse.cdt.debug.mi.core.MIException;

import rtos.openrtos.viewer.controller.MIInterface;

/**
 * Provides a model of each struct that is identified at runtime and read from
 * the target device.  The structure which is to be read from the target device
 * must be known, as well as an address which provides its base adress.  From
 * this point the offset to any data member can be found and compared to the
 * data sent from the target.  Any that are stored at the correct offset
 * can then be parsed and interpreted as required.
 */
public abstract class TargetStruct {
    protected static final int INVALID_OFFSET = -1;

    protected int iLastColour = -1;

    protected long lAddress = 0;

    protected Boolean bValid = false;

    protected String sRawBytes = "";

    protected DataItem xDataItems[];

    /* Used to get the real size of the structure */
    protected String sStructureSizeQueryString;

    /* Used to determine the start of the structure */
    protected String sStructureStartQueryString;

    /**
     * Generic query string used to find a particular data member within a struct.
     *
     * To find a member of the struct use:
     *      sStructureMemberQueryString + sDataMemberName + ")"
     */
    protected String sStructureMemberQueryString;

    /* Size of the structure in bytes */
    protected int iStructSizeBytes = INVALID_OFFSET;

    /**
     * Resolves each member's byte offset as the member's address minus the structure's start, both
     * evaluated by the debugger. If the size or start query fails, all offsets are left as they
     * were.
     */
    protected void prvObtainStructure(List<Integer> InvalidIndexes) {
        Boolean bStructureObtained = true;
        long lCurrentStructAddress = 0;

        try {
            // Obtain size of structure
            iStructSizeBytes = MIInterface.getDefault().iEvaluateExpression(sStructureSizeQueryString);

            // Determine the address of the structure
            lCurrentStructAddress = MIInterface.getDefault().lEvaluateExpression(sStructureStartQueryString);

        } catch (MIException e) {
            bStructureObtained = false;
            System.err.println("Unable establish TargetStruct structure.");
        }

        if (bStructureObtained) {
            // Only iterate if obtained structure address ok
            for (int i = 0; i < xDataItems.length; ++i) {
                // Indexes in the list are skipped to avoid repeating a debugger query that is
                // known to fail.
                if (InvalidIndexes.contains(i)) {
                    // Optimize the number of queries by checking to see if this item had any query failures before
                    xDataItems[i].setOffset(INVALID_OFFSET);
                } else {
                    // Try and query the structure - sometimes the struct items don't exist as the kernel isn't always built with them - if this occurs, record the index to avoid recalculating it
                    try {
                        String sNameInStruct = xDataItems[i].getDataItemName();
                        // Expands to, for example, "&(pxCurrentTCB->uxPriority)".
                        long lAddressOfStructMember = MIInterface.getDefault().lEvaluateExpression(sStructureMemberQueryString + sNameInStruct + ")");

                        lAddressOfStructMember = lAddressOfStructMember - lCurrentStructAddress;
                        xDataItems[i].setOffset((int) lAddressOfStructMember);
                    } catch (MIException e) {
                        xDataItems[i].setOffset(INVALID_OFFSET);
                        // A member missing from this kernel build is recorded in the list so that
                        // later instances skip it.
                        InvalidIndexes.add(i);
                    }
                }// if invalid member
            }// for i
        } // if bStruct
    }

    public int getOffset(int i) {
        return xDataItems[i].getOffsetIntoStruct();
    }

    public long getAddress() {
        return lAddress;
    }

    public long getSize() {
        return iStructSizeBytes;
    }

    public void vSetValid(boolean bValue) {
        bValid = bValue;
    }

    public boolean getIsValid() {
        return bValid;
    }

}
