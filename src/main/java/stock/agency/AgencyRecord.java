/*
 * Plain holder for one agency row; rowId stays -1 until a row is read.
 */
package stock.agency;

/**
 * Contains the data of one row of the agency table.
 */
public class AgencyRecord {
    public long rowId = -1;
    public boolean enabled;
    public String classname;
    public String user;
    public String pwd;
}
