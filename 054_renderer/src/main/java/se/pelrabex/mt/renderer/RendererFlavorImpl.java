/*
 * Value object holding a renderer flavor's MIME type, representation class and display name, with
 * equality based on the MIME type and class name only.
 */
package se.pelrabex.mt.renderer;

import se.pelrabex.extensions.renderer.RendererFlavor;

public class RendererFlavorImpl
	implements RendererFlavor
{

	private String mimeType;
	private Class representationClass;
	private String humanPresentableName;

	public RendererFlavorImpl( String mimeType, Class representationClass, String humanPresentableName )
	{
		this.mimeType = mimeType;
		this.representationClass = representationClass;
		this.humanPresentableName = humanPresentableName;
	}

	@Override
	public String getMimeType()
	{
		return mimeType;
	}

	@Override
	public Class getRepresentationClass()
	{
		return representationClass;
	}

	public String getHumanPresentableName()
	{
		return humanPresentableName;
	}

	public boolean equals( Object obj )
	{
		// Equality holds against any RendererFlavor with the same MIME type and a representation
		// class of the same name; the display name is ignored, and classes from different loaders
		// that share a name still match.
		if ( obj instanceof RendererFlavor ) {
			RendererFlavor other = (RendererFlavor) obj;
			if ( !getMimeType().equals( other.getMimeType() ) ) {
				return false;
			}
			if ( !getRepresentationClass().getName().equals(
				other.getRepresentationClass().getName() ) ) {
				return false;
			}
			return true;
		}
		return false;
	}

	public int hashCode()
	{
		int hash = 7;
		// Hashes the same two fields, using the class name, so equal flavors hash alike.
		hash = 71 * hash + ( this.mimeType != null ? this.mimeType.hashCode() : 0 );
		hash = 71 * hash + ( this.representationClass != null ?
			this.representationClass.getName().hashCode() : 0 );
		return hash;
	}

	public String toString()
	{
		return String.format( "[%s (%s, %s)]",
			getHumanPresentableName(), getMimeType(),
			getRepresentationClass().getSimpleName() );
	}
}
