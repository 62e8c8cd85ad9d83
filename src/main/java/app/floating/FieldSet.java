package app.floating;

/**
 * Holds four strings with no checks on them.
 */
public class FieldSet {
    public String first;
    public String second;
    public String third;
    public String fourth;


    public FieldSet(String one, String two, String three, String four){

        first = one;
        second = two;
        third = three;
        fourth = four;

    }
}
