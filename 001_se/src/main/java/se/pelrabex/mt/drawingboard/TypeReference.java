package se.pelrabex.mt.drawingboard;

import javax.swing.Icon;

/**
   Interface that wrappers need to implement.
*/
public interface TypeReference {

    /**
       Returns the object ID of the wrapped element.

       @return the ID of this object
     */
    public String getID();

    /**
       Returns the object name of the wrapped element.

       @return the name of this object
     */
    public String getName();

    /**
       Returns an icon for the object represented by this class.
       @param size the size of the icon
       @return The image loaded
    */
    public Icon getIcon(final int size);

    /**
       Returns the family ID of the wrapped element.
       
       @return the family ID
     */
    public String getFamilyId();
    
}
