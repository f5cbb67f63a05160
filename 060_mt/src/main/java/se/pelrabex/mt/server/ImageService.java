/*
 * Declares image operations on ValueMap records: listing image UUIDs in a repository, fetching
 * images by ID or by UUID within a repository, saving one image and removing several. Both writes
 * are marked @TransactionRequired.
 */
package se.pelrabex.mt.server;

import java.util.Collection;
import java.util.List;

public interface ImageService
extends Service
{
	public List<String> getImageUUIDs(long repositoryID);
	public List<ValueMap> getImagesByIDs(List<Long> imageIDs);
	public List<ValueMap> getImagesByUUIDs(long repositoryID, List<String> imageUUIDs);
	
	@TransactionRequired
	public long saveImage(ValueMap image);
	
	@TransactionRequired
	public void removeImages(Collection<Long> imageIDs);
	
	public static final class Key
	{
		public static final String ID = "id";
		public static final String UUID = "uuid";
		public static final String NAME = "name";
		public static final String IMAGE_DATA = "imageData";
		public static final String REPOSITORY_ID = "repositoryID";
	}
	
}
