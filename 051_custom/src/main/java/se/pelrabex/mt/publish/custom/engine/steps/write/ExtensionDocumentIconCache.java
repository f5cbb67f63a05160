/*
 * Writes icon image bytes as PNG files into a directory and hands back the same file name when the
 * same bytes come in again. The cache key is Arrays.hashCode of the bytes, and the name is a
 * random UUID plus ".png". Null input, or data ImageIO cannot decode, returns null and caches
 * nothing.
 */
package se.pelrabex.mt.publish.custom.engine.steps.write;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class ExtensionDocumentIconCache {
	
	private File iconDir;
	
	/**
	 * Maps a content hash to the PNG file name already written for it.
	 */
	private Map<Integer, String> iconCache = new HashMap<>();
	
	public ExtensionDocumentIconCache(File iconDir) {
		this.iconDir = iconDir;
	}
	
	public String generateIcon(byte[] iconData) throws IOException {
		if(iconData == null) return null;
		int hash = Arrays.hashCode(iconData);
		String iconName = iconCache.get(hash);
		if(iconName == null) {
			if(!iconDir.exists()) {
				iconDir.mkdirs();
			}
			InputStream in = new ByteArrayInputStream(iconData);
			BufferedImage image = ImageIO.read(in);
			// Undecodable data returns before any file is written or cached, although the
			// directory may already have been created.
			if(image == null) return null;
			iconName = UUID.randomUUID().toString() + ".png";
			ImageIO.write(image, "png", new File(iconDir, iconName));
			iconCache.put(hash, iconName);
		}
		return iconName;
	}
	
}
