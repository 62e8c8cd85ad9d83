/*
 * Feeds a list of OrderItem objects to a list view, one orderlist_item row each, showing number,
 * date, amount and server name in black text. Rows are recycled. A new row is inflated, and its
 * four text views cached in a ViewHolder tag, only when the list view offers no old row. Every
 * call then rebinds all four texts for the given position.
 */
package app.floating;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class OrderListAdapter extends BaseAdapter {
    /**
     * The adapter keeps a reference to the caller's list rather than a copy, so changes made to it
     * elsewhere show up once the adapter is told its data changed.
     */
    public List<OrderItem> orders;
    public LayoutInflater inflater;
    public Context context;

    public OrderListAdapter(Context context, List<OrderItem> orders) {
        this.inflater = LayoutInflater.from(context);
        this.orders = orders;
        this.context = context;
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf uses equals, which OrderItem does not override, so this returns the first
        // position holding the same object. That is normally the position itself, but if one
        // instance sits at positions 1 and 3, getItemId(3) returns 1.
        return orders.indexOf(orders.get(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if(convertView==null){
            int orderlist = context.getResources().getIdentifier
                    ("orderlist_item", "layout", context.getPackageName());
            // With a null parent, the layout parameters on the row's XML root are not applied.
            convertView = inflater.inflate(orderlist, null);

            int orderNumber = context.getResources().getIdentifier
                    ("orderNumber", "id", context.getPackageName());
            int orderDate = context.getResources().getIdentifier
                    ("orderDate", "id", context.getPackageName());
            int orderAmount = context.getResources().getIdentifier
                    ("orderAmount", "id", context.getPackageName());
            int orderServername = context.getResources().getIdentifier
                    ("orderServername", "id", context.getPackageName());

            // The generic return type of findViewById is inferred as TextView here, so a view of
            // another type under these ids throws ClassCastException.
            holder = new ViewHolder(convertView.findViewById(orderNumber),
                    convertView.findViewById(orderDate),
                    convertView.findViewById(orderAmount),
                    convertView.findViewById(orderServername));
            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }

        // All texts and colours are set on every call, because a recycled row still shows the
        // values of the order it held before.
        holder.orderNumber.setText(orders.get(position).orderNumber);
        holder.orderNumber.setTextColor(Color.BLACK);
        holder.orderDate.setText(orders.get(position).orderDate);
        holder.orderDate.setTextColor(Color.BLACK);
        holder.orderAmount.setText(orders.get(position).orderAmount);
        holder.orderAmount.setTextColor(Color.BLACK);
        holder.orderServerName.setText(orders.get(position).orderServerName);
        holder.orderServerName.setTextColor(Color.BLACK);

        return convertView;
    }

    /**
     * This is an inner class, not a static one, so each holder keeps a reference to its adapter.
     */
    public class ViewHolder {
        public TextView orderNumber;
        public TextView orderDate;
        public TextView orderAmount;
        public TextView orderServerName;

        public ViewHolder(TextView orderNumber, TextView orderDate, TextView orderAmount, TextView orderServerName) {
            this.orderNumber = orderNumber;
            this.orderDate = orderDate;
            this.orderAmount = orderAmount;
            this.orderServerName = orderServerName;
        }
    }
}
