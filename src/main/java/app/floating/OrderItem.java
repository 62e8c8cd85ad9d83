/*
 * Holds one order row as four display strings, which OrderListAdapter puts straight into its text
 * views without parsing or formatting them.
 */
package app.floating;

public class OrderItem {
    public String orderNumber;
    public String orderDate;
    public String orderAmount;
    public String orderServerName;

    public OrderItem(String orderNumber, String orderDate, String orderAmount, String orderServerName) {
        this.orderNumber = orderNumber;
        this.orderDate = orderDate;
        this.orderAmount = orderAmount;
        this.orderServerName = orderServerName;
    }
}
