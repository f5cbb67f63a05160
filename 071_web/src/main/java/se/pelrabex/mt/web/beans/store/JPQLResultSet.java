/*
 * Walks a JPA result list like a JDBC cursor: nextRow advances to a row and the typed next methods
 * read its columns left to right. A row may be a List, an Object[] or a single scalar, which
 * counts as one column. The typed readers convert numbers, dates and flags from whatever type the
 * provider returned, passing null through.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.persistence.Query;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;

public class JPQLResultSet
{
	private List rows;
	private Object currentRow;
	/**
	 * Both indexes start at -1 so the first nextRow moves to row 0 and the first column read moves
	 * to column 0.
	 */
	private int rowIndex = -1;
	private int columnIndex = -1;
	
	public JPQLResultSet(List rows)
	{
		this.rows = rows;
	}
	
	public JPQLResultSet(Query q)
	{
		this(q.getResultList());
	}
	
	// Start over from the beginning
	public void reset()
	{
		currentRow = null;
		rowIndex = -1;
		columnIndex = -1;
	}
	
	// Go to the next row
	public boolean nextRow()
	{
		if (!hasMoreRows())
			return false;
		
		rowIndex++;
		currentRow = rows.get(rowIndex);
		// Each new row starts again at its first column.
		columnIndex = -1;
		return true;
	}
	
	// Get the next column
	public Object nextObject()
	{
		// With an empty result list this check is skipped and the column check below throws
		// instead.
		if (rowIndex == -1 && !rows.isEmpty())
			throw new IllegalStateException("Current row index is -1, call nextRow() first.");
		if (!hasMoreColumns())
			throw new IllegalStateException("There are no more columns in the current row.");
		
		// For the row Object[]{7L, "k"}, nextLong gives 7, nextString gives "k", and a third read
		// throws IllegalStateException.
		if (currentRow instanceof List)
			return ((List)currentRow).get(++columnIndex);
		else if (currentRow instanceof Object[])
			return ((Object[])currentRow)[++columnIndex];
		else // A single column
		{
			columnIndex++;
			return currentRow;
		}
	}
	
	public String nextString()
	{
		return (String)nextObject();
	}
	
	public String nextStringNotNull()
	{
		String s = nextString();
		return (s == null ? "" : s);
	}
	
	public Long nextLong()
	{
		// Any Number is converted, so an Integer or BigDecimal column can be read with nextLong.
		Number n = ((Number)nextObject());
		return (n == null ? null : n.longValue());
	}
	
	public Integer nextInteger()
	{
		Number n = ((Number)nextObject());
		return (n == null ? null : n.intValue());
	}
	
	public Short nextShort()
	{
		Number n = ((Number)nextObject());
		return (n == null ? null : n.shortValue());
	}
	
	public Float nextFloat()
	{
		Number n = ((Number)nextObject());
		return (n == null ? null : n.floatValue());
	}
	
	/**
	 * LocalDateTime becomes a java.sql.Timestamp and LocalDate a java.sql.Date, both subclasses of
	 * java.util.Date.
	 */
	public Date nextDate()
	{
		Object object = nextObject();
		if (object instanceof Date)
		{
			return (Date) object;
		}
		else if (object instanceof LocalDateTime)
		{
			return Timestamp.valueOf((LocalDateTime) object);
		}
		else if (object instanceof LocalDate)
		{
			return java.sql.Date.valueOf((LocalDate) object);
		}
		else if (object == null)
		{
			return null;
		}
		else
		{
			throw new RuntimeException("The object gotten from the JDBC-driver is not a recognized date type (not java.time.LocalDateTime, java.time.LocalDate, java.util.Date or null). Type is: '" + object.getClass().getName() + "'");
		}
	}
	
	public <T extends Enum<T>> T nextEnum(Class<T> enumClass)
	{
		// No conversion happens: the column must already be an instance of the enum, and the class
		// argument only fixes T.
		return (T)nextObject();
	}
	
	public Boolean nextBoolean()
	{
		Object o = nextObject();
		// Numeric flags are true when nonzero, so 0 gives false and 2 gives true; a null column
		// returns null.
		if (o instanceof Number)
			return ((Number)o).intValue() != 0;
		else
			return (Boolean)o;
	}
	
	public byte[] nextByteArray()
	{
		return (byte[])nextObject();
	}
	
	public boolean hasMoreColumns()
	{
		// False before the first nextRow(), since rowIndex is still -1.
		return rowIndex != -1 && columnIndex + 1 < currentRowColumnCount();
	}
	
	private boolean hasMoreRows()
	{
		return rowIndex + 1 < rows.size();
	}
	
	private int currentRowColumnCount()
	{
		if (currentRow instanceof List)
			return ((List) currentRow).size();
		else if (currentRow instanceof Object[])
			return ((Object[])currentRow).length;
		else // A single column
			return 1;
	}
}
