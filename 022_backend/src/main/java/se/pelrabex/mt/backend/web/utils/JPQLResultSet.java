/*
 * Gives a forward-only, JDBC-like cursor over a query result list: nextRow moves to the next row,
 * and the typed next methods read that row's columns from left to right. A row may be a List, an
 * Object[] or a single value that counts as one column. rowIndex and columnIndex start at -1, so
 * on a non-empty result nextRow must be called before the first read.
 */
package se.pelrabex.mt.backend.web.utils;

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

    /**
     * Rewinds to before the first row of the same list, so the rows can be read again.
     */
    public void reset()
    {
        currentRow = null;
        rowIndex = -1;
        columnIndex = -1;
    }

    public boolean nextRow()
    {
        if (!hasMoreRows()) return false;
        rowIndex++;
        currentRow = rows.get(rowIndex);
        // Each new row restarts reading at its first column.
        columnIndex = -1;
        return true;
    }

    public Object nextObject()
    {
        // On an empty result this check passes, but the column check below then throws.
        if (rowIndex == -1 && !rows.isEmpty()) throw new IllegalStateException("Current row index is -1, call nextRow() first.");
        if (!hasMoreColumns()) throw new IllegalStateException("There are no more columns in the current row.");
        // The index is pre-incremented, so the first call after nextRow reads column 0. A scalar
        // row yields itself once and then reports no more columns.
        if (currentRow instanceof List) return ((List)currentRow).get(++columnIndex);
        else if (currentRow instanceof Object[]) return ((Object[])currentRow)[++columnIndex];
        else { columnIndex++; return currentRow; }
    }

    public String nextString()
    {
        return (String)nextObject();
    }

    public String nextStringNotNull()
    {
        String s = nextString();
        return s == null ? "" : s;
    }

    public Long nextLong()
    {
        Number n = (Number)nextObject();
        return n == null ? null : n.longValue();
    }

    public Integer nextInteger()
    {
        Number n = (Number)nextObject();
        return n == null ? null : n.intValue();
    }

    public Short nextShort()
    {
        Number n = (Number)nextObject();
        return n == null ? null : n.shortValue();
    }

    public Float nextFloat()
    {
        Number n = (Number)nextObject();
        return n == null ? null : n.floatValue();
    }

    public Date nextDate()
    {
        Object o = nextObject();
        // A Date passes through unchanged, a LocalDateTime becomes a java.sql.Timestamp and a
        // LocalDate a java.sql.Date; both results are java.util.Date subclasses.
        if (o instanceof Date) return (Date)o;
        else if (o instanceof LocalDateTime) return Timestamp.valueOf((LocalDateTime)o);
        else if (o instanceof LocalDate) return java.sql.Date.valueOf((LocalDate)o);
        else if (o == null) return null;
        throw new RuntimeException("The object gotten from the JDBC-driver is not a recognized date type (not java.time.LocalDateTime, java.time.LocalDate, java.util.Date or null). Type is: '" + o.getClass().getName() + "'");
    }

    public <T extends Enum<T>> T nextEnum(Class<T> enumClass)
    {
        return (T)nextObject();
    }

    public Boolean nextBoolean()
    {
        Object o = nextObject();
        // A numeric column is true when its int value is non-zero, so 1 gives true and 0 gives
        // false. Any other value is cast to Boolean, and null stays null.
        if (o instanceof Number) return ((Number)o).intValue() != 0;
        else return (Boolean)o;
    }

    public byte[] nextByteArray()
    {
        return (byte[])nextObject();
    }

    public boolean hasMoreColumns()
    {
        return rowIndex >= 0 && (columnIndex + 1) < currentRowColumnCount();
    }

    private boolean hasMoreRows()
    {
        return (rowIndex + 1) < rows.size();
    }

    private int currentRowColumnCount()
    {
        if (currentRow instanceof List) return ((List)currentRow).size();
        else if (currentRow instanceof Object[]) return ((Object[])currentRow).length;
        else return 1;
    }
}
