/*
 * RecyclerView adapter that shows FieldSet records as rows with date, sort name, subject and a
 * status label. The row layout and its view ids are looked up by name at runtime from the
 * context's package, so those names must exist in the app's resources. Row clicks are forwarded,
 * with the adapter position, to the optional itemClickListener. The list is used directly, not
 * copied, so changes made by the caller and by clearItems affect the same list.
 */
package app.floating;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ServiceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This is the caller's own list object, so clearing it here also empties it for whoever
     * supplied it.
     */
    public List<FieldSet> items;
    public LayoutInflater inflater;
    public OnItemClickListener itemClickListener;

    public Context context;

    public ServiceListAdapter(Context c, List<FieldSet> data) {
        inflater = LayoutInflater.from(c);
        items = data;

        context = c;
    }

    /**
     * Removes every item in place and reports a single removed range. For example, with 3 items it
     * reports positions 0 to 2. An empty list triggers no notification.
     */
    public void clearItems() {
        int size = items.size();
        if (size > 0) {
            items.subList(0, size).clear();
            notifyItemRangeRemoved(0, size);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        int idItem = context.getResources().getIdentifier("servicelist_item", "layout", context.getPackageName());
        // attachToRoot is false because RecyclerView attaches the row itself; parent still
        // supplies the layout params.
        View view = inflater.inflate(idItem, parent, false);

        return new ServiceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {

        // Bind the data to text view
        ServiceViewHolder viewHolder = (ServiceViewHolder) holder;
        viewHolder.dateView.setText(items.get(pos).date);
        // Colours are set on every bind because holders are reused for other rows.
        viewHolder.dateView.setTextColor(Color.BLACK);

        viewHolder.sortView.setText(items.get(pos).sortName);
        viewHolder.sortView.setTextColor(Color.BLACK);

        viewHolder.subjectView.setText(items.get(pos).subject);
        viewHolder.subjectView.setTextColor(Color.BLACK);

        // status must be non-null: a switch on a null String throws NullPointerException.
        String status = items.get(pos).status;

        switch (status) {
            case "0":
                viewHolder.statusView.setText("待回覆");
                // The pending and replied states each get their own colour. The closed state (case
                // "1") is reset to black, so no colour from a reused row remains.
                viewHolder.statusView.setTextColor(Color.parseColor("#e05f0a"));
                break;

            case "1":
                viewHolder.statusView.setText("已結案");
                viewHolder.statusView.setTextColor(Color.BLACK);
                break;

            case "2":
                viewHolder.statusView.setText("已回覆");
                viewHolder.statusView.setTextColor(Color.parseColor("#00d38e"));
                break;

            // Any other status shows no status text (the holder may have shown another row).
            default:
                viewHolder.statusView.setText(null);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ServiceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView dateView;

        public TextView sortView;

        public TextView subjectView;

        public TextView statusView;


        public ServiceViewHolder(final View itemView) {
            super(itemView);

            // The ids are resolved once per holder, not once per bind, so the lookups cost nothing
            // during scrolling.
            int idDate = context.getResources().getIdentifier("serviceDate", "id", context.getPackageName());
            int idSort = context.getResources().getIdentifier("serviceSort", "id", context.getPackageName());
            int idSubject = context.getResources().getIdentifier("serviceSubject", "id", context.getPackageName());
            int idStatus = context.getResources().getIdentifier("serviceStatus", "id", context.getPackageName());

            dateView = itemView.findViewById(idDate);
            sortView = itemView.findViewById(idSort);
            subjectView = itemView.findViewById(idSubject);
            statusView = itemView.findViewById(idStatus);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) if the row was removed
            // before the layout updated; the listener receives that value unchanged.
            if (ServiceListAdapter.this.itemClickListener != null) {
                ServiceListAdapter.this.itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * Set itemClickListener to receive row clicks. While it is null, clicks are ignored.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }
}
