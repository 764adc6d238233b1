/*
 * Lists saved logins in a RecyclerView so one can be picked again. The constructor loads every
 * LoginEntry once through the ORM session, with the most recent LastLogin first. Each bound row
 * shows the user name, a host:port line with the port part greyed, and an SSL label only when SSL
 * is enabled. Tapping a row passes its entry to the QuickLoginListener supplied at construction.
 * Because the list is read only once, later database changes appear only in a newly created
 * adapter.
 */
package galdeto.asign.client.drawerLayout;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.database.ormdata.LoginEntry;
import galdeto.asign.client.database.ormdata.LoginEntryDao;
import galdeto.asign.client.database.ormdata.ORMModel;

import java.util.List;

public class QuickLoginAdapter extends RecyclerView.Adapter<QuickLoginAdapter.ViewHolder> {

    private List<LoginEntry> loginList;
    private QuickLoginListener listener;

    /**
     * Looks up the row's views once for each inflated row. The bold user-name style is applied
     * here, so it carries over when rows are recycled.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        public TextView username;
        public TextView serverhost;
        public TextView sslText;
        public RelativeLayout layout;

        public ViewHolder(View view) {
            super(view);
            username = (TextView) view.findViewById(R.id.quick_login_username);
            username.setTypeface(username.getTypeface(), Typeface.BOLD);
            serverhost = (TextView) view.findViewById(R.id.quick_login_serverhost);
            sslText = (TextView) view.findViewById(R.id.quick_login_sslText);
            layout = (RelativeLayout) view.findViewById(R.id.quick_login_layout);
        }
    }

    public QuickLoginAdapter(QuickLoginListener listener) {
        // The query runs synchronously in the constructor and sorts descending on LastLogin, so
        // position 0 holds the most recent login.
        loginList = ORMModel.Session().getLoginEntryDao().queryBuilder().orderDesc(LoginEntryDao.Properties.LastLogin).list();
        this.listener = listener;
    }

    @Override
    public QuickLoginAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Passing attachToRoot as false leaves it to RecyclerView to attach the row, while the
        // parent's layout params still apply.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.quick_login_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final QuickLoginAdapter.ViewHolder holder, int position) {

        final LoginEntry entry = loginList.get(position);
        holder.username.setText(entry.getUserName());

        Spannable s = new SpannableString(entry.getServerHost() + ":" + entry.getPort());
        // The span starts at the host length, so the grey covers the colon and the port. For
        // example, host "srv" with port 443 gives "srv:443", and characters 3 to 7 are greyed.
        s.setSpan(new ForegroundColorSpan(Color.LTGRAY), entry.getServerHost().length(), s.length(), 0);

        holder.serverhost.setText(s, TextView.BufferType.SPANNABLE);
        // The visibility is set on every bind because rows are recycled. GONE is used rather than
        // INVISIBLE, so the label takes no space when SSL is off.
        holder.sslText.setVisibility((entry.getIsSSLEnabled())?View.VISIBLE : View.GONE);
        // The click reports the entry captured at bind time rather than looking up a position when
        // the click happens.
        holder.layout.setOnClickListener((View view) -> {
            listener.quickLoginSelectedEntry(entry);
        });
    }

    @Override
    public int getItemCount() {
        return loginList.size();
    }

    public interface QuickLoginListener {
        void quickLoginSelectedEntry(LoginEntry entry);
    }
}
