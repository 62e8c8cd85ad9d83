package app.floating;

/**
 * One ticket row of the service list: its date, sort name, subject and status.
 */
public class FieldSet {
    public String date;
    public String sortName;
    public String subject;
    public String status;


    public FieldSet(String date, String sortName, String subject, String status){

        this.date = date;
        this.sortName = sortName;
        this.subject = subject;
        this.status = status;

    }
}
