/*
 * Loads a legacy license from a gzip-compressed XML file and reads its company, expiry, holder
 * name and serial with XPath. It accepts the license only if the serial verifies against the name
 * and company. The nested KeyVerifier does the verification: it turns the serial's characters into
 * bytes and deciphers them in 8-byte blocks. It then reads a type and expiry tag from the first 8
 * bytes and compares the next 16 bytes with an MD5 digest of a version/name/company message. The
 * constructor throws IOException for unreadable, malformed or non-matching files. The license type
 * then drives isDemoLicense and isUnlimited.
 */
package se.pelrabex.mt.activation.impl.legacy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import se.pelrabex.mt.tools.text.Base64;

public class LegacyLicense {
	
	/**
	 * Type codes as taken from the first digit of the decoded serial tag; only UNLIMITED and
	 * DEMO_LIMITED are compared against.
	 */
	private static final int UNLIMITED = 0;
	
	private static final int DEMO_LIMITED = 1;
	
	@SuppressWarnings("unused")
	private static final int DEMO_UNLIMITED = 2;
	
	@SuppressWarnings("unused")
	private static final int UNLIMITED_VOLUME = 3;
	
	private final String company;
	
	private final Date expires;

	private final String name;
	
	private final String serial;
	
	private final int type;
	
	/**
	 * Parse errors in the file become IOException, alongside read errors and a failed serial
	 * check. Parser configuration and XPath expression errors are rethrown unchecked.
	 */
	public LegacyLicense(File file) throws IOException {
		try {
	        // The file must be gzip-compressed; plain XML fails here with an IOException.
	        InputStream input = new GZIPInputStream(new FileInputStream(file));
	
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        // Reject DOCTYPE declarations so no external entities are resolved
	        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        DocumentBuilder builder  = factory.newDocumentBuilder();
	        Document doc = builder.parse(input);
	
	        XPath xpath = XPathFactory.newInstance().newXPath();
	        // The paths expect a serialized-bean layout: a java root, one object, and one void
	        // element per property. A missing string property evaluates to an empty string rather
	        // than null.
	        company = (String) xpath.evaluate("/java/object/void[@property='company']/string/text()", doc, XPathConstants.STRING);
	        
	        // number() yields NaN when the element is absent, and NaN > 0 is false. So a missing,
	        // zero or negative value gives a null expiry. Otherwise the value is taken as
	        // milliseconds since the epoch.
	        double expiresLong = (Double) xpath.evaluate("number(/java/object/void[@property='expires']/object/long/text())", doc, XPathConstants.NUMBER);
	        expires = (expiresLong > 0) ? new Date((long) expiresLong) : null;
	        
	        name = (String) xpath.evaluate("/java/object/void[@property='name']/string/text()", doc, XPathConstants.STRING);
	        serial = (String) xpath.evaluate("/java/object/void[@property='serial']/string/text()", doc, XPathConstants.STRING);
	
	        KeyVerifier verifier = new KeyVerifier();
	        
	        // The version is fixed at 1, so the digest message always starts with "1/". The type
	        // is stored first, but an invalid serial still aborts construction below.
	        KeyVerifier.Information info = verifier.checkSerial(1, name, company, serial);
	        
	        this.type = info.mType;
	        
	        if (!info.mValid) {
	        	throw new IOException("Legacy license is not valid");
	        }
		} catch (ParserConfigurationException ex) {
			throw new RuntimeException(ex);
		} catch (SAXException ex) {
			throw new IOException(ex);
		} catch (XPathExpressionException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Builds "name/company" and Base64-encodes its UTF-8 bytes. It removes any newline characters
	 * from the encoded text, then URL-encodes it so characters such as +, / and = survive as a
	 * query parameter value.
	 */
	public String getEncodedNameAndCompany() {
		try {
			StringBuilder builder = new StringBuilder();
			builder.append(getName()).append("/").append(getCompany());
			
			String enc = Base64.encodeBytes(builder.toString().getBytes("UTF-8")).replaceAll("\n", "");
			return URLEncoder.encode(enc, "UTF-8");
			
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public String getCompany() {
		return company;
	}

	public Date getExpires() {
		return expires;
	}

	public String getName() {
		return name;
	}

	public String getSerial() {
		return serial;
	}
	
	/**
	 * Both type checks compare the code from the serial tag; any other code makes both of them
	 * false.
	 */
	public boolean isDemoLicense() {
		return this.type == DEMO_LIMITED;
	}
	
	public boolean isUnlimited() {
		return this.type == UNLIMITED;
	}

	@Override
	public String toString() {
		return "LegacyLicense{" + "company=" + company + ", expires=" + expires + ", name=" + name + ", serial=" + serial + '}';
	}

    /**
     * A simple key verification class...
     */
    private static class KeyVerifier {
        /**
         * The 36 symbols a serial may use; a character's index here is its 5-bit value, and a
         * character not found gives -1.
         */
        private static String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";

        private static class Information {

            public String mName;
            public String mCompany;
            public String mSerial;
            public int mType;
            public int mExt;
            public Date mExpires;
            public boolean mValid;

        }

        /**
         * Per-instance decipher state: data and dataIndex track the block being read, key_array
         * holds four key words, and num_array holds the two halves of the current block. Calls to
         * decipher on one instance must therefore not overlap.
         */
        byte[] data;
        int dataIndex = 0;
        int key_array[] = new int[4];
        int num_array[] = new int[2];

        /**
         * Rounds per block, and the amount subtracted from the running sum after each round.
         * Changing either, or the starting sum in decipher, changes the decoded output for every
         * existing serial.
         */
        int iteration_step = 32;
        long hash = 0x9e3779b9L;

        /**
         * Sixteen bytes that calculateEntropy reads as four big-endian words into key_array.
         */
        private static byte[] entropy = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

        public KeyVerifier() {
            calculateEntropy();
        }

        public Information checkSerial(
                int aVersion,
                String aName,
                String aCompany,
                String aSerial) {

        	// Slashes are removed from the name and company, and both are lowercased, so "AB/C"
        	// and "abc" give the same message. Dashes are removed from the serial and it is
        	// uppercased before decoding. The returned info keeps the strings exactly as passed.
        	String name = aName.replace("/", "").toLowerCase();
            String company = aCompany.replace("/", "").toLowerCase();
            String message = Integer.toString(aVersion) + "/" + name + "/" + company;
            
            String serial = aSerial.replaceAll("-", "").toUpperCase();
            // The order is fixed: characters to bytes, then decipher, then bytes 0–7 are the tag
            // and bytes 8–23 the digest. A serial that decodes to fewer than 24 bytes throws in
            // arraycopy.
            byte[] encryptedDigest = toBase10(serial.toCharArray());

            byte[] data = decipher(encryptedDigest);

            Information info = handleTag(data);
            info.mName = aName;
            info.mCompany = aCompany;
            info.mSerial = aSerial;

            byte[] decryptedDigest = new byte[16];
            System.arraycopy(data, 8, decryptedDigest, 0, 16);

            createDigest(message);
            // MD5 is taken over the message's ISO-8859-1 bytes. If no digest can be created,
            // createDigest returns null, the comparison is false and the serial counts as invalid.
            info.mValid = Arrays.equals(createDigest(message), decryptedDigest);

            return info;
        }

        /**
         * The tag is 8 ISO-8859-1 characters: a type digit, an extension digit, then yy, MM and
         * dd. For example, "20000000" gives type 2, extension 0 and no expiry because the year is
         * "00". A non-digit type or extension character throws NumberFormatException.
         */
        private Information handleTag(byte[] aData) {

            String tagStr = null;

            byte[] tagData = new byte[8];
            System.arraycopy(aData, 0, tagData, 0, 8);
            String tag = createString(tagData);

            String strType = tag.substring(0, 1);
            String strExt = tag.substring(1, 2);
            String year = tag.substring(2, 4);
            String month = tag.substring(4, 6);
            String day = tag.substring(6, 8);

            Information info = new Information();
            info.mType = Integer.parseInt(strType);
            info.mExt = Integer.parseInt(strExt);

            if (year.equals("00")) {
                // No expiration date
                info.mExpires = null;
            }
            else {
                String date = year + "-" + month + "-" + day;
                SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd");
                try {
                    info.mExpires = format.parse(date);
                }
                catch (ParseException ex) {
                    throw new IllegalArgumentException("Parse exception");
                }
            }

            return info;
        }

        /**
         * 	Takes a serial packed as 5-bit characters and converts it to a byte array
         */
        private static byte[] toBase10(char[] foo) {

            int[] bar = new int[foo.length];
            for (int i = 0; i < foo.length; i++) {
                bar[i] = ALPHABET.indexOf(foo[i]);
            }
            List<Boolean> bitStr = getBitString(bar, 5);

            // Only whole bytes are kept. For example, 39 characters give 195 bits; 195 % 8 = 3
            // trailing bits are dropped, leaving 192 bits, which is 24 bytes or exactly three
            // 8-byte blocks.
            int paddigToRemove = bitStr.size() % 8;
            for (int i = 0; i < paddigToRemove; i++) {
                // remove tail
                bitStr.remove(bitStr.size() - 1);
            }

            List<Byte> result = new Vector<Byte>();
            for (int i = 0; i < bitStr.size(); i += 8) {
                byte current = (byte) 0;
                // Bits were stored least significant first, so each byte is rebuilt from the
                // highest index of its group down, and bit i+n becomes bit n of the byte.
                for (int n = 7; n >= 0; n--) {
                    int bit = (bitStr.get(i + n)) ? 1 : 0;
                    current = (byte) (current << 1 | bit);
                }
                result.add(current);
            }

            byte[] r = new byte[result.size()];
            for (int i = 0; i < result.size(); i++) {
                r[i] = result.get(i);
            }

            return r;
        }

        /**
         * Emits the lowest bitsPerByte bits of each value, least significant first. The -1 for an
         * unknown character sets all five bits.
         */
        private static List<Boolean> getBitString(int[] bytes, int bitsPerByte) {

            List<Boolean> bits = new Vector<Boolean>();
            for (int i = 0; i < bytes.length; ++i) {
                for (int n = 0; n < bitsPerByte; ++n) {
                    boolean isSet = ((bytes[i] >> n) & 1) == 1;
                    bits.add(isSet);
                }
            }

            return bits;
        }

        /**
         * Creates a MD5 digest from a name
         */
        private static byte[] createDigest(String aName) {

            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                return digest.digest(aName.getBytes("ISO-8859-1"));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        /**
         * Works on 8-byte blocks, each read as two big-endian ints. After the rounds, each half is
         * XORed with the matching raw input half of the previous block; the first block uses 7 and
         * 37 instead. Output length equals input length.
         */
        private byte[] decipher(byte[] data) {

            // Setup instance variables
            this.data = data;
            dataIndex = 0;

            List<Byte> output = new Vector<Byte>();

            int previousY = 7;
            int previousZ = 37;

            // Loop for every 64 bit block
            while (loadNextNumber()) {

                int z;
                int y;
                int sum;

                sum = 0xc6ef3720;
                y = num_array[0];
                z = num_array[1];

                // The raw input of this block is saved before the rounds change y and z, because
                // the next block XORs with that raw input, not with this block's output.
                int thisY = previousY;
                int thisZ = previousZ;
                previousY = y;
                previousZ = z;

                // Loop until we run out of steps
                for (int i = 0; i < iteration_step; i++) {

                    // >>> shifts in zeros from the left, and int addition and subtraction wrap
                    // modulo 2^32.
                    z -= ((y << 4) + key_array[2]) ^ (y + sum) ^ ((y >>> 5) + key_array[3]);
                    y -= ((z << 4) + key_array[0]) ^ (z + sum) ^ ((z >>> 5) + key_array[1]);
                    // hash is a long, but compound assignment narrows the result back to int, so
                    // sum keeps wrapping within 32 bits.
                    sum -= hash;
                }

                // "Convert" to 2 four byte arrays and place the values in the
                // output vector
                byte[] byteArray1 = new byte[4];
                byte[] byteArray2 = new byte[4];

                byteArray1 = intToByteArray(y ^ thisY);
                byteArray2 = intToByteArray(z ^ thisZ);

                for (int i = 0; i < byteArray1.length; i++) {
                    output.add(byteArray1[i]);
                }

                for (int i = 0; i < byteArray2.length; i++) {
                    output.add(byteArray2[i]);
                }
            }

            // Convert the byte Vector to a byte array
            byte[] arr = new byte[output.size()];
            for (int i = 0; i < output.size(); i++) {
                arr[i] = output.get(i);
            }

            return arr;
        }

        /**
         * Builds the entropy integers from a byte buffer
         */
        private void calculateEntropy() {

            byte[] byteArray = entropy;

            for (int i = 0; i < 4; i++) {
                key_array[i] = byteToInt(byteArray, i * 4);
            }
        }

        /**
         * Loads the next part of the data array that will be deciphered.
         *
         * @return	true if there are more data, false if not
         */
        private boolean loadNextNumber() {

            byte[] byteArray;

            // Each call consumes exactly 8 bytes, so the data length must be a multiple of 8; a
            // shorter final block throws ArrayIndexOutOfBoundsException.
            if (dataIndex >= data.length) {
                return false;
            }

            byteArray = new byte[8];
            for (int i = dataIndex; i < dataIndex + 8; i++) {
                byteArray[i - dataIndex] = data[i];
            }

            for (int i = 0; i < 2; i++) {
                num_array[i] = byteToInt(byteArray, i * 4);
            }

            dataIndex += 8;

            return true;
        }

        private static int unsignedByteToInt(byte b) {
            return (int) b & 0xFF;
        }

        /**
         * Big-endian: buf[pos] is the most significant byte, so 01 02 03 04 gives 0x01020304.
         * Masking each byte first keeps negative bytes from spreading sign bits.
         */
        private static int byteToInt(byte[] buf, int pos) {
            int i = 0;
            i += unsignedByteToInt(buf[pos++]) << 24;
            i += unsignedByteToInt(buf[pos++]) << 16;
            i += unsignedByteToInt(buf[pos++]) << 8;
            i += unsignedByteToInt(buf[pos++]) << 0;
            return i;
        }

        /**
         * The inverse of byteToInt: index 0 receives the top byte.
         */
        private static byte[] intToByteArray(final int integer) {

            byte[] byteArray = new byte[4];

            for (int i = 0; i < 4; i++) {

                byteArray[3 - i] = (byte) (integer >>> (i * 8));
            }

            return byteArray;
        }

        private static String createString(byte[] aBytes) {

            try {
                return new String(aBytes, "ISO-8859-1");
            }
            catch (UnsupportedEncodingException ex) {
                throw new IllegalArgumentException("Unknown encoding");
            }
        }
    }
}
