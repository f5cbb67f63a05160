/*
 * Keeps a grace-period date in legacy.txt, in the parent directory of the path named by the system
 * property "2c8.appdata.roaming". The first run writes a date 30 days ahead; later runs read it
 * back. daysLeft is 30 minus the whole days since that date, and it stays 30 until the date
 * passes. For example, 10 days after the stored date 20 days are left, and isExpired turns true 30
 * days after it.
 */
package se.pelrabex.mt.activation.impl.legacy;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import se.pelrabex.mt.tools.file.FileUtil;

public class LegacyTimeLeft {
	
	private static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

	private final int daysLeft;
	
	private final Date expires;
	
	public LegacyTimeLeft() throws Exception {
		File roaming = new File(System.getProperty("2c8.appdata.roaming"));
	    File dir = roaming.getParentFile();
	    
	    File file = new File(dir, "legacy.txt");
	    if (file.isFile()) {
	    	String content = FileUtil.read(file);
	    	// The file must start with a yyyy-MM-dd date. The time of day is lost, so the stored
	    	// date means midnight.
	    	this.expires = df.parse(content);
	    	this.daysLeft = 30 - getDifferenceInDays(expires, new Date());
	    } else {
	    	this.expires = getDate30DaysFromNow();
	    	
	    	BufferedWriter writer = new BufferedWriter(new FileWriter(file));
	    	try {
	    		writer.write(df.format(expires));
	    	} finally {
	    		writer.close();
	    	}
	    	
	    	this.daysLeft = 30 - getDifferenceInDays(expires, new Date());
	    }
	}
	
	public boolean isExpired() {
		return this.daysLeft <= 0;
	}
	
	public int getNumberOfDaysLeft() {
		return this.daysLeft;
	}
	
	public Date getExpires() {
		return this.expires;
	}

	private static int getDifferenceInDays(Date from, Date to) {
        
		Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        
        c1.setTime(from);
        c2.setTime(to);

        int days = 0;

        // Counts one day per step while from is before to. It gives 0 when from is at or after to,
        // and throws past 10000 days.
        while (c1.before(c2)) {
        	c1.add(Calendar.DAY_OF_YEAR, 1);
            days++;
            
            if (days > 10000) {
            	throw new RuntimeException("overflow");
            }
        }
        
        return days;
    }

	private static Date getDate30DaysFromNow() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, 30);
		return c.getTime();
	}
}
